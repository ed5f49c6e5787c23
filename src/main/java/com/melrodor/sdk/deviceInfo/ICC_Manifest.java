/*
 * Reads one meta-data value from this app's manifest as a string. It tries the value as a string
 * first, then as an integer. A 0 result, missing meta-data or any other failure gives an empty
 * string.
 */
package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class  ICC_Manifest
{
    public static String getStringMetaData(Context context, final String key)
    {
        String value = "";
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            value = bundle.getString(key);
            if (TextUtils.isEmpty(value))
            {
                // Integer meta-data such as 12345 is not returned by getString, so it is read with
                // getInt and becomes "12345". getInt's default of 0 for a missing key is turned
                // back into "", which means a real 0 also reads as empty.
                value = "" + bundle.getInt(key);
                if (value.equals("0"))
                {
                    value = "";
                }
            }
        }
        catch (Exception e)
        {

        }
        return value;
    }
}
