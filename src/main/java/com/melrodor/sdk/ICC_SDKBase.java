/*
 * Binds the game Activity to the SDK and checks that the app's manifest requests each permission
 * the SDK uses. The constructor calls setGameActivity, which sets the logger's debug flag and log
 * path from the Activity and then runs checkPermissions. Only after that does it write the
 * advertising ID and a UUID to preferences. The chosen pay channel is held here for subclasses and
 * callers to read back.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrodor.sdk.util.ICC_Constants;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.PreferencesUtil;

import java.util.Arrays;
import java.util.List;

abstract class ICC_SDKBase extends ICC_SDKPermissions
{
    /**
     * checkPermissions compares this list with the permissions the manifest requests, and any
     * entry the manifest lacks makes the check fail.
     */
    public static final String[] usePermissions = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    protected ICC_FunctionBase payChannel;

    protected Activity _gameActivity;

    /**
     * 权限检查，注意还要在Manifest文件中手工配置
     * @param activity
     */
    protected void checkPermissions(Activity activity) {
        try {
            // Any Exception thrown while reading the package info is caught below and printed
            // rather than rethrown.
            List<String> requestedPermissions = Arrays.asList(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions);
            boolean denied = false;
            for (String perm : ICC_SDKBase.usePermissions) {
                // READ_EXTERNAL_STORAGE is skipped below API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && perm.equals("android.permission.READ_EXTERNAL_STORAGE"))
                    continue;
                if (requestedPermissions.indexOf(perm) > -1)
                    continue;
                ICC_Logger.warn(String.format("Permission denied, add <uses-permission android:name=\"%s\"/> in AndroidManifest.xml", perm));
                denied = true;
            }
            // Error is not a subclass of Exception, so the catch below does not stop it: a missing
            // permission propagates out through setGameActivity and the constructor, but only
            // after every missing one has been logged.
            if (denied)
                throw new Error("Permission denied");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ICC_Logger.info("SDK Permission check pass");
    }

    ICC_SDKBase(Activity activity) {
        super(activity);
        // Runs before the preference writes, so a failed permission check leaves those writes
        // undone.
        setGameActivity(activity); // bind the activity

        // write extra data
        PreferencesUtil.writeGoogleAdvertisingIDToSP(activity);
        PreferencesUtil.writeUUIDToSP(activity);
    }

    /**
     * 绑定游戏Activity并设置SDK的一些配置信息
     * @param activity
     */
    protected void setGameActivity(Activity activity) {
        // Both logger fields are set before checkPermissions, which reports its results through
        // ICC_Logger.
        ICC_Logger.DEBUGGABLE = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ICC_Logger.PATH = activity.getFilesDir() + ICC_Constants.SDK_FOLDER + "/debug.log";
        _gameActivity = activity;
        checkPermissions(activity);
    }

    /**
     * 获取游戏实例
     * @return
     */
    public Activity getGameActivity() {
        return _gameActivity;
    }

    /**
     * 获取Context实例
     * @return
     */
    public Context getApplicationContext() {
        return getGameActivity().getApplicationContext();
    }

    /**
     * 设置充值渠道
     * @param func
     */
    public void setPayChannel(ICC_FunctionBase func) {
        payChannel = func;
    }

    /**
     * 获取当前充值渠道
     * @return
     */
    public ICC_FunctionBase getPayChannel() {
        return payChannel;
    }
}
