/*
 * Hosts the editing screen shown after a capture: a photo or a playing video sits under a filter
 * pager, a freehand drawing layer and a text layer, with send, receiver-picker and cancel controls
 * on top. onShow picks the background from the bundle's type and then refreshes the send, draw and
 * text layers, and the isPlayingVideo flag it sets drives onResume, onPause and onClear.
 * dispatchTouchEvent sends two-finger input to the text scale and rotate detector and cancels any
 * open drawing stroke, while single taps on the filter pager go to the text layer. On save, the
 * layers are painted onto a new bitmap in the order photo (photo case only), filter, drawing,
 * text, and written to a timestamped file under FileConfig.storyBaseUri.
 */
package com.talvavia.fun.module.camerascribble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.media.MyPlaybackVideoView;
import com.talvavia.fun.module.camerareceiver.MsgReceiverView;
import com.talvavia.fun.module.camerascribble.ScribbleDraw.ScribbleColorView;
import com.talvavia.fun.module.camerascribble.ScribbleDraw.ScribbleDrawView;
import com.talvavia.fun.module.camerascribble.ScribbleDraw.ScribblePathView;
import com.talvavia.fun.module.camerascribble.ScribbleDraw.ScribblePenView;
import com.talvavia.fun.module.camerascribble.ScribbleFilter.FilterView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.MyGestureDetector;
import com.talvavia.fun.module.camerascribble.WPScribbleText.WPScribbleTextView;
import com.talvavia.fun.module.cameratip.TipUtil;
import com.talvavia.fun.module.cameraview.TextureCamera;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.io.File;

/**
 * Must be created from layout XML, since the only constructor takes an AttributeSet; it inflates
 * scribble_view into itself, so every lookup in initViews depends on the ids in that layout.
 */
public class ScribbleView extends RelativeLayout {

    public static final String TAG = "ScribbleView";

    /**
     * These are the values read from the bundle's "type" key in onShow; any value other than
     * TYPE_PHOTO takes the video branch.
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    private Context mContext;

    private ImageView mBackImage;
    private MyPlaybackVideoView mVideoView;

    private FilterView mScribbleFilterView;
    private ScribbleDrawView mScribbleDrawView;
    private WPScribbleTextView mScribbleTextView;
    private ScribbleSendView mScribbleSendView;

    private MsgReceiverView mMsgReceiverView; // 选择发送接受者界面

    private ImageView mCancelView;

    /**
     * Set by onShow and cleared by onClear; it gates the video view's restart, pause and stop
     * calls.
     */
    private boolean isPlayingVideo = false;

    /**
     * Holds the photo from the last photo onShow; it is recycled here when a new photo replaces
     * it, and getScribblePicBitmap uses its size as the output size.
     */
    private Bitmap mTakeBitmap;
    /**
     * The recording size read in onShowVideo; its width and height are swapped when used, so the
     * saved overlay is videoSize.height wide and videoSize.width tall.
     */
    private Camera.Size videoSize;

