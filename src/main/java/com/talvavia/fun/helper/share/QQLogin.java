/*
 * Performs QQ login through the Tencent SDK, then signs in to the app's server with the returned
 * openid and access token. The constructor creates the shared static QQAuth and a Tencent
 * instance. doLogin stores the callback, logs out any valid session so that authorization always
 * starts fresh, and opens the SDK login UI. The SDK's completion JSON is parsed and passed to
 * LoginUtil.qqLogin, and every outcome is reported through OnLoginCallback. The context must be an
 * Activity, because it is cast at login.
 */
package com.talvavia.fun.helper.share;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.login.LoginUtil;
import com.talvavia.fun.module.login.UserHttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private Context mContext;
    private Tencent mTencent;
    private UserInfo mInfo;
    /**
     * Static and shared by all instances, and each constructor replaces it. doLogOut sets it to
     * null, so an instance must be constructed after doLogOut before doLogin is called.
     */
    private static QQAuth mQQAuth;
    private OnLoginCallback callback = null;
    private Handler mHandler;


    public QQLogin(Context context) {
        mContext = context;
        mQQAuth = QQAuth.createInstance(QQ_APP_ID, mContext.getApplicationContext());
        mTencent = getTencent(context);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static Tencent getTencent(Context context) {
        return Tencent.createInstance(QQ_APP_ID, context);
    }

    public static void doLogOut() {
        if (mQQAuth != null) {
            mQQAuth.logout(FUNApplication.getInstance());
            mQQAuth = null;
        }
    }

    public void doLogin(OnLoginCallback cb) {
        //缓存回调
        callback = cb;
        //如果session无效，开启新的授权。
        if (mQQAuth.isSessionValid()) {
            mQQAuth.logout(mContext);
        }

        // The logout above normally invalidates the session, so this branch runs. The else branch
        // is reached only if the session is still valid after logout.
        if (!mQQAuth.isSessionValid()) {

            IUiListener loginListener = new IUiListener() {
                @Override
                public void onError(UiError uiError) {
                    Log.i("111", "onError arg0=" + uiError);
                    if (callback != null) callback.onLoginFail(uiError.toString());
                }

                @Override
                public void onComplete(Object o) {
                    Log.i("111", "onComplete arg0=" + o);

                    QQLogin.this.onLoginComplete(o);
                }

                @Override
                public void onCancel() {
                    Log.i("111", "onCancel");
                    // Cancelling reports a failure with an empty message.
                    if (callback != null) callback.onLoginFail("");
                }
            };
            mTencent.login((Activity) mContext, "all", loginListener);

        } else {
            mQQAuth.logout(mContext);
            if (callback != null) callback.onLoginFail("QQAuth SessionValid false");
        }
    }


    private void onLoginComplete(Object o) {
        JSONObject json;
        String openid, access_token, expires_in;
        try {
            // The response must carry openid, access_token and expires_in. If any is missing, a
            // JSONException is only printed, and the callback gets neither success nor failure.
            json = new JSONObject(o.toString());
            openid = json.getString("openid");
            access_token = json.getString("access_token");
            expires_in = json.getString("expires_in");
            Log.i("111", "onLoginComplete openid=" + openid + " expires_in=" + expires_in);

            // The callback is used here without a null check, so doLogin must be given a non-null
            // callback.
            callback.onLoginStart();
            LoginUtil.qqLogin(access_token, openid, new UserHttpUtil.LoginCallback() {
                @Override
                public void onSuccess(User user) {
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onFail(int errCode, final String msg, String field) {
                    callback.onLoginFail(msg);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * After a successful SDK authorization, onLoginStart fires before the server request, followed
     * by onLoginSuccess or onLoginFail. SDK errors and cancels go straight to onLoginFail.
     */
    public interface OnLoginCallback {
        /**
         * QQ登录去服务器登录开始
         */
        void onLoginStart();

        void onLoginSuccess(User user);

        void onLoginFail(String errMsg);

    }


}
