/*
 * Draws an unread-message badge: a background bitmap with the count centered on it in white text.
 * The bitmap and base text size come from the backImage styleable attributes, which only the
 * constructor that receives an AttributeSet reads; without a bitmap, onDraw draws nothing.
 * setNewMsgNum updates the text, hides the view for counts of zero or less, and requests a redraw.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.ScreenUtil;

public class MsgTipView extends View{
	private Context mContext;
	/**
	 * Taken from the badge bitmap's size; onDraw centers the text in this box.
	 */
	private int width = 0;
	private int height = 0;
	private Bitmap bmap;
	private Paint paint;
	private String textStr = "";
	private int newMsgNum = 0;
	/**
	 * Base text size in dp from the attributes; it stays 0 if that attribute is absent.
	 */
	private int textSize = 0;
	
	public MsgTipView(Context context) {
		super(context);
		mContext = context;
		initPaint();
	}
	
	public MsgTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initPaint();
		initBimapAndTextSize(attrs);
	}
	
	private void initPaint(){
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void setNewMsgNum(int newMsgNum){
		this.textStr = newMsgNum + "";
		if(newMsgNum >= 100){
			// Counts of 100 or more are shown as an ellipsis so the text fits the badge.
			this.textStr = "...";
		}
		this.newMsgNum = newMsgNum;
		if(newMsgNum > 0){
			this.setVisibility(View.VISIBLE);
		}else{
			this.setVisibility(View.GONE);
		}
		// postInvalidate can be called from any thread.
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bmap != null){
			canvas.drawBitmap(bmap, 0, 0, null);
			Rect rect = new Rect(0 , 0 , width , height);
			paint.setTextSize(ScreenUtil.dip2px(mContext, getTextSize()));
			float stroke = newMsgNum >= 100 ? 7 : 3;
			paint.setStrokeWidth(stroke);
			Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
			// Baseline that centers the font's top-to-bottom box vertically. With a height of 40,
			// top -30 and bottom 8, distanceY is (40 - 8 - 30) / 2 + 30 = 31, which puts the text
			// between 1 and 39.
			int distanceY = (rect.bottom - rect.top - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
			int offY = rect.top + distanceY;
			canvas.drawText(textStr, rect.centerX(), offY, paint);
		}
	}
	
	private int getTextSize(){
		int textSize1 = textSize;
		// One-digit counts use the base size; two-digit counts and the ellipsis use one dp less.
		if(newMsgNum < 10){
			textSize1 = textSize;
		}else if(newMsgNum < 100){
			textSize1 = textSize - 1;
		}else{
			textSize1 = textSize - 1;
		}
		return textSize1;
	}
	
	public void initBimapAndTextSize(AttributeSet attrs){
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.backImage);
		int totalCount = typedArray.getIndexCount();
		for(int i = 0 ; i < totalCount ; i ++){
			int itemIndex = typedArray.getIndex(i);
			switch(itemIndex){
			// Cases compare the attribute's position in the backImage styleable array, so 0 and 1
			// depend on the order in which the attributes are declared there.
			case 0:// background image
				int resid = typedArray.getResourceId(itemIndex, R.drawable.msg_badge);
				this.bmap = getBitmapFromRes(resid);
				break;
			case 1:// text size
				this.textSize = typedArray.getInt(itemIndex, 11);
				break;
			}
		}
		typedArray.recycle();
	}
	
	private Bitmap getBitmapFromRes(int resid){
		Bitmap bitmap = null;
		Drawable drawable = this.getResources().getDrawable(resid);
		if(drawable != null){
			// The resource must be a bitmap drawable, or this cast throws.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		return bitmap;
	}
}
