/*
 * Keeps a process-wide registry of SDK helpers keyed by random UUIDs and fans each SDK result out
 * to all of them. dispatch parses the result text as JSON and reads sdk_result, which is -1 when
 * absent or non-numeric. It then picks a per-type method that calls the matching callback on a
 * copy of the registered helpers, and afterwards reports the type and result code through
 * UdpThread. addHelper, removeHelper, count and dispatch are synchronized on the instance, so
 * registration changes wait for an ongoing dispatch to finish.
 */
package com.melrodor.sdk;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
ICC_SDKHelpers
    it's a ICC_SDKHelper 's company, singleton pattern.
 */

public class ICC_SDKHelpers
{
    /**
     * Keyed by the UUID addHelper returns; the values are strong references, which keep each
     * helper alive until removeHelper drops it.
     */
    final HashMap<String, ICC_SDKHelper> helpers = new HashMap<>();

    protected static ICC_SDKHelpers _instance;

    protected ICC_SDKHelpers(){}

    /**
     * These are single-bit values, but dispatch matches each one exactly: a combined value such as
     * TYPE_LOGIN | TYPE_PAY (6) matches no case and only reaches the UdpThread send. TYPE_REGISTER
     * has no case either.
     */
    public static final int TYPE_REGISTER  = 1;
    public static final int TYPE_LOGIN     = 2;
    public static final int TYPE_PAY       = 4;
    public static final int TYPE_CENTER    = 8;
    public static final int TYPE_LOGOUT    = 16;
    public static final int TYPE_EXIT      = 32;
    public static final int TYPE_INIT      = 64;
    public static final int TYPE_READY     = 128;

    // 单例实现
    public synchronized static ICC_SDKHelpers getInstance() {
        // Lazy creation; the static lock makes concurrent first calls share one instance.
        if (_instance == null) {
            _instance = new ICC_SDKHelpers();
        }
        return _instance;
    }

    /**
     * 工具中心增加helper的UUID
     * @param helper
     * @return String UUID
     */
    public synchronized String addHelper(ICC_SDKHelper helper) {
        // Each call makes a fresh random key, so the same helper added twice gets two entries and
        // receives each event twice.
        String key = UUID.randomUUID().toString();
        helpers.put(key, helper);
        ICC_Logger.info(String.format("ICC_SDKHelpers %s added", key));
        return key;
    }

    /**
     * 工具中心移除Helper
     * @param key
     */
    public synchronized void removeHelper(String key) {
        // An unknown key is ignored without logging.
        if (helpers.containsKey(key)) {
            helpers.remove(key);
            ICC_Logger.info(String.format("ICC_SDKHelpers %s removed", key));
        }
    }

    /**
     * 获取Helper的数量
     * @return int
     */
    public synchronized int count() {
        return helpers.size();
    }

    /**
     * 调度Helper回调
     * @param type
     * @param result
     */
    public synchronized void dispatch(int type, String result) {
        ICC_Logger.info(String.format("ICC_SDKHelpers dispatch type(%d)", type) + result);

        JSONObject json;
        try {
            // Text that isn't a JSON object ends the dispatch here: no helper is called and
            // nothing is sent through UdpThread.
            json = new JSONObject(result);
        } catch (JSONException ex) {
            return;
        }

        // A missing or non-numeric sdk_result becomes -1, which the login, pay, logout and exit
        // dispatchers treat as failure.
        final int sdk_result = json.optInt("sdk_result", -1);
        try {
            switch (type) {
                case ICC_SDKHelpers.TYPE_READY:
                    dispatchReady(sdk_result, result);
                    break;
                case ICC_SDKHelpers.TYPE_LOGIN:
                    dispatchLogins(sdk_result, result, json);
                    break;
                case ICC_SDKHelpers.TYPE_PAY:
                    dispatchPays(sdk_result, result, json);
                    break;
                case ICC_SDKHelpers.TYPE_CENTER:
                    // No helper callback is made for TYPE_CENTER, but the UdpThread send after the
                    // switch still runs.
                    dispatchCenters(sdk_result, result, json);
                    break;
                case ICC_SDKHelpers.TYPE_LOGOUT:
                    dispatchLogouts(sdk_result, result, json);
                    break;
                case ICC_SDKHelpers.TYPE_EXIT:
                    dispatchExits(sdk_result, result, json);
                    break;
                case ICC_SDKHelpers.TYPE_INIT:
                    // Init sends twice: this no-argument send before the helpers run, and the
                    // typed send after the switch.
                    UdpThread.getInstance().send();
                    dispatchInits(sdk_result, result);
                    break;
            }

            // 回调完成后通过UdpThread发送类型与结果
            UdpThread.getInstance().send(type, sdk_result);

        } catch (Exception e) {
            // A helper that throws stops the remaining helpers for this event and skips the UDP
            // send after the switch, because both sit inside this try.
            ICC_Logger.error("ICC_CallbackHelpers call helpers error");
            e.printStackTrace();
        }
    }

