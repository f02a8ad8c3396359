/*
 * Receives WeChat SDK callbacks. Both onCreate and onNewIntent pass the intent to the SDK API held
 * by WXLogin, and the SDK calls back onReq or onResp. onResp branches on the response type. An
 * authorization that succeeds with state "wx_login" sends its code to LoginUtil.wxLogin. If that
 * login succeeds, it sets the current user, initialises WPStore, sends a broadcast and closes the
 * activity. Share responses show a toast, and the other outcomes in onResp close the activity
 * directly.
 */
package com.talvavia.fun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.share.WXLogin;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.module.login.LoginUtil;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private WXLogin wxLogin;
    private ProgressDialogUtil mProgressDialogUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG,"---->WXEntryActivity onCreate");
        mProgressDialogUtil = new ProgressDialogUtil();
        // onNewIntent reuses this reference, so onCreate must run before any new intent arrives.
        wxLogin = WXLogin.getInstance();
        wxLogin.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i(TAG,"---->onNewIntent");
        // Stores the new intent so that later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        wxLogin.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are only logged. The activity is not finished here.
        LogUtil.i(TAG,"---->onReq="+baseReq);
        Bundle data = new Bundle();
        baseReq.toBundle(data);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtil.i(TAG,"---->onResp="+baseResp);
        // A null response closes the activity at once.
        if (baseResp == null) {
            finish();
            return;
        }

        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
            int code = sendResp.errCode;
            if (code == BaseResp.ErrCode.ERR_AUTH_DENIED) { // 用户拒绝
                finish();
            }else  if (code == BaseResp.ErrCode.ERR_USER_CANCEL) { // 用户取消

                finish();
            } else if (code == BaseResp.ErrCode.ERR_OK ) {

                // Only a state of "wx_login" leads on to server login. Any other state closes the
                // activity without logging in.
                if ("wx_login".equals(sendResp.state)) {
                    doWXLoginSuccess(sendResp);
                } else {
                    finish();
                }
            } else {
                finish();
            }

        } else if (baseResp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp) baseResp;
            int code = sendResp.errCode;
            LogUtil.i(TAG,"type SendMessageToWX.Resp, code="+code);
            // Raw codes are tested here: 0 shows success, -2 shows cancel and anything else shows
            // failure. The activity closes after the toast in every case.
            if (code ==0){//分享成功
                ToastHelper.show("分享成功");
            }else if (code==-2){//分享取消

                ToastHelper.show("分享取消");
            }else{//分享失败

                ToastHelper.show("分享失败");
            }
            finish();
        } else {
            LogUtil.i(TAG,"unknow type");
            finish();
        }
    }

    private void doWXLoginSuccess(SendAuth.Resp sendResp) {
        String auth_code = sendResp.code;
        // The activity stays open behind the loading dialog until one of the callbacks hides it.
        mProgressDialogUtil.showLoading(this,"正在登录...",true);
        LoginUtil.wxLogin(auth_code, new UserHttpUtil.LoginCallback() {
            @Override
            public void onSuccess(User userEntity) {
                mProgressDialogUtil.hideLoading();
                doThirdLoginSuccess(userEntity);
            }
            @Override
            public void onFail(int errorCode, String errorMsg,
                               String errorField) {
                mProgressDialogUtil.hideLoading();
                ToastHelper.show(errorMsg);
                finish();
            }
        });
    }

    private void doThirdLoginSuccess(User userEntity) {

        //设定当前用户
        AccountManager.getInstance().setCurrentLoginUser(userEntity);
        // The user is set and the store initialised before the broadcast. Anything reacting to
        // "action_third_login" therefore finds both already in place.
        WPStore.init(userEntity.getUid()); //初始化store

        //登录成功接口
        BroadcastHelper.sendBroadCast("action_third_login");

        finish();
    }
}
