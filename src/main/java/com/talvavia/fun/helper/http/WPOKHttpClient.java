/*
 * Sends a signed form POST to the app's server and hands the parsed JSON back on the main thread.
 * Each call puts common fields (time, session, signature, stored etag, app version, device) in
 * front of the caller's parameters and runs the request on a new thread. The reply is then routed:
 * a not-login code goes out as a broadcast, an upgrade code starts a forced update, and anything
 * else reaches onSuccess. Replies that arrive after the logged-in user has changed are dropped.
 */
package com.talvavia.fun.helper.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.update.UmengUpdateAgent;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.PackageUtil;
import com.talvavia.fun.utils.SecurityUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WPOKHttpClient {

    private static final String TAG = "WPOKHttpClient";
    /**
     * Bound to the main looper, so every callback, including the offline failure, runs on the UI
     * thread and never inline in the caller.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    // 回调接口
    public interface OKHttpCallback {

        void onSuccess(JsonObject jsonObject);

        void onFail(String errMsg);
    }

    public static void OKHttpPost(final String url, final HashMap<String, String> params,
                                  final OKHttpCallback callback) {


        // Offline: fail without building the request, posted rather than called directly so the
        // callback is asynchronous on every path.
        if (!NetWorkUtil.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onFail("网络没有连接");
                }
            });
            return;
        }

        final FormEncodingBuilder builder = new FormEncodingBuilder();

        // 生成签名
        final String timeStamp = "" + new Date().getTime() / 1000;
        User user = AccountManager.getInstance().getCurrentLoginUser();

        // A uid of 0 marks no logged-in user; sid and uid are then sent as empty strings, so the
        // signature covers only the token plus the timestamp.
        final String sid = user.getUid() == 0 ? "" : user.getSid();
        final String uid = user.getUid() == 0 ? "" : ("" + user.getUid());
        // The signature input is the shared token, the Unix time in whole seconds and the sid,
        // joined with no separator; e.g. 12345678 ms gives the timestamp "12345".
        String signatureSrc = OkHttpConfig.OK_HTTP_TOKEN + timeStamp + sid;

        final String signature = SecurityUtil.sha1Hash(signatureSrc);

        // The etag is looked up in preferences under the URL itself and is empty when none is
        // stored.
        String etag = PrefUtil.getInstance().getString(url, "");


        // 设置默认参数
        builder.add("timestamp", timeStamp);
        builder.add("sid", sid);
        builder.add("uid", uid);
        builder.add("signature", signature);
        builder.add("etag", etag);

        final Context context = FUNApplication.getInstance();

        builder.add("version_name", PackageUtil.getVersionName(context, context.getPackageName()));
        builder.add("version_code", "" + PackageUtil.getVersionCode(context, context.getPackageName()));
        builder.add("device_name", Build.BRAND + " " + Build.MODEL);
        builder.add("platform_type", "1");

        String logParam = "";
        // Caller parameters are added after the defaults and also joined into a key:value& string
        // that is used only for the log.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            builder.add(key, value);
            logParam = logParam + key + ":" + value + "&";
        }

        LogUtil.i(TAG, "OKHttpPost start, etg=" + etag + "  url=" + url + "   content=" + logParam);

        // Captured so the response can be matched against whoever is logged in when it arrives.
        final int sendUid = user.getUid();

        // Each call gets a fresh thread and a fresh OkHttpClient; execute() blocks this thread,
        // not the caller's.
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient();

                RequestBody formBody = builder.build();
                Request request = new Request.Builder().url(url).post(formBody).build();

                Response response;
                try {

                    response = client.newCall(request).execute();

                    final String result = response.body().string();

                    final int responseUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
                    // If the user logged out or switched while the request was in flight, the
                    // reply is dropped and no callback runs.
                    if (sendUid != responseUid) {
                        LogUtil.e(TAG, "current user invalid, send_uid=" + sendUid + " response_uid=" + responseUid);
                        return;
                    } else {
                        LogUtil.i(TAG, "OKHttpPost result=" + result);
                    }

                    // 将json转为jsonObject
                    JsonParser parse = new JsonParser();
                    // A body that is not a JSON object throws here and ends in the network-error
                    // failure below.
                    final JsonObject jsonObject = parse.parse(result).getAsJsonObject();

                    // 返回错误外部处理
                    if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == OkHttpConfig.CODE_NOT_LOGIN) {
                        // 发送需要重新登录的广播
                        BroadcastHelper.sendBroadCast(BroadcastHelper.ACTION_NOT_LOGIN);
                        // On the not-login code the request's callback receives neither result;
                        // listeners of ACTION_NOT_LOGIN handle it instead.
                        LogUtil.i(TAG, "401, force logout");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == OkHttpConfig.CODE_NEED_UPGRADE) {

                        // The upgrade code clears MainActivity.fromHome, starts the Umeng forced
                        // update, and then fails the request with the message "402".
                        MainActivity.fromHome = false;
                        UmengUpdateAgent.forceUpdate(context);

                        LogUtil.i(TAG, "402, force upgrade");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail("402");
                                }
                            }
                        });
                    } else {

                        // Any other body, including one with a different code or no code at all,
                        // counts as success; the caller inspects the JSON itself.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.i(TAG, "onSuccess");
                                if (callback != null) {
                                    callback.onSuccess(jsonObject);
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any failure in sending, reading or parsing lands here, including a
                    // non-numeric code. The full trace goes to the log and a debug toast, while
                    // the caller gets only the generic message.
                    LogUtil.w(TAG, LogUtil.getExceptionString(e));

                    // 测试版数据
                    ToastHelper.debugShow(LogUtil.getExceptionString(e));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFail("网络异常");
                            }
                        }
                    });
                }
            }
        }.start();
    }
}
