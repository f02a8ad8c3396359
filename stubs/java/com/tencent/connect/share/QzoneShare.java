// Stand-in for the Tencent QQ SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.connect.share;

/**
 * Stand-in for the Tencent QQ SDK's share-to-Qzone parameter names. The stand-in Tencent keeps
 * the Bundle built with them (Tencent.lastShareParams()).
 */
public class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
}
