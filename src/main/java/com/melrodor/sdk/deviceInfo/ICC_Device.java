/*
 * Collects app and device facts for the SDK: model, serial, Android ID, labels of user-installed
 * apps, this app's name, version and signing-certificate digests, storage paths and a
 * screen-density bucket name. Each getter queries the platform on its own, so no state is shared
 * and calls may come in any order. Exceptions caught in the lookups become an empty string, zero
 * or null instead of reaching the caller. Two getters need more than the base-class Context: the
 * Android ID is read through ICC_SDK_T's game activity, and the screen type casts the context to
 * an Activity.
 */
package com.melrodor.sdk.deviceInfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.util.ICC_Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class  ICC_Device extends ICC_AbstractPermission
{


    public ICC_Device(Context context)
    {
        super(context);
    }

    /**
     * Resolves the content resolver through ICC_SDK_T's game activity rather than this.context, so
     * that activity must be available when this is called.
     */
    public String getAndroidID() {


        return Settings.Secure.getString(ICC_SDK_T.getInstance().getGameActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDevice()
    {
        return Build.MODEL;
    }

    /**
     * Keeps only packages without FLAG_SYSTEM and joins their display labels with newlines. An
     * exception stops the scan but keeps the labels gathered so far, and an empty list gives an
     * empty string.
     */
    public String getInstalledPackages()
    {
        ArrayList<String> appList = new ArrayList<>();
        try
        {
            PackageManager pm = this.context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages)
            {
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                {
                    appList.add(packageInfo.applicationInfo.loadLabel(pm).toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return TextUtils.join("\n", appList);
    }

    public String getAppName()
    {
        try
        {
            // Returns the label shown for this package; if the package lookup fails, the result is
            // an empty string.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public String getPackageVersion()
    {
        String version = "";
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The version code stays 0 when the lookup fails, so callers can read 0 as unknown.
     */
    public int getPackageVersionCode()
    {
        int code = 0;
        try
        {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return code;
    }

    public String getPackageName()
    {
        return context.getPackageName();
    }

    /**
     * Produces the hex MD5 of the first signing certificate. The 16-byte digest becomes 32
     * lowercase hex characters. The result is null when there are no signatures or when any
     * exception occurs.
     */
    public String getPackageSignatureHash()
    {
        String result = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            if(packageInfo.signatures.length < 1)
            {
                return result;
            }

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(packageInfo.signatures[0].toByteArray());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < digest.length; i++)
            {
                // %02x pads each byte to two digits, so 0x0a is written as "0a", not "a".
                sb.append(String.format("%02x", digest[i]));
            }

            result = sb.toString();


        }catch(Exception e){
            result = null;
        }
        return result;
    }

    /**
     * Returns the Base64 of the "SHA" digest of the first signing certificate. The result is an
     * empty string when there are no signatures or when the package or algorithm lookup fails.
     */
    public String getSecretkeyHash(){
        String keyHash = "";
        PackageInfo packageInfo = null;

        try {

            packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline, so the 20-byte digest gives 28
                // characters followed by a line break.
                keyHash = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                ICC_Logger.debug(String.format("KeyHash: %s", keyHash));
                return keyHash;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyHash;
    }

    public String getSerialNumber()
    {
        return Build.SERIAL;
    }

    /**
     * Returns the storage root only when the state equals MEDIA_MOUNTED. Any other state logs a
     * warning and returns an empty string.
     */
    public String getExternalStoragePath()
    {
        String path = "";
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            ICC_Logger.warn("android.permission.READ_EXTERNAL_STORAGE permission denied.");
        }
        else
        {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                ICC_Logger.warn("android.permission.WRITE_EXTERNAL_STORAGE permission denied.");
            }
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    public String getDownloadPath()
    {
        // Absolute path of the shared public Downloads directory on external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public String getPicturePath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     *
     * @return 获取屏幕密度类型
     */
    public String getScreenType()
    {
        String dimenSuffix = "xhdpi";
        // The context must be an Activity for the window-manager cast; the metrics are filled from
        // its default display.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dpiValue = metrics.densityDpi;
        // Maps densityDpi to a bucket by the upper bounds 120, 160, 240, 320 and 480. For example,
        // 400 dpi falls in (320, 480] and gives xxhdpi, and anything above 480 gives xxxhdpi.
        if (dpiValue <= 120)
        {
            dimenSuffix = "ldpi";
        }
        else if (120 < dpiValue && dpiValue <= 160)
        {
            dimenSuffix = "mdpi";
        }
        else if (160 < dpiValue && dpiValue <= 240)
        {
            dimenSuffix = "hdpi";
        }
        else if (240 < dpiValue && dpiValue <= 320)
        {
            dimenSuffix = "xhdpi";
        }
        else if (320 < dpiValue && dpiValue <= 480)
        {
            dimenSuffix = "xxhdpi";
        }
        else
        {
            dimenSuffix = "xxxhdpi";
        }
        return dimenSuffix;
    }
}
