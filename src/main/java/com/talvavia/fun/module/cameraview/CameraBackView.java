/*
 * Hosts a front-camera preview on a TextureView and drives the shared TextureCamera from the
 * texture's lifecycle. When a surface arrives, the view opens the camera and starts a 100 ms timer
 * that nudges the view whenever frames stall. onPause releases the camera, and onResume reopens it
 * once a surface exists. resumePauseEnabled lets the host turn both calls off.
 */
package com.talvavia.fun.module.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CameraBackView extends RelativeLayout {
    private static final String TAG = "CameraBackView";

    private Context mContext = null;
    private TextureView mTextureView = null;
    private SurfaceTexture mSurfaceTexture = null;

    private boolean resumePauseEnabled = true;

    public CameraBackView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CameraBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.camera_back_view, this);

        mTextureView = (TextureView) this.findViewById(R.id.camera_back_texture);
        initTextureView();
    }

    private void initTextureView() {
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // volatile because the UI thread writes it on each frame and the Timer thread reads
            // it.
            private volatile long timeStamp = new Date().getTime();
            // Set on a size change and cleared by the next frame, so no nudges happen while a
            // resize is waiting for fresh frames.
            private volatile boolean hide = false;
            private Timer timer = null;

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                hide = false;
                timeStamp = new Date().getTime();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                hide = true;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // With the field null, onResume skips opening until a new surface becomes
                // available.
                mSurfaceTexture = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // Returning false leaves the SurfaceTexture for the caller to release, not the
                // TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurfaceTexture = surface;
                // Opening is done here as well as in onResume, since a resume that comes before
                // the surface exists only logs.
                onResume();
                // Any earlier timer is cancelled so that only one watchdog runs per surface.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!hide && TextureCamera.getInstance().isPreview()) {
                            // For example, a last frame at t and a check at t+300 gives 300 > 200,
                            // so a nudge is posted; a check at t+150 does nothing.
                            if (new Date().getTime() - timeStamp > 200) {
                                // 预览帧超过200ms未更新时, 微调位置以触发重绘
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int top = mTextureView.getTop();
                                        // Toggling between 0 and 1 moves the view by one pixel
                                        // each time and never lets the offset build up.
                                        mTextureView.setTop(top == 0 ? 1 : 0);
                                    }
                                });
                            }
                        }
                    }
                }, 0, 100);
            }
        });
    }

    /**
     * The checks run in order: disabled, no surface yet, camera already open. Only when all three
     * pass is the camera opened.
     */
    public void onResume() {
        if (!resumePauseEnabled) {
            LogUtil.i(TAG, "resumePause not enabled");
        } else if (mSurfaceTexture == null) {
            LogUtil.i(TAG, "first time , surfaceTexture is null");
        } else if (TextureCamera.getInstance().getCamera() != null) {
            LogUtil.i(TAG, "getCamera != null");
        } else {
            // Context and facing are set before open, and the preview starts only after open.
            TextureCamera.getInstance().setContext(mContext);
            TextureCamera.getInstance().setFacingFront(true);
            TextureCamera.getInstance().open();
            TextureCamera.getInstance().startPreview(mTextureView, mSurfaceTexture);
        }
    }

    public void onPause() {
        if (!resumePauseEnabled) {
            LogUtil.i(TAG, "resumePause not enabled");
        } else {
            // A later onResume can reopen the camera only if getCamera returns null again.
            TextureCamera.getInstance().release();
        }

    }

    public void setResumePauseEnabled(boolean enabled) {
        resumePauseEnabled = enabled;
    }
}
