/*
 * Base for the device-info helpers: holds the Context that subclasses query and checks whether
 * this app has been granted a given permission.
 */
package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.content.pm.PackageManager;

abstract class  ICC_AbstractPermission
{
    public final Context context;

    public ICC_AbstractPermission(Context a_context)
    {
        this.context = a_context;
    }

    /**
     * Asks the package manager about this app's own package. Any exception is printed and counted
     * as not granted, so the method returns false rather than throwing.
     */
    protected boolean checkPermission(final String permission)
    {
        boolean hasPermission = false;
        try
        {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int result = pm.checkPermission(permission, packageName);
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                hasPermission = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hasPermission;
    }
}
