/*
 * Shares a Story to QQ friends or to Qzone through the Tencent SDK. share2QQ picks the image. A
 * local file is used, and checked to exist, only for a picture sent to a friend. Every other case
 * uses the story's thumbnail URL. Picture shares to a friend go out at once. Video shares to a
 * friend and all Qzone shares first shorten the share link through SinaOpenApi and send from its
 * callback. After each SDK share call, the "action_share_jump_activity" broadcast is sent. The
 * context must be an Activity.
 */
package com.talvavia.fun.helper.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class QQShareHelper {
    private Context mContext;
    private Tencent mTencent;

    public QQShareHelper(Context context) {
        mContext = context;
        mTencent = QQLogin.getTencent(context);
    }

    public void share2QQ(final Story story, int type) {
        String imagePath;
        boolean isVideo = CameraResource.isVideo(story.getMedia_type());
        // A VirtualStory carries local paths set by ShareUtil. Other stories resolve their media
        // file through StoryFileManager.
        if (story instanceof VirtualStory) {
            if (isVideo) {
                imagePath = ((VirtualStory) story).getVideoThumbPath();
            } else {
                imagePath = ((VirtualStory) story).getImagePath();
            }
        } else {
            imagePath = StoryFileManager.getInstance().getStoryMediaFile(story);
        }
        LogUtil.d("", "----->sendShare2FriendRequest imagePath=" + imagePath + " isVideo=" + isVideo + " type=" + type);
        // Only a picture sent to a friend keeps the local path. For videos and for Qzone, the
        // local path worked out above is replaced by the thumbnail URL.
        if (!isVideo && type == ShareUtil.TYPE_QQ_FRIEND) {

            // An empty path and a missing file both show the same toast and stop the share.
            if ("".equals(imagePath)) {
                ToastHelper.show("分享失败，文件不存在");
                return;
            }
            File file = new File(imagePath);
            if (!file.exists()) {
                ToastHelper.show("分享失败，文件不存在");
                return;
            }
        } else {
            imagePath = story.getThumb_url();
        }
        // Any type other than TYPE_QZONE takes the friend path. ShareUtil calls this only with
        // TYPE_QZONE or TYPE_QQ_FRIEND.
        if (type == ShareUtil.TYPE_QZONE) {
            sendShare2QzoneRequest(mContext, story, imagePath, isVideo);
        } else {
            LogUtil.d("", "----->sendShare2FriendRequest imagePath=" + imagePath);
            sendShare2FriendRequest(story, isVideo, imagePath);
        }

    }

    private void sendShare2FriendRequest(Story story, boolean isVideo, String imagePath) {
        final Bundle params = new Bundle();
        // A picture is sent as an image-only share of the local file. It needs no target link, so
        // it is sent at once.
        if (!isVideo) {
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
            //APP名字
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "Fun");
            sendShare2QQrequest(params);
        } else {
            // A video is sent as a link share with a title and thumbnail. The target link is added
            // only after shortening succeeds, which is why params is final and filled inside the
            // callback. If shortening fails, a toast is shown and nothing is shared.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            //标题
            params.putString(QQShare.SHARE_TO_QQ_TITLE, WXShareHelper.getShareTitle(story));
            //APP名字
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "Fun");
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imagePath);
            String url_long = WXShareHelper.getWXShareUrl(story);

            //分享
            ToastHelper.show("分享中...");
            SinaOpenApi.getShortUrl(mContext, url_long, new SinaOpenApi.ShortUrlCallback() {
                @Override
                public void onSuccess(String url_short) {
                    params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url_short);
                    sendShare2QQrequest(params);
                }

                @Override
                public void onFailed(String msg) {
                    ToastHelper.show("分享失败：" + msg);
                }
            });

        }

    }

    private void sendShare2QQrequest(final Bundle params) {

        // Cancelling shows nothing. Completion shows the SDK's response object in the toast.
        mTencent.shareToQQ((Activity) mContext, params, new IUiListener() {

            @Override
            public void onComplete(Object o) {
                ToastHelper.show("分享成功，" + o.toString());
            }

            @Override
            public void onError(UiError uiError) {
                ToastHelper.show("分享失败，" + uiError.errorMessage);
            }

            @Override
            public void onCancel() {

            }
        });
        // Sent right after shareToQQ returns, without waiting for the share to complete.
        BroadcastHelper.sendBroadCast("action_share_jump_activity");
    }

    /**
     * 发送网页到qq空间
     */
    private void sendShare2QzoneRequest(final Context context, final Story story, final String thumbPath, final boolean isVideo) {

        String url_long = WXShareHelper.getWXShareUrl(story);
        SinaOpenApi.getShortUrl(context, url_long, new SinaOpenApi.ShortUrlCallback() {
            @Override
            public void onSuccess(String url_short) {


                final Bundle params = new Bundle();
                params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE,
                        QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);


                String title = WXShareHelper.getShareTitle(story);
                if (!isVideo) {
                    title = title + " >> " + url_short;
                }
                params.putString(QzoneShare.SHARE_TO_QQ_TITLE,  title);

                //正式外链
                String targetUrl = url_short;
                params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL,  targetUrl);

                ArrayList<String> imageArray = new ArrayList<>();
                imageArray.add(thumbPath);
                params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageArray);

                // Casts mContext rather than the context parameter, which is used only for the
                // link request.
                mTencent.shareToQzone((Activity) mContext, params, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        ToastHelper.show("分享成功，" + o.toString());
                    }

                    @Override
                    public void onError(UiError uiError) {
                        ToastHelper.show("分享失败，" + uiError.errorMessage);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                BroadcastHelper.sendBroadCast("action_share_jump_activity");
            }

            @Override
            public void onFailed(String msg) {
                ToastHelper.show("分享失败：" + msg);
            }
        });

    }
}
