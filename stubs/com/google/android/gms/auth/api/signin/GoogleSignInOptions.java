/*
 * Stand-in for Google Sign-In (not served to this build): only the members the SDK calls.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private String clientId;

    public String getServerClientId() {
        return clientId;
    }

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.clientId = base.clientId;
        }

        /**
         * Ignored in this stub; the real method adds the email scope to the request.
         */
        public Builder requestEmail() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            options.clientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
