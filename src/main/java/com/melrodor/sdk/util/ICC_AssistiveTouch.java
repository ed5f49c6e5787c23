/*
 * Builds a round text button that show adds over an activity's content and hide removes. Touches
 * are tracked from the down event: until the finger passes the touch slop nothing moves, after
 * that the button follows the finger, and the up event reports either the new position or a tap to
 * the listener.
 */
package com.melrodor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The SDK's floating button over the game activity: a drag moves it and then reports its new
 * position (onMoved), a tap reports onTouch.
 */
public class ICC_AssistiveTouch extends TextView {
    /**
     * Converted to pixels in show, e.g. at density 2 the button is 112 pixels square.
     */
    private static final int SIZE_DP = 56;

    private final ICC_AssistiveTouchListener mListener;
    /**
     * Finger position at the down event and the view's position then; moves are measured against
     * these.
     */
    private float mDownX, mDownY, mStartX, mStartY;
    private boolean mMoved;

    public ICC_AssistiveTouch(Context context, ICC_AssistiveTouchListener listener) {
        super(context);
        mListener = listener;
        setText("Menu");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // lighter while pressed
        background.setColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{0xFF4A7FD4, 0xFF1A3D7C}));
        setBackground(background);
    }

    public void show(Activity activity) {
        // Already attached, so adding again would throw, as a view can have only one parent.
        if (getParent() != null) {
            return;
        }
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        // The activity's content frame; the button starts at its top-left corner.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(size, size));
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so moving the view does not shift the reference point.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = getX();
                mStartY = getY();
                mMoved = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Once past the slop it follows every move; e.g. with a slop of 16, a 10 by 10
                // move (about 14.1) stays a tap.
                if (mMoved || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mMoved = true;
                    setX(mStartX + dx);
                    setY(mStartY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (mMoved) {
                    mListener.onMoved(this, new Point((int) getX(), (int) getY()));
                } else {
                    mListener.onTouch(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports neither a tap nor a move.
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
