/*
 * Stand-in for Google Sign-In (not served to this build): only the members the SDK calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The sign-in screen answers with an intent that holds an id token (signed in) or a status code
 * (not signed in; cancelled when there is no intent or no code).
 */
public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS_CODE = "status_code";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ID_TOKEN)) {
            return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), null);
        }
        int statusCode = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                : data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        return new Task<>(null, new ApiException(statusCode, GoogleSignInStatusCodes.getStatusCodeString(statusCode)));
    }
}
