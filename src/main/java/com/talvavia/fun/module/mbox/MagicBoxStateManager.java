/*
 * Keeps three per-user boolean flags ("empty_show", "magic_state", "have_chance") in PrefUidUtil
 * and switches the magic box on or off on the server. doMagicBoxOn and doMagicBoxOff show a
 * progress dialog and post a state code through MagicBoxHttpUtil: 1 to turn the box on, 2 to turn
 * it off. On success the local flags are written before the caller's callback runs. On failure a
 * toast is shown and the message is passed on to the caller. The single instance is created lazily
 * by getInstance.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;

import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.utils.ToastHelper;

public class MagicBoxStateManager {
    public static final String TAG = "MboxUserManager";

    /**
     * The shared instance. It stays null until the first getInstance call creates it.
     */
    private static MagicBoxStateManager mInstance;

    private MagicBoxStateManager() {

    }

    public static MagicBoxStateManager getInstance() {
        if (mInstance == null) {
            mInstance = new MagicBoxStateManager();
        }
        return mInstance;
    }

    /**
     * Returns true while the key has never been written. No code shown here writes "empty_show".
     */
    public boolean isEmptyShow() {
        return PrefUidUtil.getInstance().getBoolean("empty_show", true);
    }

    /**
     * Returns false until a doMagicBoxOn request succeeds. It goes back to false after a
     * doMagicBoxOff request succeeds.
     */
    public boolean isMagicBoxOn() {
        return PrefUidUtil.getInstance().getBoolean("magic_state", false);
    }

    /**
     * Returns true when the key is unset. A successful doMagicBoxOn also resets it to true,
     * whatever setHaveChance stored before.
     */
    public boolean haveChance() {
        return PrefUidUtil.getInstance().getBoolean("have_chance", true);
    }

    public void setHaveChance(boolean haveChance) {
        PrefUidUtil.getInstance().setBoolean("have_chance", haveChance);
    }

    /**
     * Posts state 1. On success, "magic_state" and "have_chance" are both set to true before the
     * dialog closes and the callback fires, so a callback that reads this manager sees the new
     * state. The callback may be null.
     */
    public void doMagicBoxOn(Context context, final CommonCallback callback) {
        final ProgressDialogUtil dialogUtil = new ProgressDialogUtil();
        dialogUtil.showLoading(context, "正在开启魔盒...", true);
        MagicBoxHttpUtil.postMagicBoxState(1, new CommonCallback() {
            @Override
            public void onSuccess() {
                PrefUidUtil.getInstance().setBoolean("magic_state", true);
                PrefUidUtil.getInstance().setBoolean("have_chance", true);
                dialogUtil.hideLoading();
                if(callback!=null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onFail(String msg) {
                ToastHelper.show("开启失败，请检查网络设置");
                dialogUtil.hideLoading();
                if(callback!=null){
                    callback.onFail(msg);
                }
            }
        });
    }

    /**
     * Posts state 2. A successful request clears only "magic_state" and leaves "have_chance" as it
     * was. The loading dialog here gets false as its third argument, where the on request passes
     * true.
     */
    public void doMagicBoxOff(Context context, final CommonCallback callback) {
        final ProgressDialogUtil dialogUtil = new ProgressDialogUtil();
        dialogUtil.showLoading(context, "正在关闭魔盒...",false);
        MagicBoxHttpUtil.postMagicBoxState(2, new CommonCallback() {
            @Override
            public void onSuccess() {
                PrefUidUtil.getInstance().setBoolean("magic_state", false);
                dialogUtil.hideLoading();
                if(callback!=null){
                    callback.onSuccess();
                }
            }

            @Override
            public void onFail(String msg) {
                ToastHelper.show("关闭失败，请检查网络设置");
                dialogUtil.hideLoading();
                if(callback!=null){
                    callback.onFail(msg);
                }
            }
        });
    }
}
