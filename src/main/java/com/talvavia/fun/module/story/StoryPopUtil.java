/*
 * Builds and shows short-lived story popups with BaseStoryPopWindow: a long-press hint, a
 * tap-to-switch hint, the own story's remaining lifetime, and a visitor name-and-time bubble. Each
 * method inflates a layout, sets an empty background and outside touch, then places the window
 * either relative to an anchor or at a root-view location. The two hints close after 3000 ms
 * through a callback posted on the anchor view, while the other two close when their layout is
 * tapped. Only the switch hint is kept in a static field, so clearStoryClickSwitchPop can close it
 * early.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullExpandListView;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FunConfig;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

public class StoryPopUtil {
	/**
	 * Measures the text with UNSPECIFIED specs to get its natural height before layout, then drops
	 * the popup under the anchor shifted up by that height, so it overlaps the anchor's bottom
	 * strip instead of hanging below it.
	 */
	public static void showLongClickTipPop(Context context, View parentView) {
		SelfVisitorView.startAnim(context, parentView);
		View storyTip = LayoutInflater.from(context).inflate(R.layout.story_long_click_tip_pop, null);
		final BaseStoryPopWindow pop = new BaseStoryPopWindow(storyTip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView tv = (TextView) storyTip.findViewById(R.id.story_long_click_tip_text);
		tv.setBackgroundResource(R.drawable.shape_white_border);
		tv.setText("长按查看内容，不要松手哦");
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		tv.measure(w, h);
		int height = tv.getMeasuredHeight();
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// Not touchable, so touches pass through to the views underneath and the hint never blocks
		// the long press it describes.
		pop.setTouchable(false);
		// 显示在父控件上方
		pop.showAsDropDown(parentView, 0, -height);
		parentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		}, 3000);
	}

	/**
	 * Holds the latest switch hint; a new call replaces the reference without closing the earlier
	 * popup, which still closes on its own timer.
	 */
	private static BaseStoryPopWindow mStoryClickSwitchPop = null;
	public static void showClickSwitchTipPop(Context context, View parentView) {
		View storyTip = LayoutInflater.from(context).inflate(R.layout.story_long_click_tip_pop, null);
		final BaseStoryPopWindow pop = new BaseStoryPopWindow(storyTip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mStoryClickSwitchPop = pop;
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setTouchable(false);
		pop.showAtLocation(parentView.getRootView(), Gravity.TOP, 0, ScreenUtil.dip2px(context, 65));
        parentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pop.isShowing()) {
					// The field is cleared only if it still holds this popup, so an older popup's
					// timer never drops a newer one.
					if (mStoryClickSwitchPop == pop) {
						mStoryClickSwitchPop = null;
					}
					pop.dismiss();
				}
			}
		}, 3000);
	}

	public static void showSelfStoryRemainTimePop(Context context, View parentView, Story story) {
		SelfVisitorView.startAnim(context, parentView);
		View remainTime = LayoutInflater.from(context).inflate(R.layout.story_remain_time_pop,null);
		final BaseStoryPopWindow pop = new BaseStoryPopWindow(remainTime, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView tv = (TextView)remainTime.findViewById(R.id.story_remain_time_pop_text);
		RelativeLayout lay = (RelativeLayout)remainTime.findViewById(R.id.story_remain_time_pop_lay);
		// Elapsed seconds since creation, measured against the stored last server refresh time or,
		// if none is stored, the device clock in seconds; the create time must be in seconds too.
		// E.g. stored 5000 and created 4000 give 1000 elapsed, leaving STORY_LIFE_TIME - 1000.
		long remainTimeSecond = PrefUtil.getInstance().getLong("last_refresh_server_time",System.currentTimeMillis() / 1000) - story.getCreate_time();
		remainTimeSecond = FunConfig.STORY_LIFE_TIME - remainTimeSecond;
		// Clamped to [0, STORY_LIFE_TIME], so an expired story shows zero and a create time after
		// the stored time cannot exceed the full lifetime.
		if(remainTimeSecond < 0) {
			remainTimeSecond = 0;
		}
		if(remainTimeSecond > FunConfig.STORY_LIFE_TIME) {
			remainTimeSecond = FunConfig.STORY_LIFE_TIME;
		}
		tv.setText("剩余时间: " + TimeUtil.secondsToDuration(remainTimeSecond));
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		lay.measure(w, h);
		int height = lay.getMeasuredHeight();
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// Moves the popup fully above the anchor with a 3 dp gap: e.g. anchor 60 px, layout 40 px
		// and 3 dp = 6 px at density 2 give a y offset of -106.
		pop.showAsDropDown(parentView, 0,  -parentView.getHeight() -height - ScreenUtil.dip2px(context, 3));
		lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop.dismiss();
			}
		});

	}

	public static void showSelfVisitorPop(Context context, final VisitorScrollView visitorScrollView, final PullExpandListView list, View parentView, int uid, String time) {
		View visitor = LayoutInflater.from(context).inflate(R.layout.visitor_pop, null);
		final BaseStoryPopWindow pop = new BaseStoryPopWindow(visitor, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView text = (TextView)visitor.findViewById(R.id.visitor_text);
		ImageView arrow = (ImageView)visitor.findViewById(R.id.visitor_arrow);
		RelativeLayout lay = (RelativeLayout)visitor.findViewById(R.id.visitor_pop_lay);
		text.setText(FriendManagerNew.getInstance().getDisplayNameByUid(uid) + "，" + time);
		TextPaint paint = text.getPaint();
		int textWidth = (int) paint.measureText(text.getText().toString()) + ScreenUtil.dip2px(context, 15);
		LogUtil.d("","textWidth=" + textWidth);
		// The item's horizontal center in the scroll view's parent coordinates: e.g. scroll view
		// left 0, item left 200, padding 10, half width 40 and scrollX 50 give 200.
		int left = visitorScrollView.getLeft() + parentView.getLeft() + visitorScrollView.getPaddingLeft() + parentView.getWidth()/2 - visitorScrollView.getScrollX();
		RelativeLayout.LayoutParams layoutP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutP.leftMargin = left - ScreenUtil.dip2px(context, 4.5f);
		layoutP.addRule(RelativeLayout.BELOW, R.id.visitor_text);
		layoutP.topMargin = -1;
		arrow.setLayoutParams(layoutP);

		int width = parentView.getWidth()/2;

		RelativeLayout.LayoutParams layoutP1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// If a box starting at the item's left edge would overflow the screen, its right edge is
		// aligned with the item's right edge, or with the screen's right edge when the text is
		// wider than the space left of the item's right edge; otherwise the box starts at the
		// item's left edge. E.g. screen 1080, textWidth 400, item spanning 860..940: 680 <= 860
		// and 400 <= 940, so rightMargin is 140.
		if (ScreenUtil.getScreenWidth(context) - textWidth <= left - width) {
			if (textWidth <= left + width) {
				layoutP1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutP1.rightMargin = ScreenUtil.getScreenWidth(context) - (left + width);

			} else {
				layoutP1.leftMargin = ScreenUtil.getScreenWidth(context) - textWidth;
			}
		} else {
			layoutP1.leftMargin = left - width;
		}
		// Vertical list scroll: the offset within the first row when that row is visible,
		// otherwise a fixed 70 dp plus the current first child's offset.
		int position = list.getFirstVisiblePosition();
		int top = 0;
		if(position == 0) {
			top = - list.getChildAt(0).getTop();
		} else {
			top = ScreenUtil.dip2px(context, 70) -list.getChildAt(0).getTop();
		}
        int magic = 0;
        MainActivity mainActivity = (MainActivity) context;
        // When MainActivity's device check returns true, the status bar height is also subtracted
        // from the top margin.
        if (MainActivity.checkIsMeizu()) {
            magic = ScreenUtil.getStatusBarHeight(context);
        }
		layoutP1.topMargin = ScreenUtil.dip2px(context, 141) - top - magic;
		text.setLayoutParams(layoutP1);

		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(parentView.getRootView(), Gravity.NO_GRAVITY, 0, 0);

		lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop.dismiss();
			}
		});
	}


	public static void showShareProgressPop(Context context, View parentView) {
	}


	/**
	 * Closes the tracked switch hint if it is showing and clears the field either way.
	 */
	public static void clearStoryClickSwitchPop() {
		if(mStoryClickSwitchPop != null &&  mStoryClickSwitchPop.isShowing()) {
			mStoryClickSwitchPop.dismiss();
		}
		mStoryClickSwitchPop = null;
	}

}
