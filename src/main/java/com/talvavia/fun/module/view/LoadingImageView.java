/*
 * Loading indicator. start plays the drawable if it is a frame animation; otherwise it spins the
 * whole view forever at one turn per 800 ms. With no drawable, the view paints a grey 270-degree
 * arc itself, which the rotation then spins. Hiding the view stops the rotation.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 加载中图标：帧动画图片则播放，否则旋转(无图片时画一段灰色圆弧)
 */
public class LoadingImageView extends ImageView {

    private Paint mPaint;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) getDrawable()).start();
            return;
        }
        // Pivots at half the view's own width and height, so it turns about its centre.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // Only the rotation is cleared; an AnimationDrawable started by start is not stopped
            // here.
            clearAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            if (mPaint == null) {
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xff999999);
            }
            // The stroke is a tenth of the shorter side, with a minimum of 2px; a 48px view gets
            // 4.8px. The oval is inset by the stroke so the arc stays within the view.
            float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
            mPaint.setStrokeWidth(stroke);
            RectF oval = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            canvas.drawArc(oval, 0, 270, false, mPaint);
        }
    }
}
