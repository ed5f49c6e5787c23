/*
 * Stand-in for Play Core in-app review (not served to this build): only the members the SDK calls.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    /**
     * Context is ignored here, unlike Play Core.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
