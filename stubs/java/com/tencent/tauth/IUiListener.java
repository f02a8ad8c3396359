// Stand-in for the Tencent QQ SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK's result callback (login and share).
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
