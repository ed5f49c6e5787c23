package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private SdkTestBase.RecordingHelper helper;

    @After
    public void stopSdk() {
        helper.destroy();
        ICC_SDK.getInstance().destroy();
    }

    @Test
    public void registerAnswersInitThenReadyAndReportsTheDevice() throws Exception {
        try (DatagramSocket stats = new DatagramSocket(7890, InetAddress.getByName("127.0.0.1"))) {
            stats.setSoTimeout(10000);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            helper = new SdkTestBase.RecordingHelper(game);
            final List<String> results = new ArrayList<>();
            ICC_SDK.getInstance().register(new ICC_Callback() {
                @Override
                public void result(String content) {
                    results.add(content);
                }
            });

            JSONObject init = new JSONObject(results.get(0));
            assertEquals(0, init.getInt("sdk_result"));
            assertEquals("30001", init.getString("game_id"));
            assertEquals("2", init.getString("site_id"));
            assertEquals("[init 0]", helper.events.toString());

            WebView webView = SdkTestBase.webView();
            String url = shadowOf(webView).getLastLoadedUrl();
            assertEquals("http://localhost/sdk-html5/index.html?game_id=30001&site_id=2", url);
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            assertEquals("[init 0, ready 0]", helper.events.toString());

            JSONObject device = SdkTestBase.receiveReport(stats, "brand");
            assertEquals(Build.MODEL, device.getString("mod"));
            assertEquals(Build.VERSION.RELEASE, device.getString("ver"));
        }
    }
}
