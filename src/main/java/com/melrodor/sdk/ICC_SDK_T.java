/*
 * Runs the SDK's web page inside one WebView that register creates and that moves into the HTML
 * activity while that activity lives. Each page action such as login or pay stores a callback
 * under a fresh numeric id, starts the HTML activity when none is attached, and evaluates a page
 * script ending with that id. The page answers through the Bridge, which moves to the main thread,
 * looks the id up and, for page actions, closes the activity before passing the JSON on. register
 * must come before any page call, since scripts sent while the WebView is null are only logged and
 * dropped.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melrodor.sdk.deviceInfo.ICC_Device;
import com.melrodor.sdk.deviceInfo.ICC_Manifest;
import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_AssistiveTouch;
import com.melrodor.sdk.util.ICC_AssistiveTouchListener;
import com.melrodor.sdk.util.ICC_Constants;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.PreferencesUtil;
import com.melrodor.sdk.util.UdpThread;
import com.melrodor.sdk.util.download.db.ThreadDAOImpl;
import com.melrodor.sdk.util.download.tool.DownloadDialog;
import com.melrodor.sdk.util.download.tool.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK singleton behind ICC_SDK. It shows the SDK's page in a WebView, hands it scripts, and
 * takes its answers back through the bridge (window.MELRODOR_SDK in the page).
 */
public class ICC_SDK_T extends ICC_SDKBase {
    /**
     * The name the page's scripts use to call the Bridge object.
     */
    public static final String BRIDGE_NAME = "MELRODOR_SDK";
    /**
     * The handler's message that starts the OBB download (sent by DownloadDialog).
     */
    public static final int MSG_OBB_DOWNLOAD = 3;

    /**
     * Set by the first getInstance(Activity) and cleared by destroy; until then getInstance() logs
     * an error and returns null.
     */
    protected static ICC_SDK_T _instance;

    protected WebView _webView;
    /**
     * Non-null only between attachHtmlActivity and detachHtmlActivity or closeHtmlActivity;
     * showPage starts a new activity only while it is null.
     */
    protected ICC_Activity _htmlActivity;
    protected ICC_AssistiveTouch _assistiveTouch;
    protected DownloadDialog _downloadDialog;
    /**
     * Callback of the latest OBB request, waiting for the dialog's MSG_OBB_DOWNLOAD.
     */
    protected ICC_Callback _obbCallback;
    protected final ICC_AcctData _acctData = new ICC_AcctData();
    /**
     * Pending page answers by id; each entry is removed on its first answer, so a repeated answer
     * for the same id is only logged.
     */
    protected final HashMap<String, ICC_Callback> _callbacks = new HashMap<>();
    /**
     * Last id handed out, so ids run 1, 2, 3 over the instance's life.
     */
    protected int _callbackCount = 0;

