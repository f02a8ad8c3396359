/*
 * Callback pair for an operation that either finishes or fails with a message.
 */
package com.talvavia.fun.helper.callbcak;

public interface CommonCallback {

    void onSuccess();
    void onFail(String errMsg);
}
