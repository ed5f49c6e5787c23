/*
 * Checks the services the web page reaches through the SDK's JavaScript bridge: Google and
 * Facebook sign-in, the Play review flow and the Paytend pay broadcast. Each sign-in test opens
 * the HTML activity, calls the bridge and takes the activity it started for a result. It then
 * feeds a chosen result back and reads the outcome from the dispatchEvent script sent to the page.
 * There type 0 means success and other types carry a cancel or error message.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.play.core.review.ReviewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgeServicesTest extends SdkTestBase {

    /**
     * Checks that the script dispatches the given event tag, then drops the prefix and the two
     * closing characters to parse the JSON argument.
     */
    private static JSONObject event(String tag, String script) throws Exception {
        String prefix = "window.MELRODOR_PASSPORT.dispatchEvent(\"" + tag + "\", ";
        assertTrue(script, script.startsWith(prefix));
        return new JSONObject(script.substring(prefix.length(), script.length() - 2));
    }

    /**
     * The login page shows, with the Google Play config the page gave.
     */
    private ICC_Activity loginPageWithGoogleConfig() {
        // Asks the page for its Google Play config and answers with a client ID before login, so
        // the sign-in the bridge starts later carries that ID.
        ICC_SDK_T.getInstance().setGooglePlayConfig();
        answer("{\"client_id\":\"web-client-1\"}");
        ICC_SDK.getInstance().login(record);
        return htmlActivity();
    }

    private JSONObject googleLoginAnswer(ICC_Activity html, Intent answer) throws Exception {
        // googleLogin starts sign-in from the HTML activity for a result under
        // REQUEST_CODE_GOOGLE_LOGIN, not as a plain activity start.
        bridge().googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(html).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals("web-client-1", signIn.intent.getStringExtra(GoogleSignIn.EXTRA_CLIENT_ID));
        assertEquals(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, signIn.requestCode);
        // A null answer is returned as a cancel and any other as RESULT_OK with its extras; the
        // outcome is then read from the last script.
        shadowOf(html).receiveResult(signIn.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return event("google_login_result", lastScript());
    }

    @Test
    public void googleLoginGivesTheIdToken() throws Exception {
        // An ID token in a successful result reaches the page as msg with type 0.
        JSONObject result = googleLoginAnswer(loginPageWithGoogleConfig(), new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-1"));
        assertEquals("0", result.getString("type"));
        assertEquals("id-token-1", result.getString("msg"));
    }

    @Test
    public void googleLoginCancelAndFailureStatuses() throws Exception {
        ICC_Activity html = loginPageWithGoogleConfig();
        // Both calls use one HTML activity, and each takes the next sign-in started, so the second
        // googleLogin must start its own.
        JSONObject cancelled = googleLoginAnswer(html, null);
        assertEquals("1", cancelled.getString("type"));
        // With no result intent the message reports code 12501, while a failed status code yields
        // 12500 with its own message prefix.
        assertTrue(cancelled.getString("msg").startsWith("google login cancel > code:12501"));

        JSONObject failed = googleLoginAnswer(html, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED));
        assertEquals("1", failed.getString("type"));
        assertTrue(failed.getString("msg").startsWith("google login fail >code:12500"));
    }

    @Test
    public void googleLoginWithoutClientIdAsksThePageForTheConfig() throws Exception {
        ICC_SDK_T.Bridge bridge = bridge();
        final List<String> scripts = new ArrayList<>();
        // Replaces the page's WebView with one that records scripts instead of running them, so
        // their order can be checked.
        ICC_SDK_T.getInstance()._webView = new WebView(game) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // No config was given, so googleLogin fails at once and then asks the page to supply the
        // config.
        bridge.googleLogin();
        JSONObject result = event("google_login_result", scripts.get(0));
        assertEquals("1", result.getString("type"));
        assertEquals("The google login parameter cannot be empty", result.getString("msg"));
        assertEquals("window.MELRODOR_PASSPORT.getGooglePlayConfig(1);", scripts.get(1));
    }

    /**
     * Each answer needs a fresh login page; the permissions the login intent asks for must match
     * the list given, in order.
     */
    private JSONObject facebookAnswer(boolean withFriends, int resultCode, Intent answer, String... permissions) throws Exception {
        ICC_SDK.getInstance().login(record);
        ICC_Activity html = htmlActivity();
        if (withFriends) {
            bridge().facebookLoginWithFriends();
        } else {
            bridge().facebookLogin();
        }
        ShadowActivity.IntentForResult login = shadowOf(html).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        assertEquals(Arrays.asList(permissions), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        shadowOf(html).receiveResult(login.intent, resultCode, answer);
        return event("facebook_login_result", lastScript());
    }

    @Test
    public void facebookLoginGivesTheAccessToken() throws Exception {
        // RESULT_OK with an access token gives type 0 and the token as msg.
        JSONObject result = facebookAnswer(false, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1"), "public_profile");
        assertEquals("0", result.getString("type"));
        assertEquals("fb-token-1", result.getString("msg"));
    }

    @Test
    public void facebookLoginWithFriendsCancelled() throws Exception {
        // The friends variant adds user_friends to the permissions; a cancel gives type 1 with a
        // fixed message.
        JSONObject result = facebookAnswer(true, Activity.RESULT_CANCELED, null, "public_profile", "user_friends");
        assertEquals("1", result.getString("type"));
        assertEquals("login cancel", result.getString("msg"));
    }

    @Test
    public void facebookLoginError() throws Exception {
        // An error extra wins even with RESULT_OK, giving type 2 and the error text.
        JSONObject result = facebookAnswer(false, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"), "public_profile");
        assertEquals("2", result.getString("type"));
        assertEquals("network down", result.getString("msg"));
    }

    @Test
    public void googleReviewLaunchesOnTheGameActivity() {
        // The review flow is launched on the game activity, not the HTML one.
        bridge().googleReview();
        Intent started;
        // Skips any other activities the game started earlier; running out of them before the
        // review intent fails the test.
        do {
            started = shadowOf(game).getNextStartedActivity();
            assertNotNull("review not launched", started);
        } while (!ReviewManager.ACTION_REVIEW.equals(started.getAction()));
    }

    @Test
    public void paytendBroadcastReachesThePage() throws Exception {
        // Paytend results arrive as a broadcast to the game, and their return code and message
        // reach the page as code and message.
        game.sendBroadcast(new Intent("com.paytend.wxpay.plugin.recive")
                .putExtra("return_code", "SUCCESS").putExtra("return_msg", "paid"));
        idle();
        JSONObject result = event("paytend_result", lastScript());
        assertEquals("SUCCESS", result.getString("code"));
        assertEquals("paid", result.getString("message"));
    }
}
