/*
 * Wraps an EditText in an inflated layout that switches between normal editing and an error state.
 * showError blanks and tints the field and shows the last accepted text (textStr) beside the
 * message, with a close icon. Tapping or focusing the field calls hideError, which puts textStr
 * and the hint back. The close icon calls clearText, which wipes everything and reopens the
 * keyboard. textStr is the shared state: setText and any watcher added by addEditTextWatcher
 * update it. Watchers skip changes while isErrorMsgShown is set, so the clearing done by the error
 * display does not overwrite it.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.SoftInputController;

public class ErrorTipsEditNew extends LinearLayout {
    private EditText edit;
    private ImageView closeImage;
    private TextView tipsText;
    /**
     * Shows textStr while the error state is on.
     */
    private TextView originText;
    private TextView errorMsgText;
    private FocusChangeListener mFocusChangeListener;
    private Context mContext;
    /**
     * Kept so the hint can be restored after showError blanks it.
     */
    private String hint = "";
    /**
     * Last text entered or set outside the error state; restored by hideError.
     */
    private String textStr = "";
    private boolean isErrorMsgShown = false;

    private OnErrorHideListener mErrorHideListener;
    private OnSoftShowListener mOnSoftShowListener;

    public ErrorTipsEditNew(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ErrorTipsEditNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {

        LayoutInflater.from(mContext).inflate(R.layout.error_tips_edit_new, this);

        edit = (EditText) findViewById(R.id.error_new_edit);
        closeImage = (ImageView) findViewById(R.id.error_new_close_image);
        tipsText = (TextView) findViewById(R.id.error_new_tip_text);
        originText = (TextView) findViewById(R.id.error_new_origin_text);
        errorMsgText = (TextView) findViewById(R.id.error_new_msg_text);


        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isErrorMsgShown) {
                    hideError();
                }
            }
        });

        edit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event on the field notifies the listener, not only particular keys.
                // Returning false lets the EditText still handle the key.
                if (mOnSoftShowListener != null) {
                    mOnSoftShowListener.onSoftShow();
                }
                return false;
            }
        });

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Because showError clears focus, the next time the field gains focus the error is
                // dismissed.
                if (hasFocus && isErrorMsgShown) {
                    hideError();
                }

                if (mFocusChangeListener != null) {
                    mFocusChangeListener.onFocusChanged(hasFocus);
                }
            }
        });

        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearText();
            }
        });
    }

    public void showSoftInput() {
        // The listener is told right away, not after the keyboard's delayed appearance.
        SoftInputController.showSoftInputDelay(mContext, edit);
        if (mOnSoftShowListener != null) { //进入编辑界面后输入法的弹出
            mOnSoftShowListener.onSoftShow();
        }
    }

    public void showEdit() {
        edit.setVisibility(View.VISIBLE);
        edit.setFocusable(true);
        edit.setCursorVisible(true);
        // Puts the cursor after the existing text before focusing.
        edit.setSelection(edit.getText().toString().length());
        edit.requestFocus();
    }

    public void clearFoucus() {
        edit.clearFocus();
    }

    private void hideError() {
        // The flag is still true here, so watchers skip this text change and textStr is not
        // reported again. The flag is cleared only afterwards.
        edit.setText(textStr);
        edit.setHint(hint);
        edit.setSelection(textStr.length());
        // Removes the background entirely, so the error tint is replaced by no drawable.
        edit.setBackgroundDrawable(null);

        closeImage.setVisibility(GONE);
        originText.setVisibility(GONE);
        errorMsgText.setVisibility(GONE);
        isErrorMsgShown = false;

        if (mErrorHideListener != null) {
            mErrorHideListener.onErrorHide();
        }
    }

    private void clearText() {
        // The flag is cleared before emptying the field. Any watcher therefore sees the empty
        // text, and textStr becomes "". Unlike hideError, no OnErrorHideListener is called here.
        isErrorMsgShown = false;
        edit.setText("");
        edit.setHint(hint);
        edit.setBackgroundDrawable(null);

        closeImage.setVisibility(GONE);
        originText.setVisibility(GONE);
        errorMsgText.setVisibility(GONE);

        // Focus is requested before the keyboard is shown. The focus listener fires without an
        // error to hide, because the flag is already false.
        edit.requestFocus();

        showSoftInput();
    }

    public void setText(String str) {
        edit.setText(str);
        // If a watcher is attached, it has already stored this value and reported it to its
        // listener during edit.setText.
        textStr = str;
    }

    public void setInputType(int type) {
        edit.setInputType(type);
    }

    public void setHint(String hint) {
        this.hint = hint;
        edit.setHint(hint);
    }

    public void setTipText(String str) {
        tipsText.setText(str);
    }

    public void showError(String msg) {
        // Set before the field is emptied, so watchers ignore the "" and textStr keeps the text
        // shown in originText.
        isErrorMsgShown = true;
        edit.setText("");
        edit.setHint("");
        edit.setBackgroundColor(Color.rgb(240,83,39));
        // Dropping focus means the next tap or focus gain triggers hideError.
        edit.clearFocus();

        closeImage.setVisibility(VISIBLE);
        originText.setVisibility(VISIBLE);
        errorMsgText.setVisibility(VISIBLE);

        originText.setText(textStr);
        errorMsgText.setText(msg);
    }

    /**
     * Each call adds another watcher and none are removed. The listener is called without a null
     * check, so it must not be null.
     */
    public void addEditTextWatcher(final OnTextChangedListener listener) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // While the error is shown, text changes neither update textStr nor reach the
                // listener.
                if (!isErrorMsgShown) {
                    textStr = charSequence.toString();
                    listener.onTextChanged(textStr);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void setFocusChangeListener(FocusChangeListener lisener){
        mFocusChangeListener = lisener;
    }

    public void setOnErrorHideListener(OnErrorHideListener lisener) {
        mErrorHideListener = lisener;
    }

    public void setOnSoftShowListener(OnSoftShowListener lisener) {
        mOnSoftShowListener = lisener;
    }

    public interface FocusChangeListener {
        public void onFocusChanged(boolean hasFocus);
    }

    public interface OnTextChangedListener {
        public void onTextChanged(String text);
    }

    public interface OnErrorHideListener {
        public void onErrorHide();
    }

    public interface OnSoftShowListener {
        public void onSoftShow();
    }
}
