/*
 * Expandable list whose touch dispatch can pass gestures to another view group. Each ACTION_DOWN
 * is copied to the redirect view and then also handled by the list itself. After
 * redirectIntercept, all later events except cancel go only to that view, until
 * unRedirectIntercept turns this off. While the redirect view is null, nothing is forwarded and
 * the list behaves normally.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * ExpandListView的功能拓展
 */
public class PullExpandListView extends AnimatedExpandableListView {

    private boolean redirectTag = false;
    private ViewGroup redirectView = null;
    public PullExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PullExpandListView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int touch_event = ev.getAction();
        // The down event goes to both views, so if redirection is switched on partway through a
        // gesture, the redirect view has already seen where it began.
        if (touch_event == MotionEvent.ACTION_DOWN && redirectView!=null) {
            redirectView.dispatchTouchEvent(ev);
        }else if( redirectTag && redirectView!=null){
            // Cancel stays with the list so its own touch state is reset rather than handed on.
            if(ev.getAction()==MotionEvent.ACTION_CANCEL){
                return super.dispatchTouchEvent(ev);
            }else{
                return redirectView.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
   
    public void redirectIntercept() {
        // Read on every later dispatch, so it takes effect from the next event of the current
        // gesture.
        redirectTag = true;
    }

    public void unRedirectIntercept() {
        redirectTag = false;
    }
    public void setRedirectView(ViewGroup view){
        this.redirectView = view ;
    }
}
