/*
 * Circular countdown view built on FunProgressView. It only supplies the inherited image field,
 * set to a white filled circle drawn into a 128x128 bitmap.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 圆形倒计时：同ProgressSquareView2，图片为画出的白色圆
 */
public class ProgressCircleView extends FunProgressView {
	String TAG = "ProgressCircleView";

	private static final int SIZE = 128;

	public ProgressCircleView(Context context) {
		super(context);
		init();
	}

	public ProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgressCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * super.init runs first, and then the circle image is created.
	 */
	protected void init() {
		super.init();
		initImage();
	}

	protected void initImage() {
		image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffffffff);
		// The circle is centred with a radius of half the side, so it touches all four edges and
		// the corners stay transparent.
		new Canvas(image).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
	}

}
