/*
 * Downloads url into file on a thread of its own, resuming an earlier attempt when both its
 * database record and the .tmp file remain. A fresh start or a full 200 answer replaces the
 * record; a 206 answer continues writing at the saved offset. Progress goes to the database and
 * the listener at most every 200 ms and once at the end. The file is renamed into place only once
 * the received bytes reach the expected length.
 */
package com.melrodor.sdk.util.download.tool;

import android.os.Handler;
import android.os.Looper;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.download.db.ThreadDAO;
import com.melrodor.sdk.util.download.entities.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads url into file on its own thread (one download thread, id 0). The bytes go to
 * file.tmp, whose progress the ThreadDAO keeps, so a later task resumes from there with an HTTP
 * Range; the whole file is moved into place. The listener hears on the main thread.
 */
public class DownloadTask extends Thread {

    public interface Listener {
        void onProgress(int finished, int length);

        void onFinished(File file);

        void onFailed(String message);
    }

    /**
     * Only one thread record per URL is written, always with this id.
     */
    private static final int THREAD_ID = 0;
    /**
     * Throttles database writes and progress posts to one per 200 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final ThreadDAO dao;
    private final String url;
    private final File file;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadTask(ThreadDAO dao, String url, File file, Listener listener) {
        this.dao = dao;
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Bytes land in a .tmp file beside the target, so the target appears only complete.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        ThreadInfo info = null;
        try {
            List<ThreadInfo> threads = dao.getThreads(url);
            // Both a record and the .tmp file are needed to resume; either alone starts over.
            if (!threads.isEmpty() && tmp.exists()) {
                info = threads.get(0);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (info != null) {
                // Asks for the rest of the file, e.g. start 0 and finished 5000 give bytes=5000-.
                connection.setRequestProperty("Range", "bytes=" + (info.getStart() + info.getFinished()) + "-");
            }
            int code = connection.getResponseCode();
            // Any other status fails the task through the catch below.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException(String.format("HTTP %d %s", code, connection.getResponseMessage()));
            }
            // A whole answer starts the file again.
            if (info == null || code == HttpURLConnection.HTTP_OK) {
                // Old records go first; the length is -1 when the server sends none, which turns
                // off the length check below.
                dao.deleteThread(url);
                info = new ThreadInfo(THREAD_ID, url, 0, connection.getContentLength(), 0);
                dao.insertThread(info);
            }
            ICC_Logger.info(String.format("DownloadTask %s from byte %d", url, info.getStart() + info.getFinished()));

            // Makes the target folder, where the .tmp file also lives.
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(tmp, "rw");
                 InputStream in = connection.getInputStream()) {
                // Writes continue at the saved offset; on a fresh start that is 0.
                out.seek(info.getStart() + info.getFinished());
                byte[] buffer = new byte[8192];
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    info.setFinished(info.getFinished() + read);
                    // The first chunk always reports, since reported starts at 0.
                    if (System.currentTimeMillis() - reported > PROGRESS_INTERVAL_MS) {
                        reported = System.currentTimeMillis();
                        dao.updateThread(url, THREAD_ID, info.getFinished());
                        progress(info);
                    }
                }
            }
            // The final count is saved even when the last chunk fell inside the throttle window.
            dao.updateThread(url, THREAD_ID, info.getFinished());
            progress(info);
            // E.g. end 2048 with 2000 bytes received fails here, and the record keeps 2000 for the
            // next resume.
            if (info.getEnd() >= 0 && info.getStart() + info.getFinished() < info.getEnd()) {
                throw new IOException(String.format("Download cut off at %d of %d bytes", info.getStart() + info.getFinished(), info.getEnd()));
            }
            // renameTo returns false rather than throwing, so failure is turned into an exception
            // here.
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot move the download to " + file);
            }
            // The record is removed only after the rename, so a failed rename can still resume.
            dao.deleteThread(url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(file);
                }
            });
        } catch (final Exception e) {
            ICC_Logger.error("DownloadTask " + url + " failed: " + e);
            // Saves how far the download got; info is null when failing before the record was
            // chosen.
            if (info != null) {
                dao.updateThread(url, THREAD_ID, info.getFinished());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            });
        } finally {
            // Runs on success and failure alike, closing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(final ThreadInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(info.getStart() + info.getFinished(), info.getEnd());
            }
        });
    }
}
