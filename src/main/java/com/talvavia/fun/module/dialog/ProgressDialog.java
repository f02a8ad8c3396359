/*
 * A loading dialog that stays visible for at least 500 ms. show() records the time it was shown,
 * and dismiss() reposts itself every 500 ms until that much time has passed. Failures from show
 * and dismiss are logged rather than thrown. setMessage updates the text view in myprogressdialog,
 * which only the one-argument constructor installs.
 */
package com.talvavia.fun.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

public class ProgressDialog extends Dialog {
    private Handler mHandler;
    private long mTimeStamp = 0;

    public ProgressDialog(Context context) {
        super(context, R.style.progress_dialog);
        setContentView(R.layout.myprogressdialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCancelable(true);
        mHandler = new Handler();
    }

    /**
     * This constructor sets no content view, so the caller must supply a layout containing
     * id_tv_loadingmsg before using setMessage.
     */
    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        mHandler = new Handler();
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void show() {
        try {
            mTimeStamp = System.currentTimeMillis();
            super.show();
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    @Override
    public void dismiss() {
        try {
            // 为了能看到dialog显示过，所以延迟关闭
            if (System.currentTimeMillis() - mTimeStamp > 500) {
                super.dismiss();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    /**
     * 设置文字提示
     *
     * @param msg
     */
    public ProgressDialog setMessage(String msg) {
        TextView tvMsg = (TextView) this.findViewById(R.id.id_tv_loadingmsg);
        if (msg != null) {
            tvMsg.setText(msg);
            tvMsg.setVisibility(View.VISIBLE);
        } else {
            tvMsg.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * 设置文字提示
     *
     * @param msgId
     */
    public ProgressDialog setMessage(int msgId) {
        TextView tvMsg = (TextView) this.findViewById(R.id.id_tv_loadingmsg);
        tvMsg.setText(msgId);
        return this;
    }
}
