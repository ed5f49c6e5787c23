/*
 * Asks once, when an instance is built, for every permission in ICC_SDKBase.usePermissions that
 * the activity does not yet hold, in a single request dialog.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at run time for those of ICC_SDKBase.usePermissions that are not granted yet.
 */
abstract class ICC_SDKPermissions
{
    /**
     * The activity gets this code back in its permission result, which is how that result can be
     * told from the game's own requests.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 9000;

    ICC_SDKPermissions(Activity activity) {
        // Below API 23 permissions are granted at install, so nothing is checked or asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String perm : ICC_SDKBase.usePermissions) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }
}
