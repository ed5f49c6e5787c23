/*
 * Checks what register, run in SdkTestBase's setup, leaves behind: the init result, the loaded
 * page URL, the ready event after the page finishes, and the device and ready statistics. It also
 * checks that the statistics sender keeps working after a send to an unresolvable host.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import com.melrodor.sdk.util.UdpThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SdkTestBase {

    @Test
    public void registerAnswersInitThenReadyAndReportsTheDevice() throws Exception {
        // The first recorded result is register's answer; its game_id and site_id are the same
        // values that appear in the page URL below.
        JSONObject init = new JSONObject(results.get(0));
        assertEquals(0, init.getInt("sdk_result"));
        assertEquals("30001", init.getString("game_id"));
        assertEquals("2", init.getString("site_id"));
        assertEquals("[init 0]", helper.events.toString());

        WebView webView = webView();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://localhost/sdk-html5/index.html?game_id=30001&site_id=2", url);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The page only counts as loaded once onPageFinished runs, and that is what adds the ready
        // event.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals("[init 0, ready 0]", helper.events.toString());

        JSONObject device = report("mod", Build.MODEL);
        assertEquals(Build.VERSION.RELEASE, device.getString("ver"));
        report("act", ICC_SDKHelpers.TYPE_READY);
    }

    @Test
    public void statisticsGoOnAfterAFirstSendWhoseHostDoesNotResolve() throws Exception {
        UdpThread.getInstance().destroy();
        // offline: the host name does not resolve
        UdpThread.setNetAddress("stats.invalid");
        UdpThread.getInstance().send(ICC_SDKHelpers.TYPE_LOGIN, 1);
        // Polls up to 200 times 50 ms, about 10 s, until the failed send has left the queue rather
        // than blocking it.
        for (int i = 0; i < 200 && !UdpThread.getInstance().getMessages().isEmpty(); i++) {
            Thread.sleep(50);
        }
        UdpThread.setNetAddress("127.0.0.1");
        UdpThread.getInstance().send(ICC_SDKHelpers.TYPE_EXIT, 0);
        // A TYPE_EXIT report reaching the local receiver shows that the sender recovered from the
        // earlier failure.
        report("act", ICC_SDKHelpers.TYPE_EXIT);
    }
}
