/*
 * A ViewPager whose drag paging can be switched off: while needSlide is false, onTouchEvent
 * returns false without passing the event to ViewPager.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以操作滑动的ViewPager
 */
public class FilterPager extends ViewPager {

    private boolean needSlide = true;

    public FilterPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterPager(Context context) {
        super(context);
    }

    /**
     * 设置是否可以滑动
     */
    public void setNeedSlide(boolean b) {
        needSlide = b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return needSlide && super.onTouchEvent(ev);
    }

}
