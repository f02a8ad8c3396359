/*
 * Horizontal scroll view that, once it takes a gesture as a horizontal scroll, tells its parent
 * chain to stop intercepting, so an enclosing list cannot take over the swipe.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 访客头像横向滚动：在列表中横向滑动时不让列表抢走事件
 */
public class VisitorScrollView extends HorizontalScrollView {

    public VisitorScrollView(Context context) {
        super(context);
    }

    public VisitorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (intercept && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }
}