    /**
     * 回调就绪状态
     * @param sdk_result
     * @param result
     */
    protected void dispatchReady(int sdk_result, String result) {
        // Callbacks run while this lock is held, over a copy of the helpers, so a helper may add
        // or remove helpers from within its callback; the change counts from the next event.
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();
        while (it.hasNext()) {
            it.next().onReady(sdk_result, result);
        }
    }

    protected void dispatchInits(int sdk_result, String result) {
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();
        while (it.hasNext()) {
            it.next().onInit(sdk_result, result);
        }
    }

    // sdk_result: -3102 取消, 0 成功, 其它为失败
    protected void dispatchLogins(int sdk_result, String result, JSONObject json) {
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();

        switch (sdk_result) {
            case -3102:
                while (it.hasNext()) {
                    it.next().onLoginCancel(result);
                }
                break;
            case 0:
                // 记录登录Token
                UdpThread.getInstance().setToken(json.optString("sdk_token"));
                while (it.hasNext()) {
                    it.next().onLoginSuccess(json.optString("sdk_token"), result);
                }
                break;
            default:
                while (it.hasNext()) {
                    // With {"sdk_result":-1}, each helper gets onLoginFail with an empty message,
                    // code -1 and the raw text; a missing sdk_result lands here the same way.
                    it.next().onLoginFail(json.optString("sdk_message"), sdk_result, result);
                }
                break;
        }
    }

    protected void dispatchPays(int sdk_result, String result, JSONObject json) {
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();

        switch (sdk_result) {
            case -3102:
                while (it.hasNext()) {
                    it.next().onPayCancel(result);
                }
                break;
            case 0:
                while (it.hasNext()) {
                    // trade_no and out_trade_no are read for each helper and passed as empty
                    // strings when absent.
                    it.next().onPaySuccess(json.optString("trade_no"), json.optString("out_trade_no"), result);
                }
                break;
            default:
                while (it.hasNext()) {
                    it.next().onPayFail(json.optString("sdk_message"), sdk_result, result);
                }
                break;
        }
    }

    protected void dispatchCenters(int sdk_result, String result, JSONObject json) {
    }

    protected void dispatchLogouts(int sdk_result, String result, JSONObject json) {
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();

        switch (sdk_result) {
            case -3102:
                while (it.hasNext()) {
                    it.next().onLogoutCancel(result);
                }
                break;
            case 0:
                while (it.hasNext()) {
                    // Success passes only the raw result; no field is read from the JSON.
                    it.next().onLogoutSuccess(result);
                }
                break;
            default:
                while (it.hasNext()) {
                    it.next().onLogoutFail(json.optString("sdk_message"), sdk_result, result);
                }
                break;
        }
    }

    protected void dispatchExits(int sdk_result, String result, JSONObject json) {
        Iterator<ICC_SDKHelper> it = new ArrayList<>(helpers.values()).iterator();

        // This uses the same cancel (-3102), success (0) and failure split as the other
        // dispatchers, and exit success passes only the raw result.
        switch (sdk_result) {
            case -3102:
                while (it.hasNext()) {
                    it.next().onExitCancel(result);
                }
                break;
            case 0:
                while (it.hasNext()) {
                    it.next().onExitSuccess(result);
                }
                break;
            default:
                while (it.hasNext()) {
                    it.next().onExitFail(json.optString("sdk_message"), sdk_result, result);
                }
                break;
        }
    }

}
