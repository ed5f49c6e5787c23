/*
 * Callback base with empty touch and move handlers; subclasses override only the events they need.
 */
package com.melrodor.sdk.util;

import android.graphics.Point;

/**
 * icc 浮窗事件回调
 */
public class ICC_AssistiveTouchListener {

    public void onTouch(ICC_AssistiveTouch mAssistiveTouch) {

    }
    public void onMoved(ICC_AssistiveTouch mAssistiveTouch,Point mPoint) {

    }

 
}
