// Stand-in for the WeChat SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK's request base: a transaction id and a type (see BaseResp for the
 * type numbers).
 */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseResp.KEY_TYPE, getType());
        bundle.putString(BaseResp.KEY_TRANSACTION, transaction);
    }
}
