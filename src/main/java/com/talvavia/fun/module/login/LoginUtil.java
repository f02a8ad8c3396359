/*
 * Sends a QQ or WeChat credential to the server's login endpoints and turns the reply into a User
 * for the caller. Each method builds a form map with the credential, a fixed channel and the
 * stored push id, then posts it with WPOKHttpClient. On a reply, UserManager.parseLoginInfo
 * decides success or failure and its result is forwarded to the caller's LoginCallback; a
 * transport failure is forwarded as well.
 */
package com.talvavia.fun.module.login;

import com.google.gson.JsonObject;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.UserManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.utils.LogUtil;

import java.util.HashMap;

/**
 * 功能：qq ，微信 登录工具
 */
public class LoginUtil {

    /**
     * qq 登录
     */
    public static  void qqLogin(String access_token, String openid, final UserHttpUtil.LoginCallback callback){
        HashMap<String, String> map = new HashMap<>();
        // The push registration id read from preferences goes with every request; the empty
        // default is sent when none has been stored.
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        map.put("access_token", access_token);
        map.put("qq_id", openid);
        // channel is the fixed string 9 in both the QQ and the WeChat request.
        map.put("channel", "9");
        map.put("push_id", regId);

        WPOKHttpClient.OKHttpPost("https://funapi.example/login_api_v2/qq_login", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i("qqLogin","qqLogin onSuccess, result=" + json.toString());
                // A successful HTTP reply is not yet a successful login: parseLoginInfo decides,
                // and both of its outcomes are passed straight to the caller's callback.
                UserManager.getInstance().parseLoginInfo(json, new UserHttpUtil.LoginCallback() {
                    @Override
                    public void onSuccess(User user) {
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onFail(int code, String msg, String field) {
                        callback.onFail(code, msg, field);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i("qqLogin","qqLogin onFail " + msg);
                // Transport failures reach the caller as code -1 with an empty field name.
                callback.onFail(-1,msg,"");
            }
        });
    }

    /**
     * 微信登录
     */
    public static  void wxLogin(String access_token, final UserHttpUtil.LoginCallback callback){
        HashMap<String, String> map = new HashMap<>();
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        // The WeChat value is sent under the key code, not access_token, and no openid is sent.
        map.put("code", access_token);
        map.put("channel", "9");
        map.put("push_id", regId);

        WPOKHttpClient.OKHttpPost("https://funapi.example/login_api_v2/wechat_login", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i("wxLogin","wxLogin onSuccess, result=" + json.toString());
                UserManager.getInstance().parseLoginInfo(json, new UserHttpUtil.LoginCallback() {
                    @Override
                    public void onSuccess(User user) {
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onFail(int code, String msg, String field) {
                        callback.onFail(code, msg, field);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i("wxLogin","wxLogin onFail " + msg);
                callback.onFail(-1,msg,"");
            }
        });
    }
}
