/*
 * Hides the soft keyboard for a view's window, or focuses an EditText and asks the input method to
 * show it. The delayed variant posts the show on the EditText 200 ms later.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class SoftInputController {

    // 弹出键盘前等待的时间，让刚显示的窗口先获得焦点
    private static final long SHOW_DELAY = 200;

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Flags 0 puts no condition on hiding. A null manager or view does nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, EditText edit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && edit != null) {
            // Focus comes first, because the input method shows for the focused view.
            edit.requestFocus();
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * For an EditText in a window that was only just shown, e.g. right after dialog.show().
     */
    public static void showSoftInputDelay(final Context context, final EditText edit) {
        // Unlike the other two methods, a null edit throws here instead of being skipped, since
        // postDelayed is called on it before any check.
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(context, edit);
            }
        }, SHOW_DELAY);
    }
}
