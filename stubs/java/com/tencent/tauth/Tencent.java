// Stand-in for the Tencent QQ SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Tencent QQ SDK: there is no QQ app or QQ server.
 * <p>
 * login() plays a user who agrees at once. It answers onComplete (main thread) with a JSONObject
 * holding "openid", "access_token", "expires_in" (seconds) and "ret" 0:
 * <ul>
 * <li>openid: 32 upper-case hex digits, made once per installation and kept in the preferences
 * file "tencent_stand_in", so the same device is the same QQ user on every login;</li>
 * <li>access_token: nonce + "." + signature, where nonce is 16 random lower-case hex digits and
 * signature is the lower-case hex HMAC-SHA256 of (openid + "." + nonce) keyed with the UTF-8 bytes
 * of {@link #APP_KEY}. The replacement server, holding the same app key as a real server would,
 * can check a token against the openid the app sends with it.</li>
 * </ul>
 * Every issued token is also kept: {@link #issued()} maps access_token to openid.
 * <p>
 * shareToQQ / shareToQzone keep a copy of the request ({@link #lastShareTarget()},
 * {@link #lastShareParams()}) and answer onComplete with {"ret":0}.
 */
public class Tencent {

    public static final String APP_KEY = "YOUR_QQ_APP_KEY";
    public static final long EXPIRES_IN_SECONDS = 90L * 24 * 3600;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, String> sIssued = new LinkedHashMap<String, String>();
    private static long sSessionEnd;
    private static String sLastShareTarget;
    private static Bundle sLastShareParams;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        String openid = openId(activity);
        String nonce = randomHex(8);
        String token = nonce + "." + sign(APP_KEY, openid + "." + nonce);
        final JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", openid);
            json.put("access_token", token);
            json.put("expires_in", EXPIRES_IN_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (Tencent.class) {
            sIssued.put(token, openid);
            sSessionEnd = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
        }
        post(listener, json);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    /** access_token to openid, for every login answered so far. */
    public static synchronized Map<String, String> issued() {
        return new LinkedHashMap<String, String>(sIssued);
    }

    /** "qq" or "qzone", or null before the first share. */
    public static synchronized String lastShareTarget() {
        return sLastShareTarget;
    }

    public static synchronized Bundle lastShareParams() {
        return sLastShareParams == null ? null : new Bundle(sLastShareParams);
    }

    public static synchronized boolean isSessionValid() {
        return System.currentTimeMillis() < sSessionEnd;
    }

    public static synchronized void endSession() {
        sSessionEnd = 0;
    }

    /** The QQ user of this installation. */
    public static synchronized String openId(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE);
        String openid = pref.getString("openid", null);
        if (openid == null) {
            openid = randomHex(16).toUpperCase();
            pref.edit().putString("openid", openid).commit();
        }
        return openid;
    }

    private void share(String target, Bundle params, IUiListener listener) {
        synchronized (Tencent.class) {
            sLastShareTarget = target;
            sLastShareParams = new Bundle(params);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(listener, json);
    }

    private static void post(final IUiListener listener, final Object response) {
        if (listener == null) {
            return;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        sRandom.nextBytes(b);
        return hex(b);
    }

    private static String sign(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
