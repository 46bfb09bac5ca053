/*
 * Stand-in for Google Play services (com.google.android.gms.auth.api.identity): the authorization
 * client. No Google account or OAuth client exists for this build, so it grants no token: every
 * authorization fails with status 10 (DEVELOPER_ERROR, the app's Google connection not set up).
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class AuthorizationClient {
    static final int DEVELOPER_ERROR = 10;

    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Task.failed(notConfigured());
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        throw notConfigured();
    }

    private static ApiException notConfigured() {
        return new ApiException(DEVELOPER_ERROR, "Google Play services are not available in this build.");
    }
}
