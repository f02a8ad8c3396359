/*
 * Turns raw touches into click or long-click callbacks. ACTION_DOWN posts a delayed long-press
 * check. Moving more than MOVE_GAP pixels on either axis, or ACTION_CANCEL, removes that check.
 * ACTION_UP calls onClick only if no long press, move or cancel happened. The constructor tags the
 * view with this listener, and the long click fires only while the view still carries this
 * instance.
 */
package com.talvavia.fun.module.snap;

import android.view.MotionEvent;
import android.view.View;

import com.talvavia.fun.utils.LogUtil;

abstract public class MyTouchListener implements View.OnTouchListener {



    public final static String TAG = MyTouchListener.class.getName() ;

    /**
     * Delay in milliseconds between ACTION_DOWN and the long-press callback.
     */
    private final static int LONG_CLICK_TIMEOUT = 200;//长按阈值

    private final static int KEY = 0x10000000 ;

    /**
     * Pixels in raw screen coordinates, checked separately for each axis.
     */
    private final static int MOVE_GAP = 30 ;

    private int downX ;
    private int downY ;

    /**
     * These three flags are reset on every ACTION_DOWN and decide at ACTION_UP whether a click
     * fires.
     */
    private boolean mHasPerformedLongPress;
    private boolean mHasPerformedMove;
    private boolean mHashPerformedCancel ;

    /**
     * Created once and reused, so removeCallbacks always targets the same Runnable that was
     * posted.
     */
    private Runnable mPendingCheckForLongPress;

    public MyTouchListener(View v) {
        //记录view当前绑定的监听器，长按时校验
        v.setTag(KEY,this) ;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        LogUtil.d(TAG,"onTouch-->"+event.getAction()+"  x:"+event.getRawX()+"  y:"+event.getRawY()) ;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                if (mPendingCheckForLongPress == null) {
                    mPendingCheckForLongPress = new Runnable() {
                        public void run() {
                            // Set even if the tag check below fails, so the following ACTION_UP
                            // does not also fire a click.
                            mHasPerformedLongPress = true;

                            // If a later MyTouchListener was constructed for the same view, the
                            // tag points to it and this instance skips the long click.
                            if(MyTouchListener.this == v.getTag(KEY)) {
                                onLongClick();
                            }
                        }
                    };
                }
                mHasPerformedLongPress = false;
                mHasPerformedMove = false;
                mHashPerformedCancel = false;

                downX = (int) event.getRawX() ;
                downY = (int) event.getRawY() ;

                v.postDelayed(mPendingCheckForLongPress,LONG_CLICK_TIMEOUT);
                return true;
            case MotionEvent.ACTION_MOVE:

                LogUtil.d(TAG , "deltaX-->"+Math.abs(event.getRawX() - downX)) ;
                LogUtil.d(TAG , "deltaY-->"+Math.abs(event.getRawY() - downY)) ;

                // Example: down at (100,100), then a move to (131,100) gives a delta of 31, which
                // is greater than 30 and counts as a move; (130,100) does not.
                if(Math.abs(event.getRawX() - downX) > MOVE_GAP
                        || Math.abs(event.getRawY() - downY ) > MOVE_GAP) {
                    mHasPerformedMove = true;
                    if (mPendingCheckForLongPress != null) {
                        v.removeCallbacks(mPendingCheckForLongPress);
                    }
                }

                return true ;
            case MotionEvent.ACTION_UP:
                // Example: lifting after 250 ms without moving means the long press already ran,
                // so no click fires.
                if(!mHasPerformedLongPress && !mHasPerformedMove && !mHashPerformedCancel) {
                    if (mPendingCheckForLongPress != null) {
                        v.removeCallbacks(mPendingCheckForLongPress);
                    }
                    onClick();
                }
                return true ;
            case MotionEvent.ACTION_CANCEL:
                mHashPerformedCancel = true;
                if (mPendingCheckForLongPress != null) {
                    v.removeCallbacks(mPendingCheckForLongPress);
                }
                return true ;
            // Other actions are not consumed.
            default:
                return false;
        }
    }

    abstract public void onLongClick() ;

    abstract public void onClick() ;
}
