/*
 * Stand-in for Facebook Login (not served to this build): only the members the SDK calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
