/*
 * Records camera video with sound to a fixed file path, using a MediaRecorder bound to a Camera
 * the caller already opened. startRecord unlocks the camera, configures and starts the recorder,
 * and returns a status code. stopRecord stops it, deletes the file if stopping fails, and calls
 * the release step on both outcomes, which relocks the camera. Below API 16 the recorder also
 * takes the preview surface, which is enlarged to cover the screen while recording and shrunk to
 * 1x1 afterwards.
 */
package com.talvavia.fun.helper.media;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.io.File;

public class WPVideoRecorder {
    private static final String TAG = WPVideoRecorder.class.getName();

    // 录制失败：权限不足
    public static final int START_RECORD_PERMISSION = 1;
    // 录制失败：硬件占用
    public static final int START_RECORD_FAILED = 2;
    // 录制成功
    public static final int START_RECORD_SUCCESS = 3;
    // 停止录像成功
    public static final int STOP_RECORD_SUCCESS = 4;
    // 停止录像失败
    public static final int STOP_RECORD_FAILED = 5;


    private MediaRecorder mRecorder;
    private Camera mCamera;
    private String mVideoPath;
    private SurfaceView surfaceView;

    public WPVideoRecorder(Camera camera, String videoFilePath) {
        mCamera = camera;
        mVideoPath = videoFilePath;

        // Creates the parent folders of the output file up front so that setOutputFile later has a
        // directory to write into.
        FileUtil.makeDirs(new File(mVideoPath).getParentFile());
    }

    public int startRecord(Camera.Size videoSize, int orientation, SurfaceView surfaceView) {

        int status;
        // 启动录制
        try {
            LogUtil.i(TAG, "start record, video size ->" + videoSize.width + "," + videoSize.height);
            this.surfaceView = surfaceView;

            mRecorder = new MediaRecorder();
            // The camera must be unlocked before setCamera so the recorder can use it;
            // releaseMediaRecorder locks it back.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Sources must be set before setProfile. The low-quality profile only supplies
            // defaults; size, 30 fps, 1.5 Mbit/s, AAC and H.264 replace its values.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

            profile.videoFrameWidth = videoSize.width;
            profile.videoFrameHeight = videoSize.height;
            profile.videoFrameRate = 30;
            profile.videoBitRate = 1500000;
            profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            profile.videoCodec = MediaRecorder.VideoEncoder.H264;

            mRecorder.setProfile(profile);
            // A rotation hint in degrees stored in the file for players; the frames themselves are
            // not rotated.
            mRecorder.setOrientationHint(orientation);

            // 设置输出路径
            mRecorder.setOutputFile(mVideoPath);

            // 设置输出位置
            setRecordDisplay(mRecorder, surfaceView);

            // 开始录制
            mRecorder.prepare();
            mRecorder.start();

            // 设置预览SurfaceView
            showRecordSurface(surfaceView, videoSize);
            LogUtil.i(TAG, "start record success");
            status = START_RECORD_SUCCESS;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            // Any RuntimeException, including those thrown when the camera or microphone is
            // refused, is reported as START_RECORD_PERMISSION; checked exceptions such as an
            // IOException from prepare() become START_RECORD_FAILED.
            status = START_RECORD_PERMISSION;
            releaseMediaRecorder();
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            status = START_RECORD_FAILED;
            releaseMediaRecorder();
        }

        return status;
    }

    /**
     * 释放多媒体创建器 、 回复预览相机界面
     */
    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            // The camera is relocked only after the recorder is released; an exception on the way
            // skips the lock and is only logged.
            try {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                // 重新锁定相机，恢复预览
                mCamera.lock();
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
            }
        }
    }

    // 关闭录像
    public int stopRecord() {
        LogUtil.i(TAG, "start stop record");

        int status;
        // 恢复预览SurfaceView
        hideRecordSurface(surfaceView);

        // The surface is shrunk before stopping. If startRecord failed, stop() throws here and the
        // call ends in STOP_RECORD_FAILED.
        try {
            // 停止录像
            mRecorder.stop();
            // 释放多媒体创建器 、 回复预览相机界面
            releaseMediaRecorder();
            LogUtil.i(TAG, "end stop record");
            status = STOP_RECORD_SUCCESS;
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));

            releaseMediaRecorder();

            // A failed stop deletes the output file rather than keeping it.
            FileUtil.safeDeleteFile(new File(mVideoPath));
            status = STOP_RECORD_FAILED;
        }

        return status;
    }

    /**
     * 设置录像输出
     */
    private static void setRecordDisplay(MediaRecorder recorder, SurfaceView surfaceView) {
        // Only below API 16 is the preview surface handed to the recorder; newer versions skip it.
        if (Build.VERSION.SDK_INT < 16) {
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        }
    }

    /**
     * 显示录像画面
     */
    private static void showRecordSurface(final SurfaceView surfaceView, final Camera.Size videoSize) {

        if (Build.VERSION.SDK_INT < 16) {
            surfaceView.post(new Runnable() {
                public void run() {
                    int tmpWidth = 0, tmpHeight = 0;

                    int screenWidth = ScreenUtil.getScreenWidth(surfaceView.getContext());
                    int screenHeight = ScreenUtil.getScreenHeight(surfaceView.getContext());

                    // 限定画面宽度
                    tmpHeight = screenHeight;
                    // The view is made screen-high with the video's aspect ratio, taking the
                    // camera size as landscape. It is widened to at least the screen width and
                    // centered with negative margins. E.g. a 640x480 video on a 1080x1920 screen
                    // gives a width of 480*1920/640 = 1440 and margins of (1080-1440)/2 = -180.
                    tmpWidth = videoSize.height * tmpHeight / videoSize.width;
                    if (tmpWidth < screenWidth) {
                        tmpWidth = screenWidth;
                    }

                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(tmpWidth, tmpHeight);
                    ll.setMargins((screenWidth - tmpWidth) / 2, 0, (screenWidth - tmpWidth) / 2, 0);

                    surfaceView.setLayoutParams(ll);
                }
            });
        }
    }

    /**
     * 恢复预览画面
     */
    private static void hideRecordSurface(SurfaceView surfaceView) {
        if (Build.VERSION.SDK_INT < 16) {
            // Shrinks the preview to 1x1 below API 16; newer versions leave the layout unchanged.
            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        }
    }
}
