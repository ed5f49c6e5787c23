/*
 * Stores download-thread progress in a small SQLite table so a download can resume after the
 * process ends. Rows are keyed by URL and thread id; DownloadTask reads them before starting,
 * inserts one for a fresh download, updates finished as bytes arrive and deletes them when done or
 * restarting. Every method is synchronized on the DAO instance.
 */
package com.melrodor.sdk.util.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrodor.sdk.util.download.entities.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ThreadDAO over SQLite: a row of the table thread_info for each download thread.
 */
public class ThreadDAOImpl implements ThreadDAO {

    private final SQLiteOpenHelper helper;

    public ThreadDAOImpl(Context context) {
        // Database file and schema version; a version above 1 would call onUpgrade.
        helper = new SQLiteOpenHelper(context, "melrodor_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // start and end bound a thread's byte range, finished counts bytes written from
                // start.
                db.execSQL("create table thread_info(_id integer primary key autoincrement, thread_id integer, url text, start integer, end integer, finished integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // version 1 is the only schema so far
            }
        };
    }

    @Override
    public synchronized void insertThread(ThreadInfo info) {
        helper.getWritableDatabase().execSQL("insert into thread_info(thread_id, url, start, end, finished) values(?, ?, ?, ?, ?)",
                new Object[]{info.getId(), info.getUrl(), info.getStart(), info.getEnd(), info.getFinished()});
    }

    @Override
    public synchronized void deleteThread(String url) {
        // Removes every thread's row for the URL, not only one thread's.
        helper.getWritableDatabase().execSQL("delete from thread_info where url = ?", new Object[]{url});
    }

    @Override
    public synchronized void updateThread(String url, int threadId, int finished) {
        // Only finished changes; start, end and url stay as inserted, and a missing row means
        // nothing is updated.
        helper.getWritableDatabase().execSQL("update thread_info set finished = ? where url = ? and thread_id = ?",
                new Object[]{finished, url, threadId});
    }

    @Override
    public synchronized List<ThreadInfo> getThreads(String url) {
        List<ThreadInfo> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select thread_id, url, start, end, finished from thread_info where url = ?", new String[]{url});
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the select list's order.
                list.add(new ThreadInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public synchronized boolean isExists(String url, int threadId) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select 1 from thread_info where url = ? and thread_id = ?", new String[]{url, String.valueOf(threadId)});
        try {
            // True when at least one row matches.
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }
}
