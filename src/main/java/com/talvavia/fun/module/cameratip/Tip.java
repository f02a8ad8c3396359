/*
 * Shows or hides one hint view and remembers under its preference key that the user dismissed it.
 * onShowTip checks three things in order: the in-memory flag, then an optional CanShowTip gate,
 * then the stored preference. onHideTip records the dismissal both in memory and in preferences,
 * so the tip stays hidden on later runs.
 */
package com.talvavia.fun.module.cameratip;

import android.view.View;

import com.talvavia.fun.helper.pref.PrefUtil;

public class Tip {
    private String PREF_KEY;

    private boolean showTip = true;
    private View tip;

    private CanShowTip canShowTip;

    public Tip(String PREF_KEY, View tip) {
        this.PREF_KEY = PREF_KEY;
        this.tip = tip;
    }

    void setCanShowTip(CanShowTip canShowTip) {
        this.canShowTip = canShowTip;
    }

    public void onShowTip() {
        if(!showTip) {
            tip.setVisibility(View.GONE);
        }else if(canShowTip != null && !canShowTip.canShow()){
            tip.setVisibility(View.GONE);
        }else if(!PrefUtil.getInstance().getBoolean(PREF_KEY, true)) {
            showTip = false;
            tip.setVisibility(View.GONE);
        }else {
            tip.setVisibility(View.VISIBLE);
        }
    }

    public void hideTip() {
        tip.setVisibility(View.GONE);
    }

    public void onHideTip() {
        if(!showTip) {
            tip.setVisibility(View.GONE);
        }else {
            // The flag is cleared before saving, so repeat calls only take the first branch and
            // skip the preference write.
            showTip = false;
            PrefUtil.getInstance().setBoolean(PREF_KEY, false);
            hideTip();
        }
    }

    public boolean isShowTip() {
        return showTip;
    }

    interface CanShowTip {
        boolean canShow();
    }
}
