/*
 * Finds a resource id from its name and type in the app's own package.
 */
package com.melrodor.sdk.util.download.entities;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK needs no generated R class.
 */
public class ResUtils {

    public static int getStyle(String name, Context context) {
        return getIdentifier(name, "style", context);
    }

    public static int getLayout(String name, Context context) {
        return getIdentifier(name, "layout", context);
    }

    public static int getId(String name, Context context) {
        return getIdentifier(name, "id", context);
    }

    private static int getIdentifier(String name, String type, Context context) {
        // Returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
