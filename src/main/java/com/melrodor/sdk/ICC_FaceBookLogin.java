/*
 * Runs Facebook login as a lazily created singleton that reports results to script under the
 * facebook_login_result tag. The constructor registers a callback with the Facebook LoginManager.
 * The login methods start the flow from the SDK's HTML activity. Results come back through
 * onActivityResult and are turned into JSON events by the base class. The host must forward
 * activity results to onActivityResult, or the registered callback is never reached. The billing
 * methods required by the base class do nothing here.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.Arrays;

public class ICC_FaceBookLogin extends ICC_FunctionBase
{
    private Activity mActivity;

    private CallbackManager callbackManager;


    static protected ICC_FaceBookLogin _instance;
    /**
     * Only the first call's activity is stored; later calls return the existing instance and
     * ignore their argument.
     */
    static public synchronized ICC_FaceBookLogin getInstance(Activity activity)
    {
        if (_instance == null)
        {
            ICC_Logger.info("ICC_FaceBookLogin Initialization");
            _instance = new ICC_FaceBookLogin(activity);
        }
        return getInstance();
    }
    static public synchronized ICC_FaceBookLogin getInstance()
    {
        return _instance;
    }

    protected ICC_FaceBookLogin(Activity activity)
    {
        super("facebook_login_result");
        mActivity = activity;

        callbackManager = CallbackManager.Factory.create();

        // The callback is registered once, per instance, on the shared LoginManager, so creating a
        // second instance would register another one.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Event types: 0 is success with the current access token string, 1 is cancel, 2
                // is error with the exception's message.
                dispatchEvent(generateContent(0, AccessToken.getCurrentAccessToken().getToken()));
            }

            @Override
            public void onCancel() {
                dispatchEvent(generateContent(1, "login cancel"));
            }

            @Override
            public void onError(FacebookException error) {
                dispatchEvent(generateContent(2, error.getMessage()));
            }
        });
    }

    @Override
    public void login()
    {
        // Asks only for public_profile; loginWithFriendPermissions below adds user_friends to the
        // same flow.
        LoginManager.getInstance().logInWithReadPermissions(ICC_SDK_T.getInstance().getHtmlActivity(), Arrays.asList("public_profile"));
    }
    public void loginWithFriendPermissions()
    {
        LoginManager.getInstance().logInWithReadPermissions(ICC_SDK_T.getInstance().getHtmlActivity(), Arrays.asList("public_profile", "user_friends"));
    }


    @Override
    protected void getSkuDetailJson(String[] productIdArr,ICC_Callback callback) {

    }

    @Override
    protected PriceProperty getPriceProperty(String productId) {
        return null;
    }

    @Override
    protected void pay(String sku) {

    }

    /**
     * Every request code is passed through, and the callback manager decides which results belong
     * to its login requests.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
