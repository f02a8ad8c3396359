/*
 * Defines five share types numbered 1 to 5, with their display labels, and sends each share to the
 * WeChat, QQ/Qzone or Sina helper. shareImage and shareVideo wrap local paths and metadata in a
 * VirtualStory, so the helpers use those values instead of stored story files. It also decides
 * which types are valid and which are offered for media still uploading.
 */
package com.talvavia.fun.helper.share;

import android.content.Context;

import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;

public class ShareUtil {

    private final static String SHARE_2_WXLINE = "分享到朋友圈";
    private final static String SHARE_2_QZONE = "分享到QQ空间";
    private final static String SHARE_2_SINA = "分享到新浪微博";
    private final static String SHARE_2_WX_FRIEND = "分享给微信好友";
    private final static String SHARE_2_QQ_FRIEND = "分享给QQ好友";

    /**
     * The order must match the TYPE_ constants, because a type's label is SHARE_ARRAY[type - 1].
     */
    private static final String[] SHARE_ARRAY = new String[]{
            SHARE_2_WXLINE, SHARE_2_QZONE, SHARE_2_SINA, SHARE_2_WX_FRIEND, SHARE_2_QQ_FRIEND
    };

    public static final int TYPE_WXLINE = 1;
    public static final int TYPE_QZONE = 2;
    public static final int TYPE_SINA = 3;
    public static final int TYPE_WX_FRIEND = 4;
    public static final int TYPE_QQ_FRIEND = 5;

    /**
     * 获得上次分享方式
     */
    public static String getLastShareName(int lastshare) {
        // An out-of-range value falls back to the first label. For example, 3 gives
        // SHARE_ARRAY[2], the Sina label, while 0 or 6 gives the WeChat Moments label.
        if (lastshare > TYPE_QQ_FRIEND || lastshare < TYPE_WXLINE) {
            return SHARE_2_WXLINE;
        }
        return SHARE_ARRAY[lastshare - 1];
    }

    /*
     *  执行分享
     */
    public static void doShare(Context context, Story story, int type) {
        // A type outside 1 to 5 matches no branch and does nothing.
        if (type == TYPE_WXLINE) {//微信朋友圈
            new WXShareHelper().share2TimeLine(story);
        } else if (type == TYPE_QZONE) {//qq空间
            new QQShareHelper(context).share2QQ(story, TYPE_QZONE);
        } else if (type == TYPE_SINA) {//新浪微博
            SinaApi.getInstance().doShare(context, story);
        } else if (type == TYPE_WX_FRIEND) {//微信好友
            new WXShareHelper().share2WXFriend(story);
        } else if (type == TYPE_QQ_FRIEND) {//qq好友
            new QQShareHelper(context).share2QQ(story, TYPE_QQ_FRIEND);
        }
    }

    /*
     *  分享图片
     */
    public static void shareImage(Context context, int shareType, String imagePath) {
        // Sets only the local path and picture media type. For a QQ friend share, that path is the
        // file sent. Other fields stay unset.
        VirtualStory story = new VirtualStory();
        story.setImagePath(imagePath);
        story.setMedia_type(CameraResource.MEDIA_TYPE_PICTURE_NEW);
        doShare(context, story, shareType);
    }

    /*
     *  分享视频
     */
    public static void shareVideo(Context context, int shareType, String videoThumbPath, int viewTime, String videoUrl, String videoText, String thumbUrl, String overlay_Url) {
        VirtualStory story = new VirtualStory();
        story.setVideoThumbPath(videoThumbPath);
        story.setMedia_type(CameraResource.MEDIA_TYPE_VIDEO_NEW);
        story.setViewtime(viewTime);
        story.setMedia_url(videoUrl);
        story.setTextString(videoText);
        // Needs a logged-in user to supply the uid.
        story.setUid(AccountManager.getInstance().getCurrentLoginUser().getUid());
        story.setThumb_url(thumbUrl);
        story.setOverlay_url(overlay_Url);
        doShare(context, story, shareType);
    }

    public static void shareImage(Context context, int shareType, String picThumbPath, int viewTime, String picUrl, String picText, String thumbUrl, String overlay_Url) {
        VirtualStory story = new VirtualStory();
        story.setImagePath(picThumbPath);
        story.setMedia_type(CameraResource.MEDIA_TYPE_PICTURE_NEW);
        story.setViewtime(viewTime);
        story.setMedia_url(picUrl);
        story.setTextString(picText);
        story.setUid(AccountManager.getInstance().getCurrentLoginUser().getUid());
        story.setThumb_url(thumbUrl);
        story.setOverlay_url(overlay_Url);
        doShare(context, story, shareType);
    }

    /*
     *  判断分享类型是否合法
     */
    public static boolean shareTypeValid(int type) {
        // True exactly for the values 1 to 5.
        return type == TYPE_QQ_FRIEND ||
                type == TYPE_SINA ||
                type == TYPE_WXLINE ||
                type == TYPE_WX_FRIEND ||
                type == TYPE_QZONE;
    }

    /**
     * 判断是否为正在上传状态的story或者作品的分享情况
     */
    public static boolean isUploadingShare(int mediaType, int type) {
        // A video allows every valid type. A photo allows only Sina (3) and Qzone (2), so a photo
        // with TYPE_WX_FRIEND (4) gives false. Any other media type gives false.
        boolean isShown = false;
        if (CameraResource.isVideo(mediaType)) {//视频分享展示所有方式
            isShown = shareTypeValid(type);
        } else if (CameraResource.isPhoto(mediaType)) {//图片分享仅展示QQ空间和新浪微博分享
            isShown = (type == ShareUtil.TYPE_SINA
                    || type == ShareUtil.TYPE_QZONE);
        } else {//字的作品不支持分享
            isShown = false;
        }
        return isShown;
    }
}
