/*
 * Draws a white, anti-aliased arc with a 3 px stroke, inset 3 px from each edge, covering 360 -
 * degree degrees of a circle.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class StoryProgressView extends View{
	
	private int degree;
	private RectF rectF = new RectF();
	private Paint arcP = new Paint();

	public StoryProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcP.setColor(0xFFFFFFFF);
		arcP.setStrokeWidth(3);
		arcP.setStyle(Paint.Style.STROKE);
		arcP.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The 3 px inset keeps the 3 px stroke inside the view bounds.
		rectF.left = 3;
		rectF.top = 3;
		rectF.bottom = getMeasuredHeight() - 3;
		rectF.right = getMeasuredWidth() - 3;
	}
	
	/**
	 * Uses postInvalidate, so callers may update the degree from any thread.
	 */
	public void setDegree(int degree) {
		this.degree = degree;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		setRect();
		// Starts at 12 o'clock (-90) and sweeps counter-clockwise by 360 - degree: degree 90 draws
		// three quarters of the ring, 0 draws the full ring and 360 draws nothing.
		canvas.drawArc(rectF,-90, -(360 - degree), false, arcP);
		super.onDraw(canvas);
	}

	private void setRect(){
		// (3,3,-3,-3) is what onMeasure writes when the measured size is still 0. The
		// rectangle is then rebuilt from the laid-out size.
		if(rectF.left == 3 && rectF.top == 3 && rectF.bottom == -3 && rectF.right == -3){
			rectF.left = 3;
			rectF.top = 3;
			rectF.bottom = getHeight() - 3;
			rectF.right = getWidth() - 3;
		}
	}
}
