// Stand-in for the Sina Weibo SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK's post to share: its text and an optional local image file.
 */
public class WeiboMultiMessage {
    public String text;
    public String imagePath;
}
