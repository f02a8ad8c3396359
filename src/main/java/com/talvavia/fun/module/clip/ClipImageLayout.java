/*
 * Lets the user pan and pinch an image under a centred square frame, and cuts the framed area out
 * as a square bitmap. setImage and onSizeChanged both call resetMatrix, so whichever runs last
 * sets the start position. Every gesture edits the one shared Matrix and then calls applyMatrix,
 * which scales the image up and shifts it back until it covers the frame. clip draws with that
 * same matrix, so the output matches what is shown. dispatchDraw dims everything outside the
 * frame, on top of the image.
 */
package com.talvavia.fun.module.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

/**
 * 头像剪切：图片在正方形框下可双指缩放、拖动，clip()返回框内的正方形图片。
 * The image always covers the frame, so the clip has no empty border.
 */
public class ClipImageLayout extends RelativeLayout {
    private static final String TAG = "ClipImageLayout";
    /**
     * Gap in dp between the frame and each edge of the view's shorter side.
     */
    private static final int FRAME_MARGIN_DP = 20;

    private ImageView mImageView;
    private Bitmap mBitmap;
    /**
     * Maps bitmap pixels to view coordinates. The ImageView, both gesture handlers and clip all
     * share it.
     */
    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    /**
     * Pointer count of the previous touch event. When it changes, the drag start point is taken
     * again, so adding or lifting a finger does not make the image jump.
     */
    private int mLastPointerCount;

    public ClipImageLayout(Context context) {
        super(context);
        init(context);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event and is applied around the
                // fingers' focus point. applyMatrix may then undo a zoom-out that would uncover
                // part of the frame.
                float s = detector.getScaleFactor();
                mMatrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * 设置要剪切的图片(本地路径)
     */
    public void setImage(String path) {
        mBitmap = BitmapUtil.decodeSampledBitmap(path, ScreenUtil.getScreenWidth(getContext()),
                ScreenUtil.getScreenHeight(getContext()));
        if (mBitmap == null) {
            LogUtil.e(TAG, "decode failed: " + path);
            ToastHelper.show("读取图片失败");
            return;
        }
        mImageView.setImageBitmap(mBitmap);
        resetMatrix();
    }

    /**
     * 返回框内的正方形图片
     */
    public Bitmap clip() {
        // The output side equals the frame width in view pixels. The minimum of 1 keeps
        // createBitmap from getting a zero size when the frame is still empty before layout.
        int side = Math.max(1, (int) mFrame.width());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The white fill is all that is returned when no bitmap is loaded.
        canvas.drawColor(Color.WHITE);
        if (mBitmap != null) {
            // Shifting by the frame's top-left corner makes that corner the output's origin, so
            // drawing with the display matrix copies exactly the framed area.
            canvas.translate(-mFrame.left, -mFrame.top);
            canvas.drawBitmap(mBitmap, mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080x1920 view with 20dp = 60px at density 3 gives side 1080 - 120 = 960 and
        // frame (60, 480, 1020, 1440).
        float side = Math.min(w, h) - 2 * ScreenUtil.dip2px(getContext(), FRAME_MARGIN_DP);
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        resetMatrix();
    }

    // 初始：图片刚好铺满剪切框并居中
    private void resetMatrix() {
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        // The larger of the two ratios makes the shorter side fill the frame. A 2000x1000 bitmap
        // in the 960 frame above gets max(0.48, 0.96) = 0.96 and becomes 1920x960. It is then
        // translated by (540 - 960, 960 - 480) = (-420, 480) to centre it.
        float scale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2,
                mFrame.centerY() - mBitmap.getHeight() * scale / 2);
        applyMatrix();
    }

    // 保证图片始终覆盖剪切框
    private void applyMatrix() {
        if (mBitmap == null) {
            return;
        }
        // Maps the bitmap's bounds through the matrix to find where the image lies on screen now.
        RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(r);
        if (r.width() < mFrame.width() || r.height() < mFrame.height()) {
            // If either side is smaller than the frame, the image is scaled about the frame centre
            // by the larger shortfall ratio so that both sides cover the frame, and the bounds are
            // mapped again.
            float s = Math.max(mFrame.width() / r.width(), mFrame.height() / r.height());
            mMatrix.postScale(s, s, mFrame.centerX(), mFrame.centerY());
            r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(r);
        }
        float dx = 0;
        float dy = 0;
        // After the scale-up the image is at least as large as the frame, so at most one edge per
        // axis can sit inside it. A left edge inside is pulled left; otherwise a right edge inside
        // is pushed right. The vertical axis is handled the same way.
        if (r.left > mFrame.left) {
            dx = mFrame.left - r.left;
        } else if (r.right < mFrame.right) {
            dx = mFrame.right - r.right;
        }
        if (r.top > mFrame.top) {
            dy = mFrame.top - r.top;
        } else if (r.bottom < mFrame.bottom) {
            dy = mFrame.bottom - r.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        mImageView.setImageMatrix(mMatrix);
        mImageView.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first. The drag below still runs during a pinch, so
        // a two-finger move both zooms and pans.
        mScaleDetector.onTouchEvent(event);
        // 多指时以各指中心拖动；手指数变化时重新取起点
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        int action = event.getActionMasked();
        // On a down or a change in finger count the new centre becomes the start point, so the
        // next move measures from here.
        if (count != mLastPointerCount || action == MotionEvent.ACTION_DOWN) {
            mLastX = x;
            mLastY = y;
        }
        mLastPointerCount = count;
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            applyMatrix();
            mLastX = x;
            mLastY = y;
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    // 框外变暗，框画白边
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the dimming and border lie over the image.
        super.dispatchDraw(canvas);
        if (mFrame.isEmpty()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xaa000000);
        // Full-width strips above and below the frame plus side strips at frame height cover the
        // outside without overlap, so no area is darkened twice.
        canvas.drawRect(0, 0, w, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.bottom, w, h, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(mFrame, mPaint);
    }
}
