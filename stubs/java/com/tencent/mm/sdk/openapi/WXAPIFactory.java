// Stand-in for the WeChat SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the WeChat SDK: there is no WeChat app or WeChat server. isWXAppInstalled answers
 * true. sendReq (once registerApp was called) plays a user who agrees at once: it answers, as
 * WeChat does, by starting the activity &lt;package&gt;.wxapi.WXEntryActivity with the response
 * in the intent extras (BaseResp.toBundle); handleIntent reads it back and calls
 * handler.onResp. Every request is kept: {@link #lastRequest()}.
 * <p>
 * A SendAuth.Req answers with errCode 0, the request's state and a one-time code
 * openid + "." + nonce + "." + signature, where openid is 32 lower-case hex digits made once per
 * installation (preferences file "wechat_stand_in"), nonce is 16 random lower-case hex digits and
 * signature is the lower-case hex HMAC-SHA256 of (openid + "." + nonce) keyed with the UTF-8 bytes
 * of {@link #APP_SECRET}. The replacement server, holding the same app secret as a real server
 * would, can check a code and take the WeChat user from it. Issued codes are also kept:
 * {@link #issuedCodes()} maps code to openid.
 * A SendMessageToWX.Req answers with errCode 0.
 */
public class WXAPIFactory {

    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, String> sIssuedCodes = new LinkedHashMap<String, String>();
    private static BaseReq sLastRequest;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext());
    }

    public static synchronized Map<String, String> issuedCodes() {
        return new LinkedHashMap<String, String>(sIssuedCodes);
    }

    public static synchronized BaseReq lastRequest() {
        return sLastRequest;
    }

    /** The WeChat user of this installation. */
    public static synchronized String openId(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
        String openid = pref.getString("openid", null);
        if (openid == null) {
            openid = randomHex(16);
            pref.edit().putString("openid", openid).commit();
        }
        return openid;
    }

    private static synchronized String issueCode(Context context) {
        String openid = openId(context);
        String nonce = randomHex(8);
        String code = openid + "." + nonce + "." + sign(APP_SECRET, openid + "." + nonce);
        sIssuedCodes.put(code, openid);
        return code;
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

    private static class StandInApi implements IWXAPI {
        private final Context mContext;
        private boolean mRegistered;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            mRegistered = true;
            return true;
        }

        @Override
        public void unregisterApp() {
            mRegistered = false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!mRegistered) {
                return false;
            }
            BaseResp resp;
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = issueCode(mContext);
                auth.state = ((SendAuth.Req) req).state;
                resp = auth;
            } else if (req instanceof SendMessageToWX.Req) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            synchronized (WXAPIFactory.class) {
                sLastRequest = req;
            }
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            final Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(extras);
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResp.KEY_TYPE)) {
                return false;
            }
            BaseResp resp;
            int type = extras.getInt(BaseResp.KEY_TYPE);
            if (type == SendAuth.TYPE) {
                resp = new SendAuth.Resp();
            } else if (type == SendMessageToWX.TYPE) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
