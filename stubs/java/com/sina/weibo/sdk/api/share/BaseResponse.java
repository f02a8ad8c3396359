// Stand-in for the Sina Weibo SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK's share result: errCode 0 ok, 1 cancelled, 2 failed.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