    /**
     * Bound to the main looper, so posted runnables and the OBB message run on the UI thread
     * whichever thread sends them.
     */
    protected final Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_OBB_DOWNLOAD) {
                startObbDownload();
            }
        }
    };

    protected ICC_SDK_T(Activity gameActivity) {
        super(gameActivity);
        // The application meta-data stats_host points the UDP statistics at another host.
        String statsHost = ICC_Manifest.getStringMetaData(gameActivity, "stats_host");
        // An empty or missing stats_host leaves the UdpThread address as it is.
        if (!TextUtils.isEmpty(statsHost)) {
            UdpThread.setNetAddress(statsHost);
        }
    }

    //region Instance
    public static synchronized ICC_SDK_T getInstance() {
        if (_instance == null) {
            ICC_Logger.error("First call must use ICC_SDK_T.getInstance(Activity activity).");
        }
        return _instance;
    }

    public static synchronized ICC_SDK_T getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new ICC_SDK_T(activity);
        }
        // Returns through getInstance() whether the instance is new or existing; an activity
        // passed after the first creation is ignored.
        return getInstance();
    }

    /**
     * After this a later getInstance(Activity) builds a fresh instance with a new WebView and
     * empty callback table.
     */
    public void destroy() {
        UdpThread.getInstance().destroy();
        if (ICC_Billing.getInstance() != null) {
            ICC_Billing.getInstance().destroy();
        }
        if (_assistiveTouch != null) {
            _assistiveTouch.hide();
        }
        closeHtmlActivity();
        if (_webView != null) {
            _webView.destroy();
        }
        _instance = null;
    }

    /**
     * Reads the page URL from ICC_SDK.conf (the remote URL when it is absent), sets the pay
     * channel of its site, loads the page and answers INIT. READY follows when the page has
     * loaded.
     */
    public void register(ICC_Callback callback) {
        // The conf asset holds just the URL; trim drops surrounding whitespace and a trailing
        // newline, and empty text falls back to the remote URL.
        String url = AssetsTool.getAssets2String(_gameActivity, ICC_Constants.SDK_CONF_PATH).trim();
        if (TextUtils.isEmpty(url)) {
            url = ICC_Constants.SDK_REMOTE_URL;
        }
        // The site id both picks the pay channel and goes into the INIT answer; any other site id
        // sets no pay channel here.
        String siteId = AssetsTool.parseSiteId(url);
        // Site "2" bills through Google Play
        if ("2".equals(siteId)) {
            setPayChannel(ICC_Billing.getInstance(_gameActivity));
        }

        // WebView must be created on the main thread, so register has to be called there; the view
        // stays outside any layout until attachHtmlActivity adds it.
        _webView = new WebView(_gameActivity);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // READY carries sdk_result 0 and the loaded URL as sdk_message, and fires for each
                // finished page load, not only the first.
                ICC_SDKHelpers.getInstance().dispatch(ICC_SDKHelpers.TYPE_READY, resultContent(0, pageUrl));
            }
        });
        _webView.loadUrl(url);

        // INIT is answered at once, before the page has loaded, so the page may not be ready yet
        // when the callback runs.
        JSONObject result = new JSONObject();
        try {
            result.put("sdk_result", 0);
            result.put("game_id", AssetsTool.parseGameId(url));
            result.put("site_id", siteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_INIT, callback).result(result.toString());
    }

    /**
     * Builds the common answer shape, e.g. resultContent(-1, "timeout") gives
     * {"sdk_result":-1,"sdk_message":"timeout"}; a null message leaves sdk_message out, as
     * JSONObject.put removes the key for null.
     */
    protected static String resultContent(int sdkResult, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("sdk_result", sdkResult);
            result.put("sdk_message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
    //endregion

    //region Page
    protected void runOnMainThread(Runnable runnable) {
        // On the UI thread the work runs inline, keeping the order of calls made there; from any
        // other thread, such as the one JavascriptInterface calls arrive on, it is queued on the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }

    public void evalJavascript(final String script) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Before register there is no WebView, so the script is lost rather than queued.
                if (_webView == null) {
                    ICC_Logger.warn("SDK is not registered, script not run: " + script);
                    return;
                }
                ICC_Logger.debug("evalJavascript " + script);
                // The null result callback ignores what the script evaluates to; answers come back
                // through the Bridge instead.
                _webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Keeps the callback for one answer of the page.
     *
     * @return the callback's id, as script text for the page
     */
    public synchronized String registerCallback(ICC_Callback callback) {
        // Synchronized with callback(), since requests and answers can come from different
        // threads; e.g. the third request gets "3", which goes into the script as a bare number.
        String id = String.valueOf(++_callbackCount);
        _callbacks.put(id, callback);
        return id;
    }

    protected void callback(String id, String result) {
        ICC_Callback callback;
        synchronized (this) {
            // Only the lookup holds the lock; the callback runs unlocked so it can register new
            // callbacks itself.
            callback = _callbacks.remove(id);
        }
        if (callback == null) {
            ICC_Logger.warn(String.format("No callback %s for %s", id, result));
            return;
        }
        callback.result(result);
    }

    /**
     * Shows the HTML activity and asks the page for the action. The page's answer closes it and
     * goes to the callback.
     */
    protected void showPage(String action, String args, final ICC_Callback callback) {
        // Wraps the caller's callback so every answer first finishes the HTML activity; a null
        // callback is allowed and the answer is then dropped.
        String id = registerCallback(new ICC_Callback() {
            @Override
            public void result(String content) {
                closeHtmlActivity();
                if (callback != null) {
                    callback.result(content);
                }
            }
        });
        // While an HTML activity is attached, later pages reuse it; a new one attaches the WebView
        // in its onCreate, which runs after the script below has already been sent.
        if (_htmlActivity == null) {
            _gameActivity.startActivity(new Intent(_gameActivity, ICC_Activity.class).putExtra(ICC_Activity.EXTRA_INTERNAL, true));
        }
        // Arguments come before the id, e.g. pay with trade info abc and id 4 calls the page's
        // pay("abc", 4), while login with id 5 calls login(5); args must already be script text.
        evalJavascript(String.format("window.MELRODOR_PASSPORT.%s(%s%s);", action, args == null ? "" : args + ", ", id));
    }

    /**
     * The WebView is pulled out of any earlier parent first, since a view can have only one parent
     * and addView would throw otherwise.
     */
    void attachHtmlActivity(ICC_Activity activity) {
        _htmlActivity = activity;
        if (_webView == null) {
            return;
        }
        if (_webView.getParent() != null) {
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }
        activity._stage.addView(_webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void detachHtmlActivity(ICC_Activity activity) {
        // An older activity destroyed after a newer one attached must not clear the newer
        // reference, hence the identity check.
        if (_htmlActivity == activity) {
            _htmlActivity = null;
        }
        // Removes the WebView only if this activity still holds it, so the view outlives the
        // activity and can be attached again.
        if (_webView != null && _webView.getParent() == activity._stage) {
            activity._stage.removeView(_webView);
        }
    }

    /**
     * The reference is cleared at once, before the activity's onDestroy runs, so a showPage right
     * after starts a fresh activity.
     */
    protected void closeHtmlActivity() {
        if (_htmlActivity != null) {
            _htmlActivity.finish();
            _htmlActivity = null;
        }
    }

    /**
     * The HTML activity while it shows, else the game activity.
     */
    public Activity getHtmlActivity() {
        return _htmlActivity != null ? _htmlActivity : _gameActivity;
    }

    public void login(ICC_Callback callback) {
        showPage("login", null, callback);
    }

    public void pay(String tradeInfo, ICC_Callback callback) {
        // JSONObject.quote turns the trade info into a quoted, escaped string literal, so quotes
        // inside it cannot break the script.
        showPage("pay", JSONObject.quote(tradeInfo), callback);
    }

    public void center(ICC_Callback callback) {
        showPage("center", null, callback);
    }

    public void simpleCenter(ICC_Callback callback) {
        showPage("simpleCenter", null, callback);
    }

    public void logout(ICC_Callback callback) {
        showPage("logout", null, callback);
    }

    public void exit(ICC_Callback callback) {
        showPage("exit", null, callback);
    }

    /**
     * Merges the report into the account data the SDK keeps and hands it to the page; a logout
     * report clears it afterwards.
     */
    public void putAcctData(ICC_AcctData acctData, int dataType) {
        // The whole kept data, not just this report, is sent; clearing comes after the send, so a
        // logout report still reaches the page with the data.
        _acctData.merge(acctData);
        evalJavascript(String.format(Locale.US, "window.MELRODOR_PASSPORT.putAcctData(%s, %d);", _acctData.toJSONString(), dataType));
        if (dataType == ICC_AcctData.TRIGGER_LOGOUT) {
            _acctData.clear();
        }
    }

    /**
     * The Google Play configuration the page gave (null when there is none).
     */
    public JSONObject getGooglePlayConfig() {
        // Reads the answer setGooglePlayConfig stored; before any answer, or when the stored text
        // is not JSON, the result is null.
        String config = PreferencesUtil.getGoogleParam(_gameActivity);
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            ICC_Logger.warn("Google Play config is not JSON: " + config);
            return null;
        }
    }

    /**
     * Asks the page for the Google Play configuration and keeps its answer.
     */
    public void setGooglePlayConfig() {
        // Unlike showPage's callbacks this one does not close the HTML activity, and it stores the
        // raw answer whether or not it is JSON.
        evalJavascript(String.format("window.MELRODOR_PASSPORT.getGooglePlayConfig(%s);", registerCallback(new ICC_Callback() {
            @Override
            public void result(String content) {
                PreferencesUtil.setGoogleParam(_gameActivity, content);
            }
        })));
    }
    //endregion

    //region SDK Utils
    public void setAssistiveTouchState(final boolean state) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Turning the button off only hides it, so turning it on again shows the same
                // view.
                if (!state) {
                    if (_assistiveTouch != null) {
                        _assistiveTouch.hide();
                    }
                    return;
                }
                // Created on first show; a tap opens the center page, whose answer goes out
                // through ICC_CallbackHelpers as a CENTER event.
                if (_assistiveTouch == null) {
                    _assistiveTouch = new ICC_AssistiveTouch(_gameActivity, new ICC_AssistiveTouchListener() {
                        @Override
                        public void onTouch(ICC_AssistiveTouch assistiveTouch) {
                            center(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_CENTER));
                        }
                    });
                }
                // show returns early when the button is already attached, so repeated true calls
                // add no second button.
                _assistiveTouch.show(_gameActivity);
            }
        });
    }

    public Handler getHandler() {
        return _handler;
    }

    public void onResume() {
        if (ICC_Billing.getInstance() != null) {
            ICC_Billing.getInstance().onResume();
        }
    }
    //endregion

    //region OBB
    /**
     * The expansion file main.<versionCode>.<packageName>.obb in the game's OBB folder.
     */
    protected File getObbFile() {
        ICC_Device device = new ICC_Device(_gameActivity);
        // E.g. version code 12 and package org.example.game give main.12.org.example.game.obb.
        return new File(_gameActivity.getObbDir(), String.format(Locale.US, "main.%d.%s.obb", device.getPackageVersionCode(), device.getPackageName()));
    }

    /**
     * Answers with the expansion file's path, downloading it first (on Wi-Fi) when it is absent.
     */
    public void obbDownload(ICC_Callback callback) {
        File obbFile = getObbFile();
        // An existing file counts as complete and is answered at once with sdk_result 0 and its
        // path; an unfinished download lives under a .tmp name and so does not count.
        if (obbFile.exists()) {
            callback.result(resultContent(0, obbFile.getAbsolutePath()));
            return;
        }
        // The download itself starts only when the dialog sends MSG_OBB_DOWNLOAD to the handler.
        _obbCallback = callback;
        _downloadDialog = new DownloadDialog(_gameActivity);
        _downloadDialog.show();
    }

    protected void startObbDownload() {
        // Local copies, so the listener keeps reporting to this request even if a later
        // obbDownload replaces the fields.
        final DownloadDialog dialog = _downloadDialog;
        final ICC_Callback callback = _obbCallback;
        final File obbFile = getObbFile();
        dialog.setContent(obbFile.getName());
        // The download URL comes from the application meta-data obb_url.
        String url = ICC_Manifest.getStringMetaData(_gameActivity, "obb_url");
        new DownloadTask(new ThreadDAOImpl(_gameActivity), url, obbFile, new DownloadTask.Listener() {
            @Override
            public void onProgress(int finished, int length) {
                // Long arithmetic keeps large byte counts from overflowing, e.g. 512 of 2048 bytes
                // gives 25; a length of 0 or less shows 0.
                int level = length > 0 ? (int) (finished * 100L / length) : 0;
                dialog.setProgress(level);
                dialog.setPercentage(level + "%");
            }

            @Override
            public void onFinished(File file) {
                dialog.dismiss();
                // Matches the existing-file answer: sdk_result 0 with the path, while failure
                // below gives -1 with the error text.
                callback.result(resultContent(0, file.getAbsolutePath()));
            }

            @Override
            public void onFailed(String message) {
                dialog.dismiss();
                callback.result(resultContent(-1, message));
            }
        }).start();
    }
    //endregion

    /**
     * What the page calls; each call runs on the main thread.
     */
    public class Bridge {
        /**
         * The page passes an id from registerCallback and its JSON answer; on the main thread an
         * unknown or already answered id is only logged.
         */
        @JavascriptInterface
        public void callback(final String id, final String result) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ICC_SDK_T.this.callback(id, result);
                }
            });
        }

        @JavascriptInterface
        public void pay(final String tradeInfo) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // When no pay channel was set, the page's pay request is logged and dropped.
                    if (getPayChannel() == null) {
                        ICC_Logger.error("No pay channel for this site");
                        return;
                    }
                    getPayChannel().pay(tradeInfo);
                }
            });
        }

        @JavascriptInterface
        public void googleLogin() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ICC_GoogleLogin.getInstance(_gameActivity).login();
                }
            });
        }

        @JavascriptInterface
        public void facebookLogin() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ICC_FaceBookLogin.getInstance(_gameActivity).login();
                }
            });
        }

        @JavascriptInterface
        public void facebookLoginWithFriends() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ICC_FaceBookLogin.getInstance(_gameActivity).loginWithFriendPermissions();
                }
            });
        }

        @JavascriptInterface
        public void googleReview() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ICC_GoogleReview.getInstance(_gameActivity).show();
                }
            });
        }
    }
}
