/*
 * Text view that can be scaled and rotated by gesture. Scale and degree map straight onto the
 * view's own scaleX/scaleY and rotation properties, so they are kept on the view and read back
 * from there. Unlike the base, gestureEnabled returns true.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class WPBigTextView extends WPTextView {

    public static final String TAG = WPBigTextView.class.getName();
    public WPBigTextView(Context context) {
        super(context);
    }

    public WPBigTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public float getScale() {
        // Scale is always set on both axes at once, so scaleX stands for both.
        return getScaleX();
    }

    @Override
    public void setDegree(float rotateDegree) {
        setRotation(rotateDegree);
    }

    @Override
    public float getDegree() {
        return getRotation();
    }

    @Override
    public boolean gestureEnabled() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
