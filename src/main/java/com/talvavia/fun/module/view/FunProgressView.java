/*
 * Draws a square image that is erased clockwise from the top as a progress angle grows. A subclass
 * supplies image through initImage and calls init to reset paint and cached state. Each onDraw
 * paints the image into an offscreen layer and then stamps a pie-shaped mask over it with DST_OUT.
 * The mask is enlarged by dist on every side so the pie also reaches the corners. setDegree sets
 * the angle and schedules a redraw. reset wipes the accumulated mask.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvavia.fun.utils.BitmapUtil;

public abstract class FunProgressView extends View {

    String TAG = "FunProgressView";

    Context context;

    /**
     * Sweep angle in degrees, starting at the top and going clockwise. At 360 or more, nothing is
     * drawn.
     */
    float degree;
    /**
     * Pixels by which the mask is stretched past each edge of the image.
     */
    float dist;
    Bitmap image;
    Bitmap mask;
    Paint mPaint;
    Canvas maskCanvas;
    RectF innerRectF;
    RectF outerRectF;
    PorterDuffXfermode porterDuffXfermode;
    /**
     * Side of the square, taken from the view width at each draw; height is assumed equal.
     */
    float length;

    public FunProgressView(Context context) {
        super(context);
        this.context = context;
    }

    public FunProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FunProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Drops the cached mask, canvas, rects and xfermode so the next draw rebuilds them for the
     * current width. image is left untouched.
     */
    protected void init() {
        //初始化
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        degree = 0;
        dist = 50;
        mask = null;
        innerRectF = null;
        outerRectF = null;
        porterDuffXfermode = null;
        maskCanvas = null;
    }

    protected abstract void initImage();

    /**
     * Paints the arc over the previous mask without clearing it, so the erased area only grows
     * until reset or a full sweep wipes it. maskCanvas must exist whenever mask does.
     */
    private Bitmap getMaskBitmap() {
        if (mask != null && !mask.isRecycled()) {
            maskCanvas.drawArc(new RectF(0, 0, length, length), -90, degree, true, mPaint);
            return mask;
        } else {
            mask = BitmapUtil.getEmptyBitmap((int) length, (int) length);
            maskCanvas = new Canvas(mask);
            maskCanvas.drawArc(new RectF(0, 0, length, length), -90, degree, true, mPaint);
            return mask;
        }
    }

    private RectF getInnerRectF() {
        if (innerRectF != null) {
            return innerRectF;
        }
        innerRectF = new RectF(0, 0, length, length);
        return innerRectF;
    }

    private RectF getOuterRectF() {
        if (outerRectF != null) {
            return outerRectF;
        }
        // With length 200 and dist 50, this spans -50 to 250. The circle's radius of 150 covers
        // the corners, which are about 141 from the centre.
        outerRectF = new RectF(-dist, -dist, length + dist, length + dist);
        return outerRectF;
    }

    private PorterDuffXfermode getDstOutXfermode() {
        if (porterDuffXfermode != null) {
            return porterDuffXfermode;
        }
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        return porterDuffXfermode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At a full sweep the image is not drawn at all. The mask is wiped so a later smaller
        // angle starts from an empty mask.
        if (degree >= 360) {
            if (maskCanvas != null) {
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            return;
        }
        length = this.getWidth();

        mPaint.setFilterBitmap(false);
        mPaint.setStyle(Paint.Style.FILL);
        // The offscreen layer makes DST_OUT erase only the image drawn into it, not what is
        // already on the view's canvas behind.
        int sc = canvas.saveLayer(0, 0, length, length, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        mask = getMaskBitmap();

        canvas.drawBitmap(image, null, getInnerRectF(), mPaint);

        mPaint.setXfermode(getDstOutXfermode());

        // The default opaque paint colour of the arc means the covered pixels are removed
        // completely.
        canvas.drawBitmap(mask, null, getOuterRectF(), mPaint);

        // Clearing the xfermode lets the next draw paint the image normally.
        mPaint.setXfermode(null);

        canvas.restoreToCount(sc);
    }


    /**
     * postInvalidate allows the angle to be updated from a non-UI thread.
     */
    public void setDegree(float degree) {
        this.degree = degree;
        this.postInvalidate();
    }

    /**
     * Clears only the mask pixels. degree is unchanged, so the next draw repaints the arc at the
     * current angle.
     */
    public void reset() {
        if (maskCanvas != null) {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }
}
