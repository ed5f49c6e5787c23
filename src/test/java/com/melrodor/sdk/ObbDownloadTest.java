/*
 * Tests the OBB download against a local HTTP server that serves 64 KiB of patterned bytes. The
 * server honours an open-ended Range header, can answer with a set status and can cut the body
 * short once. Its URL goes into the obb_url meta-data, and the expected file sits in the OBB
 * directory under the main.<version code>.<package>.obb name. Tests check the answer, the file's
 * bytes, the progress dialog and the saved thread records, including resuming a cut download from
 * the bytes already kept.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.melrodor.sdk.util.download.db.ThreadDAOImpl;
import com.melrodor.sdk.util.download.entities.ResUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest extends SdkTestBase {
    /**
     * 64 KiB filled with i*31 % 251, so bytes vary by offset and a resume at the wrong place shows
     * in the comparison: offset 9 holds 279 % 251 = 28.
     */
    private final byte[] obb = new byte[64 * 1024];
    /**
     * Each request's Range header as text, "null" when absent; synchronized because the server
     * thread writes it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Status to answer with; anything but 200 ends the request with no body. Volatile because the
     * server thread reads it.
     */
    private volatile int status = 200;
    /**
     * Offset at which the next response is cut; it is reset after one use, so only the first
     * request is short.
     */
    private volatile int cutOffAt = -1;
    private HttpServer server;
    private String url;
    private File obbFile;

    @Before
    public void serveObb() throws IOException {
        for (int i = 0; i < obb.length; i++) {
            obb[i] = (byte) (i * 31 % 251);
        }
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main.obb", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                if (status != 200) {
                    exchange.sendResponseHeaders(status, -1);
                    exchange.close();
                    return;
                }
                // Only an open-ended range such as bytes=20000- is expected: stripping the
                // non-digits gives the start, 20000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                int to = cutOffAt > 0 ? cutOffAt : obb.length;
                cutOffAt = -1;
                // The declared length is always the rest of the file, so a cut response ends
                // early: with cutOffAt 20000 and no range, 65536 bytes are promised and 20000 are
                // sent.
                exchange.sendResponseHeaders(range == null ? 200 : 206, obb.length - from);
                exchange.getResponseBody().write(obb, from, to - from);
                exchange.getResponseBody().flush();
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
        // The SDK finds the download URL in the app's obb_url meta-data.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("obb_url", url);
        ShadowEnvironment.addExternalDir("storage");
        // The standard OBB name, built from version code 61 and the package name.
        obbFile = new File(game.getObbDir(), "main.61.com.melrodor.sdk.obb");
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
        // the storage that Robolectric gives the first test stays for the later ones
        obbFile.delete();
    }

    private void wifi() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    private JSONObject awaitResult(int count) throws Exception {
        // Polls for up to 300 rounds of 50 ms, about 15 seconds, running queued work each round
        // until count answers exist; count is 1-based, and if it is never reached results.get
        // fails.
        for (int i = 0; i < 300 && results.size() < count; i++) {
            idle();
            Thread.sleep(50);
        }
        return new JSONObject(results.get(count - 1));
    }

    @Test
    public void downloadsOnWifiWithProgressThenAnswersThePath() throws Exception {
        wifi();
        ICC_SDK.getInstance().obbDownload(record);
        // The progress dialog is shown as soon as the download starts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        JSONObject result = awaitResult(2);
        assertEquals(0, result.getInt("sdk_result"));
        assertEquals(obbFile.getAbsolutePath(), result.getString("sdk_message"));
        assertArrayEquals(obb, Files.readAllBytes(obbFile.toPath()));
        // On success the bar ends at 100, the dialog is closed and the saved thread records for
        // the URL are removed.
        assertEquals(100, ((ProgressBar) dialog.findViewById(ResUtils.getId("download_progress", game))).getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(new ThreadDAOImpl(game).getThreads(url).isEmpty());
    }

    @Test
    public void cutOffDownloadResumesFromTheKeptBytes() throws Exception {
        wifi();
        // The first response stops at byte 20000, so that download fails while its progress stays
        // saved.
        cutOffAt = 20000;
        ICC_SDK.getInstance().obbDownload(record);
        JSONObject cut = awaitResult(2);
        assertEquals(-1, cut.getInt("sdk_result"));
        // The saved record holds how many bytes were kept.
        int kept = new ThreadDAOImpl(game).getThreads(url).get(0).getFinished();
        assertTrue(kept > 0);

        ICC_SDK.getInstance().obbDownload(record);
        assertEquals(0, awaitResult(3).getInt("sdk_result"));
        // There are exactly two requests: the first with no Range, the second resuming at the kept
        // count.
        assertEquals("[null, bytes=" + kept + "-]", ranges.toString());
        assertArrayEquals(obb, Files.readAllBytes(obbFile.toPath()));
    }

    @Test
    public void presentFileIsAnsweredWithoutDialog() throws Exception {
        obbFile.getParentFile().mkdirs();
        // An existing file, even an empty one, is answered at once with its path and with no
        // dialog.
        new FileOutputStream(obbFile).close();
        ICC_SDK.getInstance().obbDownload(record);
        assertEquals(obbFile.getAbsolutePath(), new JSONObject(results.get(1)).getString("sdk_message"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offWifiTheDialogClosesAndNothingIsRequested() throws Exception {
        // Off wifi the dialog closes without any download.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        ICC_SDK.getInstance().obbDownload(record);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Gives any request or answer time to arrive before checking that none did.
        Thread.sleep(300);
        idle();
        assertTrue(ranges.isEmpty());
        assertEquals(1, results.size());
    }

    @Test
    public void serverErrorIsAnsweredAndClosesTheDialog() throws Exception {
        wifi();
        // The server refuses with 500; the answer names the status, the dialog closes and no file
        // is left.
        status = 500;
        ICC_SDK.getInstance().obbDownload(record);
        JSONObject result = awaitResult(2);
        assertEquals(-1, result.getInt("sdk_result"));
        assertTrue(result.getString("sdk_message").startsWith("HTTP 500"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(obbFile.exists());
    }
}
