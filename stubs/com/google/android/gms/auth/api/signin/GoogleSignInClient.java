/*
 * Stand-in for Google Sign-In (not served to this build): only the members the SDK calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        // Already complete and clears nothing, unlike Google Sign-In.
        return new Task<>(null, null);
    }

    /**
     * The sign-in screen's intent; its result intent goes to GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.getServerClientId());
    }
}
