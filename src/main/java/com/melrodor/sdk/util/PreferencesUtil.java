/*
 * Reads and writes values in the app's default SharedPreferences, so every method works on one
 * shared file whichever activity is passed. The values are a guest tag, saved account credentials,
 * an auto-login status, a stored parameter string, an advertising ID and a generated UUID.
 * Removals and setters commit synchronously and return whether the write succeeded. The
 * advertising ID is read by polling the key GOOGLE_AdvertisingID, which no method here writes
 * directly; writeGoogleAdvertisingIDToSP only invokes a reflectively loaded class.
 */
package com.melrodor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtil {
    public static String getEnjoyGuest(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("GUEST_TAG_FLAG", "");
    }

    public static boolean removeEnjoyGuest(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("GUEST_TAG_FLAG");
        return edit.commit();
    }

    /**
     * Builds JSON from the accountid and password keys; when both are missing the result is
     * {"acc_name":"","acc_pass":""}. An empty string is returned only on JSONException.
     */
    public static String getEnjoyUser(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        try {
            JSONObject json = new JSONObject();
            json.putOpt("acc_name", sp.getString("accountid", ""));
            json.putOpt("acc_pass", sp.getString("password", ""));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Both credential keys are removed in one commit, so neither is left behind on its own.
     */
    public static boolean removeEnjoyUser(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("accountid");
        edit.remove("password");
        return edit.commit();
    }

    public static String getEnjoyLoginStatus(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("AUTO_LOGIN_STATUS", "");
    }

    public static boolean removeEnjoyLoginStatus(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("AUTO_LOGIN_STATUS");
        return edit.commit();
    }

    public static String getGoogleParam(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("GOOGLE_PARAM", "");
    }

    /**
     * Returns the commit result, so false means the value was not persisted.
     */
    public static boolean setGoogleParam(Activity activity, String googleParam) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("GOOGLE_PARAM", googleParam);
        return edit.commit();
    }

    /**
     * Instantiates the class through its no-arg constructor and calls getID(Context) with the
     * activity, discarding the return value. Each checked reflection failure is logged and
     * swallowed, so callers cannot tell whether it ran.
     */
    public static void writeGoogleAdvertisingIDToSP(Activity activity) {

        try {
            String className = "com.adid.GoogleAdvertisingId";
            Class<?> _class = Class.forName(className);
            Object instance = _class.newInstance();
            Method method = _class.getDeclaredMethod("getID", new Class[]{Context.class});
            method.invoke(instance, activity);
        } catch (ClassNotFoundException e) {
            ICC_Logger.error(String.format("Class %s not exists", e.getMessage()));
        } catch (NoSuchMethodException e) {
            ICC_Logger.error(String.format("No NoSuch Method %s", e.getMessage()));
        } catch (IllegalAccessException e) {
            ICC_Logger.error(String.format("Illegal Access Exception %s", e.getMessage()));
        } catch (InvocationTargetException e) {
            ICC_Logger.error(String.format("Invocation Target Exception %s", e.getMessage()));
        } catch (InstantiationException e) {
            ICC_Logger.error(String.format("Instantiation Exception %s", e.getMessage()));
        }

    }

    /**
     * Returns "" at once if the class is absent. Otherwise it polls: retry starts at 10, and the
     * loop runs while the ID is empty and retry >= 0. That allows up to 11 sleeps of 200 ms, about
     * 2.2 s, blocking the calling thread, before it returns whatever is stored, possibly "".
     */
    public static String readGoogleAdvertisingIDFromSP(Activity activity) {
        String className = "com.adid.GoogleAdvertisingId";

        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            ICC_Logger.error(String.format("Class %s not exists", e.getMessage()));
            return "";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String adID = sp.getString("GOOGLE_AdvertisingID", "");
        int retry = 10;

        while (TextUtils.isEmpty(adID) && retry >= 0) {
            try {
                Thread.sleep(200);
                --retry;
                adID = sp.getString("GOOGLE_AdvertisingID", "");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return adID;
    }

    /**
     * A random UUID is generated only when none is stored, so repeated calls keep the first value
     * until the preferences are cleared.
     */
    public static void writeUUIDToSP(Activity activity) {
        ICC_Logger.info("writeUUIDToSP");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String uuid = sp.getString("CURRENT_UUID", "");

        if (!TextUtils.isEmpty(uuid)) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CURRENT_UUID", UUID.randomUUID().toString());
        // The commit result is ignored, so a failed write goes unnoticed until readUUIDFromSP
        // returns "".
        editor.commit();

    }

    /**
     * Returns "" if writeUUIDToSP has never succeeded.
     */
    public static String readUUIDFromSP(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("CURRENT_UUID", "");
    }
}
