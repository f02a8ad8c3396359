/*
 * Freehand drawing surface that paints strokes into an off-screen bitmap the size of the screen
 * and shows that bitmap in onDraw. Touches are ignored unless setPathViewEnable(true) was called.
 * A down takes the pen view's colour, moves extend a smoothed path drawn straight into the bitmap,
 * and up or cancel commits the stroke to a history list. Each entry holds a path or a single point
 * with its colour, so undo can wipe the bitmap and replay the rest.
 */
package com.talvavia.fun.module.camerascribble.ScribbleDraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.util.ArrayList;

/**
 * @Summary:涂鸦板
 */
public class ScribblePathView extends View {
    public static final String TAG = "PathView";

    /**
     * Start of the current stroke, used to place a dot when the finger never moved.
     */
    int downX = 0;
    int downY = 0;
    /**
     * Previous touch point, which becomes the control point of the next quadratic segment.
     */
    int lastX;
    int lastY;
    /**
     * Set once any move passes the tolerance. It decides whether up commits a dot or a path.
     */
    boolean pathValid;

    private static final int STROKE_WIDTH = 4; //单位dip
    /**
     * Coordinates are whole pixels, so a change of one pixel on either axis already counts as
     * movement.
     */
    private static final float TOUCH_TOLERANCE = 1f;

    private Context mContext;

    private Bitmap pathBitmap;

    private Paint mPaint, mPointPaint;
    private Path mPath = new Path();
    private Canvas canvas;

    /**
     * One history entry: either path or point is set, and undo uses point != null to tell them
     * apart.
     */
    private class DrawPath {
        public DrawPath(Path path, int color) {
            this.path = path;
            this.color = color;
        }

        public DrawPath(Point point, int color) {
            this.point = point;
            this.color = color;
        }

        public Path path;
        public Point point;
        public int color;
    }

    private DrawPath dp;
    private ArrayList<DrawPath> pathArray = new ArrayList<>();
    private ScribbleDrawListener listener;

    public interface ScribbleDrawListener {
        void onDrawDown();

        void onDrawUp();
    }

    private ScribblePenView mScribblePenView;
    private ImageView undoView;
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Overwritten from the pen view on every down.
     */
    private int color = Color.RED; //画笔初始颜色
    private boolean scribbleEnable = false;

    public ScribblePathView(Context context) {
        super(context);
        mContext = context;
        init();

    }

