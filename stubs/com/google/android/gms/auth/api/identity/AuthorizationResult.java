package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' AuthorizationResult, which the registries here don't serve:
 * either an access token, or a pending intent for the consent screen still to be shown.
 */
public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    public AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
