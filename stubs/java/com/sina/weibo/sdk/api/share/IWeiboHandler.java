// Stand-in for the Sina Weibo SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK's callbacks; the app implements Response.
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
