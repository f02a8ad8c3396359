/*
 * Process-wide singleton that creates the camera and scribble tips and links them so they appear
 * one at a time. Each getter returns null until setCameraTips or setScribbleTips has run. The text
 * tip shows only after the take tip is dismissed, and the filter tip only after both the scribble
 * text tips are dismissed.
 */
package com.talvavia.fun.module.cameratip;

import android.view.View;

public class TipUtil {
    private Tip cameraTakeTip;
    private Tip cameraTextTip;
    private Tip scribbleTextTip;
    private Tip scribbleFilterTip;
    private Tip scribbleBigTextTip;

    public Tip getCameraTakeTip() {
        return cameraTakeTip;
    }

    public Tip getScribbleTextTip() {
        return scribbleTextTip;
    }

    public Tip getCameraTextTip() {
        return cameraTextTip;
    }

    public Tip getScribbleFilterTip() {
        return scribbleFilterTip;
    }

    public Tip getScribbleBigTextTip() {
        return scribbleBigTextTip;
    }

    public void setCameraTips(View cameraTakeTipView, View cameraTextTipView) {
        cameraTakeTip = new Tip("cameraTakeTip", cameraTakeTipView);
        cameraTextTip = new Tip("cameraTextTip", cameraTextTipView);

        cameraTextTip.setCanShowTip(new Tip.CanShowTip() {
            @Override
            public boolean canShow() {
                // The gate reads the field each time it is checked, so it follows whichever take
                // tip the latest setCameraTips call created.
                return !cameraTakeTip.isShowTip();
            }
        });
    }

    public void setScribbleTips(View scribbleTextTipView, View scribbleFilterTipView, View scribbleBigTextTipView) {
        scribbleTextTip = new Tip("scribbleTextTip", scribbleTextTipView);
        scribbleFilterTip = new Tip("scribbleFilterTip", scribbleFilterTipView);
        scribbleBigTextTip = new Tip("scribbleBigTextTip", scribbleBigTextTipView);

        scribbleFilterTip.setCanShowTip(new Tip.CanShowTip() {
            @Override
            public boolean canShow() {
                // The non-short-circuit & evaluates both calls, but for booleans it gives the same
                // result as &&: the filter tip shows only when both others report false.
                return !scribbleTextTip.isShowTip()
                        & !scribbleBigTextTip.isShowTip();
            }
        });
    }


    //singleton
    private static TipUtil mInstance;
    private TipUtil(){}
    /**
     * Synchronized lazy creation makes concurrent first calls share one instance.
     */
    public static synchronized TipUtil getInstance() {
        if (mInstance == null)
            mInstance = new TipUtil();
        return mInstance;
    }
}
