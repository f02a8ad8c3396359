/*
 * Wraps the legacy android.hardware.Camera API in a process-wide singleton. It opens a front or
 * back camera, picks preview and video sizes that match the screen ratio, shows the preview on a
 * TextureView, and captures stills by copying the TextureView's current frame. The expected order
 * is setContext with an Activity, then open, then startPreview. release, resetPreview, stopPreview
 * and reStartPreview move between these states, which are tracked by whether mCamera is null and
 * by isPreview. open chooses previewSize before videoSize and sets findExpandedPreviewSize, which
 * later decides whether startPreview widens the texture and how captured bitmaps are processed.
 * Tap-to-focus maps screen touches into the camera's -1000..1000 area coordinates.
 */
package com.talvavia.fun.module.cameraview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Looper;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.media.WPAudioPlayer;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TextureCamera {
    private final static String TAG = "TextureCamera";

    /**
     * Single shared instance created lazily by getInstance; every caller shares the same mCamera,
     * flags and stored texture.
     */
    private static TextureCamera mInstance = null;
    private Camera mCamera = null;
    private Context mContext = null;

    //width:height
    private Size previewSize;
    private Size videoSize;

    private int screenWidth;
    private int screenHeight;

    /**
     * Rotation passed to setDisplayOrientation; stays 90 until getDisplayOrientation runs in open,
     * and open forces 90 again when it falls back to the default camera.
     */
    private int rotateDegree = 90;

    //0：后置，1：前置；-1 表示尚未找到对应摄像头
    private int frontCameraIndex = -1;
    private int backCameraIndex = -1;

    /**
     * Which camera open should try; open overwrites it with false when it ends up on the back or
     * default camera, so read it after open to know which facing is in use.
     */
    private boolean isFrontCamera = true;

    /**
     * True only between a successful startPreview or reStartPreview and the next successful
     * stopPreview; the preview methods and focusOnTouch use it as a guard so repeated calls do
     * nothing.
     */
    private boolean isPreview = false;

    /**
     * Written by the UI thread and by the focus Timer thread; focusOnTouch returns early while it
     * is true.
     */
    private boolean isFocusing = false;

    /**
     * Remembered flash choice; setFlash stores it even with no camera open so open can apply it,
     * and takePicture reads it to choose its capture path.
     */
    private boolean isFlashOn = false;

    /**
     * Set by findProperPreviewSize: true when the chosen preview ratio is wider than the screen
     * ratio so the texture must be enlarged, false for a near-exact match or the camera's current
     * size.
     */
    private boolean findExpandedPreviewSize = false;

    //创建降序比较器
    private Comparator<Size> comparator = new Comparator<Size>() {
        @Override
        public int compare(Size o1, Size o2) {
            int a = o1.height * o1.width;
            int b = o2.height * o2.width;
            if (a < b) {
                return 1;
            } else if (a > b) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
    *   private view reference
    * */
    private TextureView meizuTexture = null;
    private SurfaceTexture  meizuSurfaceTexture = null;


    /**
     * Camera ids are looked up once here, so the front and back indices stay fixed for the life of
     * the singleton.
     */
    private TextureCamera () {
        //获取摄像头
        findCamera();
    }

    public static TextureCamera getInstance () {
        if (mInstance == null) {
            mInstance = new TextureCamera();
        }
        return mInstance;
    }

    /**
     * Must be called before open: the screen size feeds every size search and tap mapping, and
     * getDisplayOrientation and takePicture cast this context to Activity.
     */
    public void setContext (Context context) {
        mContext = context;
        screenWidth = ScreenUtil.getScreenWidth(mContext);
        screenHeight = ScreenUtil.getScreenHeight(mContext);
    }

    public Camera getCamera () {
        return mCamera;
    }

    public Size getPreviewSize () {
        return previewSize;
    }

    public Size getVideoSize () {
        return videoSize;
    }

    public void setFacingFront (boolean isFront) {
        this.isFrontCamera = isFront;
    }

    public boolean isFacingFront () {
        return this.isFrontCamera;
    }

    public boolean isPreview () {
        return isPreview;
    }

    public int getCameraNum () {
        return Camera.getNumberOfCameras();
    }

    /**
     * Does nothing if a camera is already open. A failure while opening leaves mCamera null and
     * skips configuration; a failure while configuring is only logged and the camera stays open.
     */
    public void open () {
        if (mCamera == null) {
            try {
                if (isFrontCamera && frontCameraIndex != -1) {
                    mCamera = Camera.open(frontCameraIndex);
                    rotateDegree = getDisplayOrientation(frontCameraIndex, mContext);
                } else if (!isFrontCamera && backCameraIndex != -1) {
                    mCamera = Camera.open();
                    rotateDegree = getDisplayOrientation(backCameraIndex, mContext);
                    isFrontCamera = false;
                } else {
                    //找不到对应摄像头时使用默认摄像头
                    mCamera = Camera.open();
                    // No matching camera id is known here, so the sensor orientation is not
                    // queried and a fixed 90 degrees is used.
                    rotateDegree = 90;
                    isFrontCamera = false;
                }

            } catch (Exception e) {
                mCamera = null;
                LogUtil.e("Error", LogUtil.getExceptionString(e));
                return;
            }

            try {
                //设置预览方向
                mCamera.setDisplayOrientation(rotateDegree);
                //设置分辨率
                Parameters params = mCamera.getParameters();
                // previewAdjustSize and setAutoFocus fill the same Parameters object, so size and
                // focus mode are written together by the single setParameters call below.
                previewAdjustSize(params);
                //自动聚焦
                setAutoFocus(params);
                // setFlash reads fresh parameters from the camera and writes them again, so it
                // must run after this call or it would overwrite the size and focus settings.
                mCamera.setParameters(params);

                //设置闪光灯
                setFlash(this.isFlashOn);
            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }
    }

    /**
     * Adds 180 degrees for the front camera unless MainActivity.checkIsMeizu() is true; e.g. a
     * front camera at 90 yields (90 + 180) % 360 = 270, while the back camera returns rotateDegree
     * unchanged.
     */
    public int getRotateDegree () {
        LogUtil.d("CameraDemo", "rotate degree-->" + rotateDegree);
        return isFrontCamera && (!MainActivity.checkIsMeizu()) ? (rotateDegree + 180) % 360 : rotateDegree;
    }

    /*
    * 获取图像采集方向 通过编辑这个值，可以调整图像预览方向的角度
    *
    * */
    private int getDisplayOrientation(int cameraId, Context context) {
        // Combines the display rotation with the sensor mounting angle from CameraInfo; a context
        // that is not an Activity makes this cast throw ClassCastException.
        Activity activity = (Activity) context;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        // Front camera: add the angles, then negate modulo 360 to undo the mirror; e.g.
        // orientation 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90. Back camera:
        // subtract, adding 360 to stay non-negative; e.g. orientation 90 at ROTATION_90 gives (90
        // - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // The result is both stored in rotateDegree and returned.
        rotateDegree = result;
        return result;
    }

    /*
    * 获取摄像头
    * */
    private void findCamera () {
        // Keeps the first id of each facing, since an index is only set while it is still -1. With
        // no cameras both stay -1 and open falls back to Camera.open().
        CameraInfo cameraInfo = new CameraInfo();
        int num = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < num; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraIndex == -1) {
                frontCameraIndex = camIdx;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraIndex == -1) {
                backCameraIndex = camIdx;
            }
        }
    }

    /*
  * start surface preview holder
  * */
    public void startPreview (TextureView texture, SurfaceTexture surfaceTexture) {
        // Requires a successful open; a call while already previewing is ignored, so the stored
        // texture is not replaced.
        if (mCamera == null) {
            LogUtil.d(TAG, "startPreview : camera is null , return");
            return;
        }

        if (isPreview) {
            LogUtil.d(TAG, "startPreview : is preview , return");
            return;
        }

        // Stored before the try, so they are kept even if starting the preview fails.
        this.meizuTexture = texture;
        this.meizuSurfaceTexture = surfaceTexture;
        try {
            // The layout change is posted to the main thread, so it may apply after startPreview
            // has returned.
            adjustTextureSize(texture);
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "start preview exception --> " + LogUtil.getExceptionString(e));
        }

        LogUtil.d(TAG, "startPreview ok");
        ToastHelper.debugShow("start preview ok !!!");
    }

    /**
     * Resumes the preview on the texture already attached to the camera, e.g. after takePicture
     * stopped it; unlike startPreview it does not touch the texture or layout.
     */
    public void reStartPreview () {
        if (isPreview || mCamera == null)
            return;

        try {
            mCamera.startPreview();
            isPreview = true;
            LogUtil.d(TAG, "restartPreview ok");
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        }
    }

    /**
     * If stopPreview throws, isPreview stays true.
     */
    public void stopPreview () {
        if (!isPreview || mCamera == null)
            return;

        try {
            mCamera.stopPreview();
            isPreview = false;
            LogUtil.d(TAG, "stopPreview ok");
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    /*
    * release surface holder
    * */
    public void release () {
        // Stops the preview first so isPreview is false afterwards; mCamera becomes null only when
        // release succeeds, which is what lets open create a new camera.
        if (mCamera != null) {
            //判断是否在预览
            if (isPreview) {
                stopPreview();
            }
            //释放摄像头
            try {
                // Removes any preview frame callback before the camera is released.
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                LogUtil.d(TAG, "release ok");
            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
            ToastHelper.debugShow("release camera ok !!!");
        }
    }

    /**
     * Full cycle on the stored texture: release closes the camera, open reapplies size, focus and
     * flash, and startPreview reattaches the last TextureView and SurfaceTexture passed to it.
     */
    public void resetPreview () {
        release();

        open();

        startPreview(meizuTexture, meizuSurfaceTexture);
    }


    private void clickSound (View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
    }

    public interface TakeCallback {
        void onTake(Bitmap bitmap);
    }

    /**
     * Captures by reading the TextureView's pixels, stopping the preview first on every path so
     * the frame on screen stays frozen. Flash on with the front camera calls
     * BrightHelper.flashLight on R.id.camera_record_view and reads the frame 300 ms later on the
     * main looper; flash on with the back camera waits for one autofocus callback; flash off
     * captures at once. With no camera open nothing happens, and the callback may receive null.
     */
    public void takePicture (final TakeCallback callback, final TextureView textureView) {
        LogUtil.d(TAG, "start take picture");
        if (mCamera != null) {

            if (isFlashOn) {

                //如果是前置摄像头则开启闪光，以便于自拍
                if (isFrontCamera) {
                    final View v = ((Activity) mContext).findViewById(R.id.camera_record_view);
                    BrightHelper.flashLight((Activity) mContext, v);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            stopPreview();
                            clickSound(textureView);
                            callback.onTake(getTakeBitmap(textureView));
                        }
                    };

                    handler.postDelayed(runnable, 300);

                } else {
                    // The success flag is ignored; the picture is taken whether or not focus
                    // succeeded.
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus (boolean b, Camera camera) {
                            stopPreview();
                            clickSound(textureView);
                            callback.onTake(getTakeBitmap(textureView));
                        }
                    });
                }
            } else {
                clickSound(textureView);
                stopPreview();
                callback.onTake(getTakeBitmap(textureView));
            }
        }

    }

    /**
     * Returns null on OutOfMemoryError or when the TextureView yields no bitmap. With an expanded
     * preview the texture is wider than the screen, so the bitmap goes to
     * BitmapUtil.getScaledSampledBitmap with the screen width/height ratio; otherwise only to
     * BitmapUtil.getSampledBitmap.
     */
    private Bitmap getTakeBitmap (TextureView textureView) {
        Bitmap bitmap = null;

        try {
            bitmap = textureView.getBitmap();
        } catch (java.lang.OutOfMemoryError error) {
            LogUtil.e(TAG, "out of memory error");
            ToastHelper.debugShow("OOM , 拍照失败！");
            return null;
        }

        if (bitmap == null) {
            LogUtil.e(TAG, "getTextureBitmap return null");
            return bitmap;
        }

        if (findExpandedPreviewSize) {
            final float screenRate = (float) screenWidth / (float) screenHeight;
            bitmap = BitmapUtil.getScaledSampledBitmap(bitmap, screenRate, true);
        } else {
            bitmap = BitmapUtil.getSampledBitmap(bitmap, true);
        }

        return bitmap;
    }

    /*
    * 设置自动聚焦
    * FOCUS_MODE_CONTINUOUS_PICTURE：当前取景场景中同时有移动的或者静止的对象。此模式下，会尽可能快速地聚焦。当聚焦达到最佳时，会继续进行再优化，以得到最快速和精确的聚焦效果。
    * */
    private void setAutoFocus (final Camera.Parameters param) {
        // Prefers continuous-picture, falls back to auto, and leaves the current mode when neither
        // is listed or the list is null or empty.
        List<String> focusModes = param.getSupportedFocusModes();
        if (focusModes == null || focusModes.size() == 0)
            return;

        if (focusModes.contains("continuous-picture")) {
            LogUtil.d(TAG, "focus continuous picture");
            param.setFocusMode("continuous-picture");
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            LogUtil.d(TAG, "focus auto");
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * previewSize must be chosen first, because findProperVideoSize returns it when nothing else
     * fits. Only the preview size is written to param; videoSize is just stored for getVideoSize.
     */
    private void previewAdjustSize (final Camera.Parameters param) {
        previewSize = findProperPreviewSize(param);
        videoSize = findProperVideoSize(param);

        param.setPreviewSize(previewSize.width, previewSize.height);

        LogUtil.d(TAG, "screen size-->" + screenWidth + "," + screenHeight + "," + screenWidth * 1.0 / screenHeight);
        LogUtil.d(TAG, "preview size-->" + previewSize.width + "," + previewSize.height + "," + previewSize.height * 1.0 / previewSize.width);
        LogUtil.d(TAG, "video size-->" + videoSize.width + "," + videoSize.height + "," + videoSize.height * 1.0 / videoSize.width);

    }

    /**
     * if preview size is expanded to full screen, set the layout params of texture
     * @param texture
     */
    private void adjustTextureSize (final TextureView texture) {

        // Only an expanded preview needs a wider texture; otherwise the layout is left as it is.
        if (!findExpandedPreviewSize) {
            LogUtil.i(TAG, "! findExpandedPreviewSize , return");
            return;
        }

        // Scales the preview so its long side equals the screen height and uses the scaled short
        // side as texture width; e.g. 1280x720 on a 1080x2160 screen gives 720 * 2160 / 1280 =
        // 1215, and each margin is (1080 - 1215) / 2 = -67, centring a texture wider than the
        // screen. Multiplying before dividing keeps integer precision.
        final int newPreviewHeight = previewSize.height * screenHeight / previewSize.width;

        // LinearLayout.LayoutParams, so the texture's parent is expected to be a LinearLayout.
        final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(newPreviewHeight, screenHeight);
        ll.setMargins((screenWidth - newPreviewHeight) / 2, 0, (screenWidth - newPreviewHeight) / 2, 0);

        // Posted to the main looper so the layout change runs on the UI thread whichever thread
        // calls startPreview.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "set texture layout params");
                texture.setLayoutParams(ll);
            }
        };
        handler.post(runnable);

    }

    /**
     * 查找合适的预览分辨率，优先找能够充满全屏的分辨率
     * @param parameters
     */
    private Size findProperPreviewSize (Parameters parameters) {
        // Sorted in place, largest first, so each pass returns the largest qualifying size.
        List<Size> supportedPreviewResolutions = parameters.getSupportedPreviewSizes();

        //按像素数降序排序
        Collections.sort(supportedPreviewResolutions, comparator);

        // The first four passes only consider sizes of 921,600 to 2,457,600 pixels. A size's
        // height/width is compared with the screen's width/height, so the camera size is treated
        // with its axes swapped relative to the screen.
        int MAX_PREVIEW_PIXELS = 1280 * 1920;
        int MIN_PREVIEW_PIXELS = 720 * 1280;
        double tolerance = 0.;

        double screenRadio = screenWidth * 1.0 / screenHeight;
        double resolutionRadio;

        //先找基本不变形的分辨率
        tolerance = 0.01;
        // This pass accepts a ratio within 0.01 either way and needs no enlargement; e.g. on a
        // 1080x1920 screen (0.5625) a 1920x1080 size has 1080 / 1920 = 0.5625 and is returned.
        for (Size size : supportedPreviewResolutions) {
            if (size.width * size.height <= MAX_PREVIEW_PIXELS && size.width * size.height >= MIN_PREVIEW_PIXELS) {
                resolutionRadio = size.height * 1.0 / size.width;
                if (Math.abs(resolutionRadio - screenRadio) < tolerance) {
                    LogUtil.d(TAG, "find nice preview size -->" + size.width + ":" + size.height);
                    findExpandedPreviewSize = false;
                    return size;
                }
            }
        }

        //再找拉伸不是很严重的分辨率，有可能能够充满全屏
        tolerance = 0.05;
        // This and the next two passes only accept ratios above the screen's, by at most 0.05, 0.1
        // and 0.15 in turn, and mark the preview expanded; e.g. on a 1080x2160 screen (0.5) a
        // 1280x720 size (0.5625) differs by 0.0625, fails here and is taken in the 0.1 pass.
        for (Size size : supportedPreviewResolutions) {
            if (size.width * size.height <= MAX_PREVIEW_PIXELS && size.width * size.height >= MIN_PREVIEW_PIXELS) {
                resolutionRadio = size.height * 1.0 / size.width;
                if (resolutionRadio - screenRadio > 0 && resolutionRadio - screenRadio <= tolerance) {
                    LogUtil.d(TAG, "find proper preview size -->" + size.width + ":" + size.height);
                    findExpandedPreviewSize = true;
                    return size;
                }
            }
        }

        tolerance = 0.1;
        for (Size size : supportedPreviewResolutions) {
            if (size.width * size.height <= MAX_PREVIEW_PIXELS && size.width * size.height >= MIN_PREVIEW_PIXELS) {
                resolutionRadio = size.height * 1.0 / size.width;
                if (resolutionRadio - screenRadio > 0 && resolutionRadio - screenRadio <= tolerance) {
                    LogUtil.d(TAG, "find proper preview size -->" + size.width + ":" + size.height);
                    findExpandedPreviewSize = true;
                    return size;
                }
            }
        }

        tolerance = 0.15;
        for (Size size : supportedPreviewResolutions) {
            if (size.width * size.height <= MAX_PREVIEW_PIXELS && size.width * size.height >= MIN_PREVIEW_PIXELS) {
                resolutionRadio = size.height * 1.0 / size.width;
                if (resolutionRadio - screenRadio > 0 && resolutionRadio - screenRadio <= tolerance) {
                    LogUtil.d(TAG, "find proper preview size -->" + size.width + ":" + size.height);
                    findExpandedPreviewSize = true;
                    return size;
                }
            }
        }

        //再找能够充满全屏的分辨率
        for (Size size : supportedPreviewResolutions) {
            // The last pass drops the minimum pixel count and the tolerance, taking the largest
            // size under the maximum whose ratio exceeds the screen's.
            if (size.width * size.height <= MAX_PREVIEW_PIXELS) {
                resolutionRadio = size.height * 1.0 / size.width;
                if (resolutionRadio - screenRadio > 0) {
                    LogUtil.d(TAG, "find proper preview size -->" + size.width + ":" + size.height);
                    findExpandedPreviewSize = true;
                    return size;
                }
            }
        }

        LogUtil.e(TAG, "do not find a proper preview size");

        // If nothing fits, the camera's current preview size is kept and no expansion is applied.
        findExpandedPreviewSize = false;
        return parameters.getPreviewSize();
    }

    private Size findProperVideoSize (Parameters params) {
        // Same tiered search as for the preview, with 307,200 to 921,600 pixels and tolerances
        // 0.01, 0.1, 0.15 and 0.2; here the later passes also accept a ratio equal to the
        // screen's. The last pass caps at 614,400 pixels with no minimum, and previewSize is the
        // final fallback.
        List<Size> supportedVideoResolutions = params.getSupportedVideoSizes();

        // Without a video size list, a 640x480 size is returned by overwriting the fields of the
        // Size object obtained from getPictureSize.
        if (supportedVideoResolutions == null) {
            LogUtil.d(TAG, "video size null");
            Size s = params.getPictureSize();
            s.width = 640;
            s.height = 480;
            return s;
        }

        Collections.sort(supportedVideoResolutions, comparator);

        int MAX_VIDEO_PIXELS = 720 * 1280;
        int MIN_VIDEO_PIXELS = 480 * 640;
        double tolerance = 0.;

        double screenRadio = screenWidth * 1.0 / screenHeight;
        double videoRadio;

        tolerance = 0.01;
        for (Size videoSize : supportedVideoResolutions) {
            if (videoSize.width * videoSize.height <= MAX_VIDEO_PIXELS && videoSize.width * videoSize.height >= MIN_VIDEO_PIXELS) {
                videoRadio = videoSize.height * 1.0 / videoSize.width;
                if (Math.abs(videoRadio - screenRadio) <= tolerance) {
                    return videoSize;
                }
            }
        }

        tolerance = 0.1;
        for (Size videoSize : supportedVideoResolutions) {
            if (videoSize.width * videoSize.height <= MAX_VIDEO_PIXELS && videoSize.width * videoSize.height >= MIN_VIDEO_PIXELS) {
                videoRadio = videoSize.height * 1.0 / videoSize.width;
                if (videoRadio - screenRadio >= 0 && videoRadio - screenRadio <= tolerance) {
                    return videoSize;
                }
            }
        }

        tolerance = 0.15;
        for (Size videoSize : supportedVideoResolutions) {
            if (videoSize.width * videoSize.height <= MAX_VIDEO_PIXELS && videoSize.width * videoSize.height >= MIN_VIDEO_PIXELS) {
                videoRadio = videoSize.height * 1.0 / videoSize.width;
                if (videoRadio - screenRadio >= 0 && videoRadio - screenRadio <= tolerance) {
                    return videoSize;
                }
            }
        }

        tolerance = 0.2;
        for (Size videoSize : supportedVideoResolutions) {
            if (videoSize.width * videoSize.height <= MAX_VIDEO_PIXELS && videoSize.width * videoSize.height >= MIN_VIDEO_PIXELS) {
                videoRadio = videoSize.height * 1.0 / videoSize.width;
                if (videoRadio - screenRadio >= 0 && videoRadio - screenRadio <= tolerance) {
                    return videoSize;
                }
            }
        }

        for (Size videoSize : supportedVideoResolutions) {
            if (videoSize.width * videoSize.height <= 640 * 960) {
                videoRadio = videoSize.height * 1.0 / videoSize.width;
                if (videoRadio - screenRadio >= 0) {
                    return videoSize;
                }
            }
        }

        return previewSize;
    }

    /*
   * 设置闪光灯
   * */
    public void setFlash (boolean isOpen) {
        // The flag is saved even with no camera open, so the next open applies it. When the device
        // lists no flash modes nothing is changed; the parameters are read back from the camera so
        // other settings are kept.
        isFlashOn = isOpen;

        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes == null || flashModes.size() == 0)
                    return;

                if (isOpen) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_ON);
                } else {
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
                mCamera.setParameters(parameters);

            } catch (Exception e) {
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }

    }


    public boolean isFlashOn () {
        return isFlashOn;
    }


    /*
    * 点击聚焦
    * */
    public void focusOnTouch (int x, int y, RelativeLayout focusLay) {

        // Ignored for the front camera, with no open camera, while not previewing, or while an
        // earlier focus run is still active.
        if (isFrontCamera) {
            LogUtil.i(TAG, "is front camera, return");
            return;
        }

        if (mCamera == null) {
            LogUtil.i(TAG, "camera is null, return");
            return;
        }

        if (!isPreview) {
            LogUtil.i(TAG, "is not preview , return");
            return;
        }

        if (isFocusing) {
            LogUtil.i(TAG, "is focusing , return");
            return;
        }

        // Set before the checks below. The early returns, the autofocus callback and the 2 s timer
        // clear it again.
        isFocusing = true;

        List<String> supportedFocusModes;
        try {
            supportedFocusModes = mCamera.getParameters().getSupportedFocusModes();
        } catch (Exception e) {
            LogUtil.d(TAG, "get exception , return");
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            isFocusing = false;
            return;
        }
        // Only devices listing FOCUS_MODE_AUTO are handled, because this path switches to that
        // mode and calls autoFocus.
        if (!supportedFocusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
            LogUtil.d(TAG, "can not auto focus , return");
            isFocusing = false;
            return;
        }

        LogUtil.d(TAG, "start focusing...");

        // The focus area is 300 units square and the metering area 1.5 times that, 450 units, both
        // centred on the tap.
        Rect focusRect = calculateTapArea(x, y, 1f);
        Rect meteringRect = calculateTapArea(x, y, 1.5f);

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // The focus mode stays auto from here until open sets parameters again.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // Weight 1000 is the largest Camera.Area weight; each list holds one area, and
                // areas are only set when the device reports at least one.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }
            mCamera.setParameters(parameters);

            mCamera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus (boolean success, Camera camera) {
                    LogUtil.d("focus", "success --> " + (success ? "ok" : "fail"));
                    isFocusing = false;
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            isFocusing = false;
            return;
        }

        startFocusAnim(focusLay, x, y);
        WPAudioPlayer.cameraFocusSound();

        // A one-shot Timer clears isFocusing after 2 s, so a missing autofocus callback cannot
        // block later taps, then cancels itself.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run () {
                isFocusing = false;
                timer.cancel();
            }
        }, 2000);
    }

    // 将屏幕坐标换算为摄像头坐标系（-1000~1000，预览旋转了 90 度）中的区域
    private Rect calculateTapArea (float x, float y, float coefficient) {
        // Tap y maps to the camera x axis and the reversed tap x to the camera y axis; e.g. on a
        // 1080x1920 screen a tap at (540, 960) gives centre (0, 0) and, with coefficient 1, the
        // rect -150,-150 to 150,150. At y = 0 left clamps to -1000 and right becomes -700, keeping
        // full size, while at y = 1920 left is 850 and right clamps to 1000, shrinking it to 150.
        float focusAreaSize = 300;
        int areaSize = java.lang.Float.valueOf(focusAreaSize * coefficient).intValue();
        int centerX = (int) (y / screenHeight * 2000 - 1000);
        int centerY = (int) ((screenWidth - x) / screenWidth * 2000 - 1000);
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);

        int right = clamp(left + areaSize, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        RectF rectF = new RectF(left, top, right, bottom);
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    private static int clamp (int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Centres the 100 dp indicator on the tap through left and top margins, so lay's parent is
     * expected to be a RelativeLayout; it is hidden again when the size_in animation ends.
     */
    private void startFocusAnim (final RelativeLayout lay, int x, int y) {
        lay.setVisibility(View.VISIBLE);

        int size = ScreenUtil.dip2px(mContext, 100);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(size, size);
        rl.setMargins(x - size / 2, y - size / 2, 0, 0);
        lay.setLayoutParams(rl);

        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.size_in);
        lay.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {

            }

            @Override
            public void onAnimationEnd (Animation animation) {
                lay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {

            }
        });
    }

    public class Circle {
        public int x;
        public int y;
        public int radius;
    }


    /**
    *  魅族 改进：
     */

    // 魅族机型：重新打开摄像头并恢复预览
    public void MeizuRestore() {
        // Acts only when MainActivity.checkIsMeizu() returns true; reopens the camera and restarts
        // the preview on the texture stored by the last startPreview, pairing with MeizuRelease.
        if (MainActivity.checkIsMeizu()) {
            // open camera
            this.open();

            // set preview
            this.startPreview(this.meizuTexture, this.meizuSurfaceTexture);
        }
    }

    public void MeizuRelease() {
        // Releases the camera only when MainActivity.checkIsMeizu() returns true; on other devices
        // the camera stays open.
        if (MainActivity.checkIsMeizu()) {
            this.release();
        }
    }


}
