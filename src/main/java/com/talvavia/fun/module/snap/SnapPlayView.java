/*
 * Full-screen player for a list of burn-after-reading snaps: startPlay shows each snap in turn as
 * text, photo or video, and a LifeTimer per sender counts down its view time on a 50 ms
 * java.util.Timer. Timer ticks run off the main thread and post text and list updates through the
 * main-thread Handler. Timers live in timerMap keyed by sender uid, so replaying a snap whose
 * timer still runs resumes it instead of restarting. When a countdown hits zero its timer is
 * removed and play moves to the next snap or stops; a video first in the list waits for
 * surfaceCreated to call startPlay again.
 */
package com.talvavia.fun.module.snap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.view.ProgressSquareView2;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ObserveScreenShotUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SnapPlayView extends RelativeLayout{
    public static final String TAG = "SnapPlayView";

    /**
     * Fraction of screen height used as the text view's top padding; on a 1920 px tall screen the
     * text starts 733 px down.
     */
    private static final float GOLD_SPLIT_RATE = 0.382f;


    //播放相关组件
    private SurfaceView videoSurface;
    private ImageView imageView;
    private TextView textView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;

    //倒计时相关组件
    private TextView lifeText;
    private ProgressSquareView2 progressSquareView;
    /**
     * One countdown per sender, keyed by the uid as a string; an entry exists from a snap's first
     * play until its timer reaches zero, and its presence is how playSnapList tells a first play
     * from a resumed one.
     */
    private HashMap<String, LifeTimer> timerMap = new HashMap<String, LifeTimer>();

    //截图相关组件
    private ObserveScreenShotUtil screenShotUtil = null;

    private boolean surfaceCreated;               //surface是否已创建，surface销毁时复位
    private boolean firstVideo;                   //列表首个是否为视频，用于播放整个列表时控制surface回调
    private ArrayList<WPSnap> tmpSnapList;        //用于surface未初始化时暂存阅后即焚列表
    /**
     * Holds either the decoded photo or a video's overlay image; recycleBitmap frees it before the
     * next snap is shown and when play stops.
     */
    private Bitmap imageBitmap = null;
    private SnapListView mSnapListView;
    private Context mContext;
    private Handler mHandler;

    /**
     * Snap now on screen, compared by identity in the timer callbacks so a timer for a snap no
     * longer shown does not touch the views or advance the list; null means nothing is playing.
     */
    private WPSnap curSnap;

    public void setViews(SnapListView mSnapListView) {
        this.mSnapListView = mSnapListView;
    }

    public SnapPlayView(Context context) {
        super(context);
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        curSnap = null;

        init();
    }

    public SnapPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        curSnap = null;
        init();
    }

    private void init(){
        // Inflates into this layout itself, so the findViewById calls in initViews resolve against
        // the inflated children and must come after this.
        LayoutInflater.from(mContext).inflate(R.layout.snap_list_lay_new_play_view,this);
        initViews();
        initEvents();
        initSurfaceView();
    }

    public HashMap<String, LifeTimer> getTimerMap() {
		return timerMap;
	}
    
    
    //--------------------------------------initView------------------------------------------------------------------//
    /**
     * 初始化图像播放视图
     */
    private void initViews(){
        imageView = (ImageView) findViewById(R.id.big_image_video_overlay);
        textView = (TextView) findViewById(R.id.big_image_text);

        //初始化倒计时组件
        lifeText = (TextView) findViewById(R.id.big_image_life_text);
        progressSquareView = (ProgressSquareView2) findViewById(R.id.big_image_life_circle);

        videoSurface = (SurfaceView) findViewById(R.id.big_image_video_surface);

        // Only the top padding changes; left, right and bottom keep the layout's values.
        int left = textView.getPaddingLeft();
        int top = (int) (ScreenUtil.getScreenHeight(mContext) * GOLD_SPLIT_RATE);
        int right = textView.getPaddingRight();
        int bottom = textView.getPaddingBottom();
        textView.setPadding(left, top, right, bottom);
    }

    /**
     * 初始化手势事件
     */
    private void initEvents(){
        setOnTouchListener(
            new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    // Masking folds multi-touch action codes so the pointer cases below match
                    // whichever pointer index moved.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            // Lifting the last finger, or a cancelled gesture, ends the whole
                            // session and hands pull-to-refresh back to the list.
                            stopPlay();
                            mSnapListView.restorePullRefresh();
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {
                            // A second finger lifting zeroes the current sender's countdown; the
                            // timer task sees life 0 on its next tick and advances, so play goes
                            // on to the next snap rather than stopping.
                            if( curSnap != null ) {
                                finishSnap(SnapManager.getUidBySnap(curSnap));
                                return true;
                            }
                            return false;
                        }
                    }
                    // Down events return true so this view keeps getting the rest of the gesture,
                    // including the up that stops play.
                    return true;
                }
            }
        );
    }

    //--------------------------------------surface------------------------------------------------------------------//
    private void initSurfaceView(){
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.i(TAG, "surfaceCreated");
                surfaceCreated = true;
                // Set only while startPlay has parked a list whose first snap is a video; calling
                // it again now passes its surface check.
                if (firstVideo){
                    LogUtil.d(TAG, "surfaceCreated , call playSnapList");
                    startPlay(tmpSnapList); //recall
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.i(TAG, "surfaceDestroyed");
                surfaceCreated = false;
                // The player draws on this surface, so it is released with it; the next
                // playSnapList builds a new one.
                releasePlayer();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
    }

    private void releasePlayer(){
        try {
            if(player!=null){
                // reset stops playback in any state; stop would throw after a playback error.
                player.reset();
                player.release();
                player = null;
            }
        }catch (Exception e){
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    /**
     * 设置播放器
     */
    private boolean setPlayer(String path){
        // Creates and synchronously prepares a player for the file, then sizes the surface to the
        // video's aspect ratio so the limiting side fills the screen; any exception is logged and
        // reported as false. Example: a 1280x720 video on a 1080x1920 screen gives rw 0.84 and rh
        // 2.67, so width is 1080 and height 607; a 720x1280 video gives equal ratios of 1.5 and
        // fills 1080x1920.
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDisplay(surfaceHolder);

            //设置路径
            player.setDataSource(path);
            player.prepare();


            int w = player.getVideoWidth();
            int h = player.getVideoHeight();
            int ws = ScreenUtil.getScreenWidth(mContext);
            int hs = ScreenUtil.getScreenHeight(mContext);
            float rw = ws/(1.0f*w);
            float rh = hs/(1.0f*h);
            LogUtil.i(TAG, "screenWidth="+ws+" screenHeight="+hs+" getVideoWidth="+w+" getVideoHeight="+h+" rw="+rw+" rh="+rh );

            //让视频宽或高充满屏幕
            int width = ws;
            int height = hs;
            if(rw < rh){
                width = ws;
                height = (int)(h*rw);
            }else {
                width = (int)(w*rh);
                height = hs;
            }

            LogUtil.i(TAG, "surfaceWidth=" + width + " surfaceHeight=" + height);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
            // Centering letterboxes whichever dimension does not fill the screen.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoSurface.setLayoutParams(layoutParams);
        }catch (Exception e){
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            return false;
        }
        return true;
    }
    //---------------------------------------播放控制--------------------------------------------------------------------//
    public void startPlay(ArrayList<WPSnap> snapList){
        // An empty list is ignored, leaving curSnap and any screenshot observer as they were.
        if (snapList.size() == 0) {
            return;
        }

        videoSurface.setVisibility(View.VISIBLE);

        WPSnap firstSnap = snapList.get(0);
        firstVideo = CameraResource.isVideo(firstSnap.getMediaType());
        // A video needs a created surface for the player's display, so the list is parked and
        // surfaceCreated calls startPlay again.
        if (firstVideo && !surfaceCreated) {
            tmpSnapList = snapList;
            return;
        }

        // Cleared so a later surface re-creation does not restart the list.
        firstVideo = false;
        playSnapList(snapList, 0);
        // The screenshot observer gets the sum of all view times, e.g. snaps of 5, 10 and 3 give
        // 18.
        int totalTime = 0;
        for(WPSnap snap :snapList){
            totalTime += snap.getViewTime();
        }
        screenShotUtil = new ObserveScreenShotUtil(mContext, totalTime, new ObserveScreenShotUtil.ScreenShotCallback(){
            @Override
            public void onScreenShotDown(){
                if (curSnap != null) {
                    // Reports the screenshot against whichever snap is on screen at that moment.
                    SnapHttpUtil.onSnapScreenShot(curSnap);
                }
            }
        });
        screenShotUtil.observeScreenShot();
	}

    public void stopPlay(){
        // Does nothing when no snap is playing, so a second up or cancel has no further effect.
        if (curSnap != null) {
            imageView.setVisibility(GONE);
            recycleBitmap();

            // Countdown timers are not cancelled here; they keep ticking and still report each
            // second and the final time-up, but with curSnap null they skip the views and do not
            // advance the list.
            screenShotUtil.unObserveScreenShot();
            videoSurface.setVisibility(INVISIBLE);
            mSnapListView.stopPlay();

            curSnap = null;
        }
    }

    private void finishSnap(int senderUid){
        // Key is built the same way as getTimerKey, so it reaches that sender's entry.
        LifeTimer lifeTimer = timerMap.get(""+senderUid);
        if( lifeTimer != null ){
            lifeTimer.life = 0;
        }
    }




    //--------------------------------------定时器控制------------------------------------------------------------------//
    private LifeTimer getLifeTimer(WPSnap snap) {
        return timerMap.get(getTimerKey(snap));
    }

    private String getTimerKey(WPSnap snap){
        return "" + SnapManager.getUidBySnap(snap);
    }

    /**
     * 播放阅后即焚列表
     */
    private void playSnapList(ArrayList<WPSnap> snapList, int index){
        WPSnap snap = snapList.get(index);
        curSnap = snap;
        LifeTimer lifeTimer = getLifeTimer(snap);
        boolean firstPlay = lifeTimer == null;

        // Clears the previous snap's progress, bitmap and player before the next one, whatever its
        // type.
        progressSquareView.reset();
        recycleBitmap();
        releasePlayer();
        if (CameraResource.isText(snap.getMediaType())){
            playSnapText(snap);
        }else if (CameraResource.isPhoto(snap.getMediaType())){
            playSnapImage(snap);
        }else {
            int seek = 0;
            if (!firstPlay){
                // Video resumes at the time already used: viewTime 10 with life 6 left seeks to
                // 4000 ms; text and photos have no position to resume.
                seek = 1000 * (snap.getViewTime() - lifeTimer.life);
            }
            playSnapVideo(snap, seek);	//video
        }

        // Viewed is reported and a timer started only on first play, so resuming never resets the
        // countdown.
        if (firstPlay){
            SnapHttpUtil.onSnapViewed(snap);
            initTimer(index, snapList);
        }
    }

    private void recycleBitmap(){
        // Returns early on null or an already recycled bitmap, so it can run before every snap.
        if( imageBitmap == null || imageBitmap.isRecycled() ) return;

        imageView.setImageResource(0);
        imageView.setVisibility(GONE);
        BitmapUtil.recycleBitmap(imageBitmap);
        imageBitmap = null;
    }

    /**
     * 播放阅后即焚文字
     */
    private void playSnapText(WPSnap snap){
        imageView.setVisibility(GONE);
        textView.setText(snap.getTextContent());
        textView.setTextSize(snap.getTextFontSize());
        textView.setVisibility(VISIBLE);
    }

    /**
     * 播放阅后即焚图片
     */
    private void playSnapImage(WPSnap snap){
        textView.setVisibility(GONE);

        imageBitmap = BitmapUtil.safeDecodeBitmapFromFile(snap.getMediaLocalUrl());
        // On a decode failure only a toast is shown; the countdown still runs and the snap expires
        // on schedule.
        if (imageBitmap == null){
            ToastHelper.show("播放出错");
            return;
        }
        imageView.setImageBitmap(imageBitmap);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * 播放阅后即焚视频
     */
    private void playSnapVideo(WPSnap snap, int seek){
        LogUtil.d(TAG, "playSnapVideo");

        // init
        textView.setVisibility(GONE);
        imageView.setVisibility(GONE);

        String localUrl = snap.getMediaLocalUrl();
        // When the player cannot be prepared, the toast says whether the file is missing or
        // unreadable; the countdown continues either way.
        if( !setPlayer(localUrl) ) {
            File f = new File(localUrl);
            boolean bExist = f.exists();
            ToastHelper.debugShow("视频文件" + (bExist ? "已损坏" : "不存在"));
            return;
        }

        if (seek != 0 ){
            player.seekTo(seek);
        }
        player.start();

        String overlayLocalUrl = snap.getOverlayLocalUrl();
        // The overlay sits over the video on a transparent background; an empty path means there
        // is none.
        if( !"".equals(overlayLocalUrl) ) {
            imageBitmap = BitmapUtil.safeDecodeBitmapFromFile(snap.getOverlayLocalUrl());
            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * The timer starts with the full view time, takes now as the start of the first second, and
     * ticks every 50 ms from now on the Timer's own thread.
     */
    private void initTimer(int index, ArrayList<WPSnap> snapList){
        long curTime = System.currentTimeMillis();

        //对于第一次播放的阅后即焚，生成之
        WPSnap snap = snapList.get(index);
        LifeTimer lifeTimer = new LifeTimer();
        timerMap.put(getTimerKey(snap), lifeTimer);


        lifeTimer.timer = new Timer();
        lifeTimer.life = snap.getViewTime();
        lifeTimer.lastTimeStamp = curTime;
        lifeTimer.timer.schedule(new SnapTimerTask(index, snapList, lifeTimer), 0, 50);
    }


    private void onSnapTimeUp(int index, ArrayList<WPSnap> snapList){
        WPSnap snap = snapList.get(index);

        SnapManager.getInstance().onSnapTimerUp(snap);
        // Advances only while this snap is still on screen, so a timer for a stopped or skipped
        // snap just reports time-up.
        if (curSnap == snap){
            if (index + 1 < snapList.size()){
                playSnapList(snapList, index + 1);
            }else {
                // 播放列表播放完
                stopPlay();
            }
        }
    }

    /**
     * 更新倒计时等
     * @param index
     * @param snapList
     */
    private void updateProgressAndText(int index, ArrayList<WPSnap> snapList, LifeTimer lifeTimer) {
        WPSnap snap = snapList.get(index);
        long curTimeStamp = System.currentTimeMillis();

        // Elapsed ms is the whole seconds already used plus ms since the last one; e.g. viewTime
        // 10, life 7 and 400 ms since lastTimeStamp give 3400 of 10000, a degree of 122.
        long disappearTimeDiff = (snap.getViewTime() - lifeTimer.life) * 1000 + curTimeStamp - lifeTimer.lastTimeStamp;
        long totalTimeDiff = snap.getViewTime() * 1000;
        int degree = (int) (360 * disappearTimeDiff / totalTimeDiff);

        // 更新倒计时组件
        if (curSnap == snap) {
            progressSquareView.setDegree(degree);
        }

        if (curSnap == snap) {
            int life = 0;
            // Shown remaining time is the current life plus every later snap's full view time;
            // life 4 followed by snaps of 5 and 3 shows 12, and a total of 1000 or more shows
            // "...".
            for (int i = index + 1; i < snapList.size(); i++ ){
                life += snapList.get(i).getViewTime();
            }
            life += lifeTimer.life;

            final String strLife = life >= 1000 ? "..." : "" + life;
            // Posts only when the text differs, so 50 ms ticks do not post the same value over and
            // over.
            if( !lifeText.getText().equals(strLife) ) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lifeText.setText(strLife);
                    }
                });
            }
        }

        // Life drops one whole second each time a full second has passed since lastTimeStamp,
        // clamped at zero so the zero check in run fires; the list's onSnapTimeChange is then
        // called on the main thread.
        if( curTimeStamp - lifeTimer.lastTimeStamp >= 1000 ) {
            lifeTimer.lastTimeStamp = curTimeStamp;
            lifeTimer.life = Math.max(0, lifeTimer.life - 1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSnapListView.onSnapTimeChange();
                }
            });
        }
    }

    /**
     * ***********************************************************************************************************
     *  SnapTimer
     *  用于更新倒计时组件、剩余数字等。
     *  表示一个阅后即焚播放过程，倒计时结束后移除计时器并通知播放结束
     *************************************************************************************************************
     */
    class SnapTimerTask extends TimerTask {
        /**
         * Key is captured at construction so the main-thread removal targets this sender's entry.
         */
        private String timerKey;
        private int index;
        private ArrayList<WPSnap> snapList;
        private LifeTimer lifeTimer;

        public SnapTimerTask(int index, ArrayList<WPSnap> snapList, LifeTimer lifeTimer) {
        	WPSnap snap = snapList.get(index);
            this.index = index;
            this.snapList = snapList;
            this.timerKey = getTimerKey(snap);
            this.lifeTimer = lifeTimer;
        }

        @Override
        public void run() {
            // The timer is cancelled here and removed on the main thread before time-up is
            // handled, so replaying this sender starts a fresh timer. finishSnap ends a snap by
            // setting life to 0, which is caught here.
            if (lifeTimer.life == 0){
                lifeTimer.timer.cancel();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerMap.remove(timerKey);
                        onSnapTimeUp(index, snapList);
                    }
                });
            } else{
                updateProgressAndText(index, snapList, lifeTimer);
            }
        }
    }



}
