package com.talvavia.fun.module.dialog;

import android.content.Context;

/**
 * Holds at most one loading dialog: showLoading replaces any dialog still shown, hideLoading
 * closes it.
 */
public class ProgressDialogUtil {
    private ProgressDialog mDialog;

    public void showLoading(Context context, String msg, boolean cancelable) {
        hideLoading();
        mDialog = new ProgressDialog(context).setMessage(msg);
        mDialog.setCancelable(cancelable);
        mDialog.show();
    }

    public void hideLoading() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
