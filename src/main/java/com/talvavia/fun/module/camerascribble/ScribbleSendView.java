/*
 * Shows the send controls over a scribbled photo or a recorded video and turns each send action
 * into a CameraResourceTask upload. update(Bundle) picks the personal or general layout, photo or
 * video mode and the video length, and setViews supplies the scribble, receiver and video views
 * that the click handlers use. The send, add-to-story and personal-send clicks each build a
 * MyCameraResourceTaskCallback. That callback packs the media through getCameraResource, then
 * routes the upload to the story, snap or magic box managers and to sharing as the task reports
 * progress. The viewTime picked on the clock wheel is shared by both layouts and copied into
 * picture resources.
 */
package com.talvavia.fun.module.camerascribble;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.media.MyPlaybackVideoView;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.helper.share.ShareUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.camerareceiver.MsgReceiverCallback;
import com.talvavia.fun.module.camerareceiver.MsgReceiverManager;
import com.talvavia.fun.module.camerareceiver.MsgReceiverView;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraresource.CameraResourceTask;
import com.talvavia.fun.module.cameraresource.CameraResourceTaskCallback;
import com.talvavia.fun.module.cameraview.CameraSendBtnView;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.mbox.MagicBoxManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.AlbumUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.MediaUtil;
import com.talvavia.fun.utils.RandomUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class ScribbleSendView extends RelativeLayout {

    public static final String TAG = "ScribbleSendView";

    /**
     * Shortest video length in milliseconds. Any recording shorter than this is raised to it
     * before being turned into a view time, so a video never gets a view time below 1 second.
     */
    private static final int MIN_VIDEO_TIME = 1 * 1000;

    private Context mContext;

    private LinearLayout mSendLay = null;
    private TextView mClockView = null;
    private RelativeLayout mClockViewLay = null;
    private ImageView mDownloadView = null;
    private ImageButton mAddToStoryView = null;
    private CameraSendBtnView mSendView = null;

    // 个人发送显示layout
    private RelativeLayout mPersonalSendLay = null;
    private TextView mPersonalClockView = null;
    private RelativeLayout mPersonalClockViewLay = null;
    private ImageView mPersonalDownloadView = null;
    private CameraSendBtnView mPersonalSendView = null;
    private TextView mPersonalName = null;

    // 时间
    private int viewTime = 5; // 限时时间
    /**
     * Set only by update in video mode. It becomes the view time of video resources, where the
     * clock wheel is hidden.
     */
    private float recordVideoTime = 0; // 录制时间(s为单位)

    private boolean isPlayingVideo; // 是否播放视频
    private String videoPath; // 视频路径

    /**
     * Chosen by update. When true only the personal layout is visible, and its send button targets
     * the single personalRecvUid.
     */
    private boolean isPersonal; // 是否个人发送
    /**
     * Can only be true when isPersonal is true, because update ANDs the two bundle flags.
     */
    private boolean isFromMagicBox; // 是否来自魔法信箱
    /**
     * Compared with MsgReceiverManager.STORY_UID. A match sends to my Fun circle instead of to a
     * contact.
     */
    private int personalRecvUid;


    /**
     * These three views come from setViews and stay null until then. The download, send and
     * scribble-reading paths dereference them, so setViews must run before any click.
     */
    private MyPlaybackVideoView mVideoView;
    private ScribbleView mScribbleView;// 涂鸦的View,从中拿到图片和文字
    private MsgReceiverView mMsgReceiverView;

    public ScribbleSendView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ScribbleSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Inflation must come before initViews so findViewById can find the children. initViews must
     * come before initEvents because the listeners are attached to the views it finds.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.scribble_send_view, this);
        initViews();
        initEvents();
    }

    public void setViews(ScribbleView scribbleView, MsgReceiverView msgReceiverView, MyPlaybackVideoView videoView) {
        mScribbleView = scribbleView;
        mMsgReceiverView = msgReceiverView;
        mVideoView = videoView;
    }

    private void initViews() {

        mSendLay = (LinearLayout) findViewById(R.id.camera_send_lay);
        mClockView = (TextView) findViewById(R.id.camera_send_clock);
        mClockViewLay = (RelativeLayout) findViewById(R.id.camera_send_clock_lay);
        mDownloadView = (ImageView) findViewById(R.id.camera_send_download);
        mAddToStoryView = (ImageButton) findViewById(R.id.camera_send_addtostory);
        mSendView = (CameraSendBtnView) findViewById(R.id.camera_send_btn);

        mPersonalSendLay = (RelativeLayout) findViewById(R.id.camera_personal_send_lay);
        mPersonalClockView = (TextView) findViewById(R.id.camera_personal_send_clock);
        mPersonalClockViewLay = (RelativeLayout) findViewById(R.id.camera_personal_send_clock_lay);
        mPersonalDownloadView = (ImageView) findViewById(R.id.camera_personal_send_download);
        mPersonalSendView = (CameraSendBtnView) findViewById(R.id.camera_personal_send_btn);
        mPersonalName = (TextView) findViewById(R.id.camera_personal_send_name);
    }

    private void initEvents() {
        // 时间
        OnClickListener clockListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Final so the animation and wheel callbacks can capture it. It is the layout that
                // holds whichever clock was tapped.
                final View lay;

                if (v == mClockViewLay) {
                    lay = mSendLay;
                } else if (v == mPersonalClockViewLay) {
                    lay = mPersonalSendLay;
                } else {
                    return;
                }

                // A quick 50 ms fade, then INVISIBLE rather than GONE, so the layout keeps its
                // space while the time wheel is shown over this view.
                Animation closeAnim = new AlphaAnimation(1, 0);
                closeAnim.setDuration(50);
                closeAnim.setAnimationListener(new SimpleAnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lay.setVisibility(INVISIBLE);
                    }
                });
                lay.startAnimation(closeAnim);

                // The wheel opens at the current viewTime. On selection both clock labels are
                // updated, so either layout shows the same value after switching.
                TimeWheelView.showFlashTimeWheel(mContext, ScribbleSendView.this, viewTime,
                        new TimeWheelView.WheelSelectListener() {

                            @Override
                            public void onSelected(int time) {
                                viewTime = time;

                                mClockView.setText("" + time);
                                mPersonalClockView.setText("" + time);

                                // Visibility must be restored before the fade-in, or the 0.3 to 1
                                // animation would run on a hidden view.
                                lay.setVisibility(VISIBLE);
                                Animation openAnim = new AlphaAnimation(0.3f, 1);
                                openAnim.setDuration(200);
                                lay.startAnimation(openAnim);
                            }
                        });
            }
        };
        mClockViewLay.setOnClickListener(clockListener);
        mPersonalClockViewLay.setOnClickListener(clockListener);

        // 下载
        OnClickListener downloadListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Video mode saves the recorded file at videoPath as is. Photo mode saves the
                // flattened scribble image returned by the scribble view.
                if (isPlayingVideo) {
                    AlbumUtil.saveVideoToAlbum(mContext, videoPath);
                } else {
                    AlbumUtil.savePictureToAlbum(mContext, mScribbleView.getScribblePic(), true);
                }
            }
        };
        mDownloadView.setOnClickListener(downloadListener);
        mPersonalDownloadView.setOnClickListener(downloadListener);

        // 发送
        mSendView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onSendViewClick();
            }
        });

        // 添加到故事
        mAddToStoryView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag defaults to true and is cleared before the dialog opens, so the tip
                // appears once even if the user cancels. Cancel sends nothing, and sure goes on to
                // the normal story upload.
                boolean firstTimeStory = PrefUtil.getInstance().getBoolean("KEY_FIRSTTIME_STORY", true);
                if (firstTimeStory) {
                    PrefUtil.getInstance().setBoolean("KEY_FIRSTTIME_STORY", false);

                    DialogUtil.showAddStoryTipDialog(mContext,
                            "添加到我的Fun圈",
                            "添加图片或视频到我的Fun圈， 让好友24小时内都可以看到。",
                            new DialogUtil.DialogButtonCallback() {

                                @Override
                                public void onClickSure() {
                                    onAddToMyStoryClick();
                                }

                                @Override
                                public void onClickCancel() {
                                }
                            });
                } else {
                    onAddToMyStoryClick();
                }
            }
        });

        // 个人
        mPersonalSendView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onPersonalSendViewClick();
            }
        });
    }


    /**
     * Must be called before any send so the mode flags and paths are current. It also re-enables
     * the two buttons that the sending paths disable.
     */
    public void update(Bundle bundle) {
        int type = bundle.getInt("type");
        String personalRecvName = bundle.getString("personalRecvName");
        isPersonal = bundle.getBoolean("isPersonal");
        isFromMagicBox = isPersonal && bundle.getBoolean("isFromMagic");
        videoPath = bundle.getString("videoPath");
        personalRecvUid = bundle.getInt("personalRecvUid");
        // Any type other than TYPE_PHOTO is handled as video.
        isPlayingVideo = type != ScribbleView.TYPE_PHOTO;

        if (isPersonal) {
            mSendLay.setVisibility(View.GONE);
            mPersonalSendLay.setVisibility(View.VISIBLE);
            mPersonalName.setText("至：" + personalRecvName);
        } else {
            mSendLay.setVisibility(View.VISIBLE);
            mPersonalSendLay.setVisibility(View.GONE);
        }

        if (isPlayingVideo) {
            // The result is treated as milliseconds and clamped. For example, 400 becomes 1000 and
            // ends as 1.0, while 3500 stays and ends as 3.5.
            int recordTime = MediaUtil.getRecordTime(mContext, videoPath);
            if (recordTime < MIN_VIDEO_TIME) {
                recordTime = MIN_VIDEO_TIME;
            }

            recordVideoTime = recordTime * 1.0f / 1000;
        }



        // The clock shows only in photo mode. Video resources take their view time from the
        // recording length instead.
        mClockViewLay.setVisibility(isPlayingVideo ? GONE : VISIBLE);
        mPersonalClockViewLay.setVisibility(!isPlayingVideo ? VISIBLE : GONE);

        // Re-enables the buttons that onAddToMyStoryClick and onPersonalSendViewClick disable to
        // block double sends.
        mAddToStoryView.setEnabled(true);
        mPersonalSendView.setEnabled(true);
    }

    /**
     * 封装CameraResource 再用CameraResourceTask发送
     */
    private CameraResource getCameraResource(boolean useThumb) {
        // Returns null when the scribble image, thumbnail or video overlay cannot be produced, and
        // the task receives that null through onGetCameraResource. The thumbnail name is made
        // unique with the current time in milliseconds and placed under the story folder.
        CameraResource cameraResource = new CameraResource();
        // 缩略图地址
        String tmpThumbFile = FileConfig.storyBaseUri + "tmpThumbFile_" + System.currentTimeMillis();
        if (useThumb) {
            cameraResource.setThumbPath(tmpThumbFile);
        }

        if (!isPlayingVideo) {// 图片
            String picPath = mScribbleView.getScribblePic();
            if (picPath == null) {
                return null;
            }

            if (useThumb) {
                if (!MediaUtil.createPictureThumb(picPath, tmpThumbFile)) {
                    return null;
                }
            }

            // Pictures carry the whole-second viewTime from the clock wheel, plus the scribble
            // text as overlay text.
            cameraResource.setMediaType(CameraResource.MEDIA_TYPE_PICTURE_NEW);
            cameraResource.setViewTime(viewTime);
            cameraResource.setPicPath(picPath);
            cameraResource.setOverlayText(mScribbleView.getScribbleEditText());
        } else {// 视频
            // 1.生成缩略图
            if (useThumb) {
                if (!MediaUtil.createVideoThumb(videoPath, tmpThumbFile)) {
                    return null;
                }
            }

            cameraResource.setMediaType(CameraResource.MEDIA_TYPE_VIDEO_NEW);
            cameraResource.setVideoPath(videoPath);
            // Videos use the clamped recording length in seconds, such as 2.5, as their view time.
            cameraResource.setViewTime(recordVideoTime);

            //有合图
            if (!mScribbleView.isScribbleEmpty()) {
                String overLayPath = mScribbleView.getVideoOverlay();
                if (overLayPath == null) {
                    return null;
                }

                cameraResource.setPicPath(overLayPath);
                cameraResource.setOverlayText(mScribbleView.getScribbleEditText());
            }
        }

        return cameraResource;
    }

    // 封装CameraResource 再用CameraResourceTask发送
    class MyCameraResourceTaskCallback implements CameraResourceTaskCallback {

        /**
         * Starts empty, so every size() check below treats the upload as having no contact
         * recipients unless setSnapUids was called.
         */
        private ArrayList<Integer> snapUids = new ArrayList<Integer>(); // 需要发送的好友

        // 是否添加到我的Fun圈
        private boolean addToMyStory = false;

        /**
         * Assigned in onGetCameraResource. The later callbacks read its media type and paths, so
         * they rely on that call having run first.
         */
        private CameraResource cr;

        /**
         * Created in onStartUpload when there are recipients, then handed back to the same manager
         * on success or failure.
         */
        private WPSnap snap; // 发送消息

        /**
         * Built in onStartUpload only for story uploads, then passed to StoryManager's success or
         * failure handler.
         */
        private Story story;

        // 分享类型
        private int shareType;


        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setSnapUids(ArrayList<Integer> snapUids) {
            this.snapUids = snapUids;
        }

        public void setAddToMyStory(boolean addToMyStory) {
            this.addToMyStory = addToMyStory;
        }

        @Override
        public CameraResource onGetCameraResource() {
            cr = getCameraResource(true);
            return cr;
        }

        @Override
        public void onProcessFailed() {
            // Undoes the send state. It re-enables the buttons, restarts the camera preview and
            // hides the scribble fragment.
            ToastHelper.show("处理失败");

            mAddToStoryView.setEnabled(true);
            mPersonalSendView.setEnabled(true);

            /**
             * 重启CameraPreview
             * 隐藏Scribble
             */
            BroadcastHelper.sendBroadCast("ACTION_RESTART_PREVIEW", null);
            FragmentHelper.getInstance().hideFragment(mContext, "scribble");
        }

        /**
         * Sharing is split by timing. Pictures for most share types are shared here from a copy of
         * the local media. Sina and QZone pictures, and all videos, wait for the uploaded URLs in
         * onUploadSuccess.
         */
        @Override
        public void onStartUpload(String uploadMediaPath, String uploadThumbPath, String uploadOverlayPath) {
            // 分享图片
            if (!CameraResource.isVideo(cr.getMediaType()) && shareType != ShareUtil.TYPE_SINA
                    && shareType != ShareUtil.TYPE_QZONE) {
                if (ShareUtil.shareTypeValid(shareType)) {
                    LogUtil.d(TAG, "share image --> shareType:" + shareType);

                    String shareFilePath = FileConfig.shareFileBaseUri
                            + RandomUtil.getRandomString();
                    // The media is shared from a copy at a random name in the share folder, not
                    // from the upload path.
                    boolean res = FileUtil.safeCopyFile(uploadMediaPath, shareFilePath);
                    if (!res) {
                        ToastHelper.show("分享失败");
                    } else {
                        ShareUtil.shareImage(mContext, shareType, shareFilePath);
                    }
                }
            }

            // Uses the same condition as the decrements in onUploadSuccess and onUploadFailed,
            // which keeps the application's count of share tasks balanced.
            if (ShareUtil.isUploadingShare(cr.getMediaType(), shareType)) {
                FUNApplication.getInstance().incrShareTasks();
            }

            if (addToMyStory)
                story = StoryManager.getInstance().constructMyStory(cr, uploadMediaPath, uploadThumbPath, uploadOverlayPath);

            // Magic box sends go through MagicBoxManager and all others through SnapManager. The
            // matching manager receives the success or failure later.
            if (snapUids.size() > 0) {
                if (isFromMagicBox) {
                    snap = MagicBoxManager.getInstance().onUploadStart(
                            cr, snapUids, uploadMediaPath, uploadThumbPath, uploadOverlayPath);
                } else {
                    snap = SnapManager.getInstance().onUploadStart(
                            cr, snapUids, uploadMediaPath, uploadThumbPath, uploadOverlayPath);
                }
            }

            /**
             * 隐藏
             */
            FragmentHelper.getInstance().hideFragment(mContext, "scribble");

            /**
             * tap跳转
             */
            if (snapUids.size() > 0) {
                ((MainActivity) mContext).showTab(MainTabView.PAGE_RIGHT);
                // mContext is cast to MainActivity here, so this view must live in that activity.
                // Sends with recipients open the right page, and story or share-only sends open
                // the left page.
                if (isFromMagicBox) {
                    ((MainActivity) mContext).setMagicVisible();
                }
            } else {
                ((MainActivity) mContext).showTab(MainTabView.PAGE_LEFT);
            }

            /**
             * 重启CameraPreview
             */
            BroadcastHelper.sendBroadCast("ACTION_RESTART_PREVIEW", null);
        }

        /**
         * Takes the share counter down first, then finishes the URL-based shares, cleans up files
         * and notifies the story and snap managers.
         */
        @Override
        public void onUploadSuccess(String mediaUrl, String thumbUrl, String overlayUrl) {
            if (ShareUtil.isUploadingShare(cr.getMediaType(), shareType)) {
                FUNApplication.getInstance().decrShareTasks();
            }

            // 分享视频
            if (CameraResource.isVideo(cr.getMediaType())) {
                // Shares a copy of the thumbnail together with the uploaded URLs. The view time is
                // cut to int for the share, so 2.5 becomes 2.
                LogUtil.d(TAG, "share video --> shareType:" + shareType);

                String shareFilePath = FileConfig.shareFileBaseUri + RandomUtil.getRandomString();
                boolean res = FileUtil.safeCopyFile(cr.getThumbPath(), shareFilePath);
                if (!res) {
                    ToastHelper.show("分享失败");
                } else {
                    ShareUtil.shareVideo(mContext, shareType, shareFilePath, (int) cr.getViewTime(), mediaUrl, cr.getOverlayText(), thumbUrl, overlayUrl);
                }
            }

            // 分享图片
            if (!CameraResource.isVideo(cr.getMediaType()) && (shareType == ShareUtil.TYPE_SINA ||
                    shareType == ShareUtil.TYPE_QZONE)) {

                // Sina and QZone pictures are shared from a copy of the pic path, along with the
                // URLs that only exist after upload.
                String shareFilePath = FileConfig.shareFileBaseUri + RandomUtil.getRandomString();
                boolean res = FileUtil.safeCopyFile(cr.getPicPath(), shareFilePath);
                if (!res) {
                    ToastHelper.show("分享失败");

                } else {
                    ShareUtil.shareImage(mContext, shareType, shareFilePath,
                            (int) cr.getViewTime(), mediaUrl, cr.getOverlayText(), thumbUrl, overlayUrl);
                }
            }

            /**
             * 仅分享时删除本地缓存.
             */
            if (!addToMyStory && snapUids.size() == 0) {
                // Runs only for a pure share with no story and no recipients. In that case the
                // local picture, thumbnail and video are no longer needed after upload.
                FileUtil.safeDeleteFile(new File(cr.getPicPath()));
                FileUtil.safeDeleteFile(new File(cr.getThumbPath()));
                FileUtil.safeDeleteFile(new File(cr.getVideoPath()));
            }
            // Story uploads keep the local files, so the snap managers are told to delete them
            // only when the story is not also using them.
            boolean deleteLocalFile = !addToMyStory;

            if (addToMyStory) {
                StoryManager.getInstance().onMyStoryUploadSuccess(story, mediaUrl, thumbUrl, overlayUrl);
            }

            if (snapUids.size() > 0) {
                if (isFromMagicBox) {
                    MagicBoxManager.getInstance().onUploadSuccess(snap, mediaUrl, thumbUrl, overlayUrl, deleteLocalFile);
                } else {
                    SnapManager.getInstance().onUploadSuccess(snap, mediaUrl, thumbUrl, overlayUrl, deleteLocalFile);
                }
            }
        }

        @Override
        public void onUploadFailed() {
            // The failure toast shows only for uploads that were counted as shares. The decrement
            // pairs with the increment in onStartUpload.
            if (ShareUtil.isUploadingShare(cr.getMediaType(), shareType)) {
                FUNApplication.getInstance().decrShareTasks();
                ToastHelper.show("分享失败");
            }

            if (addToMyStory) {
                StoryManager.getInstance().onMyStoryUploadFail(story);
            }

            if (snapUids.size() > 0) {
                if (isFromMagicBox) {
                    MagicBoxManager.getInstance().onUploadFailed(snap);
                } else {
                    SnapManager.getInstance().onUploadFailed(snap);
                }
            }
        }
    }

    private void onPersonalSendViewClick() {
        // Blocks repeat taps. The button comes back through update or onProcessFailed.
        mPersonalSendView.setEnabled(false);

        // Other listeners are told about the personal send by broadcast before the upload starts.
        BroadcastHelper.sendBroadCast("action_on_personal_change", null);

        // The story uid stands for my Fun circle, so the send goes through the story path and the
        // self story entry is hidden.
        if (personalRecvUid == MsgReceiverManager.STORY_UID) { // 添加到我的Fun圈
            onAddToMyStoryClick();

            // 隐藏自己的故事
            ((MainActivity) mContext).hideSelfStory();
        } else { // 发送到最近联系人
            // 确定是否要缩略图
            boolean needThumb = false;
            // 魔法箱子不查好友
            if (!isFromMagicBox) {
                // The friend record decides whether a thumbnail is requested. Magic box sends skip
                // the lookup and keep needThumb false.
                User fun = FriendManagerNew.getInstance().getUser(personalRecvUid);
                // is_ourstory为1时需要缩略图
                needThumb = fun.getIs_ourstory() == User.IS_OUR_STORY_YES;
            }

            MyCameraResourceTaskCallback callback = new MyCameraResourceTaskCallback();
            ArrayList<Integer> snapUids = new ArrayList<Integer>();
            snapUids.add(personalRecvUid);
            callback.setSnapUids(snapUids);
            // Passes false as the first argument, as onAddToMyStoryClick does. onSendViewClick
            // passes true and then triggers performUploadResult itself once recipients are chosen.
            new CameraResourceTask(false, needThumb, callback).execute();

            // 添加到最近联系人
            if (!isFromMagicBox) {
                // Only normal friend sends update the recent contacts list.
                MsgReceiverManager.getInstance().updateRecentContact(personalRecvUid);
            }
        }
    }

    //点击添加到故事
    private void onAddToMyStoryClick() {
        // Disabled until update or onProcessFailed re-enables it, so a second tap cannot start a
        // duplicate upload.
        mAddToStoryView.setEnabled(false);
        MyCameraResourceTaskCallback callback = new MyCameraResourceTaskCallback();
        callback.setAddToMyStory(true);
        new CameraResourceTask(false, true, callback).execute();
    }

    private void onSendViewClick() {
        // Both are final because the receiver callback below fills the callback's fields and then
        // calls performUploadResult on this same task.
        final MyCameraResourceTaskCallback callback = new MyCameraResourceTaskCallback();
        final CameraResourceTask task = new CameraResourceTask(true, true, callback);

        if (isPlayingVideo) {
            // The video pauses while the receiver picker is open. onBack restarts it, and a
            // completed send leaves it paused.
            mVideoView.pause();
        }
        mMsgReceiverView.setVisibility(View.VISIBLE);
        mMsgReceiverView.setClickable(true);
        mMsgReceiverView.onShow(!isPlayingVideo, new MsgReceiverCallback() {
            @Override
            public void onSend(ArrayList<Integer> uIds, boolean addToMyStory, int shareType) {
                // The share type, recipients and story flag must be set before
                // performUploadResult, since onStartUpload and onUploadSuccess read them.
                callback.setShareType(shareType);
                callback.setSnapUids(uIds);
                callback.setAddToMyStory(addToMyStory);
                task.performUploadResult();
            }

            @Override
            public void onBack() {
                if (isPlayingVideo) {
                    mVideoView.restart();
                }
            }
        });
        // Runs after the picker is shown, so the media can be processed while the user is still
        // choosing receivers.
        task.execute();
    }

    /**
     * Leaves onAnimationEnd abstract and empties the other two methods, so each listener only
     * implements the end callback.
     */
    abstract class SimpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
