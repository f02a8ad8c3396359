/*
 * Solid swatch that fills its whole bounds with one colour and exposes that colour for the
 * palette's hit test.
 */
package com.talvavia.fun.module.camerascribble.ScribbleDraw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvavia.fun.R;

public class ScribblePenColorView extends View {
  public final static String TAG = "ScribblePenColorView";

  private int mColor;

  private static final int CIRCLE_WHITE_LINE_WIDTH = 7; //单位dp;
  private static final int CIRCLE_BLACK_LINE_WIDTH = 8; //单位dp;
  private static final float CIRCLE_WIDTH_RATE = 0.6f;

  private Paint mCirclePaint;

  /**
   * This constructor skips the zero check, so any colour is accepted.
   */
  public ScribblePenColorView(Context context, int color) {
    super(context);
    mColor = color;
    init();
  }

  public ScribblePenColorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScribblePenColorView);
    // Index 0 is the styleable's first attribute and 0 is the fallback, so a missing attribute and
    // a colour value of 0 are both rejected.
    mColor = arr.getColor(0, 0);
    arr.recycle();
    if (mColor == 0) {
      throw new RuntimeException("attr color must specified in ScribblePenColorView");
    }
    init();
  }

  public int getColor() {
    return mColor;
  }

  private void init() {

    mCirclePaint = new Paint();
    mCirclePaint.setAntiAlias(true);
    mCirclePaint.setColor(mColor);
    mCirclePaint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Fills the full view with a rectangle in the swatch colour.
    canvas.drawRect(0, 0, getWidth(), getHeight(), mCirclePaint);
  }
}
