/*
 * Lays out a palette bar with nine colour swatches and turns touches on it into colour choices. A
 * touch listener on the bar passes move and up positions to a hit test against each swatch's
 * bounds. The listener hears a colour only when it differs from the last one reported. A lock flag
 * turns setVisible and setOnColorChangeListener into no-ops, so an owner can pin the bar's
 * visibility and listener and must unlock before changing them.
 */
package com.talvavia.fun.module.camerascribble.ScribbleDraw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

/**
 * @Summary:色盘
 */
public class ScribbleColorView extends RelativeLayout {
    private final static String TAG = ScribbleColorView.class.getName();

    private Context mContext;
    /**
     * Last colour sent to the listener. setVisible resets it to 0, so after the bar is shown or
     * hidden, the first swatch touched is reported again even if it matches the earlier choice.
     */
    private int mColor;
    private boolean locked;

    private RelativeLayout colorBar;
    private ScribblePenColorView[] mPenColorViews;

    private OnColorChangeListener onColorChangeListener;

    private static final int SCRIBBLE_PEN_COLOR_VIEW_NUM = 9;

    public ScribbleColorView(Context context) {
        super(context);
        init();
    }

    public ScribbleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mContext = getContext();
        LayoutInflater.from(mContext).inflate(R.layout.camera_pen_color_view, this);
        initViews();
        initEvents();
    }

    private void initViews() {
        colorBar = (RelativeLayout) findViewById(R.id.scribble_color_bar);
        // The order of the ids array fixes each swatch's index. Both loops expect exactly
        // SCRIBBLE_PEN_COLOR_VIEW_NUM entries.
        mPenColorViews = new ScribblePenColorView[SCRIBBLE_PEN_COLOR_VIEW_NUM];
        int[] ids = new int[]{
                R.id.scribble_pen_color_1,
                R.id.scribble_pen_color_2,
                R.id.scribble_pen_color_3,
                R.id.scribble_pen_color_4,
                R.id.scribble_pen_color_5,
                R.id.scribble_pen_color_6,
                R.id.scribble_pen_color_7,
                R.id.scribble_pen_color_8,
                R.id.scribble_pen_color_9
        };
        for (int i = 0; i < SCRIBBLE_PEN_COLOR_VIEW_NUM; i++) {
            mPenColorViews[i] = (ScribblePenColorView) findViewById(ids[i]);
        }
    }

    private void initEvents() {
        colorBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.d(TAG, "colorBar onTouch");
                // Down is not checked, so pressing a swatch picks nothing until the finger moves
                // or lifts. Returning true for every event, including down, is what keeps move and
                // up events reaching this listener.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                    onColorChange((int) event.getX(), (int) event.getY());
                }
                return true;
            }
        });
    }

    private void onColorChange(int x, int y) {
        for (int i = 0; i < SCRIBBLE_PEN_COLOR_VIEW_NUM; i++) {
            ScribblePenColorView colorView = mPenColorViews[i];
            // Bounds are inclusive and come from each swatch's getLeft, getTop, getRight and
            // getBottom, compared with touch coordinates relative to the bar.
            if (y >= colorView.getTop() && y <= colorView.getBottom() && x >= colorView.getLeft() && x <= colorView.getRight()) {
                if (colorView.getColor() != mColor) {
                    mColor = colorView.getColor();
                    if (onColorChangeListener != null) {
                        onColorChangeListener.onColorChange(mColor);
                    }
                }
            }
        }
    }

    public void setVisible(boolean visible) {
        // While locked, neither the visibility nor mColor changes.
        if (!locked) {
            mColor = 0;
            colorBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        if (!locked) {
            this.onColorChangeListener = listener;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public interface OnColorChangeListener {
        void onColorChange(int color);
    }
}
