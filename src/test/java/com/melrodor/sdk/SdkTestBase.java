/*
 * Shared fixture for the SDK tests. startSdk binds a UDP receiver for the SDK's statistics, builds
 * a game activity, registers the SDK with a RecordingHelper and drains the main looper. stopSdk
 * destroys the SDK and clears the singletons and static stores the tests touch. The helpers reach
 * the SDK's WebView through Robolectric shadows: lastScript reads the last evaluated JavaScript,
 * answer replies to it through the bridge, and report waits for a matching statistics packet.
 * Tests follow this order: an SDK action evaluates a script, htmlActivity builds the activity that
 * action started, then answer replies.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A game activity with the SDK created and registered, a registered helper that records what it
 * hears, the statistics server on 127.0.0.1:7890, and the page played through the bridge.
 */
abstract class SdkTestBase {
    protected DatagramSocket stats;
    /**
     * Filled by the receiver thread and drained by report() on the test thread; the blocking queue
     * hands reports between the two.
     */
    protected final LinkedBlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    protected Activity game;
    protected RecordingHelper helper;
    protected final List<String> results = new ArrayList<>();
    /**
     * Appends every result in arrival order, so results.get(0) is register's answer.
     */
    protected final ICC_Callback record = new ICC_Callback() {
        @Override
        public void result(String content) {
            results.add(content);
        }
    };

    @Before
    public void startSdk() throws Exception {
        // Binds the fixed port 7890 on loopback; if the port is still held, this throws and the
        // test does not start, so stopSdk must close the socket.
        stats = new DatagramSocket(7890, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                        stats.receive(packet);
                        // Replies "ok" to the sender of every packet before parsing it.
                        stats.send(new DatagramPacket(new byte[]{'o', 'k'}, 2, packet.getSocketAddress()));
                        // A packet that is not JSON throws, which ends this loop and with it the
                        // receiver.
                        reports.add(new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new RecordingHelper(game);
        ICC_SDK.getInstance().register(record);
        // Runs the main-looper work that register queued.
        idle();
        // the SDK's permission request
        while (shadowOf(game).getNextStartedActivity() != null) {
            idle();
        }
    }

    @After
    public void stopSdk() throws Exception {
        helper.destroy();
        ICC_SDK.getInstance().destroy();
        // Clears the static instances so that the next test's SDK creates new ones.
        ICC_GoogleLogin._instance = null;
        ICC_FaceBookLogin._instance = null;
        ICC_GoogleReview._instance = null;
        AccessToken.setCurrentAccessToken(null);
        BillingClient.reset();
        stats.close();
        // The consume service outlives the SDK: empty it and let the next SDK make its own.
        ICC_BillingConsumeService consume = ICC_BillingConsumeService.getInstance();
        // Null when no test step created the consume service.
        if (consume != null) {
            consume.getPurchase().clear();
            // The instance field is private, so reflection is used to clear it.
            Field instance = ICC_BillingConsumeService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Runs every task queued on the main looper; the SDK's answers reach callbacks only through
     * this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView() {
        return ICC_SDK_T.getInstance()._webView;
    }

    static String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    static ICC_SDK_T.Bridge bridge() {
        return (ICC_SDK_T.Bridge) shadowOf(webView()).getJavascriptInterface(ICC_SDK_T.BRIDGE_NAME);
    }

    /**
     * Makes the network of that type, named as Android names it, the active one.
     */
    void activeNetwork(int type, String typeName) throws Exception {
        // A connected network of the given type, with no subtype and marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric leaves the type's name empty; the SDK reads it
        Field name = NetworkInfo.class.getDeclaredField("mTypeName");
        name.setAccessible(true);
        name.set(info, typeName);
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * The page answers the last script's callback.
     */
    static void answer(String result) {
        // Takes the digits just before the closing ");", e.g. "...center(1);" gives "1". In
        // putAcctData scripts that number is the trigger instead.
        Matcher matcher = Pattern.compile("(\\d+)\\);$").matcher(lastScript());
        if (!matcher.find()) {
            throw new AssertionError("No callback id in " + lastScript());
        }
        bridge().callback(matcher.group(1), result);
        // Runs the work the bridge posted, so callbacks have fired before the caller asserts.
        idle();
    }

    /**
     * The next statistics report whose key has the value.
     */
    JSONObject report(String key, Object value) throws Exception {
        while (true) {
            // Waits up to 15 s for each report. Reports that do not match are dropped for good, so
            // a later report() call cannot find them.
            JSONObject report = reports.poll(15, TimeUnit.SECONDS);
            if (report == null) {
                throw new AssertionError("No report with " + key + " " + value);
            }
            // Compares as strings, so an int constant matches its JSON text, and a missing key
            // gives "", which never matches a non-empty value.
            if (String.valueOf(value).equals(report.optString(key))) {
                return report;
            }
        }
    }

    /**
     * Waits for the SDK's background work to evaluate a script that starts with prefix.
     */
    static String awaitScript(String prefix) throws InterruptedException {
        // Up to 200 rounds of idle plus 100 ms, about 20 s, for work that finishes off the main
        // thread.
        for (int i = 0; i < 200; i++) {
            idle();
            String script = lastScript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No script " + prefix + ", last " + lastScript());
    }

    /**
     * The HTML activity that the SDK started to show its page.
     */
    ICC_Activity htmlActivity() {
        // Pops the next started intent; with none started, intent is null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ICC_Activity.class.getName(), intent.getComponent().getClassName());
        ICC_Activity activity = Robolectric.buildActivity(ICC_Activity.class, intent).setup().get();
        assertTrue(activity.getIsInternal());
        // The single shared WebView must have moved into this activity's _stage.
        assertSame(activity._stage, webView().getParent());
        return activity;
    }

    /**
     * Records each callback as a short string holding its codes, token, trade numbers or message,
     * and leaves out the raw result JSON.
     */
    static class RecordingHelper extends ICC_SDKHelper {
        final List<String> events = new ArrayList<>();

        RecordingHelper(Activity gameActivity) {
            super(gameActivity);
        }

        @Override
        public void onInit(int code, String result) {
            events.add("init " + code);
        }

        @Override
        public void onReady(int code, String result) {
            events.add("ready " + code);
        }

        @Override
        public void onLoginSuccess(String token, String result) {
            events.add("login " + token);
        }

        @Override
        public void onLoginFail(String message, int code, String result) {
            events.add("loginFail " + code + " " + message);
        }

        @Override
        public void onLoginCancel(String result) {
            events.add("loginCancel");
        }

        @Override
        public void onPaySuccess(String trade_no, String out_trade_no, String result) {
            events.add("pay " + trade_no + " " + out_trade_no);
        }

        @Override
        public void onPayFail(String message, int code, String result) {
            events.add("payFail " + code + " " + message);
        }

        @Override
        public void onPayCancel(String result) {
            events.add("payCancel");
        }

        @Override
        public void onLogoutSuccess(String result) {
            events.add("logout");
        }

        @Override
        public void onExitSuccess(String result) {
            events.add("exit");
        }
    }
}
