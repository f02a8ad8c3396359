/*
 * Plays a list of stories full screen, one at a time, inside a StoryPlayView. Pictures are decoded
 * into an ImageView, text goes into a TextView, and videos play through a MediaPlayer on a
 * SurfaceView sized to the video's aspect ratio. showStory starts at the index that StoryManager
 * reports, and refresh picks a renderer by media type. Each renderer starts a Timer whose
 * DisplayTask counts down the story's view time and then calls showNextStory on the main thread.
 * showNextStory advances the shared storyIndex until the list runs out; then hideStory restores
 * the list and tabs and notifies the PlayCompleteListener. A first story that is a video waits for
 * the surface to exist before it plays.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraview.TextureCamera;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.view.ProgressCircleView;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.StoryObserveScreenShotUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all playback state for one StoryPlayView; its methods touch views, so they are called on
 * the main thread, and DisplayTask posts to that thread through handler.
 */
public class StoryPlayUtil {
    /**
     * Notified by hideStory only when the play view was showing at the time it was hidden.
     */
    public interface PlayCompleteListener{
        public void onPlayComplete();
    }

    private static final String TAG = "StoryPlayUtil";
    /**
     * The Timer of the story now showing; startTimer replaces it without cancelling the old one,
     * and stopTimer cancels and clears it.
     */
    private Timer timer;
    private Context mContext;
    private StoryPlayView mStoryPlayView;
    private PullToRefreshExpandableListView listView;
    private TextView bigLifeText = null;
    private ProgressCircleView progressCircleView = null;

    /**
     * Shared with the screenshot observer that showStory creates for other users' stories.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(3);
    private ImageView photoView = null;
    private ImageView videoOverlay = null;
    private TextView textView = null;
    SurfaceView surface = null;
    SurfaceHolder surfaceHolder;

    /**
     * A private copy of the list passed to showStory, so later changes to the caller's list do not
     * affect playback.
     */
    private ArrayList<Story> stories = new ArrayList<Story>();
    /**
     * Index into stories of the story now showing; it can pass the end, which is how showNextStory
     * detects completion.
     */
    private int storyIndex = 0;

    private boolean surfaceCreated = false;
    /**
     * Set when the first story to play is a video, so refresh defers it until surfaceCreated
     * supplies a surface and replays firstStory.
     */
    private boolean firstVideo = false;
    private Story firstStory = null;

    private int totalTime = 0;
    /**
     * Remaining milliseconds of the current story, lowered by 50 on each main-thread tick; at or
     * below zero the next tick advances to the next story.
     */
    private long currentStoryDisplayTime = 0;
    /**
     * Start time of the newest DisplayTask; older tasks compare their own start time with it to
     * find out that they are stale.
     */
    private long timerStartTime = 0;
    /**
     * Whole seconds left across the current story and all later ones, the number that the
     * countdown text starts from.
     */
    private int mAllDisplayTime = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private PlayCompleteListener mPlayCompleteListener;

    private Bitmap photoBitmap = null;
    private Bitmap videoOverlayBitmap = null;
    private StoryObserveScreenShotUtil mStoryObserveScreenShotUtil;


