/*
 * Turns keyboard show and hide events from a WPGlobalLayoutListener into the abstract keyBoardShow
 * and keyBoardHide callbacks of a RelativeLayout. The listener is built once in init and is
 * registered on the view tree only while the view is attached to a window. Events pass through
 * only while detection is on through setDetectEnabled, and reach subclasses only while the view is
 * shown. Shared fields record whether the keyboard is up, its height, and whether the first show
 * has happened yet.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talvavia.fun.module.camerascribble.WPGlobalLayoutListener;

/**
 * 负责监听键盘显示，隐藏的相关问题
 * 由于输入法显示隐藏时，键盘真正显示隐藏的时机是不确定的
 * 所以使用了globalLayout监听
 *
 * 当keyBoardShow回调后调用keyBoardShow
 * 当keyBoardHide回调后下一次keyBoardShow回调可以认为键盘真实显示。
 */
public abstract class KeyboardListenerView extends RelativeLayout {

    private WPGlobalLayoutListener layoutListener;

    public KeyboardListenerView(Context context) {
        super(context);
        init();
    }

    public KeyboardListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    abstract public void keyBoardShow(boolean firstTimeShow);  // 系统负责回调，表示键盘显示了

    abstract public void keyBoardHide();  // 系统负责回调，表示键盘隐藏了

    private void init() {

        layoutListener = new WPGlobalLayoutListener(this){
            @Override
            public void onKeyBoardShow() {
                // The first show event clears firstShowKeyboard even when the view is not shown,
                // so a view hidden at that moment never receives keyBoardShow(true); every later
                // show passes false.
                if(detectEnabled){
                    mKeyBoardShow = true;
                    mKeyBoardHeight = getKeyBoardHeight();
                    if (firstShowKeyboard) {
                        firstShowKeyboard = false;
                        if (isShown()) {
                            keyBoardShow(true);
                        }
                    } else if (isShown()) {
                        keyBoardShow(false);
                    }
                }
            }

            @Override
            public void onKeyBoardHide() {
                if(detectEnabled){
                    // The shown flag is cleared even while the view is hidden, but keyBoardHide()
                    // fires only when it is shown.
                    mKeyBoardShow = false;
                    if (isShown()) {
                        keyBoardHide();
                    }
                }
            }
        };
    }

    private boolean detectEnabled;

    private boolean firstShowKeyboard = true;

    /**
     * 开启或关闭键盘监听
     */
    public void setDetectEnabled(boolean b){
        detectEnabled = b;
        // Turning detection off also clears the shown flag, so isKeyBoardShow() reads false until
        // a new show event arrives; the stored height is kept.
        if(!detectEnabled){
            mKeyBoardShow = false;
        }
    }

    /**
     * 是否是键盘第一次显示
     */
    public boolean firstShowKeyboard() {
        return firstShowKeyboard;
    }

    private boolean mKeyBoardShow;
    private int mKeyBoardHeight;

    public boolean isKeyBoardShow() {
        return mKeyBoardShow;
    }

    public int getKeyBoardHeight() {
        // Zero means no show event has stored a height yet, so callers must wait for the first
        // keyboard show.
        if (mKeyBoardHeight == 0) {
            throw new IllegalStateException("getKeyBoardHeight must be called after keyboard show");
        }
        return mKeyBoardHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            //noinspection deprecation
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }
}
