/*
 * Connects the drawing surface from its own layout to a pen toggle, palette and undo button
 * supplied by the host. setViews must be called before anything else: it gives the palette to the
 * pen view and installs the click and draw listeners. Those listeners enable drawing only while
 * the pen is open, hide the controls during a stroke and restore them when the finger lifts.
 * onShow and onClear bracket a session, restoring and saving the pen colour in preferences under
 * "pen_color".
 */
package com.talvavia.fun.module.camerascribble.ScribbleDraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.utils.SoftInputController;

public class ScribbleDrawView extends RelativeLayout {

    private Context mContext;
    private ScribblePathView pathView;
    private ScribblePenView mPenView;
    private ImageView undoView;
    private ScribbleColorView mColorView;

    private ScribblePenView.OnPenClickListener mPenClickListener;
    private ScribblePathView.ScribbleDrawListener mDrawListener;


    public ScribbleDrawView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ScribbleDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.scribble_draw_view, this);
    }

    public void setViews(ScribblePenView penView, ScribbleColorView colorView, ImageView undoView) {
        mPenView = penView;
        this.undoView = undoView;
        mColorView = colorView;
        mPenView.setViews(colorView);
        // initViews must run before initEvents, because initEvents attaches a listener to
        // pathView.
        initViews();
        initEvents();
    }

    private void initViews() {
        pathView = (ScribblePathView) findViewById(R.id.scribble_path_view);
        pathView.setPenView(mPenView);
        pathView.setUndoView(undoView);
    }

    public void setPenClickListener(ScribblePenView.OnPenClickListener penListener) {
        mPenClickListener = penListener;
    }

    public void setDrawListener(ScribblePathView.ScribbleDrawListener drawListener) {
        mDrawListener = drawListener;
    }

    private void initEvents() {

        undoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftInputController.hideSoftInput(mContext, undoView);
                // undo itself hides the button once no strokes remain.
                pathView.undo();
            }
        });

        mPenView.setOnPenClickListener(new ScribblePenView.OnPenClickListener() {
            @Override
            public void onPenOpen() {
                pathView.setPathViewEnable(true);
                // Undo appears only when there is a stroke to remove.
                if (pathView.hasBackPath()) {
                    undoView.setVisibility(VISIBLE);
                }
                if (mPenClickListener != null) {
                    mPenClickListener.onPenOpen();
                }

            }

            @Override
            public void onPenClose() {
                pathView.setPathViewEnable(false);
                undoView.setVisibility(GONE);
                if (mPenClickListener != null) {
                    mPenClickListener.onPenClose();
                }
            }
        });

        pathView.setScribbleDrawListener(new ScribblePathView.ScribbleDrawListener() {
            @Override
            public void onDrawDown() {
                // mDrawListener is called without a null check, so setDrawListener must be called
                // before the first stroke.
                mDrawListener.onDrawDown();
                mPenView.setVisibility(GONE);
                undoView.setVisibility(GONE);
                // An open pen keeps the palette locked. The lock is lifted only around setVisible,
                // so the bar can hide during the stroke, and then restored so the pen keeps
                // control. setVisible also resets the palette's last reported colour.
                boolean locked = mColorView.isLocked();
                mColorView.setLocked(false);
                mColorView.setVisible(false);
                mColorView.setLocked(locked);
            }

            @Override
            public void onDrawUp() {
                mDrawListener.onDrawUp();
                mPenView.setVisibility(VISIBLE);
                // The undo button returns only if the history holds at least one stroke.
                undoView.setVisibility(pathView.hasBackPath() ? VISIBLE : GONE);
                boolean locked = mColorView.isLocked();
                mColorView.setLocked(false);
                mColorView.setVisible(true);
                mColorView.setLocked(locked);
            }
        });
    }

    /**
     * 获取涂鸦的bitmap
     */
    public Bitmap getDrawBitmap() {
        return pathView.getPathViewBitmap();
    }

    /**
     * 是否没有涂鸦
     */
    public boolean isPathEmpty() {
        return pathView.isPathEmpty();
    }

    public void onClear() {
        // pathView.onClear frees the bitmap, so onShow must run before drawing again. Closing the
        // pen also disables drawing through the onPenClose listener set in initEvents.
        pathView.onClear();
        mPenView.onClose();
        // Saved after closing, so the colour picked in this session is restored by the next
        // onShow.
        PrefUtil.getInstance().setInt("pen_color", mPenView.getPenColor());
    }

    public void onShow() {
        // Recreates the bitmap if onClear freed it. The pen colour falls back to white when none
        // has been saved.
        pathView.initCanvas();
        mPenView.onClose();
        mPenView.setPenColor(PrefUtil.getInstance().getInt("pen_color", Color.WHITE));
    }

}
