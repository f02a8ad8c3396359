/*
 * Shares a story to WeChat, either to the timeline or to a chat session, through the WXLogin
 * singleton's API handle. doShare checks that WeChat is installed on the caller's thread and then
 * does the rest on a new thread. Video stories are sent as a web page whose URL getWXShareUrl
 * builds from the story and the logged-in user. Every other story is sent as the decoded image
 * with a 51-pixel thumbnail. Each sent request is followed by the action_share_jump_activity
 * broadcast.
 */
package com.talvavia.fun.helper.share;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Description : 封装微信分享
 */
public class WXShareHelper {

    /**
     * Thumbnail edge in pixels: shareImage scales to exactly 51x51, and shareVideo asks BitmapUtil
     * for a bitmap sampled to this size.
     */
    private static final int THUMB_SIZE = 51;
    public static final String BASE_SHARE_URL = "http://share.example/wxshare/index.html?";

    private static final String DEFAULT_SHARE_AVATAR_URL = "http://img.example/static/default!avatar"; // 分享应用默认头像

    private IWXAPI api;

    /**
     * The handle is read once here, so a helper created before WXLogin.doLogOut keeps the
     * unregistered handle; create a new helper after logging out.
     */
    public WXShareHelper() {
        this.api = WXLogin.getInstance().getApi();
    }

