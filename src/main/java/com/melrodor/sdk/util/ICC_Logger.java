/*
 * Logs through Android's Log under one tag and, when debugging is on and PATH is set, appends each
 * line to a file. Levels info, warn and error always reach Log; debug is dropped whole while
 * DEBUGGABLE is false.
 */
package com.melrodor.sdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. While DEBUGGABLE, debug lines are logged too and every line is also appended to
 * the file at PATH.
 */
public class ICC_Logger {
    public static final String TAG = "MELRODOR";
    /**
     * Off by default; while off, the file is never written.
     */
    public static boolean DEBUGGABLE = false;
    public static String PATH;

    public static void info(String message) {
        Log.i(TAG, message);
        write("I", message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
        write("W", message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
        write("E", message);
    }

    public static void debug(String message) {
        if (!DEBUGGABLE) {
            return;
        }
        Log.d(TAG, message);
        write("D", message);
    }

    private static synchronized void write(String level, String message) {
        // A null PATH keeps logging to Log only, even while debugging.
        if (!DEBUGGABLE || PATH == null) {
            return;
        }
        File file = new File(PATH);
        // Creates missing folders so the first write does not fail.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            // Each line is a timestamp to the millisecond, the level letter and the message, e.g.
            // ending in W No callback 3 for {}.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(String.format("%s %s %s\n", time, level, message));
        } catch (IOException e) {
            Log.e(TAG, "ICC_Logger write error " + e.getMessage());
        }
    }
}
