/*
 * Records a short video from the shared TextureCamera onto a surface view while a bar grows across
 * the screen to show elapsed time. startRecord stops the preview, builds a random output path and
 * starts a WPVideoRecorder. stopRecord ends it and either releases the camera or restores the
 * preview. The isRecording flag turns out-of-order calls into a false return, and both calls must
 * run on the main thread. When the bar reaches full width the RecordTimeUpCallback is told, but
 * the view does not stop recording on its own.
 */
package com.talvavia.fun.module.cameraview;

import android.animation.IntEvaluator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.media.WPVideoRecorder;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.RandomUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ThreadUtil;
import com.talvavia.fun.utils.ToastHelper;

public class RecordVideoView extends RelativeLayout {
    public static final String TAG = RecordVideoView.class.getName();
    private SurfaceView mSurfaceVideo;

    private WPVideoRecorder videoRecorder;
    private Context mContext;
    private ValueAnimator lineAnim;
    /**
     * Set by casting the constructor's context, so this view can only be built inside
     * MainActivity. It is used to swap the center tab background.
     */
    private MainActivity mainActivity;
    private boolean isRecording = false;
    /**
     * Assigned before the recorder starts, so it holds the last attempted path even when that
     * start failed.
     */
    private String videoPath;
    private ImageView recordingAnimImage;
    private RecordTimeUpCallback recordTimeUpCallback;

    /**
     * Ten seconds in milliseconds, used as the animator's duration.
     */
    private static final int MAX_RECORD_TIME = 1000 * 10;
    private static final String RECORD_FAILED_TIP = "录制时间太短～";


    public interface RecordTimeUpCallback{
        void onTimeUp();
    }

    public void setRecordTimeUpCallback(RecordTimeUpCallback callback){
        recordTimeUpCallback = callback;
    }


    public RecordVideoView(Context context) {
        super(context);
        this.mContext = context;
        this.mainActivity = (com.talvavia.fun.module.main.MainActivity) mContext;
        init();
    }

    public RecordVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mainActivity = (com.talvavia.fun.module.main.MainActivity) mContext;
        init();
    }

    private void init(){
        LayoutInflater.from(mContext).inflate(R.layout.record_lay, this);

        mSurfaceVideo = (SurfaceView) findViewById(R.id.camera_surface_video);
        // A transparent format with media-overlay Z order puts this surface above ordinary surface
        // views while letting unused pixels show through.
        mSurfaceVideo.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mSurfaceVideo.setZOrderMediaOverlay(true);

        recordingAnimImage = (ImageView) findViewById(R.id.camera_recording_anim_image);

    }

    public String getVideoPath(){
        return videoPath;
    }

    public boolean isRecording(){
        return isRecording;
    }

    public boolean startRecord(){
        ThreadUtil.assertMainThread();
        boolean result;
        if(isRecording){
            LogUtil.e(TAG , "startRecord , isRecording");
            result = false;
        }else {

            // The preview is stopped before the camera is handed to the recorder.
            TextureCamera.getInstance().stopPreview();
            Camera camera = TextureCamera.getInstance().getCamera();
            boolean isFrontFacing = TextureCamera.getInstance().isFacingFront();

            // The name is storyBaseUri + "video_" + a random string + "_front" for the front
            // camera, or "_bak" otherwise.
            videoPath = FileConfig.storyBaseUri + "video_" + RandomUtil.getRandomString() + (isFrontFacing ? "_front" : "_bak");
            videoRecorder = new WPVideoRecorder(camera , videoPath);
            Camera.Size  size = TextureCamera.getInstance().getVideoSize();
            int rotateDegree = TextureCamera.getInstance().getRotateDegree();
            int ret = videoRecorder.startRecord(size, rotateDegree, mSurfaceVideo);
            // A permission failure shows the microphone dialog instead of the short-recording
            // toast. Both failure kinds restore the preview and leave isRecording false.
            if (ret == WPVideoRecorder.START_RECORD_PERMISSION) {
                PermissionDialogHelper.showAudioNotAllowedDialog(mContext);
                result = onRecordFailed(false);
            } else if (ret == WPVideoRecorder.START_RECORD_FAILED) {
                result = onRecordFailed(true);
            } else {
                isRecording = true;
                startRecordingAnim();
                mainActivity.setTabCenterImageBackground(R.drawable.tab_camera_recording_press);
                result = true;
            }
        }
        return result;

    }



    public boolean stopRecord(){
        ThreadUtil.assertMainThread();
        boolean result;
        if(!isRecording){
            LogUtil.e(TAG , "startRecord , isRecording");
            result = false;
        }else {
            // The flag, tab background and bar are reset before the recorder stops, so they end up
            // idle even if stopping fails.
            isRecording = false;
            mainActivity.setTabCenterImageBackground(R.drawable.tab_camera_press);
            stopRecordingAnim();

            int ret = videoRecorder.stopRecord();
            // 录制时间太短
            if(ret == WPVideoRecorder.STOP_RECORD_FAILED){
                result = onRecordFailed(true);
            }else{
                // Only a successful stop releases the camera; the failure branch resets the
                // preview instead.
                TextureCamera.getInstance().release();
                result = true;
            }
        }
        return result;
    }

    /**
     * Always returns false, so callers assign its result directly as their own return value.
     */
    private boolean onRecordFailed(boolean shouldShowTip){
        if(shouldShowTip){
            ToastHelper.show(RECORD_FAILED_TIP);
        }
        TextureCamera.getInstance().resetPreview();
        return false;
    }


    class RecordAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private IntEvaluator mEvaluator = new IntEvaluator();

        final int start;
        final int end;
        RecordAnimatorUpdateListener(){
            start = 0;
            // The bar's width range runs from 0 to the screen width, which is read again each time
            // recording starts.
            int screenWidth = ScreenUtil.getScreenWidth(mContext);
            end = screenWidth;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            int animValue = (Integer) valueAnimator.getAnimatedValue();
            // The animator counts 0 to 5000 over 10000 ms, so dividing by 5000 gives 0 to 1. For
            // example, at 5000 ms the value is 2500 and the fraction is 0.5, so on a 1080 px
            // screen the bar is 540 px wide.
            float fraction = animValue / (MAX_RECORD_TIME / 2.0f);
            recordingAnimImage.getLayoutParams().width = mEvaluator.evaluate(fraction, start, end);
            recordingAnimImage.requestLayout();

            // The final value 5000 divides to exactly 1.0, so this branch runs only when the
            // animation completes.
            if (fraction == 1) {
                recordingAnimImage.setVisibility(View.GONE);
                if(recordTimeUpCallback != null){
                    recordTimeUpCallback.onTimeUp();
                }
            }
        }
    }

    private void startRecordingAnim(){
        lineAnim = ValueAnimator.ofInt(0, MAX_RECORD_TIME / 2);
        lineAnim.addUpdateListener(new RecordAnimatorUpdateListener());
        lineAnim.setInterpolator(new LinearInterpolator());
        recordingAnimImage.setVisibility(View.VISIBLE);
        lineAnim.setDuration(MAX_RECORD_TIME).start();
    }

    private void stopRecordingAnim(){
        // Cancelling stops further updates, so a manual stop does not reach the time-up branch.
        recordingAnimImage.setVisibility(View.GONE);
        if (lineAnim != null) {
            lineAnim.cancel();
        }
    }

}
