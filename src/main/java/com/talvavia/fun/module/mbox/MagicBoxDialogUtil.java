/*
 * Static helpers that show the magic-box dialogs, each show method building a new Dialog and
 * keeping it in a static field so the matching clear method can dismiss it later. The open dialog
 * spans the full screen width and forwards its cancel and confirm taps to a
 * DialogUtil.DialogButtonCallback. The sending dialog is 60% of the screen width, and the
 * no-chance notice reads the daily limit from preferences.
 */
package com.talvavia.fun.module.mbox;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.utils.ScreenUtil;

public class MagicBoxDialogUtil {

    /**
     * One reference per dialog kind; calling a show method again replaces the reference with the
     * new dialog.
     */
    private static Dialog mboxOpenDialog;
    private static Dialog mboxSendingDialog;

    public static void showMagicBoxDialog(Context context, final DialogUtil.DialogButtonCallback callback) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.magic_box_dialog, null);
        mboxOpenDialog = new Dialog(context, R.style.DialogMagicBox);
        mboxOpenDialog.setContentView(contentView);
        mboxOpenDialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = mboxOpenDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtil.getScreenWidth(context);

        dialogWindow.setAttributes(lp);

        LinearLayout cancelBt = (LinearLayout) contentView.findViewById(R.id.cancel_bt);
        TextView sureBt = (TextView) contentView.findViewById(R.id.sure_bt);

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickCancel();
            }
        });

        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickSure();
            }
        });

        mboxOpenDialog.show();
    }


    /**
     * Any exception from dismissing is swallowed, and the field is set to null only when the
     * dialog was still showing.
     */
    public static void clearDialog() {
        try {
            if (mboxOpenDialog != null && mboxOpenDialog.isShowing()) {
                mboxOpenDialog.dismiss();
                mboxOpenDialog = null;
            }
        } catch (Exception e) {
        }
    }


    public static void showSendingDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.magicbox_sending_dialog, null);
        mboxSendingDialog = new Dialog(context, R.style.ImageloadingDialogStyle);
        mboxSendingDialog.setContentView(contentView);
        mboxSendingDialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = mboxSendingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int screenWidth = ScreenUtil.getScreenWidth(context);
        // For example, a 1080-pixel-wide screen gives a 648-pixel dialog.
        lp.width = (int) (screenWidth * 0.6);
        dialogWindow.setAttributes(lp);

        mboxSendingDialog.show();
    }

    public static void clearSendingDialog() {
        try {
            if (mboxSendingDialog != null && mboxSendingDialog.isShowing()) {
                mboxSendingDialog.dismiss();
                mboxSendingDialog = null;
            }
        } catch (Exception e) {
        }
    }


    public static void showMagicNoChanceDialog(Context context) {

        // The daily limit comes from per-uid preferences and defaults to 5 when unset.
        int num = PrefUidUtil.getInstance().getInt("magic_chance_num", 5);
        DialogUtil.showOurStoryDescDialog(context,
                "魔盒次数已用完",
                "每天可以向魔盒发送" + num + "张照片。发送的照片越赞，越有机会获得回应哦。");
    }

}
