/*
 * Wraps a button that, once enabled, switches on the first touch to a gray, textless loading state
 * with a running loading image and reports that touch through LoadingBtCallback. The button starts
 * disabled. setStatusAvailable enables or disables it and is also what leaves the loading state,
 * restoring the text set through setBtText and hiding the loading image.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

public class LoadingBt extends LinearLayout {
	private Context mContext;
	private Button bt;
	private LoadingImageView loadingImageView;
	private int availableTextColor = R.color.purple_title_background_color;
	private int availableBtBackground = R.drawable.shape_loading_border_purple;
	private LoadingBtCallback callback;
	private String btText = "";

	public LoadingBt(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public LoadingBt(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.loading_bt_view, this);
		bt = (Button) findViewById(R.id.loading_bt);
		loadingImageView = (LoadingImageView) findViewById(R.id.loading_image);

		// A disabled view does not pass touches to its OnTouchListener, so nothing happens until
		// setStatusAvailable(true) is called.
		bt.setEnabled(false);

		bt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 开启加载动画
					bt.setBackgroundResource(R.drawable.shape_loading_border_gray);
					bt.setText("");
					loadingImageView.setVisibility(View.VISIBLE);
					loadingImageView.start();
					LogUtil.d("LoadingBt", "LoadingBt onTouch DOWN, loadingImageView.start()");
					if (callback != null) {
						callback.onTouchDown();
					}
					break;
				}
				// Returning true for every action also stops the Button's own click handling from
				// running, so the callback is the only result of a touch.
				return true;// 不消费掉事件小心下次 没有ACTION_DOWM传上来。
			}
		});
	}

	public void setBtText(String text) {
		this.btText = text;
		bt.setText(btText);
	}

	public void registerTouchDownCallback(LoadingBtCallback callback) {
		this.callback = callback;
	}

	public void setStatusAvailable(boolean available) {
		bt.setEnabled(available);
		// Gray text for the disabled state; the enabled color comes from the resource in
		// availableTextColor.
		int availableColor = Color.rgb(153, 153, 153);
		if (available) {
			availableColor = getResources().getColor(availableTextColor);
		}
		bt.setTextColor(availableColor);
		int availableBg = available ? availableBtBackground : R.drawable.shape_loading_border_gray;
		bt.setBackgroundResource(availableBg);
		// Restores the label that ACTION_DOWN cleared.
		bt.setText(btText);
		loadingImageView.setVisibility(View.GONE);
	}

	public interface LoadingBtCallback {
		void onTouchDown();
	}
}
