/*
 * Wraps an EditText in an inflated layout that switches between normal editing and an error state.
 * showError blanks and tints the field and shows the last accepted text (textStr) and a message
 * with a close icon. A tap or focus gain calls hideError to restore textStr and the hint. The
 * close icon calls clearText to empty the field, reopen the keyboard and notify the error-hide
 * listener. textStr is updated by setText and by watchers from addEditTextWatcher, which skip
 * changes while isErrorMsgShown is set. A click-event listener hears both taps and focus gains.
 * The text-style setters apply to the inner EditText rather than the layout.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;

public class ErrorTipsEditText extends LinearLayout {
    private EditText edit;
    private ImageView closeImage;
    private TextView originText;
    private TextView errorMsgText;
    private FocusChangeListener mFocusChangeListener;
    private Context mContext;
    private String hint = "";
    private String textStr = "";
    /**
     * True between showError and the next hideError or clearText; watchers check it to leave
     * textStr alone.
     */
    private boolean isErrorMsgShown = false;

    private OnErrorHideListener mErrorHideListener;
    private OnClickEventListener mOnClickEventListener;

    public ErrorTipsEditText(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ErrorTipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {

        LayoutInflater.from(mContext).inflate(R.layout.error_tips_edit_view, this);

        edit = (EditText) findViewById(R.id.edit);
        closeImage = (ImageView) findViewById(R.id.close_image);
        originText = (TextView) findViewById(R.id.origin_text);
        errorMsgText = (TextView) findViewById(R.id.error_msg_text);

        // Focusable in touch mode, so a tap gives the field focus and the focus listener runs.
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);

        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("", "edit onClick");
                if (isErrorMsgShown) {
                    hideError();
                }

                // Notified after the error has been hidden.
                if (mOnClickEventListener != null) {
                    mOnClickEventListener.onClick();
                }
            }
        });

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.d("", "edit onFocusChange, hasFocus=" + hasFocus);
                // In touch mode, a tap that only gives focus does not reach onClick. Focus gain
                // therefore also notifies the click-event listener; later taps arrive through
                // onClick.
                if (hasFocus) {
                    if (mOnClickEventListener != null) {
                        mOnClickEventListener.onClick();
                    }
                }

                // The error is hidden after the click-event listener has already been told.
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
        SoftInputController.showSoftInputDelay(mContext, edit);
    }

    private void hideError() {
        // Runs while the flag is still true, so watchers skip restoring textStr. The flag is
        // cleared only after the views are reset.
        edit.setText(textStr);
        edit.setHint(hint);
        edit.setSelection(textStr.length());
        // Clears the error tint by removing the background drawable altogether.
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
        // The flag is cleared first, so watchers see the empty text and set textStr to "". Unlike
        // hideError, the previous text is not restored.
        isErrorMsgShown = false;
        edit.setText("");
        edit.setHint(hint);
        edit.setBackgroundDrawable(null);

        closeImage.setVisibility(GONE);
        originText.setVisibility(GONE);
        errorMsgText.setVisibility(GONE);

        // Focus is requested before the keyboard is shown, so the focus listener runs with the
        // error already cleared.
        edit.requestFocus();
        showSoftInput();
        // The error-hide listener is also called when the error is dismissed with the close icon.
        if (mErrorHideListener != null) {
            mErrorHideListener.onErrorHide();
        }
    }

    public void setText(String str) {
        edit.setText(str);
        textStr = str;
        // The cursor goes after the new text. For "abc" it is placed at 3.
        edit.setSelection(textStr.length());
    }

    /**
     * Returns the live field content. While the error is shown this is "", not textStr.
     */
    public String getText() {
        return edit.getText().toString();
    }

    public void setInputType(int type) {
        edit.setInputType(type);
    }

    public void setHint(String hint) {
        this.hint = hint;
        edit.setHint(hint);
    }

    public void showError(String str) {
        // Set before emptying the field, so watchers ignore the "" and textStr keeps the text
        // copied into originText.
        isErrorMsgShown = true;
        edit.setText("");
        edit.setHint("");
        edit.setBackgroundColor(Color.rgb(240, 83, 39));
        // Dropping focus means the next focus gain or tap calls hideError.
        edit.clearFocus();

        closeImage.setVisibility(VISIBLE);
        originText.setVisibility(VISIBLE);
        errorMsgText.setVisibility(VISIBLE);

        originText.setText(textStr);
        errorMsgText.setText(str);
    }

    public void setTextSize(float size) {
        // Size is taken in dp, so 15 gives 15dp text in the inner EditText.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextColor(int color) {
        edit.setTextColor(color);
    }

    public void setTextHintColor(int color) {
        edit.setHintTextColor(color);
    }

    /**
     * Each call adds another watcher. The listener is used without a null check, so it must not be
     * null.
     */
    public void addEditTextWatcher(final OnTextChangedListener listener) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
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

    public void setFocusChangeListener(FocusChangeListener lisener) {
        mFocusChangeListener = lisener;
    }

    public void setOnErrorHideListener(OnErrorHideListener lisener) {
        mErrorHideListener = lisener;
    }

    public void setOnClickEventListener(OnClickEventListener lisener) {
        mOnClickEventListener = lisener;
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

    public interface OnClickEventListener {
        public void onClick();
    }
}
