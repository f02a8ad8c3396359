/*
 * Shows an invite dialog listing share targets and sends the invitation through the chosen
 * target's SDK or the system share sheet. The singleton keeps the Activity given to init and the
 * dialog built by show. share maps each clicked list index to one target, and every branch builds
 * its content from the same title, link and getInviteText. unRegisterListener dismisses the dialog
 * and drops both references, after which show and share do nothing until init runs again.
 */
package com.talvavia.fun.helper.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.utils.ToastHelper;

/**
 * The "invite friends" share board: a list of targets (WeChat chat, WeChat Moments, QQ, Weibo,
 * or any app through the system chooser) that each get the invitation text and link. init() must
 * run with the Activity that shows the board before show() does anything.
 */
public class UMShareHelper {

    private static final String INVITE_URL = "http://www.app.example/";
    private static final String INVITE_TITLE = "快来Fun和我一起玩";
    /**
     * share picks the target by position in this array, so reordering the entries means changing
     * the index checks in share as well.
     */
    private static final String[] TARGETS = new String[]{"微信好友", "微信朋友圈", "QQ好友", "新浪微博", "更多"};

    private static UMShareHelper instance;
    /**
     * Set by init and cleared by unRegisterListener; null means the board is inactive.
     */
    private Activity mActivity;
    private Dialog mDialog;

    public static UMShareHelper getInstance() {
        if (instance == null) {
            instance = new UMShareHelper();
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        if (mActivity == null) {
            return;
        }
        // Kept so unRegisterListener can dismiss it if the Activity goes away while it is showing.
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle("邀请好友")
                .setItems(TARGETS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(which);
                    }
                })
                .show();
    }

    /**
     * Called when the Activity goes away: closes the board and lets go of the Activity.
     */
    public void unRegisterListener() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        mActivity = null;
    }

    /**
     * The targets answer through their own callbacks (WXEntryActivity, the QQ listener, the Weibo
     * response in MainActivity.onNewIntent), and the chooser's result carries nothing, so no
     * activity result belongs to the board.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void share(int target) {
        // The QQ, Weibo and chooser branches all need the Activity, so nothing is shared without
        // one.
        if (mActivity == null) {
            return;
        }
        // Indexes 0 and 1 send the same message to WeChat and differ only in the scene: a chat or
        // Moments.
        if (target == 0) {
            shareToWX(SendMessageToWX.Req.WXSceneSession);
        } else if (target == 1) {
            shareToWX(SendMessageToWX.Req.WXSceneTimeline);
        } else if (target == 2) {
            shareToQQ();
        } else if (target == 3) {
            shareToWeibo();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, INVITE_TITLE);
            intent.putExtra(Intent.EXTRA_TEXT, getInviteText());
            mActivity.startActivity(Intent.createChooser(intent, "邀请好友"));
            // Sent as soon as the chooser opens, without knowing whether the user completes the
            // share.
            BroadcastHelper.sendBroadCast("action_share_jump_activity");
        }
    }

    private String getInviteText() {
        // Needs a logged-in user. For example, username "abc" gives the base sentence, then the
        // Fun-number clause with abc, then the invite link; an empty or null username gives the
        // base sentence and the link.
        String username = AccountManager.getInstance().getCurrentLoginUser().getUsername();
        String text = "我在玩Fun，快来加我为好友吧！";
        if (username != null && !"".equals(username)) {
            text = text + "我的Fun号：" + username + "。";
        }
        return text + INVITE_URL;
    }

    private void shareToWX(int scene) {
        // Uses the WeChat API instance that WXLogin's singleton holds.
        IWXAPI api = WXLogin.getInstance().getApi();
        if (!api.isWXAppInstalled()) {
            ToastHelper.show("请先安装微信");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = INVITE_URL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = INVITE_TITLE;
        msg.description = getInviteText();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "invite" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // The broadcast is sent only when sendReq accepted the request; otherwise a failure toast
        // is shown.
        if (api.sendReq(req)) {
            BroadcastHelper.sendBroadCast("action_share_jump_activity");
        } else {
            ToastHelper.show("分享失败");
        }
    }

    private void shareToQQ() {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, INVITE_TITLE);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, getInviteText());
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, INVITE_URL);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "Fun");
        // Results appear only as toasts through this listener, and cancelling shows nothing.
        QQLogin.getTencent(mActivity).shareToQQ(mActivity, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastHelper.show("分享成功");
            }

            @Override
            public void onError(UiError uiError) {
                ToastHelper.show("分享失败，" + uiError.errorMessage);
            }

            @Override
            public void onCancel() {
            }
        });
        // Sent right after shareToQQ returns, without waiting for the listener.
        BroadcastHelper.sendBroadCast("action_share_jump_activity");
    }

    private void shareToWeibo() {
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.text = getInviteText();
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        // Uses SinaApi's client, which getIWeiboShareAPI creates if needed, with a text-only
        // message.
        if (SinaApi.getInstance().getIWeiboShareAPI().sendRequest(mActivity, request)) {
            BroadcastHelper.sendBroadCast("action_share_jump_activity");
        } else {
            ToastHelper.show("分享失败");
        }
    }
}
