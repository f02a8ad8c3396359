/*
 * Builds a Weibo share for a Story and sends it through the SDK client held by a lazily created
 * singleton. doShare checks that the Weibo app is installed, picks a local picture with
 * getImagePath, then asks SinaOpenApi to shorten the story's share link. Only once the short link
 * arrives are the text and image packed into a request and sent. init creates and registers the
 * client once, and getIWeiboShareAPI calls it every time, so callers get the client even if init
 * never ran.
 */
package com.talvavia.fun.helper.share;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;

/**
 * Shares a Story to Sina Weibo: the share title with the shortened share link, plus the local
 * picture (a photo, or a video's thumbnail) when there is one. The Context passed to doShare must
 * be an Activity; Weibo's answer comes back to it through getIWeiboShareAPI().handleWeiboResponse.
 */
public class SinaApi {
    public static final String APP_KEY = "YOUR_SINA_APP_KEY";

    private static SinaApi instance;
    private IWeiboShareAPI mWeiboShareAPI;

    public static SinaApi getInstance() {
        if (instance == null) {
            instance = new SinaApi();
        }
        return instance;
    }

    public void init(Context context) {
        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context.getApplicationContext(), APP_KEY);
            mWeiboShareAPI.registerApp();
        }
    }

    public IWeiboShareAPI getIWeiboShareAPI() {
        // Uses the application instance as Context when nothing called init earlier.
        init(FUNApplication.getInstance());
        return mWeiboShareAPI;
    }

    public void doShare(final Context context, final Story story) {
        if (!getIWeiboShareAPI().isWeiboAppInstalled()) {
            ToastHelper.show("请先安装微博");
            return;
        }
        // Resolved before the network call; a null path leaves the message with text only.
        final String imagePath = getImagePath(story);
        SinaOpenApi.getShortUrl(context, WXShareHelper.getWXShareUrl(story), new SinaOpenApi.ShortUrlCallback() {
            @Override
            public void onSuccess(String shortUrl) {
                WeiboMultiMessage message = new WeiboMultiMessage();
                // For example, title "T" and short link "s" give the text "T s".
                message.text = WXShareHelper.getShareTitle(story) + " " + shortUrl;
                message.imagePath = imagePath;
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // The current time in milliseconds gives each request its own transaction string.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = message;
                // The share-jump broadcast is sent only when the SDK accepted the request; a
                // rejected request shows a failure toast instead.
                if (mWeiboShareAPI.sendRequest((Activity) context, request)) {
                    BroadcastHelper.sendBroadCast("action_share_jump_activity");
                } else {
                    ToastHelper.show("分享失败");
                }
            }

            @Override
            public void onFailed(String msg) {
                ToastHelper.show("分享失败：" + msg);
            }
        });
    }

    /**
     * The local picture to attach, or null when the file is not there.
     */
    private String getImagePath(Story story) {
        String path;
        boolean isVideo = CameraResource.isVideo(story.getMedia_type());
        // Virtual stories carry their own paths, so StoryFileManager is not asked; a video
        // VirtualStory yields its video thumbnail path.
        if (story instanceof VirtualStory) {
            path = isVideo ? ((VirtualStory) story).getVideoThumbPath() : ((VirtualStory) story).getImagePath();
        } else if (isVideo) {
            path = StoryFileManager.getInstance().getStoryThumbnailFile(story);
        } else if (CameraResource.isPhoto(story.getMedia_type())) {
            path = StoryFileManager.getInstance().getStoryMediaFile(story);
        } else {
            path = null;
        }
        // Null, empty and missing-file paths all become null, so the message never points at a
        // file that is not there.
        if (path == null || "".equals(path) || !new File(path).exists()) {
            return null;
        }
        return path;
    }
}