    public ScribbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.scribble_view, this);
        initViews();
        initEvents();
    }

    private void initViews() {
        mBackImage = (ImageView) findViewById(R.id.scribble_image);
        mVideoView = (MyPlaybackVideoView) findViewById(R.id.scribble_video);
        mScribbleFilterView = (FilterView) findViewById(R.id.scribble_filter_view);
        mScribbleDrawView = (ScribbleDrawView) findViewById(R.id.scribble_draw_view);
        mScribbleTextView = (WPScribbleTextView) findViewById(R.id.scribble_text_view);
        mScribbleSendView = (ScribbleSendView) findViewById(R.id.scribble_send_view);
        mMsgReceiverView = (MsgReceiverView) findViewById(R.id.scribble_msg_receiver_view);
        mCancelView = (ImageView) findViewById(R.id.camera_cancel);

        ScribblePenView penView = (ScribblePenView) findViewById(R.id.scribble_pen_view);
        ScribbleColorView colorView = (ScribbleColorView) findViewById(R.id.scribble_color_view);
        ImageView undoView = (ImageView) findViewById(R.id.scribble_undo);
        // The pen, color and undo controls are looked up here only to be handed to the draw and
        // text layers, and the same colorView is shared by both.
        mScribbleSendView.setViews(this, mMsgReceiverView, mVideoView);
        mScribbleFilterView.setViews(this);
        mScribbleTextView.setViews(this, colorView);
        mScribbleDrawView.setViews(penView, colorView, undoView);
        TipUtil.getInstance().setScribbleTips(findViewById(R.id.tip_scribble_text), findViewById(R.id.tip_scribble_filter), findViewById(R.id.tip_scribble_big_text));
    }

    private void initEvents() {
        // Cancel broadcasts a request to restart the camera preview and then hides the scribble
        // fragment; onBackPressed reuses this path through performClick.
        mCancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastHelper.sendBroadCast("ACTION_RESTART_PREVIEW", null);
                FragmentHelper.getInstance().hideFragment(mContext, "scribble");
            }
        });

        // While the pen palette is open, filter swiping and text editing are switched off so
        // touches only drive drawing; closing the palette turns both back on.
        mScribbleDrawView.setPenClickListener(new ScribblePenView.OnPenClickListener() {
            @Override
            public void onPenOpen() {
                mScribbleFilterView.setEventsEnabled(false);
                mScribbleTextView.setEditEnabled(false);
            }

            @Override
            public void onPenClose() {
                mScribbleFilterView.setEventsEnabled(true);
                mScribbleTextView.setEditEnabled(true);
            }
        });

        // Cancel and send stay hidden for the whole stroke, from finger down to finger up.
        mScribbleDrawView.setDrawListener(new ScribblePathView.ScribbleDrawListener() {
            @Override
            public void onDrawDown() {
                mCancelView.setVisibility(GONE);
                mScribbleSendView.setVisibility(GONE);
            }

            @Override
            public void onDrawUp() {
                mCancelView.setVisibility(VISIBLE);
                mScribbleSendView.setVisibility(VISIBLE);
            }
        });

        mGestureDetector = new GestureDetector(mContext, new FilterGestureListener());
        mGestureDetector.setIsLongpressEnabled(false);
        mScribbleFilterView.getPager().setLongClickable(true);
        // On ACTION_DOWN the listener's onDown returns true, so the pager's own onTouchEvent is
        // skipped for that event; later events for which the detector returns false still reach
        // the pager.
        mScribbleFilterView.getPager().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        // Scale and rotate results go to the text layer and set detectorPerformed, which makes
        // dispatchTouchEvent hold back the rest of the gesture from child views; gestureEnabled
        // and getKey are taken from the text view.
        detector = new MyGestureDetector() {
            @Override
            public void onMyScale(float scaleFactor) {
                detectorPerformed = true;
                mScribbleTextView.setScale(scaleFactor);
            }

            @Override
            public void onMyRotate(float degree) {
                detectorPerformed = true;
                mScribbleTextView.setDegree(degree);
            }

            @Override
            public boolean gestureEnabled() {
                return mScribbleTextView.gestureEnabled();
            }

            @Override
            public String getKey() {
                return mScribbleTextView.getViewKey();
            }
        };
    }

    private GestureDetector mGestureDetector;

    public GestureDetector getPagerDetector() {
        return mGestureDetector;
    }

    /**
     * Reset on each single-finger ACTION_DOWN; once true, dispatchTouchEvent stops passing events
     * to child views until the next gesture.
     */
    private boolean detectorPerformed = false;

    public boolean isDetectorPerformed() {
        return detectorPerformed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a one-pointer ACTION_DOWN resets the flag; a second finger arrives as
        // ACTION_POINTER_DOWN, which does not match ACTION_DOWN.
        if (ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_DOWN) {
            detectorPerformed = false;
        }
        // Any second finger marks the gesture as used until the next single-finger down.
        // The drawing view gets a cancel when it is first marked, so an open stroke ends.
        if (ev.getPointerCount() > 1) {
            if (!detectorPerformed) {
                // The cancel is a copy of the current event with its action changed, sent straight
                // to the draw view and recycled at once because obtain takes it from a pool.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mScribbleDrawView.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            detectorPerformed = true;
        }
        // The text detector sees every event while the text layer allows gestures, including
        // events that child views also receive.
        if (mScribbleTextView.gestureEnabled())
            detector.onTouch(this, ev);
        // After a scale, rotate or second finger the event is reported as handled without reaching
        // children, so the draw view and pager get nothing more until the next single-finger down.
        return !detectorPerformed ? super.dispatchTouchEvent(ev) : true;
    }

    private OnTouchListener detector;

    /**
     * The cast holds because detector is only assigned the MyGestureDetector built in initEvents,
     * which runs in the constructor.
     */
    public MyGestureDetector getDetector() {
        return (MyGestureDetector) detector;
    }

    /**
     * picBitmap is used only for photos and videoPath only for video; the text tip is shown in
     * both cases, while the filter tip is shown for photos and hidden for video.
     */
    public void onShow(Bundle bundle, Bitmap picBitmap) {
        int type = bundle.getInt("type");
        String videoPath = bundle.getString("videoPath");
        setVisibility(VISIBLE);

        isPlayingVideo = type == TYPE_VIDEO;
        if (type == TYPE_PHOTO) {
            mBackImage.setVisibility(VISIBLE);
            mVideoView.setVisibility(GONE);
            onShowBitmap(picBitmap);
        } else {
            mVideoView.setVisibility(VISIBLE);
            mBackImage.setVisibility(GONE);
            onShowVideo(videoPath);
        }

        mScribbleSendView.update(bundle);
        mScribbleDrawView.onShow();
        mScribbleTextView.onShow(isPlayingVideo);

        TipUtil.getInstance().getScribbleTextTip().onShowTip();
        if (type == TYPE_PHOTO) {
            TipUtil.getInstance().getScribbleFilterTip().onShowTip();
        } else {
            TipUtil.getInstance().getScribbleFilterTip().hideTip();
        }
    }

    // 显示图片
    private void onShowBitmap(Bitmap picBitmap) {
        // The previous photo is recycled before the reference is replaced, so this view keeps at
        // most one captured photo.
        if (mTakeBitmap != null && !mTakeBitmap.isRecycled()) {
            Bitmap temp = mTakeBitmap;
            BitmapUtil.recycleBitmap(temp);
        }
        mTakeBitmap = picBitmap;

        mBackImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 关闭硬件加速
        mBackImage.setImageBitmap(picBitmap);
        mBackImage.setVisibility(VISIBLE);
        mScribbleFilterView.updateOnImage(picBitmap);
    }

    // 显示视频
    private void onShowVideo(String videoPath) {
        videoSize = TextureCamera.getInstance().getVideoSize();
        // Without a recorded size nothing can be scaled, so the scribble screen is closed straight
        // away.
        if (videoSize == null) {
            FragmentHelper.getInstance().hideFragment(mContext, "scribble");
            return;
        }
        // 视频宽度按屏幕高度等比缩放: width = videoSize.height * screenHeight / videoSize.width
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        // Worked example: a 1280x720 recording on a 1080x1920 screen gives 720 * 1920 / 1280 =
        // 1080, so the view fills the screen; the integer division truncates any fraction.
        mVideoView.setSize(videoSize.height * screenHeight / videoSize.width, screenHeight, screenWidth);
        mVideoView.setVideoPath(videoPath);
        mVideoView.start();

        mScribbleFilterView.updateOnVideo();
        LogUtil.d(TAG, "onShowVideo mVideoView.width=" + mVideoView.getWidth() + " mVideoView.height=" + mVideoView.getHeight());
    }

    /**
     * Back first closes the receiver picker if it is visible and otherwise acts as cancel; it
     * returns true either way, so back is always reported as consumed.
     */
    public boolean onBackPressed() {
        if (mMsgReceiverView.getVisibility() == VISIBLE) {
            mMsgReceiverView.onBackPressed();
        } else {
            mCancelView.performClick();
        }
        return true;
    }

    /**
     * 获得视频覆盖的保存图(与视频同宽高)
     */
    private Bitmap getVideoOverlayBitmap() {
        // Depends on videoSize from the last onShowVideo; the swap makes a 1280x1280 recording
        // sized 1280x720 produce a 720x1280 overlay.
        int videoWidth = videoSize.height;
        int videoHeight = videoSize.width;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap overlayBitmap = BitmapUtil.getEmptyBitmap(videoWidth, videoHeight);
        Canvas canvas = new Canvas(overlayBitmap);
        // The draw filter clears no flags and adds antialiasing and bitmap filtering to every draw
        // on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));// 抗锯齿

        LogUtil.d(TAG, "getVideoOverlayBitmap --> width:" + videoWidth + " height:" + videoHeight);

        /**
         * 绘图
         *      1, 按(视频宽*画板高/视频高)的比例,恒定取中间部分的画板,再缩放到画面(视频宽*视频高)
         */

        // 1, 绘制滤镜
        final Bitmap filterBitmap = mScribbleFilterView.getVideoBitmap();

        if (filterBitmap != null) {
            // Scales to the overlay height and centers horizontally: a 1080x1920 filter on a
            // 720x1280 overlay gives rate 0.667, width 720 and offset 0, while a wider 1200-pixel
            // source gives width 800 and offset -40, cropping 40 pixels from each side.
            float rate = videoHeight * 1.0f / filterBitmap.getHeight();// 缩放比例
            int destBitmapWidth = (int) (filterBitmap.getWidth() * rate);
            int destBitmapHeight = videoHeight;
            int offset = (videoWidth - destBitmapWidth) / 2;
            LogUtil.d(TAG, "filter --> destBitmapWidth:" + destBitmapWidth + "  destBitmapHeight:" + destBitmapHeight + " offset:" + offset);
            Rect src = new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
            Rect dest = new Rect(offset, 0, offset + destBitmapWidth, destBitmapHeight);
            canvas.drawBitmap(filterBitmap, src, dest, paint);
        }

        // 2, 绘制涂鸦
        if (!mScribbleDrawView.isPathEmpty()) {
            Bitmap drawBitmap = mScribbleDrawView.getDrawBitmap();
            if (drawBitmap != null) {
                float rate = videoHeight * 1.0f / drawBitmap.getHeight();// 缩放比例
                int destBitmapWidth = (int) (drawBitmap.getWidth() * rate);
                int destBitmapHeight = videoHeight;
                int offset = (videoWidth - destBitmapWidth) / 2;
                LogUtil.d(TAG, "draw --> destBitmapWidth:" + destBitmapWidth + "  destBitmapHeight:" + destBitmapHeight + " offset:" + offset);
                Rect src = new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight());
                Rect dest = new Rect(offset, 0, offset + destBitmapWidth, destBitmapHeight);
                canvas.drawBitmap(drawBitmap, src, dest, paint);
            }
        }

        // 3, 绘制文字
        if (mScribbleTextView.getOverlayText().length() != 0) {
            try {
                Bitmap editBitmap = mScribbleTextView.getDrawCache();
                if (editBitmap != null) {
                    // Unlike the layers above, the text layer crops the source vertically: with a
                    // 720x1280 overlay, rate is 1.778, so a 1080x2340 cache gives a source height
                    // of 1920 and offset 210, and rows 210 to 2130 stretch over the whole overlay.
                    float rate = videoHeight * 1.0f / videoWidth;// 缩放比例
                    int srcBitmapWidth = editBitmap.getWidth();
                    int srcBitmapHeight = (int) (srcBitmapWidth * rate);
                    int offset = (editBitmap.getHeight() - srcBitmapHeight) / 2;
                    LogUtil.d(TAG, "edit --> srcBitmapWidth:" + srcBitmapWidth + "  srcBitmapHeight:" + srcBitmapHeight + " offset:" + offset);
                    Rect src = new Rect(0, offset, srcBitmapWidth, offset + srcBitmapHeight);
                    Rect dest = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                    canvas.drawBitmap(editBitmap, src, dest, paint);
                    editBitmap.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
            }
        }

        return overlayBitmap;
    }

    /**
     * 保存视频覆盖图, 返回文件路径, 失败返回null
     */
    public String getVideoOverlay() {
        // The file name is a millisecond timestamp without an extension; the bitmap is recycled
        // whether or not the PNG save worked, and null means the save failed.
        String path = FileConfig.storyBaseUri + "video_" + System.currentTimeMillis();
        Bitmap bitmap = getVideoOverlayBitmap();
        boolean ret = BitmapUtil.savePNGBitmap(bitmap, new File(path));
        bitmap.recycle();
        return ret ? path : null;
    }

    /**
     * 获得涂鸦图像
     */
    private Bitmap getScribblePicBitmap() {
        // Output matches the photo's pixel size, and every layer is stretched to that full
        // rectangle whatever its own aspect, unlike the centered scaling used for video; this
        // needs a photo shown first.
        int width = mTakeBitmap.getWidth();
        int height = mTakeBitmap.getHeight();
        Rect dest = new Rect(0, 0, width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap picBitmap = BitmapUtil.getEmptyBitmap(width, height);
        Canvas canvas = new Canvas(picBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // 照片
        canvas.drawBitmap(mTakeBitmap, 0, 0, null);

        // 滤镜
        Bitmap filterBitmap = mScribbleFilterView.getImageBitmap();
        if (filterBitmap != null) {
            Rect src = new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
            canvas.drawBitmap(filterBitmap, src, dest, paint);
        }

        // 涂鸦
        if (!mScribbleDrawView.isPathEmpty()) {
            Bitmap drawBitmap = mScribbleDrawView.getDrawBitmap();
            if (drawBitmap != null) {
                Rect src = new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight());
                canvas.drawBitmap(drawBitmap, src, dest, paint);
            }
        }

        // 文字
        if (mScribbleTextView.getOverlayText().length() != 0) {
            try {
                Bitmap editBitmap = mScribbleTextView.getDrawCache();
                if (editBitmap != null) {
                    Rect src = new Rect(0, 0, editBitmap.getWidth(), editBitmap.getHeight());
                    canvas.drawBitmap(editBitmap, src, dest, paint);
                    editBitmap.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
            }
        }

        return picBitmap;
    }

    /**
     * 保存涂鸦图像, 返回文件路径, 失败返回null
     */
    public String getScribblePic() {
        // Follows the same naming and cleanup as getVideoOverlay, with the "pic_" prefix and
        // BitmapUtil.saveBitmap.
        String path = FileConfig.storyBaseUri + "pic_" + System.currentTimeMillis();
        Bitmap bitmap = getScribblePicBitmap();
        boolean ret = BitmapUtil.saveBitmap(bitmap, new File(path));
        bitmap.recycle();
        return ret ? path : null;
    }

    public boolean isScribbleEmpty() {
        // Checks text, then drawing, then filter, and stops at the first layer with content; only
        // when none has any is the result true, and the "pager" log refers to the filter layer.
        boolean isEmpty = false;
        if (mScribbleTextView.getOverlayText().length() != 0) {
            LogUtil.d(TAG, "text is not empty");
        } else if (!mScribbleDrawView.isPathEmpty()) {
            LogUtil.d(TAG, "path is not empty");
        } else if (mScribbleFilterView.hasFilter()) {
            LogUtil.d(TAG, "pager is not empty");
        } else {
            LogUtil.d(TAG, "scribble empty");
            isEmpty = true;
        }
        return isEmpty;
    }

    public void onResume() {
        // Video restarts only while the receiver picker is hidden.
        if (isPlayingVideo && mMsgReceiverView.getVisibility() != VISIBLE) {
            mVideoView.restart();
        }
    }

    public void onPause() {
        if (isPlayingVideo) {
            mVideoView.pause();
        }
    }

    public void onClear() {
        LogUtil.d(TAG, "ScribbleView onClear");
        mScribbleDrawView.onClear();
        mScribbleTextView.onClear();
        // Clearing the flag makes later onResume and onPause do nothing until the next video
        // onShow; the photo bitmap stays held until another photo replaces it.
        if (isPlayingVideo) {
            LogUtil.d(TAG, "video pause");
            mVideoView.stop();
            isPlayingVideo = false;
        }
        mMsgReceiverView.setVisibility(GONE);
    }

    public String getScribbleEditText() {
        return mScribbleTextView.getOverlayText();
    }

    /**
     * These hide the filter tip and the text tip shown by onShow.
     */
    public void onFilterUsed() {
        TipUtil.getInstance().getScribbleFilterTip().onHideTip();
    }

    public void onEditPerformed() {
        TipUtil.getInstance().getScribbleTextTip().onHideTip();
    }

    /**
     * onDown returns true so the detector goes on to report the tap; a single tap on the pager is
     * passed to the text layer in raw screen coordinates.
     */
    class FilterGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            mScribbleTextView.clickOnScribble((int) e.getRawX(), (int) e.getRawY());
            return super.onSingleTapUp(e);
        }
    }
}
