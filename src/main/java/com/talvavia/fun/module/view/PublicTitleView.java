/*
 * Title bar inflated from a layout with a left area, a centered title, a right area and an
 * optional bottom line. Taps on the left or right area go through one shared listener to
 * TitleClickCallback as onClickLeft or onClickRight; with no callback registered, taps are
 * ignored. The setters change the text, colors and backgrounds of the parts, and the visibility
 * setters only show parts, never hide them.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;

public class PublicTitleView extends LinearLayout {
	private Context mContext;
	private RelativeLayout leftLay;
	private RelativeLayout rightLay;
	private TextView leftText;
	private TextView centerText;
	private TextView rightText;
	private ImageView line;
	private ImageView leftImage;
	private ImageView rightImage;
	private TitleClickCallback callback;

	public PublicTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PublicTitleView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.title_view, this);
		leftLay = (RelativeLayout) findViewById(R.id.title_left_lay);
		rightLay = (RelativeLayout) findViewById(R.id.title_right_lay);
		leftText = (TextView) findViewById(R.id.title_left_text);
		centerText = (TextView) findViewById(R.id.title_center_text);
		rightText = (TextView) findViewById(R.id.title_right_text);
		line = (ImageView) findViewById(R.id.title_line);
		rightImage = (ImageView) findViewById(R.id.title_right_image);
		leftImage = (ImageView) findViewById(R.id.title_left_image);

		leftLay.setOnClickListener(mClickListener);
		rightLay.setOnClickListener(mClickListener);
	}

	/**
	 * Both areas share this listener, so it tells them apart by identity.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == leftLay) {
				if (callback != null) callback.onClickLeft();
			} else if (v == rightLay) {
				if (callback != null) callback.onClickRight();
			}
		}
	};

	public void setTitleText(String title) {
		// Concatenating with an empty string turns a null title into the text "null".
		centerText.setText(title + "");
	}

	/**
	 * Takes a color value, unlike setLineColor, which takes a color resource id.
	 */
	public void setTitleColor(int color) {
		centerText.setTextColor(color);
	}

	public void setTitleTextSize(int textSize) {
		// The size is taken in dip units.
		centerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}

	public void setLeftText(String leftStr) {
		leftText.setText(leftStr + "");
	}

	public void setLeftTextColor(int color) {
		leftText.setTextColor(color);
	}

	public void setLeftBackground(int resId) {
		leftImage.setBackgroundResource(resId);
	}

	public void setLeftVisible() {
		leftLay.setVisibility(View.VISIBLE);
	}

	public void setRightText(String rightStr) {
		rightText.setText(rightStr + "");
	}

	public void setRightTextColor(int color) {
		rightText.setTextColor(color);
	}

	public void setRightBackground(int resId) {
		rightImage.setBackgroundResource(resId);
	}

	public void setRightVisible() {
		rightLay.setVisibility(View.VISIBLE);
	}

	public void setLineColor(int color) {
		line.setVisibility(View.VISIBLE);
		// color is a resource id resolved here; the line is made visible first, so calling this
		// method is what shows the line.
		line.setBackgroundColor(mContext.getResources().getColor(color));
	}

	public void registerClickCallback(TitleClickCallback callback) {
		this.callback = callback;
	}

	/**
	 * Exposes the right TextView for changes that have no setter here.
	 */
	public TextView getRightText() {
		return rightText;
	}

	public interface TitleClickCallback {
		void onClickLeft();
		void onClickRight();
	}
}
