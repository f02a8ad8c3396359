/*
 * Detects the soft keyboard from layout changes by comparing the root view height with the visible
 * window frame on each global layout. A difference under 100 px counts as the status bar alone,
 * and 100 or more counts as a keyboard. Subclasses get onKeyBoardShow when the difference rises to
 * 100 or more and onKeyBoardHide when it falls back below.
 */
package com.talvavia.fun.module.camerascribble;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class WPGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private View mContextView;
    private int lastHeightDifference = 0;
    private int statusBarHeight = 0;
    private int keyboardHeight = 0;
    
    public WPGlobalLayoutListener(View contextView) {
        mContextView = contextView;
    }
    
    public int getStatusBarHeight() {
        return statusBarHeight;
    }
    
    public int getKeyBoardHeight() {
        return keyboardHeight;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mContextView.getWindowVisibleDisplayFrame(r);
        int rootHeight = mContextView.getRootView().getHeight();
        // Example: a 1920 root with frame 75..1920 gives 75, the status bar; a frame of 75..1100
        // gives 895, so the keyboard height is 820.
        int heightDifference = rootHeight - (r.bottom - r.top);
        if (heightDifference < 100) {
            statusBarHeight = heightDifference;
            if (lastHeightDifference >= 100) {
                onKeyBoardHide();
            }
            lastHeightDifference = heightDifference;
        } else {
            if (lastHeightDifference < 100) {
                lastHeightDifference = heightDifference;
                // The height is set before onKeyBoardShow so the callback can read it; later
                // layouts refresh it silently.
                keyboardHeight = heightDifference - statusBarHeight;
                onKeyBoardShow();
            }
            lastHeightDifference = heightDifference;
            keyboardHeight = heightDifference - statusBarHeight;
        }
    }

    public abstract void onKeyBoardShow();
    public abstract void onKeyBoardHide();
}
