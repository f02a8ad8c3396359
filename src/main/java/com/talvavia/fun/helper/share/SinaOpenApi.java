/*
 * Turns a long share URL into a short one with one POST through WPOKHttpClient and reports the
 * outcome to a ShortUrlCallback. The JSON answer is checked inside the client's success callback,
 * and each answer the client delivers leads to one call of onSuccess or onFailed.
 */
package com.talvavia.fun.helper.share;

import android.content.Context;

import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.config.UrlConfig;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.utils.LogUtil;

import java.util.HashMap;

/**
 * Shortens share links through the app server's util/long2short: posts "long_url" and expects
 * code 200 with data.short_url. Callbacks run on the main thread (WPOKHttpClient posts them there).
 */
public class SinaOpenApi {
    private static final String TAG = "SinaOpenApi";

    public interface ShortUrlCallback {
        void onSuccess(String shortUrl);

        void onFailed(String msg);
    }

    public static void getShortUrl(Context context, String longUrl, final ShortUrlCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("long_url", longUrl);
        WPOKHttpClient.OKHttpPost(UrlConfig.URL_LONG_2_SHORT, map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "getShortUrl result=" + json);
                String shortUrl = null;
                // Default failure text, kept when the server gives a non-OK code without a msg
                // field or the body cannot be read.
                String msg = "网络异常";
                try {
                    // For example, a body with the OK code and data.short_url "s" ends in
                    // onSuccess("s"), while a non-OK code with msg "m" ends in onFailed("m").
                    if (json.get("code").getAsInt() == OkHttpConfig.CODE_OK) {
                        shortUrl = json.getAsJsonObject("data").get("short_url").getAsString();
                    } else if (json.has("msg")) {
                        msg = json.get("msg").getAsString();
                    }
                } catch (Exception e) {
                    // A missing code, or a 200 without data.short_url, counts as a network error.
                }
                // A non-null shortUrl is the only path to onSuccess; every other outcome,
                // including an exception above, ends in onFailed.
                if (shortUrl != null) {
                    callback.onSuccess(shortUrl);
                } else {
                    callback.onFailed(msg);
                }
            }

            @Override
            public void onFail(String msg) {
                // Transport failures pass WPOKHttpClient's message on unchanged.
                callback.onFailed(msg);
            }
        });
    }
}
