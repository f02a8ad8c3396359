/*
 * A FunProgressView whose inherited image field holds the bitmap of the square drawable.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talvavia.fun.R;

public class ProgressSquareView2 extends FunProgressView{
	String TAG = "ProgressSquareView2";

	public ProgressSquareView2(Context context) {
		super(context);
		init();
	}

	public ProgressSquareView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgressSquareView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Each constructor runs the parent's setup first, then initImage replaces image.
	 */
	protected void init(){
		super.init();
		initImage();
	}
	
	protected void initImage(){
		Drawable drawable = getResources().getDrawable(R.drawable.square);
		if(drawable != null){
			image = ((BitmapDrawable)drawable).getBitmap();
		}
	}

}
