/*
 * Stand-in for Play Core in-app review (not served to this build): only the members the SDK calls.
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
