/*
 * A Dialog whose window width is 90% of the screen width, and which records the dialog most
 * recently passed through init in a static field so clearInstance can close it from anywhere. init
 * must be called after construction to apply the width and register the dialog; its dismiss
 * listener clears the static field only if it still points at this dialog.
 */
package com.talvavia.fun.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.talvavia.fun.utils.ScreenUtil;

public class BaseFullScreenDialog extends Dialog {
    private Context mContext;
    private static final float WIDTH_FACTOR = 0.9f;

    public BaseFullScreenDialog(Context context) {
        super(context);
        mContext = context;
    }

    public BaseFullScreenDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public void init() {
        instance = this;
        final Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 1080 px wide screen gives a window width of (int)(1080 × 0.9) = 972 px.
        lp.width = (int) (ScreenUtil.getScreenWidth(mContext) * WIDTH_FACTOR);
        dialogWindow.setAttributes(lp);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The identity check stops an older dialog that is dismissed late from clearing
                // the field for a newer one.
                if (instance == BaseFullScreenDialog.this) {
                    instance = null;
                }
            }
        });
    }

    private static BaseFullScreenDialog instance = null;
    /**
     * Dismisses and forgets the tracked dialog only when it is showing; a tracked dialog that is
     * not showing is left in the field.
     */
    public static void clearInstance() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
            instance = null;
        }
    }
}
