package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play services' AuthorizationClient, which the registries here don't serve. */
public interface AuthorizationClient {
    Task<AuthorizationResult> authorize(AuthorizationRequest request);

    AuthorizationResult getAuthorizationResultFromIntent(Intent data);
}
