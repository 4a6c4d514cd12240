package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Google Play services' sign-in, which is not rebuilt here: every authorization
 * succeeds at once with a fresh access token and no consent screen, and a consent screen's answer
 * carries its token in the extra "access_token".
 */
public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient() {
            @Override
            public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
                return new Task<>(new AuthorizationResult("stand-in-" + UUID.randomUUID(), null));
            }

            @Override
            public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
                return new AuthorizationResult(data.getStringExtra("access_token"), null);
            }
        };
    }
}