    /**
     * Looks up every child view once and hooks the surface callbacks; the context must be the
     * MainActivity, since later calls cast it.
     */
    public StoryPlayUtil(Context context, StoryPlayView storyPlayView, PullToRefreshExpandableListView listView){
        mContext = context;
        mStoryPlayView = storyPlayView;

        this.listView = listView;

        photoView = (ImageView) storyPlayView.findViewById(R.id.story_photo_view);
        videoOverlay = (ImageView) storyPlayView.findViewById(R.id.story_video_overlay);
        textView = (TextView) storyPlayView.findViewById(R.id.story_text_view);
        // Pushes the text down by 0.382 of the screen height, e.g. 734 px on a 1920 px high
        // screen.
        textView.setPadding(textView.getPaddingLeft(),
                (int) (ScreenUtil.getScreenHeight(mContext) *0.382),
                textView.getPaddingRight(),textView.getPaddingBottom());

        //设置生命值相关组件的UI状态
        bigLifeText = (TextView) storyPlayView.findViewById(R.id.story_show_life_text);
        progressCircleView = (ProgressCircleView) storyPlayView.findViewById(R.id.story_show_life_circle);

        surface = (SurfaceView) storyPlayView.findViewById(R.id.play_surface);
        surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {


            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.i(TAG, "StoryPlayUtil surfaceDestroyed");
                // Releasing here and nulling player keeps showNextStory from resetting a player
                // whose surface is gone.
                surfaceCreated = false;
                try {
                    if (player != null) {
                        // reset stops playback in any state; stop would throw after a playback error.
                        player.reset();
                        player.release();
                        player = null;
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.i(TAG, "StoryPlayUtil surfaceCreated");
                // Only after this flag is set can refresh play a deferred first video.
                surfaceCreated = true;
                if (firstVideo) {
                    LogUtil.i(TAG, "StoryPlayUtil surfaceCreated, firstVideo refresh");
                    refresh(firstStory);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

    }

    /**
     * Copies the list, resumes at the recent-play index, switches the activity to full screen and
     * starts the first story; an empty list only hides the countdown and clears the photo.
     */
    public void showStory(ArrayList<Story> stories) {
        bigLifeText.setVisibility(View.INVISIBLE);

        // Stays true for an empty list, so no screenshot observer is started.
        boolean isSelfStory = true;
        LogUtil.i(TAG, "StoryPlayUtil showStory size=" + stories.size());
        this.stories.clear();
        this.stories.addAll(stories);
        photoView.setVisibility(View.INVISIBLE);
        photoView.setImageBitmap(null);
        storyIndex = StoryManager.getInstance().getRecentPlayIndex(this.stories);
        if (storyIndex == 0) {
            StoryManager.getInstance().resetAllReplyStatus(stories);//如果是从头开始播放,重置回复限制
        }
        LogUtil.i(TAG, "StoryPlayUtilNew storyIndex=" + storyIndex);
        if (this.stories.size() > 0) {
            ((MainActivity) mContext).setTabVisible(false);
            listView.setVisibility(View.GONE);
            TextureCamera.getInstance().MeizuRelease();
            ((MainActivity) mContext).requestMainFullScreen();
            PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", true);
            // Assumes the index from getRecentPlayIndex lies inside the list.
            final Story story = this.stories.get(storyIndex);
            // For pictures and text the views are shown before refresh; for a video refresh runs
            // first, and if the surface does not exist yet it returns at once, leaving
            // surfaceCreated to start playback once the now-visible surface is created.
            if (story.getMedia_type() == CameraResource.MEDIA_TYPE_PICTURE || story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT) {
                firstVideo = false;
                firstStory = null;
                mStoryPlayView.setVisibility(View.VISIBLE);
                surface.setVisibility(View.VISIBLE);
                refresh(story);
            } else {
                firstVideo = true;
                firstStory = story;
                refresh(story);
                mStoryPlayView.setVisibility(View.VISIBLE);
                surface.setVisibility(View.VISIBLE);
            }
        }
        if (stories.size() > 0) {
            // Ownership is judged from the first story alone and applied to the whole list.
            int uid = stories.get(0).getUid();
            if (AccountManager.getInstance().getCurrentLoginUser().getUid() == uid) {
                isSelfStory = true;
            } else {
                isSelfStory = false;
            }
        }
        //选择非自己的限时动态时，添加截图监听
        if (!isSelfStory) {
            // Given the current index so screenshots can be tied to a story; showNextStory keeps
            // that index in step.
            mStoryObserveScreenShotUtil = new StoryObserveScreenShotUtil(mContext, this.stories, storyIndex, pool);
            mStoryObserveScreenShotUtil.start();
        } else {
            LogUtil.d(TAG, "StoryPlayUtil show selfStory, not need observe screenshot");
        }

        LogUtil.i(TAG, "StoryPlayUtil showStory size=" + this.stories.size() + " time01=" + System.currentTimeMillis());
    }

     /**
      * Releases any player, moves to the next index, and either shows that story, hides playback
      * when the story is not loaded yet, or hides it past the end of the list.
      */
     public void showNextStory() {
        StoryPopUtil.clearStoryClickSwitchPop();
        if (player != null) {
            try {
                // reset stops playback in any state; stop would throw after a playback error.
                player.reset();
                player.release();
            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }
        player = null;
        storyIndex++;

        if (mStoryObserveScreenShotUtil != null) {
            mStoryObserveScreenShotUtil.setCurIndex(storyIndex);
        }

        LogUtil.i(TAG, "showNextStory storyIndex=" + storyIndex + " stories.size()=" + stories.size());
        if (storyIndex < stories.size()) {
            final Story story = stories.get(storyIndex);
            // A story that still needs loading, is loading or failed to load ends playback instead
            // of being skipped.
            if (story.getStatus() == Story.STATUS_NEED_MANUAL_LOAD || story.getStatus() == Story.STATUS_LOADING || story.getStatus() == Story.STATUS_LOAD_FAIL) {
                if (mStoryPlayView.isShown()) {
                    ToastHelper.show("加载中...");
                    hideStory();
                }
            } else {
                refresh(story);
            }
        } else {
            hideStory();
        }
    }

    /**
     * Acts only while the play view is showing, which makes repeated calls harmless and fires the
     * listener at most once per showing.
     */
    public void hideStory() {
        if (mStoryPlayView.isShown()) {
            doHideStory();
            ((MainActivity) mContext).setTabVisible(true);
            if (mPlayCompleteListener !=null)
                mPlayCompleteListener.onPlayComplete();
        }
    }

    /**
     * Tears down playback without the visibility check, the tab restore or the listener call that
     * hideStory adds.
     */
    public void doHideStory() {
        StoryPopUtil.clearStoryClickSwitchPop();
        BroadcastHelper.sendBroadCast("story_refresh");
        try {
            if (mStoryObserveScreenShotUtil != null) {
                mStoryObserveScreenShotUtil.stop();
                mStoryObserveScreenShotUtil = null;
            }
            TextureCamera.getInstance().MeizuRestore();
            PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", false);
            surface.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            mStoryPlayView.setVisibility(View.INVISIBLE);
            // Cancels the countdown so no pending tick can call showNextStory after the view is
            // hidden.
            stopTimer();
            firstVideo = false;
            firstStory = null;

            ((MainActivity) mContext).requestMainNotFullScreen();
            listView.setVisibility(View.VISIBLE);

            recyclePhotoAndOverlay();
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    /**
     * Runs every 50 ms on the Timer thread and posts each UI update to the main thread; it belongs
     * to the story that was current when it was built.
     */
    class DisplayTask extends TimerTask {

        private long startTime;
        private long currentStoryLifeTime;
        private long perSecondTime = 0;
        private Timer taskTimer;

        public DisplayTask(Timer timer) {
            timerStartTime = System.currentTimeMillis();
            startTime = timerStartTime;
            taskTimer = timer;
            // The story's full duration, kept so elapsed time can be worked out while
            // currentStoryDisplayTime counts down.
            currentStoryLifeTime = currentStoryDisplayTime;
            // Milliseconds per displayed second, using whole seconds as the divisor, at least 1.
            // E.g. 5500 ms / 5 = 1100 ms per unit.
            perSecondTime = currentStoryDisplayTime / Math.max(1, (int) (currentStoryDisplayTime / 1000));
        }

        @Override
        public void run() {
            // With a view time of zero, perSecondTime is zero, but this test sends the first tick
            // straight to the else branch, so the division below never runs and the story is
            // skipped at once.
            if (currentStoryDisplayTime > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer startTimer or stopTimer has changed timerStartTime, so a stale
                        // task cancels its own timer instead of drawing.
                        if (startTime == timerStartTime) {
                            // E.g. a 5.5 s story after 22 ticks has 4400 ms left: (5500 - 4400) /
                            // 1100 = 1 second passed, so with mAllDisplayTime 18 the text shows
                            // 17.
                            int passTime = (int) ((currentStoryLifeTime - currentStoryDisplayTime) / perSecondTime);
                            int remainTime = mAllDisplayTime - passTime;
                            if (remainTime < 0) {
                                remainTime = 0;
                            }
                            // Totals of 1000 seconds or more show "..." instead of a number.
                            bigLifeText.setText(remainTime >= 1000 ? "..." : "" + remainTime);
                            bigLifeText.setVisibility(View.VISIBLE);
                            long currentTime = System.currentTimeMillis();
                            //设置进度条
                            int degree = (int) (360 * (currentTime - startTime) / currentStoryLifeTime);
                            progressCircleView.setDegree(degree);

                            // Subtracts one timer period per tick that reaches the main thread.
                            currentStoryDisplayTime -= 50;
                        } else {
                            try {
                                if (taskTimer != null) {
                                    taskTimer.cancel();
                                    taskTimer = null;
                                }
                            } catch (Exception e) {
                                LogUtil.e("Error", LogUtil.getExceptionString(e));
                            }
                        }
                    }
                });
            } else {
                // The advance runs on the main thread because showNextStory changes views and
                // releases the player.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNextStory();
                    }
                });

                try {
                    if (taskTimer != null) {
                        taskTimer.cancel();
                        taskTimer = null;
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }
        }
    }

    /**
     * Recomputes the countdown total, reports the view, and hands the story to the renderer for
     * its media type.
     */
    private void refresh(Story story) {

        LogUtil.d(TAG, "refresh surfaceCreated=" + surfaceCreated + " story=" + story);
        // Defers the first video until the surface exists; surfaceCreated calls back with
        // firstStory.
        if (firstVideo && !surfaceCreated)
            return;
        firstVideo = false;
        //总时长
        int size = stories.size();
        totalTime = 0;
        // Sums whole seconds from the current story onward, each view time cut to an int first,
        // e.g. 5.5, 3 and 10 at index 0 give 18.
        for (int i = 0; i < size; i++) {
            if (i >= storyIndex) {
                totalTime += (int) stories.get(i).getViewtime();
            }
        }
        mAllDisplayTime = totalTime;

        User user = AccountManager.getInstance().getCurrentLoginUser();
        boolean selfStory;
        if (story.getUid() == user.getUid())
            selfStory = true;
        else
            selfStory = false;


        LogUtil.i(TAG, "story.getViewed()=" + story.getViewed());
        // Only someone else's recent story that is neither marked 2 nor HAS_VIEWED is reported, so
        // each story is reported once.
        if (!selfStory && StoryManager.getInstance().isRecentStory(story)
                && story.getViewed() != 2 && story.getViewed() != Story.HAS_VIEWED) {//需要上传限时动态浏览接口
            LogUtil.i(TAG, "StoryDisplayView post viewStory story=" + story);
            // Marked and saved before the request so later refreshes skip it; the callback ignores
            // the result.
            story.setViewed(2);
            WPStore.getInstance().saveAsync(story, null);
            //上传限时动态浏览请求
            StoryHttpUtil.viewStory(story, new CommonCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail(String reason) {

                }
            });
        }

        int type = story.getMedia_type();
        // View time is in seconds and is turned into milliseconds for the countdown.
        currentStoryDisplayTime = (long) (story.getViewtime() * 1000);
        LogUtil.i(TAG, "StoryPlayUtilNew refresh story type=" + type + " currentStoryDisplayTime=" + currentStoryDisplayTime
                + " url=" + story.getMedia_url() + " local file="
                + "    mAllDisplayTime=" + mAllDisplayTime);
        // Hidden first so an overlay from the previous video does not stay over a photo or text.
        videoOverlay.setVisibility(View.GONE);
        switch (type) {
            case CameraResource.MEDIA_TYPE_PICTURE: {
                showPhoto(story);
                break;
            }
            case CameraResource.MEDIA_TYPE_VIDEO: {
                showVideo(story, false);
                break;
            }
            case CameraResource.MEDIA_TYPE_ZIP: {// 滤镜视频
                showVideo(story, true);
                break;
            }
            case CameraResource.MEDIA_TYPE_TEXT: {
                showText(story);
                break;
            }
            case CameraResource.MEDIA_TYPE_PICTURE_NEW: {
                showPhoto(story);
                break;
            }
            case CameraResource.MEDIA_TYPE_VIDEO_NEW: {// 带字幕视频
                // New-style videos get an overlay only when their overlay URL is not the empty
                // string.
                showVideo(story, !"".equals(story.getOverlay_url()));
                break;
            }
            default:
                break;
        }

        // Shows the tap-to-switch tip once ever: the current and the next story must both be
        // non-video with at least 5 s of view time, and the preference is then cleared.
        if (PrefUtil.getInstance().getBoolean("tip_story_click_switch", true) && !CameraResource.isVideo(story.getMedia_type()) && story.getViewtime() >= 5f
                && storyIndex < stories.size() - 1) {
            Story nextStory = stories.get(storyIndex + 1);
            if (!CameraResource.isVideo(nextStory.getMedia_type()) && nextStory.getViewtime() >= 5f) {
                StoryPopUtil.showClickSwitchTipPop(mContext, mStoryPlayView);
                PrefUtil.getInstance().setBoolean("tip_story_click_switch", false);
            }
        }
    }

    /**
     * Clears each view's image before recycling its bitmap so no view draws a recycled bitmap;
     * bitmaps already null or recycled are skipped.
     */
    private void recyclePhotoAndOverlay() {
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoView.setImageResource(0);
            photoView.setVisibility(View.GONE);
            BitmapUtil.recycleBitmap(photoBitmap);
            photoBitmap = null;
        }
        if (videoOverlayBitmap != null && !videoOverlayBitmap.isRecycled()) {
            videoOverlay.setImageResource(0);
            videoOverlay.setVisibility(View.GONE);
            BitmapUtil.recycleBitmap(videoOverlayBitmap);
            videoOverlayBitmap = null;
        }
    }

    private void showPhoto(Story story) {
        final String path = StoryFileManager.getInstance().getVideoFilePath(story);
        LogUtil.i(TAG, "StoryDisplayView refresh story showPhoto, path=" + path);
        // A missing file first advances playback and then deletes the local file and queues a new
        // download.
        if (path == null) {
            ToastHelper.show("文件不存在");
            showNextStory();
            reloadFile(story);
            return;
        }
        // Frees the previous photo or overlay before decoding, so only one large bitmap is held at
        // a time.
        recyclePhotoAndOverlay();
        photoBitmap = BitmapUtil.safeDecodeBitmapFromFile(path);
        if (photoBitmap == null) {
            ToastHelper.show("播放出错");
            LogUtil.e(TAG, "showPhoto error, get bitmap error");
            showNextStory();
            reloadFile(story);
        } else {
            photoView.setImageBitmap(photoBitmap);
            photoView.setVisibility(View.VISIBLE);
            videoOverlay.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            progressCircleView.reset();
            startTimer();
        }
    }

    /**
     * Shows text with no media file, so nothing can fail here and the countdown always starts.
     */
    private void showText(Story story) {
        photoView.setVisibility(View.GONE);
        videoOverlay.setVisibility(View.GONE);
        recyclePhotoAndOverlay();
        textView.setTextSize(story.getTextSize());
        textView.setVisibility(View.VISIBLE);
        textView.setText(story.getTextString());

        progressCircleView.reset();
        startTimer();
    }

    /**
     * Deletes the local media so the download manager fetches it again, and returns a recent story
     * to NOT_VIEWED so it is reported again after reloading.
     */
    private void reloadFile(Story story) {
        String path = StoryFileManager.getInstance().getStoryMediaFile(story);
        File file = new File(path);
        FileUtil.safeDeleteFile(file);
        if (story.getMedia_type() == CameraResource.MEDIA_TYPE_ZIP) {
            try {   //同时清除掉已经解压且无效的文件
                // Filter videos keep extracted files in a sibling directory named after the media
                // path with "_zip/" appended; its files go first so the directory can be deleted.
                File parFile = new File(path + "_zip/");
                File[] files = parFile.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            FileUtil.safeDeleteFile(f);
                            LogUtil.d(TAG, "reloadFile--->delete un valid file:" + f.getAbsolutePath());
                        }
                    }
                }
                FileUtil.safeDeleteFile(parFile);
            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }
        if (StoryManager.getInstance().isRecentStory(story))
            story.setViewed(Story.NOT_VIEWED);
        // Queues the whole list, not only the failed story.
        DownloadManagerNew.getInstance().loadStory(stories, true, false);
    }

    /**
     * Only one player exists at a time; showNextStory and surfaceDestroyed release it and set it
     * to null.
     */
    MediaPlayer player;
    /**
     * Builds and prepares a player synchronously on the surface, then sizes the surface to fit the
     * screen; any exception returns false and the caller skips the story.
     */
    private boolean setPlayer(String path) {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDisplay(surfaceHolder);
            player.setDataSource(path);
            player.prepare();

            int w = player.getVideoWidth();
            int h = player.getVideoHeight();
            int screenWidth = ScreenUtil.getScreenWidth(mContext);
            int screenHeight = ScreenUtil.getScreenHeight(mContext);
            float rw = screenWidth / (w * 1.0f);
            float rh = screenHeight / (h * 1.0f);
            LogUtil.i(TAG, "screenWidth=" + screenWidth + " screenHeight="
                    + screenHeight + " getVideoWidth=" + w + " getVideoHeight="
                    + h + " rw=" + rw + " rh=" + rh);
            android.widget.RelativeLayout.LayoutParams params = null;
            int surfaceWidth = screenWidth;
            int surfaceHeight = screenHeight;
            // The smaller scale fits the video inside the screen, e.g. a 1280x720 video on a
            // 1080x1920 screen gives rw 0.84 and rh 2.67, so the surface is 1080x607.
            if (rw < rh) {//用screenWidth来显示视频
                surfaceWidth = screenWidth;
                surfaceHeight = (int) (h * rw);
            } else {
                surfaceWidth = (int) (w * rh);
                surfaceHeight = screenHeight;
            }
            LogUtil.i(TAG, "surfaceWidth=" + surfaceWidth + " surfaceHeight=" + surfaceHeight);
            params = new android.widget.RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            surface.setLayoutParams(params);
            return true;
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            return false;
        }
    }

    /**
     * Loads the optional overlay, prepares the player, and starts playback and the countdown
     * together; a failure in preparing or starting skips the story and reloads its file.
     */
    private void showVideo(final Story story, boolean hasOverlay) {
        String path = StoryFileManager.getInstance().getVideoFilePath(story);
        progressCircleView.reset();
        LogUtil.i(TAG, "StoryDisplayView refresh story showVideo, path=" + path);
        if (hasOverlay) { //有覆盖式图片
            try {
                String overlayPath = "";
                if (story.getMedia_type() == CameraResource.MEDIA_TYPE_VIDEO_NEW) {
                    overlayPath = StoryFileManager.getInstance().getStoryOverlayFile(story);
                    LogUtil.d(TAG, "storyDisplayView , overlay=" + overlayPath);
                } else
                    overlayPath = path.replace("Video", "Overlay");
                recyclePhotoAndOverlay();
                videoOverlayBitmap = BitmapUtil.
                        decodeBitmapFromFile(overlayPath);
                if (videoOverlayBitmap == null) {
                    ToastHelper.show("播放出错");
                    LogUtil.e(TAG, "showVideo error, get overlay error");
                }
                // A failed decode still sets null here, so the overlay view is left empty and the
                // video plays anyway.
                videoOverlay.setImageBitmap(videoOverlayBitmap);
                videoOverlay.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }

        if (!setPlayer(path)) {
            showNextStory();
            reloadFile(story);
            return;
        }

        // Photo and text are hidden 300 ms later rather than at once, so the previous picture
        // stays up while the video starts.
        photoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                photoView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }

        }, 300);

        try {
            player.start();
            startTimer();
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            Toast.makeText(mContext, "无法播放此视频", Toast.LENGTH_SHORT).show();
            showNextStory();
            reloadFile(story);
            return;
        }
    }

    /**
     * Starts a fresh countdown for the story just shown; the new DisplayTask resets
     * timerStartTime, which makes any older task stop at its next tick.
     */
    private void startTimer() {
        progressCircleView.setDegree(0);//要先画第一帧
        timer = new Timer();
        // Runs the first tick at once and then every 50 ms, the same step that DisplayTask
        // subtracts.
        timer.schedule(new DisplayTask(timer), 0, 50);
        LogUtil.i(TAG, "StoryDisplayView refresh story startTimer");
    }

    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Zero matches no task's start time, so ticks already posted by the cancelled task do
            // nothing.
            timerStartTime = 0;
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }


    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    public void registerPlayCompleteListener(PlayCompleteListener playCompleteListener) {
        mPlayCompleteListener = playCompleteListener;
    }

}
