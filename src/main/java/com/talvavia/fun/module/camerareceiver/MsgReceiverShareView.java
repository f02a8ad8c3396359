/*
 * Row of five share-platform icons, of which at most one can be chosen at a time. A single-finger
 * touch-down toggles an icon, swaps its drawable and reports the chosen ShareUtil type and display
 * name to the listener, with type 0 meaning none. onShow clears the choice and sets whether
 * sharing is allowed; while it is not, touches only show a tip dialog.
 */
package com.talvavia.fun.module.camerareceiver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.share.ShareUtil;
import com.talvavia.fun.module.dialog.DialogUtil;

public class MsgReceiverShareView extends RelativeLayout implements
        View.OnTouchListener {

    private ImageView mWXCircleShare;

    private ImageView mQZoneShare;
    private ImageView mSinaShare;
    private ImageView mWXShare;
    private ImageView mQQShare;

    private Context mContext;

    /**
     * The currently chosen icon, or null when no platform is chosen.
     */
    private ImageView selectView;

    private OnShareChangeListener onShareChangeListener;

    /**
     * Stays false until onShow is called, so every tap before that only shows the tip.
     */
    boolean canShare;

    public MsgReceiverShareView(Context context) {
        super(context);
        init();
    }

    public MsgReceiverShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mContext = this.getContext();
        LayoutInflater.from(mContext).inflate(R.layout.msg_receiver_share, this);

        mWXCircleShare = (ImageView) findViewById(R.id.wxcircle_share);
        mQZoneShare = (ImageView) findViewById(R.id.qzone_share);
        mSinaShare = (ImageView) findViewById(R.id.sina_share);
        mWXShare = (ImageView) findViewById(R.id.wechat_share);
        mQQShare = (ImageView) findViewById(R.id.qq_share);

        mWXCircleShare.setOnTouchListener(this);
        mQZoneShare.setOnTouchListener(this);
        mSinaShare.setOnTouchListener(this);
        mWXShare.setOnTouchListener(this);
        mQQShare.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only a one-finger ACTION_DOWN is handled, so each tap acts once and not again on move or
        // release.
        if (motionEvent.getPointerCount() == 1
                && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if(!canShare){
                String title = "提示";
                String msg = "视频暂不支持分享到社交网络";
                DialogUtil.showAddMyStoryTipDialog(mContext, title, msg, null);
                return false;
            }
            // 先选择
            setViewSelect(selectView, false);
            // Tapping the chosen icon again clears the choice, and tapping another moves it;
            // either way the old icon is first set back to normal.
            selectView = view == selectView ? null : (ImageView) view;
            setViewSelect(selectView, true);
            onShareChange();
            return true;
        }
        return false;
    }

    private void setViewSelect(ImageView v, boolean select) {
        // A null view, as when nothing was chosen, is ignored.
        if (v != null) {
            if (v == mWXCircleShare) {
                v.setImageResource(select ? R.drawable.share_wx_line_selected : R.drawable.share_wx_line_normal);
            } else if (v == mQZoneShare) {
                v.setImageResource(select ? R.drawable.share_qzone_selected : R.drawable.share_qzone_normal);
            } else if (v == mSinaShare) {
                v.setImageResource(select ? R.drawable.share_weibo_selected : R.drawable.share_weibo_normal);
            } else if (v == mWXShare) {
                v.setImageResource(select ? R.drawable.share_wx_selected : R.drawable.share_wx_normal);
            } else if (v == mQQShare) {
                v.setImageResource(select ? R.drawable.share_qq_selected : R.drawable.share_qq_normal);
            }
        }
    }

    private void onShareChange() {
        // 0 表示未选择分享平台
        int type = 0;
        String typeDesc = "";

        // Any other selectView, null included, leaves type 0 and an empty name, which the listener
        // reads as no share.
        if (selectView == mWXCircleShare) {
            type = ShareUtil.TYPE_WXLINE;
            typeDesc = "微信朋友圈";
        } else if (selectView == mQZoneShare) {
            type = ShareUtil.TYPE_QZONE;
            typeDesc = "QQ空间";
        } else if (selectView == mSinaShare) {
            type = ShareUtil.TYPE_SINA;
            typeDesc = "微博";
        } else if (selectView == mWXShare) {
            type = ShareUtil.TYPE_WX_FRIEND;
            typeDesc = "微信好友";
        } else if (selectView == mQQShare) {
            type = ShareUtil.TYPE_QQ_FRIEND;
            typeDesc = "QQ好友";
        }

        if (onShareChangeListener != null) {
            // isShare is derived from the type, so the listener learns both whether and where to
            // share.
            onShareChangeListener.onShareChange(type != 0, type, typeDesc);
        }

    }

    public void onShow(boolean canShare) {
        // The listener hears about the cleared choice before canShare changes, and the reset
        // happens whether or not sharing is then allowed.
        setViewSelect(selectView, false);
        selectView = null;
        onShareChange();
        this.canShare = canShare;
    }

    public interface OnShareChangeListener {
        /**
         * 当分享发生变化时回调
         *
         * @param isShare
         */
        void onShareChange(boolean isShare, int shareType, String typeDesc);
    }

    public void setOnShareChangeListener(OnShareChangeListener l) {
        this.onShareChangeListener = l;
    }
}
