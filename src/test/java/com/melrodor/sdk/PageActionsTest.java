/*
 * Drives each page action of the SDK end to end under Robolectric. A call on ICC_SDK or the
 * recording helper starts the HTML activity and evaluates a window.MELRODOR_PASSPORT script that
 * ends in a callback id. answer() then plays the page's reply through the bridge, and the
 * assertions check what reached the record callback, the helper's event list and the UDP
 * statistics receiver. Every test starts after SdkTestBase has registered the SDK, so
 * helper.events already holds "init 0". The account-data tests read the JSON the SDK handed the
 * page back out of the last evaluated script.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest extends SdkTestBase {

    /**
     * Throws IndexOutOfBoundsException when nothing was recorded, so an empty list fails the test
     * instead of comparing against null.
     */
    private static String last(java.util.List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void loginAnswerReachesCallbackHelperAndStatistics() throws Exception {
        ICC_SDK.getInstance().login(record);
        ICC_Activity html = htmlActivity();
        // The trailing 1 is the callback id that answer() pulls out of this script to route the
        // reply.
        assertEquals("window.MELRODOR_PASSPORT.login(1);", lastScript());

        // The helper receives the whole sdk_token, while the statistics report carries only its
        // acct_game_user_id, 77, as "u".
        String answer = "{\"sdk_result\":0,\"sdk_token\":\"acct_game_user_id=77&sign=ab\"}";
        answer(answer);
        assertEquals(answer, last(results));
        assertEquals("login acct_game_user_id=77&sign=ab", last(helper.events));
        // Answering the page finishes the HTML activity that hosted it.
        assertTrue(html.isFinishing());
        // report() discards reports until one whose act is TYPE_LOGIN arrives, then this reads the
        // user id taken from the token.
        assertEquals("77", report("act", ICC_SDKHelpers.TYPE_LOGIN).getString("u"));
    }

    @Test
    public void helperLoginCancelled() throws Exception {
        helper.login();
        ICC_Activity html = htmlActivity();
        // A result of -3102 is routed to onLoginCancel rather than onLoginFail, and the same code
        // reaches statistics as "info".
        answer("{\"sdk_result\":-3102}");
        assertEquals("loginCancel", last(helper.events));
        assertTrue(html.isFinishing());
        assertEquals(-3102, report("act", ICC_SDKHelpers.TYPE_LOGIN).getInt("info"));
    }

    @Test
    public void payPassesTradeInfoAndAnswersSuccess() throws Exception {
        ICC_SDK.getInstance().pay("{\"tradeNo\":\"T1\"}", record);
        htmlActivity();
        // The trade info goes to the page as a quoted JavaScript string, so {"tradeNo":"T1"}
        // appears with each inner quote escaped.
        assertEquals("window.MELRODOR_PASSPORT.pay(\"{\\\"tradeNo\\\":\\\"T1\\\"}\", 1);", lastScript());
        answer("{\"sdk_result\":0,\"trade_no\":\"T1\",\"out_trade_no\":\"O9\"}");
        assertEquals("pay T1 O9", last(helper.events));
        assertEquals(0, new JSONObject(last(results)).getInt("sdk_result"));
    }

    @Test
    public void helperPayFailureReachesOnPayFail() {
        helper.pay("{\"tradeNo\":\"T2\"}");
        htmlActivity();
        // A nonzero sdk_result with an sdk_message reaches onPayFail with both the code and the
        // message.
        answer("{\"sdk_result\":-3001,\"sdk_message\":\"card declined\"}");
        assertEquals("payFail -3001 card declined", last(helper.events));
    }

    @Test
    public void centerAnswerReportsItsAct() throws Exception {
        ICC_SDK.getInstance().center(record);
        ICC_Activity html = htmlActivity();
        assertEquals("window.MELRODOR_PASSPORT.center(1);", lastScript());
        answer("{\"sdk_result\":0}");
        assertEquals("{\"sdk_result\":0}", last(results));
        assertTrue(html.isFinishing());
        // The return value is unused: report() itself fails the test when no TYPE_CENTER report
        // arrives within 15 seconds.
        report("act", ICC_SDKHelpers.TYPE_CENTER);
    }

    @Test
    public void simpleCenterAnswerGoesOnlyToItsCallback() {
        ICC_SDK.getInstance().simpleCenter(record);
        ICC_Activity html = htmlActivity();
        assertEquals("window.MELRODOR_PASSPORT.simpleCenter(1);", lastScript());
        answer("{\"sdk_result\":0}");
        assertEquals("{\"sdk_result\":0}", last(results));
        // The events are unchanged since register, so simpleCenter's answer calls no helper
        // method.
        assertEquals("[init 0]", helper.events.toString());
        assertTrue(html.isFinishing());
    }

    @Test
    public void helperLogout() {
        helper.logout();
        htmlActivity();
        assertEquals("window.MELRODOR_PASSPORT.logout(1);", lastScript());
        answer("{\"sdk_result\":0}");
        assertEquals("logout", last(helper.events));
    }

    @Test
    public void exitAnswer() {
        ICC_SDK.getInstance().exit(record);
        htmlActivity();
        assertEquals("window.MELRODOR_PASSPORT.exit(1);", lastScript());
        answer("{\"sdk_result\":0}");
        assertEquals("exit", last(helper.events));
        assertEquals("{\"sdk_result\":0}", last(results));
    }

    @Test
    public void accountDataMergesKeepsKnownFieldsAndClearsAfterLogout() throws Exception {
        ICC_SDK sdk = ICC_SDK.getInstance();
        sdk.putAcctData(new ICC_AcctData().setRoleId("r1").setLv("5").setServerName("S1"), ICC_AcctData.TRIGGER_LOGIN);
        // The last argument of a putAcctData script is the trigger, not a callback id, and a login
        // trigger reaches the page as 3.
        assertTrue(lastScript().endsWith(", 3);"));
        // Only lv is given here, yet the page gets role_id and server_name from the earlier call,
        // so new fields are merged over stored ones.
        sdk.putAcctData(new ICC_AcctData().setLv("6"), ICC_AcctData.TRIGGER_UPDATE);
        JSONObject data = pageAcctData(ICC_AcctData.TRIGGER_UPDATE);
        assertEquals("r1", data.getString("role_id"));
        assertEquals("6", data.getString("lv"));
        assertEquals("S1", data.getString("server_name"));

        // A logout with empty data still sends the stored data (role_id r1), and afterwards the
        // stored data is gone.
        sdk.putAcctData(new ICC_AcctData(), ICC_AcctData.TRIGGER_LOGOUT);
        assertEquals("r1", pageAcctData(ICC_AcctData.TRIGGER_LOGOUT).getString("role_id"));
        sdk.putAcctData(new ICC_AcctData().setLv("1"), ICC_AcctData.TRIGGER_LOGIN);
        // After the logout, a field that was never set again reaches the page as "0".
        assertEquals("0", pageAcctData(ICC_AcctData.TRIGGER_LOGIN).getString("role_id"));
    }

    @Test
    public void accountDataAsJsonStringPartialOrMalformed() throws Exception {
        ICC_SDK sdk = ICC_SDK.getInstance();
        // camelCase keys arrive under snake_case names, and the unknown nested "extra" object is
        // passed through unchanged.
        sdk.putAcctData("{\"roleName\":\"Ann\",\"serverId\":\"9\",\"extra\":{\"k\":1}}", ICC_AcctData.TRIGGER_CREATE);
        JSONObject data = pageAcctData(ICC_AcctData.TRIGGER_CREATE);
        assertEquals("Ann", data.getString("role_name"));
        assertEquals("9", data.getString("server_id"));
        assertEquals(1, data.getJSONObject("extra").getInt("k"));

        // nothing reaches the page
        sdk.putAcctData("{not json", ICC_AcctData.TRIGGER_UPDATE);
        // The last script is still the one from the create trigger, which the trigger check inside
        // pageAcctData confirms.
        data = pageAcctData(ICC_AcctData.TRIGGER_CREATE);
        assertEquals("Ann", data.getString("role_name"));
    }

    /**
     * Extracts the account JSON from the last script. The script must be the putAcctData call for
     * this trigger, e.g. "window.MELRODOR_PASSPORT.putAcctData({...}, 3);". lastIndexOf(", ") cuts
     * before the trigger, so commas inside the JSON do not matter.
     */
    private static JSONObject pageAcctData(int type) throws Exception {
        String prefix = "window.MELRODOR_PASSPORT.putAcctData(";
        String script = lastScript();
        assertTrue(script, script.startsWith(prefix) && script.endsWith(", " + type + ");"));
        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(", ")));
    }

    @Test
    public void googlePlayConfigIsAskedOfThePageAndKept() {
        ICC_SDK_T sdk = ICC_SDK_T.getInstance();
        // Nothing is stored until the page has been asked and has answered.
        assertNull(sdk.getGooglePlayConfig());
        sdk.setGooglePlayConfig();
        assertEquals("window.MELRODOR_PASSPORT.getGooglePlayConfig(1);", lastScript());
        // The page's answer is kept as the config object, so the getter returns it afterwards.
        answer("{\"client_id\":\"web-client-1\"}");
        assertEquals("web-client-1", sdk.getGooglePlayConfig().optString("client_id"));
    }
}
