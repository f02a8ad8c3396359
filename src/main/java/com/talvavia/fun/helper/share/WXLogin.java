/*
 * Holds one process-wide WeChat API handle, created and registered with APP_ID on the first
 * getInstance(), and uses it to check that WeChat is installed and to send an authorization
 * request with scope snsapi_userinfo and state wx_login. doLogOut unregisters the handle and drops
 * both it and the instance, so the next getInstance() builds and registers a fresh handle.
 */
package com.talvavia.fun.helper.share;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.utils.ToastHelper;

/**
 * Description : 封装微信登录
 */
public class WXLogin {

    private static WXLogin instance;
    private static IWXAPI mApi;

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String LOGIN_STATE = "wx_login";

    private WXLogin() {
        mApi = WXAPIFactory.createWXAPI(FUNApplication.getInstance(), APP_ID, true);
        mApi.registerApp(APP_ID);
    }

    public static WXLogin getInstance() {
        if (instance == null) {
            instance = new WXLogin();
        }
        return instance;
    }

    public IWXAPI getApi() {
        return mApi;
    }

    // 微信是否安装
    public boolean checkWXInstalled() {
        return mApi.isWXAppInstalled();
    }

    public void doLogin() {
        if (!mApi.isWXAppInstalled()) {
            ToastHelper.show("请先安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = LOGIN_STATE;
        mApi.sendReq(req);
    }

    /**
     * Afterwards any WXLogin instance obtained earlier sees a null handle, so callers must call
     * getInstance() again before using the API.
     */
    public static void doLogOut() {
        if (mApi != null) {
            mApi.unregisterApp();
            mApi = null;
        }
        instance = null;
    }
}
