/*
 * Turns raw touch events on a view into tap, long-press and drag callbacks. ACTION_DOWN records
 * the start point and the view's bounds and posts this Runnable on the main looper as a 400 ms
 * long-press timer. Moving more than 5 pixels on either axis cancels both the tap and the long
 * press. Each move and end event reports the dragged position through onMove, and an end that is
 * still a tap then reports onTap.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * 协助实现文字的点击和移动
 */
public abstract class MyMoveListener implements View.OnTouchListener, Runnable {


    /**
     * 长按时回调
     */
    public void onLongTab() {
    }

    /**
     * MotionEvent#ACTION_DOWN 时回调
     */
    public void onDown() {
    }

    private View view;

    public MyMoveListener(View v) {
        view = v;
        mHandler = new Handler(Looper.getMainLooper());
    }

    abstract public boolean touchEnabled();

    abstract public void onTap(int x, int y);  // tap up

    abstract public void onMove(int action, int x, int y, int width, int height);

    private static final int LONG_CLICK_OFFSET = 400;
    Handler mHandler;

    int downX, downY;
    int left, top, width, height;
    boolean isTap;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!touchEnabled()) {
            return false;
        }
        // Raw screen coordinates keep the offset steady while the view itself moves under the
        // finger.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = rawX;
            downY = rawY;
            onDown();
            // Bounds are captured once per gesture; later offsets are added to these, not to the
            // view's current position.
            left = view.getLeft();
            top = view.getTop();
            width = view.getWidth();
            height = view.getHeight();
            isTap = true;
            mHandler.postDelayed(this, LONG_CLICK_OFFSET);
        }

        final int offsetX = rawX - downX;
        final int offsetY = rawY - downY;
        // Example: down at (100,200) over a view at left 40, top 60; a move to (130,190) gives
        // offset (30,-10), which ends the tap, and onMove receives left 70, top 50.
        if (Math.abs(offsetX) > 5 || Math.abs(offsetY) > 5) {
            isTap = false;
            mHandler.removeCallbacks(this);
        }

        final boolean isMove = action == MotionEvent.ACTION_MOVE;
        final boolean isEnd = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
        if (isMove || isEnd) {
            int l = left + offsetX;
            int t = top + offsetY;
            // End events, both up and cancel, pass through onMove before any onTap.
            onMove(action, l, t, width, height);
        }

        if (isEnd && isTap) {
            mHandler.removeCallbacks(this);
            onTap(rawX, rawY);
        }

        // Returning true keeps the gesture's later events coming to this listener.
        return true;
    }

    @Override
    public void run() {
        // Clearing isTap here stops the following up event from also firing onTap.
        isTap = false;
        onLongTab();
    }
}
