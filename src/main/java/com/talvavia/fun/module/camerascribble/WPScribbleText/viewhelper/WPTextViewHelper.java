/*
 * Shared state and placement rules for the big and line text helpers, which subclasses drive
 * through the show, hide, add and mode-switch hooks. It holds the edit field, scribble view, text
 * container, a main-thread handler and the screen size read once at construction.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talvavia.fun.module.camerascribble.WPScribbleText.WPScribbleTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPTextView;
import com.talvavia.fun.utils.ScreenUtil;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public abstract class WPTextViewHelper {

    protected EmojiconEditText mEdit;
    protected WPScribbleTextView mWPScribbleTextView;
    protected FrameLayout mTextParent;
    protected Context mContext;
    protected Handler mHandler;
    protected int screenWidth;
    protected int screenHeight;

    public WPTextViewHelper(EditText edit, WPScribbleTextView textScribbleView) {
        // Callers must pass an EmojiconEditText, or this cast throws ClassCastException.
        mEdit = (EmojiconEditText)edit;
        mWPScribbleTextView = textScribbleView;
        mTextParent = textScribbleView.getTextParent();
        mContext = mEdit.getContext();
        mHandler = new Handler(Looper.getMainLooper());
        screenWidth = ScreenUtil.getScreenWidth(mContext);
        screenHeight = ScreenUtil.getScreenHeight(mContext);
    }

    protected void addViewToTextParent(WPTextView newTab, int addTextIndex){
        // Any index outside the child range appends at the end, e.g. index 5 with three children;
        // any other index inserts there, so re-edited text keeps its old layer.
        if(addTextIndex == -1 || addTextIndex<0 || addTextIndex>=mTextParent.getChildCount()){
            mTextParent.addView(newTab);
        }else {
            mTextParent.addView(newTab,addTextIndex);
        }
    }

    protected boolean isAddText(int addTextIndex){
        // -1 marks freshly typed text; any other value means a re-edit.
        return addTextIndex==-1;
    }

    public abstract void addView(String text, int addTextIndex, WPTextView oldTabEntity);

    public abstract void onModeOn(String text);

    public abstract String onModeOff();

    public abstract void showEdit(int showX, int showY);

    public abstract void hideEdit(int addTextIndex, WPTextView oldTab);
}
