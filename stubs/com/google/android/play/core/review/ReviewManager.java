/*
 * Stand-in for Play Core in-app review (not served to this build): only the members the SDK calls.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.tasks.Task;

/**
 * Requesting gives a ReviewInfo; launching opens the review screen over the activity.
 */
public class ReviewManager {
    public static final String ACTION_REVIEW = "com.google.android.play.core.review.REVIEW";

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Always opens the screen; Play may show nothing.
        activity.startActivity(new Intent(ACTION_REVIEW));
        return new Task<>(null);
    }
}
