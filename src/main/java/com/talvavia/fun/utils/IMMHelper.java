/*
 * Shows or hides the soft keyboard through the system InputMethodManager; hiding needs the window
 * token of a view in that window, and showing needs the EditText that will take input.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 输入法辅助类
 *
 */
public class IMMHelper {
    public static void hideSoftInput(Context mContext, IBinder token) {
        InputMethodManager imm =((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
    }


    public static void showSoftInput(EditText mEditText, Context mContext) {
        InputMethodManager imm =((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(mEditText, 0);
    }

}
