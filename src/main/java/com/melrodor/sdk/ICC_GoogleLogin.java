/*
 * Runs Google sign-in as a lazily created singleton that reports ID tokens to script under the
 * google_login_result tag. The sign-in client is built from the client_id in the SDK's Google Play
 * config. That happens in the constructor, or on the first login call if the id was empty at
 * construction. login signs out, then launches the sign-in intent from the SDK's HTML activity
 * with request code 9001. The host must pass the result to onActivityResult, which reads the
 * account and dispatches a success or failure event. destroy clears the singleton, so the next
 * getInstance(activity) builds a fresh one.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.melrodor.sdk.util.ICC_Logger;

import org.json.JSONObject;

public class ICC_GoogleLogin extends ICC_FunctionBase
{

    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    private final String GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";

    static protected ICC_GoogleLogin _instance;

    /**
     * The activity is used only when the instance is first created; later calls ignore it.
     */
    static public synchronized ICC_GoogleLogin getInstance(Activity activity)
    {
        if (_instance == null)
        {
            ICC_Logger.info(String.format("ICC_GoogleLogin Initialization(Activity:%s)",activity));
            _instance = new ICC_GoogleLogin(activity);
        }
        return getInstance();
    }

    static public synchronized ICC_GoogleLogin getInstance()
    {
        return _instance;
    }

    protected ICC_GoogleLogin(Activity activity)
    {
        super("google_login_result");
        mActivity = activity;

       JSONObject config = ICC_SDK_T.getInstance().getGooglePlayConfig();
       // A missing config counts as an empty client id; the client then stays null and the init
       // flag false until login retries.
       String clientId = config == null ? "" : config.optString("client_id");
        if (clientId!=null && !clientId.equals("")) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(clientId)
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            setIsInit(true);
        }
    }
    @Override
    public void login()
    {
        // Setup is retried from the current config, since a client id may be available now that
        // was not at construction.
        if(!isInit()) {
            JSONObject config = ICC_SDK_T.getInstance().getGooglePlayConfig();
            String clientId = config == null ? "" : config.optString("client_id");
            // With no client id, a type 1 event is sent and setGooglePlayConfig is called, then
            // the method returns without starting sign-in.
            if (clientId == null || clientId.equals("")) {
                dispatchEvent(generateContent(1, "The google login parameter cannot be empty"));
                ICC_SDK_T.getInstance().setGooglePlayConfig();
                return;
            }
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(clientId)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            setIsInit(true);
        }
        // The previous account is signed out before the intent is built, so the flow does not just
        // reuse the last signed-in account.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ICC_SDK_T.getInstance().getHtmlActivity().startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_LOGIN);
    }


    @Override
    public void getSkuDetailJson(String[] productIdArr,ICC_Callback callback) {

    }

    @Override
    protected PriceProperty getPriceProperty(String productId) {
        return null;
    }

    @Override
    public void pay(String sku) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored, so the host can forward every activity result here.
        if(requestCode == REQUEST_CODE_GOOGLE_LOGIN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // An exception other than ApiException leaving the handler is only printed, and no
                // event is sent for it.
                handleSignInResult(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) throws Exception
    {
        try
        {
            // getResult throws a failed sign-in as ApiException, whose status code picks the
            // message below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if(account != null)
            {
                // Success is type 0 with the ID token that was requested in the sign-in options.
                dispatchEvent(generateContent(0, account.getIdToken()));
            }else{
                dispatchEvent(generateContent(1, "account is null"));
            }
        }
        catch (ApiException e)
        {
            e.printStackTrace();
            int code = e.getStatusCode();
            // Every failure, including cancel and in-progress, is sent as type 1; only the message
            // text differs, in the form "google login cancel > code:<status> msg:<status
            // message>".
            switch (code){
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:{
                    dispatchEvent(generateContent(1, String.format("google login cancel > code:%d  msg:%s",e.getStatusCode(),e.getStatusMessage())));
                }break;
                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:{
                    dispatchEvent(generateContent(1, String.format("google login inProgress > code:%d  msg:%s",e.getStatusCode(),e.getStatusMessage())));
                }break;
                default:{
                    dispatchEvent(generateContent(1, String.format("google login fail >code:%d  msg:%s",e.getStatusCode(),e.getStatusMessage())));
                }break;
            }
        }
    }

    /**
     * Only the static reference is cleared; the next getInstance(activity) constructs a new object
     * and reads the config again.
     */
    public void destroy() {
        _instance = null;
    }
}
