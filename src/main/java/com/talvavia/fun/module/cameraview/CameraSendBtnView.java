/*
 * Send button that inflates a layout holding a paper-plane image. It wraps whatever click listener
 * is set, so each click first starts the fly animation on that image and then runs the listener.
 * Disabling the button also drops it to half opacity.
 */
package com.talvavia.fun.module.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvavia.fun.R;

/**
 * 发送按钮：点击时纸飞机飞出(anim_send_fly)，同时执行点击回调
 */
public class CameraSendBtnView extends FrameLayout {

    private ImageView mFlyView;

    public CameraSendBtnView(Context context) {
        super(context);
        init(context);
    }

    public CameraSendBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.camera_send_btn_view, this);
        mFlyView = (ImageView) findViewById(R.id.camera_send_fly);
        mFlyView.setImageResource(R.drawable.camera_send_btn_fly);
        setBackgroundResource(R.drawable.camera_sendbg);
        setClickable(true);
    }

    /**
     * Null clears the listener outright, so no wrapper is installed and a click plays no
     * animation.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        if (l == null) {
            super.setOnClickListener(null);
            return;
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation starts before the caller's handler runs, and the handler receives
                // this button as the clicked view.
                mFlyView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_send_fly));
                l.onClick(v);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 不可用时半透明
        setAlpha(enabled ? 1f : 0.5f);
    }
}