    public ScribblePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        initCanvas();
        initPaint();
    }

    public void setScribbleDrawListener(ScribbleDrawListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the history and recycles the bitmap. initCanvas must run before the next stroke,
     * because the touch handlers draw through canvas, which still wraps the recycled bitmap.
     */
    public void onClear() {
        clearPathView();
        if (pathBitmap != null) {
            if (!pathBitmap.isRecycled()) {
                pathBitmap.recycle();
                pathBitmap = null;
            }
        }
    }

    private void initPathBitmap() {
        // Screen size is read only when a new bitmap is made, and the same values size the target
        // rectangle in onDraw.
        if (pathBitmap == null || pathBitmap.isRecycled()) {
            screenWidth = ScreenUtil.getScreenWidth(mContext);
            screenHeight = ScreenUtil.getScreenHeight(mContext);
            pathBitmap = BitmapUtil.getEmptyBitmap(screenWidth, screenHeight);
        }
    }

    public void initCanvas() {
        initPathBitmap();
        // A fresh Canvas is made each time because the bitmap may have been replaced.
        canvas = new Canvas(pathBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(Color.TRANSPARENT);
        invalidate();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(ScreenUtil.dip2px(mContext, STROKE_WIDTH));

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
        // Dots use twice the 4 dip line width, so a tap leaves a larger mark than a line.
        mPointPaint.setStrokeWidth(ScreenUtil.dip2px(mContext, STROKE_WIDTH * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After onClear the bitmap is null and nothing is drawn.
        if (pathBitmap != null) {
            //保证绘出来的涂鸦指定大小
            Rect src = new Rect(0, 0, pathBitmap.getWidth(), pathBitmap.getHeight());
            // The bitmap is stretched onto a screenWidth by screenHeight rectangle at the view
            // origin, which is 1:1 while the screen size is unchanged since the bitmap was made.
            Rect target = new Rect(0, 0, screenWidth, screenHeight);
            canvas.drawBitmap(pathBitmap, src, target, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a disabled down stops the view from receiving the rest of
                // that gesture, so move and up never run without a started stroke.
                if (scribbleEnable) {
                    if (listener != null) {
                        listener.onDrawDown();
                    }
                    color = mScribblePenView.getPenColor();
                    mPaint.setColor(color);
                    mPointPaint.setColor(color);
                    // Each stroke needs a new Path, because the committed DrawPath keeps a
                    // reference to the old one for undo replay.
                    mPath = new Path();
                    mPath.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    downX = x;
                    downY = y;
                    pathValid = false;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel commits the stroke just as up does. A tap with no move past the tolerance
            // stores a dot at the down point; otherwise the path ends with a straight line to the
            // last position and is drawn once more.
            case MotionEvent.ACTION_UP:
                if (!pathValid) {
                    Point point = new Point(downX, downY);
                    dp = new DrawPath(point, color);
                    pathArray.add(dp);
                    canvas.drawPoint(downX, downY, mPointPaint);
                    invalidate();
                } else {
                    mPath.lineTo(x, y);
                    dp = new DrawPath(mPath, color);
                    pathArray.add(dp);
                    canvas.drawPath(mPath, mPaint);
                    invalidate();
                }
                if (listener != null) {
                    listener.onDrawUp();
                }
                break;
        }
        return true;
    }

    /**
     * 回退按钮
     *
     * @param backPath
     */
    public void setUndoView(ImageView backPath) {
        this.undoView = backPath;
    }


    /**
     * 笔
     *
     * @param scribblePenView
     */
    public void setPenView(ScribblePenView scribblePenView) {
        this.mScribblePenView = scribblePenView;
    }


    /**
     * 是否没有涂鸦
     */
    public boolean isPathEmpty() {
        return pathArray.size() == 0;
    }

    /**
     * 清空
     */
    public void clearPathView() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        pathArray.clear();
        invalidate();
    }

    /**
     * 回退
     */
    public void undo() {

        // Example: with three entries, the last is dropped, the bitmap is cleared to fully
        // transparent, and the remaining two are redrawn in order with their own colours.
        if (pathArray.size() > 0) {
            pathArray.remove(pathArray.size() - 1);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (DrawPath drawPath : pathArray) {
                if (drawPath.point != null) {
                    mPointPaint.setColor(drawPath.color);
                    canvas.drawPoint(drawPath.point.x, drawPath.point.y, mPointPaint);
                } else {
                    mPaint.setColor(drawPath.color);
                    canvas.drawPath(drawPath.path, mPaint);
                }
            }
            invalidate();
        }

        // Runs even when the history was already empty, so undoView must have been set.
        if (!hasBackPath()) {
            undoView.setVisibility(GONE);
        }
    }


    /**
     * 是否能划线
     *
     * @param enable
     */
    public void setPathViewEnable(boolean enable) {
        this.scribbleEnable = enable;
    }


    /**
     * 是否有回退元素
     */
    public boolean hasBackPath() {
        LogUtil.d("ScribbleView", "path size is -->" + pathArray.size());
        return pathArray.size() > 0;
    }

    /**
     * 移动画线
     *
     * @param x
     * @param y
     */
    private void touch_move(int x, int y) {
        int dx = Math.abs(x - lastX);
        int dy = Math.abs(y - lastY);
        // Example: lastX 10 and x 20 add a curve with its control point at x 10 ending at x 15.
        // The path trails the finger by half a step until up adds the final lineTo.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
            pathValid = true;
            // The whole path so far is drawn into the bitmap again on each accepted move.
            canvas.drawPath(mPath, mPaint);
            invalidate();
        }
    }

    /**
     * Returns the bitmap field itself, which is null after onClear until initCanvas runs.
     */
    public Bitmap getPathViewBitmap() {
        return pathBitmap;
    }
}
