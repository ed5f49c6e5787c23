/*
 * Shows the Google Play in-app review prompt for the activity given when the singleton is first
 * created. show requests a ReviewInfo asynchronously, and only if that request succeeds does it
 * launch the review flow with it. The launch's completion is ignored, so no result is reported
 * back to the caller.
 */
package com.melrodor.sdk;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.melrodor.sdk.util.ICC_Logger;

public class ICC_GoogleReview
{

    private Activity mActivity;
    static protected ICC_GoogleReview _instance;

    /**
     * The activity is used only on first creation; later calls return the existing instance and
     * ignore their argument.
     */
    static public synchronized ICC_GoogleReview getInstance(Activity activity)
    {
        if (_instance == null)
        {
            ICC_Logger.info(String.format("ICC_GoogleReview Initialization(Activity:%s)",activity));
            _instance = new ICC_GoogleReview(activity);
        }
        return getInstance();
    }

    static public synchronized ICC_GoogleReview getInstance()
    {
        return _instance;
    }

    protected ICC_GoogleReview(Activity activity)
    {
        mActivity = activity;
    }

    public void show(){
        // A new ReviewManager is made on each call; the listener captures it to launch the flow
        // once the request completes.
        ReviewManager manager = ReviewManagerFactory.create(mActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // A failed task has no result to print
                ICC_Logger.debug(String.format("                 ICC_GoogleReview1  status(%s)  result(%s)",task.isSuccessful(),task.isSuccessful() ? task.getResult().toString() : ""));
                // A failed request is only logged, and no prompt is shown.
                if(task.isSuccessful()){
                    Task<Void> flow = manager.launchReviewFlow(mActivity, task.getResult());
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        // The empty listener means the caller learns nothing about whether the
                        // prompt appeared.
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
                }
            }
        });
    }
}
