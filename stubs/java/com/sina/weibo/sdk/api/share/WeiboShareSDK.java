// Stand-in for the Sina Weibo SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Sina Weibo SDK: there is no Weibo app. The Weibo app is taken as installed.
 * sendRequest (once registerApp was called) keeps the request ({@link #lastRequest()}) and plays
 * a user who posts it: like the Weibo app, it answers by starting the sending activity's own
 * class again (FLAG_ACTIVITY_SINGLE_TOP, so a single-task activity gets onNewIntent) with the
 * result in extras {@link #EXTRA_ERR_CODE} (0), {@link #EXTRA_ERR_MSG} and
 * {@link #EXTRA_TRANSACTION}; handleWeiboResponse reads them back and calls onResponse.
 */
public class WeiboShareSDK {

    public static final String EXTRA_ERR_CODE = "_weibo_stand_in_err_code";
    public static final String EXTRA_ERR_MSG = "_weibo_stand_in_err_msg";
    public static final String EXTRA_TRANSACTION = "_weibo_stand_in_transaction";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static SendMultiMessageToWeiboRequest sLastRequest;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new StandInApi();
    }

    public static synchronized SendMultiMessageToWeiboRequest lastRequest() {
        return sLastRequest;
    }

    private static class StandInApi implements IWeiboShareAPI {
        private boolean mRegistered;

        @Override
        public boolean registerApp() {
            mRegistered = true;
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
            if (!mRegistered || request.multiMessage == null) {
                return false;
            }
            synchronized (WeiboShareSDK.class) {
                sLastRequest = request;
            }
            final Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_ERR_CODE, 0);
            intent.putExtra(EXTRA_ERR_MSG, "");
            intent.putExtra(EXTRA_TRANSACTION, request.transaction);
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }
    }
}
