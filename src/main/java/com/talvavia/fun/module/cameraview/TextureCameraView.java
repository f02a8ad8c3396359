/*
 * Hosts the camera preview on a TextureView and turns touches, key broadcasts and gallery picks
 * into photos, video recordings, focus and camera switches, then hands each result to the scribble
 * fragment. The surface listener stores the SurfaceTexture and calls onResume to open the camera.
 * Once preview runs, it wires up every event handler. A press held past 400 ms starts recording
 * and its release stops it. A shorter press takes a photo, with the down/up flags making sure each
 * press is handled once. The personal-mode fields, set by a send broadcast and cleared by the
 * return buttons, decide which controls showTakeView shows and what goes into the scribble bundle.
 * setViews must run before any take event, because the pager view is used to lock scrolling.
 */
package com.talvavia.fun.module.cameraview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.media.AudioManagerHelper;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.camerascribble.ScribbleView;
import com.talvavia.fun.module.cameratip.TipUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.utils.ApplicationUtil;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.IMMHelper;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TextureCameraView extends RelativeLayout {

    public static final String TAG = TextureCameraView.class.getName();

    /**
     * Stays null until setViews is called. The take, click-state and personal-mode methods all use
     * it to lock or unlock paging.
     */
    private CameraPagerView mCameraPagerView;
    private CameraTextView mCameraTextView;

    private TextureView mTextureView;
    private RecordVideoView mRecordView;

    private ImageView mFlashView;
    private ImageView mSwitcherView;

    // camera供选择图片的view
    private GallerySelectView1 mImageSelectView;

    private ImageView mReturnView;
    private ImageView mReturnRightView;

    private GallerySelectView mGallerySelectLeftView;
    private GallerySelectView mGallerySelectRightView;

    private ImageButton mCameraTextLeftBtn;
    private ImageButton mCameraTextRightBtn;

    private TextView mPersonalSendNameHead;

    private ImageView cameraFakeTab;
    private Bitmap mFakeTabBitmap;

    /**
     * Set when the texture becomes available and cleared when it is destroyed. onResume does
     * nothing while it is null.
     */
    private SurfaceTexture mSurfaceTexture;
    private RelativeLayout mFocusLay;

    private Context mContext;
    /**
     * True when the personal-send broadcast's "from" extra was "snap". It selects the right-hand
     * controls in personal mode; when false, the left-hand controls are used.
     */
    private boolean isFromLeftTab = false;

    // 来自魔法匣子
    private boolean isFromMagicBox = false;

    private boolean isPersonal = false;
    /**
     * The recipient uid goes into the scribble bundle. It stays -1 until onIsPersonal sets it, and
     * leaving personal mode does not reset it.
     */
    private int personalRecvUid = -1;

    /**
     * True while the take screen is shown. It turns false once a capture is handed to the scribble
     * fragment. It decides what back and volume-down do.
     */
    private boolean isShowTake = true;
    /**
     * Set after a recorded video, so onCancelClick reopens the camera and preview instead of only
     * restarting the preview.
     */
    private boolean isPlayingVideo = false;
    /**
     * When false, onResume and onPause return at once, so the caller controls the camera lifecycle
     * elsewhere.
     */
    private boolean resumePauseEnabled = true;
    /**
     * Together with the next two flags, these pair each press with one release, whether it comes
     * from the take button, a volume key, the record time limit or onPause.
     */
    private boolean actionUpTriggered = false;
    private boolean actionDownTriggered = false;
    private boolean startRecordCalled = false;

    private String personalRecvName;
    /**
     * Derived in onIsPersonal. It keeps pager scrolling off and hides the text controls while
     * sending into the magic box.
     */
    private boolean sendToMagicBox;

    private BroadcastReceiver mReceiver;
    private MainActivity mainActivity;

    /**
     * The context is cast to MainActivity, so any other context throws ClassCastException here.
     */
    public TextureCameraView(Context context) {
        super(context);

        mContext = context;
        mainActivity = (MainActivity) mContext;
        init();
    }

    /**
     * Must run before any take event or text jump, because those calls dereference
     * mCameraPagerView.
     */
    public void setViews(CameraPagerView cameraPagerView) {
        this.mCameraPagerView = cameraPagerView;
        mCameraTextView = cameraPagerView.getCameraTextView();

        showTakeView();
    }

    /**
     * Event wiring is deferred until the surface callback reports a running preview. If the camera
     * cannot open, no handlers are attached.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.camera_lay, this);
        initViews();
        initTip();

        initTextureView(new OnCameraPreviewCallback() {
            @Override
            public void onCameraPreview() {
                initEvents();
            }
        });
    }

    private void initViews() {
        mTextureView = (TextureView) findViewById(R.id.camera_texture);
        mRecordView = (RecordVideoView) findViewById(R.id.camera_record_view);
        mFlashView = (ImageView) findViewById(R.id.camera_flash);
        mSwitcherView = (ImageView) findViewById(R.id.camera_switcher);
        mImageSelectView = (GallerySelectView1) findViewById(R.id.camera_select_image);

        mReturnView = (ImageView) findViewById(R.id.camera_ret);
        mReturnRightView = (ImageView) findViewById(R.id.camera_ret_right);

        mGallerySelectLeftView = (GallerySelectView) findViewById(R.id.gallery_select_left_lay);
        mGallerySelectRightView = (GallerySelectView) findViewById(R.id.gallery_select_right_lay);

        mCameraTextLeftBtn = (ImageButton) findViewById(R.id.camera_text_left_btn);
        mCameraTextRightBtn = (ImageButton) findViewById(R.id.camera_text_right_btn);

        mPersonalSendNameHead = (TextView) findViewById(R.id.camera_personal_send_name_head);

        cameraFakeTab = (ImageView) findViewById(R.id.camera_fake_tab);
        mFocusLay = (RelativeLayout) findViewById(R.id.camera_focus_lay);
    }

    private void initTip() {
        View cameraTakeTip = findViewById(R.id.tip_camera_take);
        View cameraTextTip = findViewById(R.id.tip_camera_text);
        TipUtil.getInstance().setCameraTips(cameraTakeTip, cameraTextTip);
    }

    private void initTextureView(final OnCameraPreviewCallback callback) {
        mTextureView.setSurfaceTextureListener(new CameraSurfaceTextureListener(callback));
    }

    /**
     * Called from onSurfaceTextureAvailable each time the surface becomes available with preview
     * running. The setter calls here replace the earlier listeners.
     */
    private void initEvents() {
        // One callback is shared by all three gallery pickers. A null path is ignored, so a
        // cancelled pick changes nothing.
        final ImageSelectCallback imageSelectCallback = new ImageSelectCallback() {
            @Override
            public void onImageSelect(String imagePath, int photoTaken) {
                LogUtil.i(TAG, "mGallerySelectView onImageSelect, path=" + imagePath);
                if (imagePath != null) {
                    onSelectGallery(imagePath, photoTaken);
                }
            }
        };

        mGallerySelectLeftView.registerImageSelectCallback(imageSelectCallback);
        mGallerySelectRightView.registerImageSelectCallback(imageSelectCallback);

        mImageSelectView.registerImageSelectCallback(imageSelectCallback);

        // The gesture detector maps a double tap to a camera switch and a confirmed single tap to
        // tap-to-focus. Both act only on the centre page.
        final GestureDetector gestureDetector = new GestureDetector(mContext,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    boolean result = false;
                    if (TextureCamera.getInstance().getCameraNum() == 1) {
                        LogUtil.i(TAG, "has only one camera, return");
                        result = false;
                    } else {
                        if (mainActivity.getCurrentPage() == MainTabView.PAGE_CENTER) {
                            // onDoubleTapEvent fires for the down, moves and up of the second tap.
                            // Acting only on ACTION_UP switches the camera once per double tap.
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                onSwitchCameraClick();
                                showTakeView();
                            }

                            result = true;
                        } else {
                            result = false;
                        }
                    }


                    return result;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Consuming ACTION_DOWN is needed for the touch listener to receive the rest
                    // of the gesture. Without it, taps and double taps would never be detected.
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    boolean result = false;
                    // Focusing is skipped while recording.
                    if (mRecordView.isRecording() == false) {
                        if (mainActivity.getCurrentPage() == MainTabView.PAGE_CENTER) {
                            // Raw screen coordinates are passed along with the focus layout that
                            // shows the focus indicator.
                            TextureCamera.getInstance().focusOnTouch((int) e.getRawX(),
                                (int) e.getRawY(), mFocusLay);

                            // The SimpleOnGestureListener default returns false, so the tap is
                            // reported as not consumed even after focusing.
                            result = super.onSingleTapUp(e);

                        }

                    }
                    return result;
                }
            });

        mTextureView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.d(TAG, "texture  onTouch  called , event -->" + event.getAction());
                return gestureDetector.onTouchEvent(event);
            }
        });

        // 切换闪光灯
        mFlashView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the new flash state both come from the camera's current flash
                // state, so the toggle stays in step even if the flash was changed elsewhere.
                if (TextureCamera.getInstance().isFlashOn()) {
                    mFlashView.setImageResource(R.drawable.camera_flash_off);
                    TextureCamera.getInstance().setFlash(false);
                } else {
                    mFlashView.setImageResource(R.drawable.camera_flash_on);
                    TextureCamera.getInstance().setFlash(true);
                }
            }
        });

        // 切换摄像头
        mSwitcherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchCameraClick();
                showTakeView();
            }
        });

        // 返回
        mReturnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return from a left-tab personal send goes to the right page and restores the
                // magic view if the send came from the magic box. It then leaves personal mode and
                // also resets the text view.
                mainActivity.showTab(MainTabView.PAGE_RIGHT);
                if (isFromMagicBox) {
                    mainActivity.setMagicVisible();
                }
                TextureCameraView.this.onIsNotPersonal(true);
            }
        });

        mReturnRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showTab(MainTabView.PAGE_LEFT);
                TextureCameraView.this.onIsNotPersonal(true);
            }
        });

        OnClickListener textJumpBtnListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCameraPagerView.smoothJumpToText();
                TipUtil.getInstance().getCameraTextTip().onHideTip();
            }
        };
        mCameraTextLeftBtn.setOnClickListener(textJumpBtnListener);
        mCameraTextRightBtn.setOnClickListener(textJumpBtnListener);

        // record time is up
        mRecordView.setRecordTimeUpCallback(new RecordVideoView.RecordTimeUpCallback() {
            @Override
            public void onTimeUp() {
                // Hitting the recording time limit is treated as a release, so the recording stops
                // and opens in the scribble fragment.
                onTakeEventUp();
            }
        });
    }

    /**
     * After a video, the camera is reopened and preview restarted on the stored surface. After a
     * photo, only the preview is restarted. The take view and the tab and scroll controls are then
     * restored.
     */
    public void onCancelClick() {
        // 重新开始预览
        if (isPlayingVideo) {
            TextureCamera.getInstance().open();
            TextureCamera.getInstance().startPreview(mTextureView, mSurfaceTexture);
        } else {
            TextureCamera.getInstance().reStartPreview();
        }

        isShowTake = true;
        showTakeView();
        setClickEnabled();
    }

    /**
     * Routes raw events from the take button. ACTION_CANCEL counts as a release, so an interrupted
     * press still ends recording or takes a photo. Moves and other actions are consumed with no
     * effect.
     */
    public boolean onCameraTakeLayEvent(MotionEvent event) {
        boolean result = true;
        LogUtil.d("action", "takeView onTouch -->" + event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            result = onTakeEventDown();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            result = onTakeEventUp();
        }

        return result;
    }

    /**
     * A repeat down before its up is ignored. Example: down at t=0 posts a check for t=400. An up
     * at t=250 sets actionUpTriggered, so the check does nothing and a photo is taken. Holding
     * until t=400 starts recording instead.
     */
    private boolean onTakeEventDown() {
        mainActivity.setTabCenterImageBackground(R.drawable.tab_camera_take_press);

        if (!actionDownTriggered) {
            actionDownTriggered = true;
            actionUpTriggered = false;

            // 设置全局不可点击
            mainActivity.setTabEnabled(false);
            mCameraPagerView.setScrollEnabled(false);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!actionUpTriggered) {
                        startRecord();
                    }
                }
            }, 400);
        }

        return true;

    }

    /**
     * The actionUpTriggered guard makes repeat releases no-ops. Clicks stay disabled until a
     * failure path or onCancelClick re-enables them.
     */
    private boolean onTakeEventUp() {

        mainActivity.setTabCenterImageBackground(R.drawable.tab_camera_press);
        if (!actionUpTriggered) {
            actionDownTriggered = false;
            actionUpTriggered = true;
            setClickDisabled();

            // startRecordCalled tells a long press from a short one. It is cleared before stopping
            // so the next press starts fresh.
            if (startRecordCalled) {

                startRecordCalled = false;
                stopRecord();
            } else {
                onTakeUp();
            }
        }

        return true;
    }

    /**
     * startRecordCalled is set even when starting fails. The following release therefore goes to
     * stopRecord rather than taking a photo.
     */
    private void startRecord() {

        TipUtil.getInstance().getCameraTakeTip().onHideTip();

        if (mRecordView.startRecord() == false) {

            //如果开始录制失败， 需要做一些错误处理

            setClickEnabled();

        }

        startRecordCalled = true;

    }

    /**
     * On success, the video path is handed to the scribble fragment with a null bitmap. On
     * failure, the controls are re-enabled and the take view stays.
     */
    private void stopRecord() {
        mCameraPagerView.setScrollEnabled(false);

        if (mRecordView.stopRecord() == false) {

            //如果结束录制失败， 需要做一些错误处理

            setClickEnabled();
        } else {
            // record ok
            isPlayingVideo = true;
            isShowTake = false;

            showScribbleFragment(mContext, ScribbleView.TYPE_VIDEO, null, mRecordView.getVideoPath(), isPersonal, personalRecvUid, isFromMagicBox, personalRecvName);
        }

    }

    /**
     * Packs the capture type and personal-mode state into a Bundle. The photo bitmap is passed
     * alongside it, outside the bundle.
     */
    private void showScribbleFragment(Context context, int type, Bitmap mBitmap, String videoPath, boolean isPersonal, int personalRecvUid, boolean isFromMagicBox, String personalRecvName) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("videoPath", videoPath);
        bundle.putBoolean("isPersonal", isPersonal);
        bundle.putInt("personalRecvUid", personalRecvUid);
        bundle.putBoolean("isFromMagic", isFromMagicBox);
        bundle.putString("personalRecvName", personalRecvName);
        FragmentHelper.getInstance().showScribbleFragment(context, bundle, mBitmap);
    }

    private void setClickEnabled() {
        mainActivity.setTabEnabled(true);
        mainActivity.setTabTakeLayEnabled(true);
        // Paging stays locked while sending into the magic box, matching onIsPersonal.
        mCameraPagerView.setScrollEnabled(!sendToMagicBox);
    }

    private void setClickDisabled() {
        mainActivity.setTabTakeLayEnabled(false);
        mainActivity.setTabEnabled(false);
        mCameraPagerView.setScrollEnabled(false);
    }

    /**
     * The capture result comes back through the callback. A null bitmap shows a toast, re-enables
     * controls and restarts the preview. Otherwise the photo goes to the scribble fragment.
     */
    private void onTakeUp() {
        TipUtil.getInstance().getCameraTakeTip().onHideTip();

        LogUtil.d(TAG, "take picture");

        TextureCamera.getInstance().takePicture(new TextureCamera.TakeCallback() {
            @Override
            public void onTake(Bitmap bitmap) {

                if (bitmap == null) {
                    Toast.makeText(mContext, "拍照失败", Toast.LENGTH_SHORT).show();

                    setClickEnabled();

                    // 重新开始预览
                    TextureCamera.getInstance().reStartPreview();
                } else {
                    isShowTake = false;
                    isPlayingVideo = false;

                    LogUtil.d(TAG, "take ok");

                    showScribbleFragment(mContext, ScribbleView.TYPE_PHOTO, bitmap, "", isPersonal, personalRecvUid, isFromMagicBox, personalRecvName);
                }
            }
        }, mTextureView);
    }

    /**
     * Center-crops the picked image to the screen size, passing photoTaken through. The source
     * file is deleted only after decoding succeeds. On failure a toast is shown and the take view
     * is left unchanged.
     */
    private void onSelectGallery(String path, int photoTaken) {
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);

        Bitmap mBitmap = BitmapUtil
			.getCenterCropBitmap(path, photoTaken, screenWidth, screenHeight);
        if (mBitmap == null) {
            ToastHelper.show("读取图片失败");
        } else {
            FileUtil.safeDeleteFile(new File(path));

            showScribbleFragment(mContext, ScribbleView.TYPE_PHOTO, mBitmap, "", isPersonal, personalRecvUid, isFromMagicBox, personalRecvName);

            isPlayingVideo = false;
            isShowTake = false;
        }
    }

    /**
     * Only acts while previewing. playSound holds the inverse of the current facing and becomes
     * the new facing. The old camera is released before the other one is opened. The choice is
     * saved so onResume reopens the same side.
     */
    public void onSwitchCameraClick() {
        if (TextureCamera.getInstance().isPreview()) {
            boolean playSound = !TextureCamera.getInstance().isFacingFront();

            TextureCamera.getInstance().release();
            TextureCamera.getInstance().setFacingFront(playSound);
            TextureCamera.getInstance().open();
            TextureCamera.getInstance().startPreview(mTextureView, mSurfaceTexture);

            PrefUtil.getInstance().setBoolean("KEY_CAMERA_FACING_FRONT", playSound);
        }
    }

    /**
     * Sets every control's visibility from the mode flags. Example: personal with isFromLeftTab
     * true shows the right gallery, the right text button and mReturnView. With isFromLeftTab
     * false, the left-hand set and mReturnRightView are shown instead. Outside personal mode, only
     * the general image picker is shown.
     */
    public void showTakeView() {
        TipUtil.getInstance().getCameraTakeTip().onShowTip();

        mainActivity.setTabVisible(true);

        if (isPersonal && !sendToMagicBox) {
            TipUtil.getInstance().getCameraTextTip().onShowTip();
        } else {
            TipUtil.getInstance().getCameraTextTip().hideTip();
        }
        updateCameraTextTip();
        mFlashView.setVisibility(View.VISIBLE);
        // The switcher is hidden on single-camera devices, the same case in which a double tap is
        // ignored.
        mSwitcherView.setVisibility((TextureCamera.getInstance().getCameraNum() == 1) ? View.GONE : View.VISIBLE);
        mImageSelectView.setVisibility(isPersonal ? View.GONE : View.VISIBLE);
        mPersonalSendNameHead.setVisibility(isPersonal ? View.VISIBLE : View.GONE);

        mGallerySelectLeftView.setVisibility(isPersonal && !isFromLeftTab ? View.VISIBLE : View.GONE);
        mGallerySelectRightView.setVisibility(isPersonal && isFromLeftTab ? View.VISIBLE : View.GONE);

        mCameraTextLeftBtn.setVisibility(isPersonal && !isFromLeftTab && !sendToMagicBox ? View.VISIBLE : View.GONE);
        mCameraTextRightBtn.setVisibility(isPersonal && isFromLeftTab && !sendToMagicBox ? View.VISIBLE : View.GONE);

        mReturnView.setVisibility(isPersonal && isFromLeftTab ? View.VISIBLE : View.GONE);
        mReturnRightView.setVisibility(isPersonal && !isFromLeftTab ? View.VISIBLE : View.GONE);

        mainActivity.hideLeftRightTab(isPersonal);

        // 隐藏键盘
        IMMHelper.hideSoftInput(mContext, getWindowToken());
    }

    /**
     * Only updates the arrows while the tip overlay is visible. The arrow on the side the user
     * came from is hidden, leaving the one on the other side.
     */
    private void updateCameraTextTip() {
        View cameraTextTipBlackLay = findViewById(R.id.camera_text_tip_black_lay);
        if (cameraTextTipBlackLay.getVisibility() == View.VISIBLE) {
            View arrow_left = findViewById(R.id.camera_text_tip_arrow_left);
            View arrow_right = findViewById(R.id.camera_text_tip_arrow_right);
            arrow_left.setVisibility(isFromLeftTab ? View.GONE : View.VISIBLE);
            arrow_right.setVisibility(!isFromLeftTab ? View.GONE : View.VISIBLE);
        }
    }

    public void setResumePauseEnabled(boolean resumePauseEnabled) {
        this.resumePauseEnabled = resumePauseEnabled;
    }

    /**
     * On first start the surface is not ready yet, so this returns early. The surface listener
     * calls it again once the texture is available. The saved facing defaults to front.
     */
    public void onResume() {
        if (!resumePauseEnabled) {
            LogUtil.i(TAG, "resumePauseEnabled");
            return;
        }

        if (mSurfaceTexture == null) {

            LogUtil.i(TAG, "first time , surfaceTexture is null");
            return;
        }
        TextureCamera.getInstance().setContext(mContext);

        // 初始化
        boolean facingFront = PrefUtil.getInstance().getBoolean("KEY_CAMERA_FACING_FRONT", true);
        TextureCamera.getInstance().setFacingFront(facingFront);

        TextureCamera.getInstance().open();
        TextureCamera.getInstance().startPreview(mTextureView, mSurfaceTexture);
    }

    public void onPause() {
        if (!resumePauseEnabled) {
            LogUtil.i(TAG, "resumePauseEnabled");
            return;
        }

        // An active recording is ended as a release, so it reaches the scribble fragment, before
        // the camera is released.
        if (mRecordView.isRecording()) {
            onTakeEventUp();
        }
        TextureCamera.getInstance().release();
    }

    /**
     * Snapshots the real tab bar into an ImageView for use while the pager scrolls. The cache is
     * destroyed and re-enabled so getDrawingCache renders the current tab content. The previous
     * snapshot is recycled first.
     */
    public void onScrolling() {
        View mTabView = ((MainActivity) mContext).getTabView();
        mTabView.destroyDrawingCache();
        mTabView.setDrawingCacheEnabled(true);
        cameraFakeTab.setVisibility(View.GONE);

        if (mFakeTabBitmap != null && !mFakeTabBitmap.isRecycled()) {
            mFakeTabBitmap.recycle();
            mFakeTabBitmap = null;
        }

        mFakeTabBitmap = mTabView.getDrawingCache();
        cameraFakeTab.setImageBitmap(mFakeTabBitmap);
        cameraFakeTab.setVisibility(View.VISIBLE);
    }

    public void onScrolledToCamera() {
        cameraFakeTab.setVisibility(GONE);
    }


    /**
     * Returns true (handled) while recording, or on the personal take view after clicking the
     * matching return button. It returns false on a capture screen or the normal take view, so the
     * caller handles back.
     */
    public boolean onBackPressed() {
        boolean flag = true;
        if (mRecordView.isRecording() == false) {
            if (isShowTake == false) {
                flag = false;
            } else if (!isPersonal) {
                flag = false;
            } else {
                if (isFromLeftTab) {
                    mReturnView.performClick();
                } else {
                    mReturnRightView.performClick();
                }
            }
        }
        return flag;
    }

    /**
     * Forwards the result to whichever picker is visible in the current mode, the same choice made
     * in showTakeView.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (isPersonal) {
            if (false == isFromLeftTab) {
                mGallerySelectLeftView.onActivityResult(requestCode, resultCode, intent);
            } else {
                mGallerySelectRightView.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            mImageSelectView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * sendToMagicBox holds only when the send came from the magic box and the recipient is
     * WPSnap.MAGIC_UID. The view is refreshed before the name heading is set, and the text view
     * gets the same recipient.
     */
    private void onIsPersonal(int recvUid, String name, boolean isLeftPersonalSend, boolean isFromMagic) {
        isPersonal = true;
        personalRecvUid = recvUid;
        personalRecvName = name;
        isFromLeftTab = isLeftPersonalSend;

        isFromMagicBox = isFromMagic;
        sendToMagicBox = isFromMagicBox && personalRecvUid == WPSnap.MAGIC_UID;
        mCameraPagerView.setScrollEnabled(!sendToMagicBox);

        showTakeView();
        mPersonalSendNameHead.setText("发送给" + name);

        mCameraTextView.onIsPersonal(recvUid, name, isFromMagic);
    }

    /**
     * Clears all personal flags and unlocks paging. passToNext decides whether the text view is
     * also reset.
     */
    public void onIsNotPersonal(boolean passToNext) {
        isPersonal = false;
        isFromMagicBox = false;
        sendToMagicBox = false;
        mCameraPagerView.setScrollEnabled(true);
        showTakeView();

        if (passToNext) {
            mCameraTextView.onIsNotPersonal();
        }
    }

    /**
     * The receiver is built and registered on each attach and unregistered on detach through the
     * same context.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_SEND_PERSONAL_SNAP");
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);

        // 锁屏 拍照等
        mIntentFilter.addAction("action_volume_up");
        mIntentFilter.addAction("action_volume_down");
        // 重新开始预览
        mIntentFilter.addAction("ACTION_RESTART_PREVIEW");
        // 当personal页面发生了变化
        mIntentFilter.addAction("action_on_personal_change");


        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.i(TAG, "onBroadcast --->" + action);
                if (action.equals("ACTION_SEND_PERSONAL_SNAP")) {
                    // 当要发送给一个人的时候
                    int recvUid = Integer.parseInt(intent.getStringExtra("recvuid"));
                    boolean isLeftPersonalSend = "snap".equals(intent.getStringExtra("from"));
                    boolean isFromMagicBox = "true".equals(intent.getStringExtra("magic"));
                    // Magic-box sends carry the recipient name in the intent. Other sends look it
                    // up from the friend manager by uid.
                    String recvName = isFromMagicBox ? intent.getStringExtra("recvname") : FriendManagerNew.getInstance()
						.getDisplayNameByUid(recvUid);

                    onIsPersonal(recvUid, recvName, isLeftPersonalSend, isFromMagicBox);
                } else if (action.equals("action_on_personal_change")) {
                    onIsNotPersonal(true);
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen off/on only pauses or resumes the camera when the app is in the
                    // foreground.
                    if (ApplicationUtil.isApplicationAtTop(mContext)) {
                        onPause();
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    if (ApplicationUtil.isApplicationAtTop(mContext)) {
                        onResume();
                    }
                } else if (action.equals("action_volume_up")) {
                    // Volume up acts as the release of a press that a volume-down key started.
                    onTakeEventUp();
                } else if (action.equals("action_volume_down")) {
                    // 不在拍摄界面时作为调节音量
                    if (!isShowTake) {
                        // Off the take screen, the key extra picks the direction: "up" raises the
                        // volume and anything else lowers it.
                        String key = intent.getStringExtra("key");
                        boolean dir = key.equals("up");
                        AudioManagerHelper.adjustVolume(dir ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
                    } else {
                        // 拍摄界面作为拍照按下
                        onTakeEventDown();
                    }

                } else if (action.equals("ACTION_RESTART_PREVIEW")) {
                    // Reuses the cancel flow so an external restart also restores the take view
                    // and controls.
                    onCancelClick();
                }
            }
        };

        BroadcastHelper.registerBroadcastReceiver(mContext, mIntentFilter, mReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mReceiver);
    }

    interface OnCameraPreviewCallback {
        public void onCameraPreview();
    }

    /**
     * Records when the last frame arrived. A 100 ms timer nudges the TextureView if preview has
     * been stalled for more than 200 ms. Example: last frame at 1000 ms, check at 1300 ms gives
     * 300 > 200, so the view is nudged. A size change suspends nudging until the next frame.
     */
    class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        private OnCameraPreviewCallback callback;
        /**
         * Volatile because the UI thread writes it on each frame while the Timer thread reads it.
         */
        private volatile long timeStamp = new Date().getTime();
        private volatile boolean hide = false;
        private Timer mRedrawTimer;

        public CameraSurfaceTextureListener(
			OnCameraPreviewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            hide = false;
            timeStamp = new Date().getTime();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
            LogUtil.d(TAG, "on texture size changed");
            hide = true;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtil.d(TAG, "on texture destroyed");
            mSurfaceTexture = null;
            if (mRedrawTimer != null) {
                mRedrawTimer.cancel();
                mRedrawTimer = null;
            }
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            LogUtil.d(TAG, "on texture available");
            // The surface must be stored before onResume, since onResume returns early while it is
            // null.
            mSurfaceTexture = surface;

            onResume();

            if (!TextureCamera.getInstance().isPreview()) {
                // If preview did not start, a dialog is shown instead and no event handlers are
                // wired.
                PermissionDialogHelper.showCameraCannotOpenDialog(mContext);
            } else {
                //可以获取Preview帧
                callback.onCameraPreview();

                // 预览超过200ms未更新时，微调textureView位置以触发重绘
                if (mRedrawTimer != null) {
                    mRedrawTimer.cancel();
                }
                Timer t = new Timer();
                mRedrawTimer = t;
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        final boolean isPreview = TextureCamera.getInstance()
                            .isPreview();
                        final boolean isExpired = (new Date().getTime() - timeStamp) > 200;
                        if (!hide & isPreview & isExpired) {
                            // Timer tasks run off the UI thread, so the view change is posted.
                            // Toggling top between 0 and 1 moves the view by one pixel to force a
                            // redraw.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    mTextureView.setTop(mTextureView.getTop() == 0 ? 1
                                        : 0);
                                }
                            });
                        }
                    }
                }, 0, 100);

            }
        }
    }

}
