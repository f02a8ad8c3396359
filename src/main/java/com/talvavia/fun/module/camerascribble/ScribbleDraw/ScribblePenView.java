/*
 * Pen toggle that opens and closes the palette and shows the current pen colour in a preview. A
 * click on the pen button chooses onOpen or onClose by whether the open marker is shown. Opening
 * shows the palette, gives it a listener that updates the pen colour, and then locks it. Closing
 * unlocks it before hiding it and removing the listener. setViews must run first, as it looks up
 * the child views and builds that listener.
 */
package com.talvavia.fun.module.camerascribble.ScribbleDraw;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;

/**
 * @Summary:画笔和色盘切换
 */
public class ScribblePenView extends RelativeLayout {
    public final static String TAG = ScribblePenView.class.getName();

    private Context mContext;
    private ImageButton penImage;

    private ImageView penBgColor;
    private ImageView penBgRect;
    /**
     * Read by the path view at the start of each stroke. It changes through palette picks or
     * setPenColor.
     */
    private int penColor = Color.WHITE;
    private ScribbleColorView mColorView;
    private ScribbleColorView.OnColorChangeListener onColorChangeListener;
    private OnPenClickListener onPenClickListener;

    public ScribblePenView(Context context) {
        super(context);
        init();
    }

    public ScribblePenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mContext = getContext();
        LayoutInflater.from(mContext).inflate(R.layout.camera_pen_view_new, this);
    }

    /**
     * @param colorView:色盘
     */
    public void setViews(ScribbleColorView colorView) {
        mColorView = colorView;
        initViews();
        initEvents();
    }

    private void initViews() {
        penBgColor = (ImageView) findViewById(R.id.scribble_pen_bg_color);
        penBgRect = (ImageView) findViewById(R.id.scribble_pen_bg_rect);
        penImage = (ImageButton) findViewById(R.id.scribble_pen);

    }

    private void initEvents() {
        penImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "penLay onClick");
                SoftInputController.hideSoftInput(mContext, penImage);
                // isShown is also false when an ancestor is hidden, and then a click opens.
                if (penBgRect.isShown()) {
                    onClose();
                } else {
                    onOpen();
                }
            }
        });
        // Created once here and reused on every open.
        onColorChangeListener = new ScribbleColorView.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                penColor = color;
                penBgColor.setBackgroundColor(color);
            }
        };
    }

    //打开
    private void onOpen() {
        LogUtil.d(TAG, "onOpen");
        mColorView.setVisible(true);
        mColorView.setOnColorChangeListener(onColorChangeListener);
        // Locking last lets the two calls above take effect. Afterwards the draw view can change
        // the palette's visibility only by unlocking briefly.
        mColorView.setLocked(true);

        penBgRect.setVisibility(View.VISIBLE);
        penBgColor.setVisibility(View.VISIBLE);
        penBgColor.setBackgroundColor(penColor);

        if (onPenClickListener != null) {
            onPenClickListener.onPenOpen();
        }

    }

    //关闭
    public void onClose() {
        LogUtil.d(TAG, "onClose");
        // Unlocking must come first, or the palette ignores both the hide and the listener
        // removal.
        mColorView.setLocked(false);
        mColorView.setVisible(false);
        mColorView.setOnColorChangeListener(null);

        penBgRect.setVisibility(View.GONE);
        penBgColor.setVisibility(View.GONE);

        if (onPenClickListener != null) {
            onPenClickListener.onPenClose();
        }

    }

    public void setOnPenClickListener(OnPenClickListener onPenClickListener) {
        this.onPenClickListener = onPenClickListener;
    }

    public interface OnPenClickListener {
        void onPenOpen();

        void onPenClose();
    }

    public int getPenColor() {
        return penColor;
    }

    /**
     * Needs setViews first, because penBgColor is looked up there.
     */
    public void setPenColor(int color) {
        penColor = color;
        penBgColor.setBackgroundColor(color);
    }

}
