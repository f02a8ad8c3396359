/*
 * Shows a full-screen welcome video in a transparent dialog held in a static field. The dialog
 * closes when the video completes, when playback fails (with a toast), when the skip text is
 * tapped, or on a touch outside. The dismiss listener stops the video, hides its surface and
 * clears the static field. clearDialog() lets other code close it from outside.
 */
package com.talvavia.fun.module.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.module.view.FunVideoView;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

public class WelcomeDialog {
    /**
     * Set by showWelComeDialog and reset to null on dismiss or by clearDialog(); null means no
     * welcome dialog is held.
     */
    public static Dialog mDialog ;

    public static void showWelComeDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.welcome_dialog_view,null);

        mDialog = new Dialog(context ,R.style.transparent_dialog) ;
        mDialog.setContentView(dialogView);
        mDialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = mDialog.getWindow() ;
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtil.getScreenWidth(context) ;//设置宽度
        // The height is the screen height minus the status bar, so the dialog fills the area below
        // the status bar.
        lp.height = ScreenUtil.getScreenHeight(context) - ScreenUtil.getStatusBarHeight(context);

        dialogWindow.setAttributes(lp);

        final FunVideoView funVideoView = (FunVideoView) dialogView.findViewById(R.id.welcome_video_play_view) ;
        TextView jumpText = (TextView) dialogView.findViewById(R.id.welcome_jump_text) ;

        funVideoView.registerOnVideoPlayListener(new FunVideoView.OnVideoPlayListener() {
            @Override
            public void onCompletion() {
                mDialog.dismiss();
            }

            @Override
            public void onPlayFailed() {
                mDialog.dismiss() ;
                ToastHelper.show("播放失败") ;
            }
        });

        jumpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Every close path, including completion, failure, skip, outside touch and clearDialog(),
        // ends here, so the video is always stopped on dismissal.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                funVideoView.onStop();
                funVideoView.setSurfaceGone();
                mDialog = null;
            }
        });

        mDialog.show();
        // Playback starts only after the dialog is shown.
        funVideoView.playVideo(null);
    }

    public static void clearDialog() {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss() ;
        }
        // The field is cleared even when the dialog exists but is not showing.
        mDialog = null ;
    }
}
