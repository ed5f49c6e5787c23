/*
 * Stand-in for Play Core in-app review (not served to this build): only the members the SDK calls.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
    @Override
    public String toString() {
        return "ReviewInfo{}";
    }
}
