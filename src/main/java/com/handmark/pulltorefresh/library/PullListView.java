/*
 * List view that can hand a whole gesture to someone else. A steal callback, when set, gets every
 * event instead of the list and is cleared when the gesture ends with up or cancel. Otherwise a
 * redirect view, when set, gets every event except cancel, which the list keeps, and is cleared
 * the same way. With neither set, events go to ListView as usual. Interception also declines
 * gestures that start mostly sideways, leaving them to child views.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 重写ListView实现Listview事件向其他View转发
 */
public class PullListView extends ListView {
    private final static int TAN = 2;
    private View lay = null;
    private int downX;
    private int downY;
    private boolean horizontalSwipe = false;
    private boolean interceptPerformed = false;
    private StealDownEventCallback stealDownEventCallback;

    public PullListView(Context context) {
        super(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRedirectView(View lay) {
        this.lay = lay;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int touch_event = ev.getAction();
        // When events are handed off, true is returned whatever the callback or redirect view
        // does, so the parent keeps sending the rest of the gesture here.
        boolean isHandle = true;
        if (stealDownEventCallback != null) {
            stealDownEventCallback.onListEvent(ev);
            // One-shot: setStealNextDownEvent must be called again for each gesture to be taken.
            if (touch_event == MotionEvent.ACTION_UP || touch_event == MotionEvent.ACTION_CANCEL) {
                stealDownEventCallback = null;
            }
        } else if (lay != null) {
            if (touch_event == MotionEvent.ACTION_CANCEL) {
                super.dispatchTouchEvent(ev);
            } else {
                lay.dispatchTouchEvent(ev);
            }
            // The redirect view also lasts only one gesture, so setRedirectView must be called
            // again for the next one.
            if (touch_event == MotionEvent.ACTION_UP || touch_event == MotionEvent.ACTION_CANCEL) {
                lay = null;
            }
        } else {
            isHandle = super.dispatchTouchEvent(ev);
        }
        return isHandle;
    }

    public void setStealNextDownEvent(StealDownEventCallback stealDownEventCallback) {
        this.stealDownEventCallback = stealDownEventCallback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // A down resets the start point and both flags, so each gesture is classified afresh.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            horizontalSwipe = false;
            interceptPerformed = false;
        }

        // Only moves seen before the list has intercepted are classified; once ListView claims the
        // gesture, later sideways moves cannot change that.
        if (!interceptPerformed && ev.getAction() == MotionEvent.ACTION_MOVE) {
            int dx = x - downX;
            int dy = y - downY;
            // A move counts as horizontal when |dx| is more than TAN times |dy|: dx=30, dy=10
            // gives 30 > 20, horizontal; dx=30, dy=20 gives 30 > 40 false, so ListView keeps
            // deciding.
            if (Math.abs(dx) > Math.abs(dy) * TAN) {
                horizontalSwipe = true;
            }

        }
        // Once horizontalSwipe is set it stays set until the next down, so the list never
        // intercepts for the rest of that gesture and child views keep the moves.
        if (!horizontalSwipe) {
            interceptPerformed = super.onInterceptTouchEvent(ev);
            return interceptPerformed;
        }

        return false;
    }

    /**
     * Receives each event of a stolen gesture in place of the list.
     */
    public interface StealDownEventCallback {
        public void onListEvent(MotionEvent ev);
    }
}
