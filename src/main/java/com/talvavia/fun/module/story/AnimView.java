/*
 * Grows or shrinks its own height between zero and a size the subclass supplies, using a
 * ValueAnimator and forcing the width on every frame. Subclasses give height, width and duration
 * through three abstract getters and may override the start, progress and end hooks. An optional
 * listener receives the same three events, each right after the matching hook. startShowAnim needs
 * the view to already have layout params, because every frame writes into them.
 */
package com.talvavia.fun.module.story;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.talvavia.fun.utils.LogUtil;

public abstract class AnimView extends LinearLayout {
    public int animHeight = 0;
    public int animWidth = 0;
    public int duration = 0;
    public Context mContext;
    private ValueAnimator lineAnim;
    private int start = 0;
    private int end = 0;
    private OnAnimListener mOnAnimListener;

    public AnimView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * Runs inside the superclass constructor, so subclass overrides of the three getters execute
     * before subclass fields are initialised and may only rely on mContext, which is set just
     * before.
     */
    private void init() {
        animHeight = getAnimHeight();
        animWidth = getAnimWidth();
        duration = getDuration();
    }

    public void startShowAnim(final boolean isShow) {
        // Number of integer steps the animator counts through, duration / 20 * 5: a duration of
        // 200 ms gives 200 / 20 = 10, times 5 = 50 steps, each moving the height by 1/50 of the
        // change.
        final int animCount = duration / 20 * 5;
        lineAnim = ValueAnimator.ofInt(0, animCount);
        // Showing goes from 0 to animHeight, hiding from animHeight down to 0.
        start = isShow ? 0 : animHeight;
        end = isShow ? animHeight : 0;
        final int width = animWidth;
        lineAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator mEvaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                // value is an int, so fraction only reaches exactly 1.0 on the frame where value
                // equals animCount, which is what the end branch below tests.
                float fraction = value * 1f / animCount;
                getLayoutParams().height = mEvaluator.evaluate(fraction, start, end);
                getLayoutParams().width = width;
                AnimView.this.requestLayout();

                // The end hook and listener fire on that last frame; every earlier frame reports
                // progress instead.
                if (fraction == 1.0f) {
                    onAnimEnd();
                    if (mOnAnimListener != null) {
                        mOnAnimListener.onAnimEnd();
                    }
                    LogUtil.d("AnimView", "AnimView onAnimationUpdate end, time=" + System.currentTimeMillis() + " isShow=" + isShow);
                } else {
                    onAnimProgress();
                    if (mOnAnimListener != null) {
                        mOnAnimListener.onAnimProgress();
                    }
                }
            }
        });
        lineAnim.setInterpolator(new LinearInterpolator());
        onAnimStart();

        // Made visible before starting so that a hiding animation is also seen shrinking from full
        // height.
        setVisibility(VISIBLE);
        lineAnim.setDuration(duration).start();
        if (mOnAnimListener != null) {
            mOnAnimListener.onAnimStart();
        }
        LogUtil.d("AnimView", "AnimView onAnimationUpdate start, time=" + System.currentTimeMillis());
    }

    /**
     * Only true does anything: it sets the full size at once, without animating, reading the
     * getters again; false leaves the current size.
     */
    public void setMaxHeight(boolean mexHeight) {
        if (mexHeight) {
            getLayoutParams().height = getAnimHeight();
            getLayoutParams().width = getAnimWidth();
            requestLayout();
        }
    }

    public void onAnimStart() {
    }

    public void onAnimProgress() {
    }

    public void onAnimEnd() {
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void registerOnAnimListener(OnAnimListener onAnimListener) {
        mOnAnimListener = onAnimListener;
    }

    public abstract int getAnimHeight();

    public abstract int getAnimWidth();

    public abstract int getDuration();

    public interface OnAnimListener {
        void onAnimStart();
        void onAnimProgress();
        void onAnimEnd();
    }
}
