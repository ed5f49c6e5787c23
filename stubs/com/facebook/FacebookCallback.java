/*
 * Stand-in for Facebook Login (not served to this build): only the members the SDK calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
