/*
 * Keeps a static reference to the most recently created story popup so that clearInstance can
 * dismiss it from anywhere. Any dismissal also clears the story click-switch popup.
 */
package com.talvavia.fun.module.story;

import android.view.View;
import android.widget.PopupWindow;

/**
 * 故事相关的弹窗封装
 */
public class BaseStoryPopWindow extends PopupWindow {

    private static BaseStoryPopWindow instance = null;

    public BaseStoryPopWindow(View contentView, int width, int height) {
        super(contentView, width, height);

        init();
    }

    private void init() {
        instance = this;

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Compares before clearing, so an older popup being dismissed does not drop the
                // newer one still registered.
                if (instance == BaseStoryPopWindow.this) {
                    instance = null;
                }
                StoryPopUtil.clearStoryClickSwitchPop();
            }
        });
    }

    public static void clearInstance() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }
}
