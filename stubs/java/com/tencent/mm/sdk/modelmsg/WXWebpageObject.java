// Stand-in for the WeChat SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's web page to share.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }
}