    // 分享Story到朋友圈
    public void share2TimeLine(final Story privateStory) {
        doShare(privateStory, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void share2WXFriend(final Story privateStory) {
        doShare(privateStory, SendMessageToWX.Req.WXSceneSession);
    }

    private void doShare(final Story privateStory, final int shareType) {
        if (!api.isWXAppInstalled()) {
            ToastHelper.show("请先安装微信");
            return;
        }
        // Bitmap decoding, scaling and PNG compression all run on this new thread, not on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (CameraResource.isVideo(privateStory.getMedia_type()))
                    shareVideo(privateStory, shareType);
                else
                    shareImage(privateStory, shareType);
            }
        }).start();
    }

    // 调用微信API分享图片
    private void shareImage(final Story privateStory, final int shareType) {
        String filePath;
        // A VirtualStory supplies its own local image path; other stories resolve their media file
        // through StoryFileManager.
        if (privateStory instanceof VirtualStory)
            filePath = ((VirtualStory) privateStory).getImagePath();
        else
            filePath = StoryFileManager.getInstance().getStoryMediaFile(privateStory);

        // An empty path and a missing file both end with the same toast, so decoding only runs on
        // a file that exists.
        if ("".equals(filePath)) {
            ToastHelper.show("分享失败，文件不存在");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            ToastHelper.show("分享失败，文件不存在");
            return;
        }
        Bitmap bmp = BitmapUtil.safeDecodeBitmapFromFile(filePath);
        if (bmp == null) {
            ToastHelper.show("分享失败");
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail must be made before bmp.recycle(), since a recycled bitmap cannot be
        // scaled; bmpToByteArray with true then recycles the thumbnail as well.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = shareType;
        api.sendReq(req);
        BroadcastHelper.sendBroadCast("action_share_jump_activity");
    }

    // 调用微信API分享视频
    private void shareVideo(Story privateStory, final int shareType) {
        // Video shares use the story's thumbnail image, not the video file, as the picture. Unlike
        // shareImage, there is no empty-path or existence check here; only a null bitmap is
        // caught.
        String filePath;
        if (privateStory instanceof VirtualStory) {
            filePath = ((VirtualStory) privateStory).getVideoThumbPath();
        } else
            filePath = StoryFileManager.getInstance().getStoryThumbnailFile(privateStory);

        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(filePath, THUMB_SIZE, THUMB_SIZE);
        if (bitmap == null) {
            ToastHelper.show("分享失败");
            return;
        }
        sendShareVideoRequest(privateStory, bitmap, shareType);
    }

    // 以网页形式分享视频
    public void sendShareVideoRequest(Story story, Bitmap thumb, int shareType) {
        // Ownership of thumb passes to this method: bmpToByteArray recycles it on success, and the
        // catch block recycles it on failure if it is not already recycled, so callers must not
        // reuse it.
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = getWXShareUrl(story);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = getShareTitle(story);
            msg.thumbData = bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = shareType;
            api.sendReq(req);
            BroadcastHelper.sendBroadCast("action_share_jump_activity");
            LogUtil.i("WXShareHelper", "--->sendShareRequest END");
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show("分享失败");
            if (!thumb.isRecycled())
                thumb.recycle();
        }
    }

    // 区分分享的请求
    private String buildTransaction(final String type) {
        // Appends the current millisecond time to the type, e.g. type "img" at time 1234 gives
        // "img1234". A null type yields just the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 将Bitmap转为byteArray
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 100. The bitmap is recycled only
        // after compressing, and the returned bytes no longer depend on it.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
            bmp.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static String getShareTitle(Story privateStory) {
        String title;
        // Text and photo stories get the same hashtag title; every other media type gets the video
        // sentence.
        if (CameraResource.isText(privateStory.getMedia_type())) {
            title = "#就是要Fun肆#";
        } else if (CameraResource.isPhoto(privateStory.getMedia_type()))
            title = "#就是要Fun肆#";
        else {
            title = "我在Fun拍了段视频！快来围观～#就是要Fun肆#";
        }
        return title;
    }

    /**
     * 拼接微信分享页面的URL
     */
    public static final String getWXShareUrl(final Story story) {
        try {
            int h = 0;
            if (CameraResource.isPhoto(story.getMedia_type())) {
                // 图片类型按宽640计算图片高度
                int w = ScreenUtil.getScreenWidth(MainActivity.mContext);
                int mh = ScreenUtil.getScreenHeight(MainActivity.mContext);
                // Only photos get a height: the screen height scaled to a width of 640 with
                // integer division, e.g. a 1080x1920 screen gives 1920*640/1080 = 1137. For all
                // other types h stays 0.
                h = mh * 640 / w;
            }

            // Expects a logged-in user, since user is dereferenced without a null check.
            User user = AccountManager.getInstance().getCurrentLoginUser();
            String avatarurl = user.getAvatar_url();
            // Only an empty string is replaced by the default avatar URL, so the page never
            // receives a blank avatar_url.
            if ("".equals(avatarurl))
                avatarurl = DEFAULT_SHARE_AVATAR_URL;

            LogUtil.i("", "-------->getWXShareUrl THUMB=" + story.getThumb_url());
            StringBuilder buffer = new StringBuilder();
            // Parameters are joined in a fixed order, with & between them and none after
            // overlay_url. media_url, avatar_url and nickname are encoded as UTF-8, thumb_url and
            // overlay_url use the single-argument encode, and media_type, view_time, text, h and
            // id are appended unencoded.
            buffer.append("media_url=").append(URLEncoder.encode(story.getMedia_url(), "utf-8")).append("&"); // 资源地址
            buffer.append("media_type=").append(story.getMedia_type()).append("&"); // 资源类型
            buffer.append("view_time=").append(story.getViewtime()).append("&");// 文图显示时间

            buffer.append("avatar_url=").append(URLEncoder.encode(avatarurl, "utf-8")).append("&");// avatar_url
            buffer.append("text=").append(CameraResource.isText(story.getMedia_type()) ? story.getTextString() : "").append("&");// text
            buffer.append("h=").append(h).append("&");// 图片高度

            // id is the story uid followed directly by the current millisecond time, e.g. uid 42
            // at time 1234 gives id=421234; the empty append adds nothing.
            buffer.append("id=").append(story.getUid()).append("").append(System.currentTimeMillis()).append("&");// 用户id加时间戳

            buffer.append("nickname=").append(URLEncoder.encode(String.valueOf(user.getNickname()), "utf-8")).append("&");// 分享用户昵称
            buffer.append("thumb_url=").append(URLEncoder.encode(story.getThumb_url())).append("&");// 缩略图URL
            buffer.append("overlay_url=").append(URLEncoder.encode(story.getOverlay_url()));// 叠加图URL

            return BASE_SHARE_URL + buffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after an UnsupportedEncodingException, and the share then carries an empty
        // webpageUrl.
        return "";
    }

}
