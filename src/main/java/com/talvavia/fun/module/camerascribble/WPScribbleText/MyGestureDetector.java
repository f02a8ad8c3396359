/*
 * Feeds touch events to a scale detector and a rotation detector and turns each of their steps
 * into a running scale and rotation total. Totals are kept per key from getKey(), so each target
 * keeps its own values across gestures. Each step multiplies or adds onto the stored total and
 * reports the new total through onMyScale or onMyRotate. setScaleAndDegree seeds or overwrites a
 * key's totals, and gestureEnabled() gates all processing.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.libs.multitouch.RotateGestureDetector;

import java.util.HashMap;

/**
 * 监听手势，缩放和旋转
 */
public abstract class MyGestureDetector implements View.OnTouchListener {
    public static final String TAG = MyGestureDetector.class.getName();

    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;

    public MyGestureDetector() {
        // The application context lets both detectors be built without a view.
        Context context = FUNApplication.getInstance();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (gestureEnabled()) {
            // Both detectors are called before the results are combined; folding the calls into
            // one || expression would skip the scale detector whenever rotation handled the event.
            boolean rotated = mRotateDetector.onTouchEvent(event);
            boolean scaled = mScaleDetector.onTouchEvent(event);
            handled = rotated || scaled;
        }
        return handled;
    }

    abstract public boolean gestureEnabled();

    /**
     * A key with no entry starts at scale 1.0 and 0 degrees.
     */
    private HashMap<String, Float> scales = new HashMap<>();
    private HashMap<String, Float> degrees = new HashMap<>();

    abstract public String getKey();

    abstract public void onMyScale(float s);

    abstract public void onMyRotate(float deg);

    public void setScaleAndDegree(String key, float s, float deg) {
        scales.put(key, s);
        degrees.put(key, deg);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            String key = getKey();
            if (!scales.containsKey(key)) {
                scales.put(key, 1.0f);
            }
            // Example: stored 4.8 and factor 1.1 give 5.28, which is out of range, so the stored
            // value stays 4.8 and no callback fires.
            float temp = scales.get(key) * detector.getScaleFactor();
            // 缩放比例在0.3到5.0之间
            if (temp >= 0.3 && temp <= 5.0) {
                scales.put(key, temp);
                MyGestureDetector.this.onMyScale(temp);
            }
            // Returning true even for a rejected step tells ScaleGestureDetector the step is
            // consumed, so the next factor is measured from this event and the rejected change
            // does not pile up.
            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            String key = getKey();
            if (!degrees.containsKey(key)) {
                degrees.put(key, 0f);
            }
            // The delta is subtracted and never clamped; example: stored 10 and delta 15 give -5.
            float temp = degrees.get(key) - detector.getRotationDegreesDelta();
            degrees.put(key, temp);
            onMyRotate(temp);
            return true;
        }
    }
}
