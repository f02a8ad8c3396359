/*
 * Turns two-finger touch events into rotation deltas reported to a listener. onTouchEvent waits
 * for at least two pointers, records the angle between pointers 0 and 1 and asks onRotateBegin
 * whether to track. While tracking, each move measures its delta from the last angle the listener
 * consumed, and any finger lifting ends the gesture through onRotateEnd.
 */
package com.talvavia.fun.libs.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 双指旋转手势：每次移动算出两指连线角度的变化。
 * getRotationDegreesDelta() is the previous angle minus the current one (screen angles grow
 * clockwise), so a counter-clockwise turn of the fingers gives a positive delta.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * @return true to consume the delta (the next delta is measured from here)
         */
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * Accepts every begin and never consumes, so each delta is measured from the starting angle
     * until a subclass returns true.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress = false;
    private float mPrevAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!mInProgress) {
            // A move with two pointers also starts a gesture, so rotation can resume after a lift
            // without a new pointer-down.
            if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE)
                    && event.getPointerCount() >= 2) {
                mPrevAngle = angle(event);
                mDelta = 0;
                mInProgress = mListener.onRotateBegin(this);
            }
            // Stays false when the listener declines, so the event is not claimed.
            return mInProgress;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float angle = angle(event);
                // For example, previous 170 and current -170 give 340, corrected below to -20: a
                // small clockwise turn across the ±180 boundary.
                mDelta = mPrevAngle - angle;
                // 跨过±180°时取较短的方向
                if (mDelta > 180) {
                    mDelta -= 360;
                } else if (mDelta < -180) {
                    mDelta += 360;
                }
                if (mListener.onRotate(this)) {
                    // Not consuming keeps the old base, so the next delta includes this one.
                    mPrevAngle = angle;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Re-reads the base angle because an added pointer can change which fingers sit at
                // indices 0 and 1, which would otherwise show up as a jump.
                mPrevAngle = angle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 抬起一指即结束，剩余两指再移动时重新开始
                mInProgress = false;
                mListener.onRotateEnd(this);
                break;
        }
        return true;
    }

    public float getRotationDegreesDelta() {
        return mDelta;
    }

    /**
     * Reads only pointers 0 and 1, so it is called only when at least two are down; atan2 gives
     * angles from -180 to 180 degrees.
     */
    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
