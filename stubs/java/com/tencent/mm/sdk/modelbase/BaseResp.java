// Stand-in for the WeChat SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK's response base. The stand-in carries a response to
 * WXEntryActivity in the intent extras written by toBundle (keys below); type 1 is SendAuth,
 * type 2 is SendMessageToWX.
 */
public abstract class BaseResp {

    public static final String KEY_TYPE = "_wx_stand_in_type";
    public static final String KEY_TRANSACTION = "_wx_stand_in_transaction";
    public static final String KEY_ERR_CODE = "_wx_stand_in_err_code";
    public static final String KEY_ERR_STR = "_wx_stand_in_err_str";

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
