/*
 * Stand-in for Play Core in-app review (not served to this build): only the members the SDK calls.
 */
package com.google.android.play.core.tasks;

/**
 * A task that has already succeeded: listeners hear of it at once.
 */
public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    /**
     * Fixed true; real Play Core tasks can fail.
     */
    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
