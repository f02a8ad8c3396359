/*
 * Plays a list of snaps full-screen, one after another, for as long as the user keeps touching the
 * view. startPlay plays the first snap and starts a screenshot observer that runs for the total
 * view time. playSnapList draws the snap as a coupon, text, photo or video. On a snap's first play
 * it reports the view and starts a LifeTimer that ticks every 50 ms on a Timer thread; these
 * timers live in timerMap. Each tick redraws the progress and the remaining-seconds text, and
 * takes one second off the snap's life for each full second that passes. When the life reaches
 * zero, the main thread removes the timer and moves on to the next snap, or stops. Stopping does
 * not cancel these timers, so a snap that is played again resumes its video at the time already
 * used.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.snap.LifeTimer;
import com.talvavia.fun.module.view.ProgressSquareView2;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LocationUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ObserveScreenShotUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicPlayView extends RelativeLayout {

	public static final String TAG = "SnapPlayView";

	private MagicBoxTicketView ticketView;

	/**
	 * Fraction of the screen height used as the text view's top padding; a 1920 px screen gives
	 * (int) 733.44 = 733 px.
	 */
	private static final float GOLD_SPLIT_RATE = 0.382f;//黄金分割率

	private MagicBoxView mMagicBoxView;
	/**
	 * Keyed by the snap's uid from MagicBoxManager as a decimal string. An entry means the snap
	 * has already started its countdown; it is removed on the main thread when its life reaches
	 * zero.
	 */
	private HashMap<String, LifeTimer> timerMap = new HashMap<String, LifeTimer>();

	private ProgressSquareView2 progressSquareView;
	private ImageView imageView;
	private TextView textView;
	private TextView lifeText;
	private VideoPlayView videoView;

	/**
	 * Created in startPlay and released in stopPlay, so stopPlay only works after a startPlay.
	 */
	private ObserveScreenShotUtil screenShotUtil = null;

	/**
	 * Holds either the photo of a photo snap or the overlay of a video snap, and is recycled
	 * before the next snap is drawn.
	 */
	private Bitmap imageBitmap = null;

	private Context mContext;
	/**
	 * Bound to the main looper, so timer-thread work that touches the map, the views or the box
	 * view is posted here.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// 当前正在播放的
	private WPSnap curSnap = null;

	public MagicPlayView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public MagicPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.magic_snap_play_view, this);
		initViews();
		initEvents();
	}

	/**
	 * Must be called before any touch or timer tick, because mMagicBoxView is used with no null
	 * check.
	 */
	public void setViews(MagicBoxView mMagicBoxView) {
		this.mMagicBoxView = mMagicBoxView;
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public HashMap<String, LifeTimer> getTimerMap() {
		return timerMap;
	}

	private LinearLayout locationLay;
	private TextView locationText;

	private void initViews() {
		videoView = (VideoPlayView) findViewById(R.id.big_image_video);
		imageView = (ImageView) findViewById(R.id.big_image_video_overlay);
		textView = (TextView) findViewById(R.id.big_image_text);
		ticketView = (MagicBoxTicketView) findViewById(R.id.big_image_ticket);

		lifeText = (TextView) findViewById(R.id.big_image_life_text);
		progressSquareView = (ProgressSquareView2) findViewById(R.id.big_image_life_circle);

		locationLay = (LinearLayout) findViewById(R.id.magic_location_distance_lay);
		locationText = (TextView) findViewById(R.id.magic_location_distance_text);

		//text
		int paddingLeft = textView.getPaddingLeft();
		// Text starts at the golden-section height of the screen; the other padding stays as
		// inflated.
		int paddingTop = (int) (ScreenUtil.getScreenHeight(mContext) * GOLD_SPLIT_RATE);
		int paddingRight = textView.getPaddingRight();
		int paddingBottom = textView.getPaddingBottom();
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private void initEvents() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isOK = true;
				int action = event.getAction();
				// UP and CANCEL are compared against the raw action. POINTER_UP is masked first
				// because its upper bits carry the pointer index.
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					mMagicBoxView.restorePullRefresh();
					stopPlay();
				} else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
					if (curSnap == null) {
						// Returning false leaves a second-finger lift unhandled when nothing is
						// playing.
						isOK = false;
					} else {
						// Setting the life to zero makes the next tick, within about 50 ms, end
						// this snap and move on.
						finishSnap(MagicBoxManager.getUidBySnap(curSnap));
					}
				}
				return isOK;
			}
		});
	}

	/**
	 * 系统消息：收下优惠券，显示距离
	 */
	private void initReplyView(WPSnapMbox mSnap) {
		// Only snaps from MAGIC_UID store coupons, and a coupon is added once per snap id.
		if (MagicBoxManager.getUidBySnap(mSnap) == WPSnap.MAGIC_UID) {
			if (mSnap.isTicket()) {
				if (!TicketManager.getInstance().ticketExists(mSnap)) {
					TicketManager.getInstance().addTicket(mSnap);
					ToastHelper.show("抢到新的优惠券哦！~");
				}
			}
			showLocation(mSnap);
		}
	}

	private void showLocation(WPSnapMbox mSnap) {
		// A coordinate of exactly 0 is treated as unset and hides the distance, as do coupons.
		if (mSnap.isTicket() || mSnap.getLat() == 0 || mSnap.getLng() == 0) {
			locationLay.setVisibility(View.GONE);
		} else {
			LocationUtil.Location location = LocationUtil.getInstance().getLocation();
			if (location == null) {	// 未启动定位
				locationLay.setVisibility(View.GONE);
			} else {
				locationLay.setVisibility(View.VISIBLE);
				// getDistance takes the longitude before the latitude for both points.
				double dis = LocationUtil.getDistance(location.lng, location.lat, mSnap.getLng(), mSnap.getLat());
				locationText.setText("距离" + LocationUtil.formatDistance(dis));
			}
		}
	}

	/**
	 * snapList must be non-empty, since index 0 is played at once.
	 */
	public void startPlay(ArrayList<WPSnap> snapList) {
		videoView.onStart();
		playSnapList(snapList, 0);

		// Total of all view times in seconds; snaps of 5, 10 and 7 give 22, the span the
		// screenshot observer watches.
		int life = 0;
		for (WPSnap snap : snapList) {
			life += snap.getViewTime();
		}

		screenShotUtil = new ObserveScreenShotUtil(mContext, life, new ObserveScreenShotUtil.ScreenShotCallback() {
			@Override
			public void onScreenShotDown() {
				// A screenshot is reported against whichever snap is current when it happens.
				if(curSnap != null){
					MagicBoxHttpUtil.onMagicScreenShot(curSnap);
				}
			}
		});
		screenShotUtil.observeScreenShot();
	}

	/**
	 * 停止播放，回收所有资源
	 */
	public void stopPlay() {
		// A null curSnap means nothing is playing, so repeated calls do nothing.
		if (curSnap != null) {
			imageView.setVisibility(View.GONE);
			recycleBitmap();
			videoView.release();
			videoView.onStop();
			screenShotUtil.unObserveScreenShot();
			mMagicBoxView.stopPlay();
			curSnap = null;
		}
	}

	/**
	 * 将定时器立即执行
	 */
	private void finishSnap(int uid) {
		// The key is built the same way as getTimerKey, so a uid finds the running timer.
		LifeTimer lifeTimer = timerMap.get(uid + "");
		if (lifeTimer != null) {
			lifeTimer.life = 0;
		}
	}

	private LifeTimer getLifeTimer(WPSnap snap) {
		return timerMap.get(getTimerKey(snap));
	}

	private String getTimerKey(WPSnap snap) {
		return MagicBoxManager.getUidBySnap(snap) + "";
	}

	private void playSnapList(ArrayList<WPSnap> snapList, int index) {
		final WPSnap snap = snapList.get(index);
		curSnap = snap;

		// 是否第一次播放该消息，是则需要初始化timer,并且发送已读请求
		boolean isFirstPlay;
		// A missing timer entry marks the first play of this snap.
		LifeTimer lifeTimer = getLifeTimer(snap);
		if (lifeTimer == null) {
			isFirstPlay = true;
		} else {
			isFirstPlay = false;
		}

		// Clears the progress and frees the previous bitmap and video before the new snap is
		// drawn.
		progressSquareView.reset();
		recycleBitmap();
		videoView.release();

		initReplyView((WPSnapMbox) snap);

		// 是系统消息，且是优惠券消息
		if (snap instanceof WPSnapMbox) {
			// A coupon is rewritten in place as a text snap, with content "num name desc" at font
			// size 33. The snap object itself changes, so later plays also see it as text. If put
			// fails, the error is logged and the partial JSON is still set.
			WPSnapMbox ticket = (WPSnapMbox)snap;
			if (ticket.isTicket()) {
				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("content", ticket.getTicketNum() + " " + ticket.getTicketName() + " " + ticket.getTicketDesc());
					jsonobj.put("fontSize", 33);
				} catch (JSONException e) {
					LogUtil.e(TAG, LogUtil.getExceptionString(e));
				}
				snap.setMediaType(CameraResource.MEDIA_TYPE_TEXT);
				snap.setCaption_display_text(jsonobj.toString());
			}
		}


		if (CameraResource.isText(snap.getMediaType())) {
			playSnapText(snap);
		} else if (CameraResource.isPhoto(snap.getMediaType())) {
			playSnapImage(snap);
		} else {
			int life = 0;
			if (!isFirstPlay) {
				// Resumes where playback stopped: with a view time of 10 and a life of 4, the
				// video seeks to (10-4)*1000 = 6000 ms. A first play starts at 0.
				life = (snap.getViewTime() - lifeTimer.life) * 1000;
			}
			playSnapVideo(snap, life);
		}

		// The view report and the timer happen once per snap for as long as its timer entry
		// exists.
		if (isFirstPlay) {
			MagicBoxHttpUtil.onMagicViewed(snap);
			initTimer(index, snapList);
		}
	}

	private void recycleBitmap() {
		if (imageBitmap != null && !imageBitmap.isRecycled()) {
			// The image view is cleared before the bitmap is recycled, so it never draws a
			// recycled bitmap.
			imageView.setImageResource(0);
			imageView.setVisibility(View.GONE);
			BitmapUtil.recycleBitmap(imageBitmap);
			imageBitmap = null;
		}
	}

	private void playSnapText(final WPSnap snap) {
		// Coupons reach this method because playSnapList turns them into text snaps.
		if (snap instanceof WPSnapMbox && ((WPSnapMbox) snap).isTicket()) {
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			ticketView.setVisibility(View.VISIBLE);
			ticketView.setTitle(((WPSnapMbox) snap).getTicketName());
			ticketView.setNum(((WPSnapMbox) snap).getTicketNum());
		} else {
			imageView.setVisibility(View.GONE);
			ticketView.setVisibility(View.GONE);
			textView.setText(snap.getTextContent());
			textView.setTextSize(snap.getTextFontSize());
			textView.setVisibility(View.VISIBLE);
		}
	}

	private void playSnapImage(final WPSnap snap) {
		textView.setVisibility(View.GONE);
		ticketView.setVisibility(View.GONE);

		imageBitmap = BitmapUtil.safeDecodeBitmapFromFile(snap.getMediaLocalUrl());

		// If decoding fails, a toast is shown and the image view stays hidden.
		if (imageBitmap == null) {
			ToastHelper.show("播放出错");
		} else {
			imageView.setImageBitmap(imageBitmap);
			// An opaque black background for photos; the overlay at 329 uses a transparent one so
			// the video shows through.
			imageView.setBackgroundColor(Color.argb(255, 0, 0, 0));
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private void playSnapVideo(final WPSnap snap, int seekMilliSecond) {
		LogUtil.d(TAG, "playSnapVideo");
		textView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		ticketView.setVisibility(View.GONE);

		String videoPath = snap.getMediaLocalUrl();

		videoView.playVideo(videoPath, seekMilliSecond);

		//播放overlay
		String overlayPath = snap.getOverlayLocalUrl();
		// An empty overlay path means the video has no overlay.
		if (!"".equals(overlayPath)) {
			imageBitmap = BitmapUtil.safeDecodeBitmapFromFile(snap.getOverlayLocalUrl());
			if (imageBitmap != null) {
				imageView.setImageBitmap(imageBitmap);
				imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initTimer(int index, ArrayList<WPSnap> snapList) {
		long now = System.currentTimeMillis();
		final WPSnap snap = snapList.get(index);
		LifeTimer lifeTimer = new LifeTimer();
		timerMap.put(getTimerKey(snap), lifeTimer);
		lifeTimer.timer = new Timer();
		// Life is counted in whole seconds, starting from the snap's view time.
		lifeTimer.life = snap.getViewTime();
		lifeTimer.lastTimeStamp = now;

		int intervalMillSecond = 50;	// 50毫秒
		// Runs every 50 ms with no delay, on the Timer's own thread rather than the main thread.
		lifeTimer.timer.schedule(new SnapTimerTask(index, snapList, lifeTimer), 0, intervalMillSecond);
	}

	/**
	 * 消息计时结束
	 */
	private void onSnapTimeUp(int index, ArrayList<WPSnap> snapList) {
		WPSnap snap = snapList.get(index);
		// The manager is told about every finished snap, but playback moves on only if that snap
		// is still the current one.
		MagicBoxManager.getInstance().onSnapTimerUp(snap);
		if (curSnap == snap) {
			if (index + 1 < snapList.size()) {
				playSnapList(snapList, index+1);
			} else {
				stopPlay();
			}
		}
	}

	/**
	 * Each tick either ends the snap or updates its progress. Ending cancels its own Timer, then
	 * posts the map removal and the move to the next snap to the main thread.
	 */
	class SnapTimerTask extends TimerTask {

		private int index;
		private String timerKey;
		private ArrayList<WPSnap> snapList;
		private LifeTimer lifeTimer;

		public SnapTimerTask(int index, ArrayList<WPSnap> snapList, LifeTimer lifeTimer) {
			WPSnap snap = snapList.get(index);
			this.index = index;
			this.snapList = snapList;
			// The key is worked out once, when the task is built, and reused when the entry is
			// removed.
			this.timerKey = getTimerKey(snap);
			this.lifeTimer = lifeTimer;
		}

		@Override
		public void run() {
			if (lifeTimer.life <= 0) {
				lifeTimer.timer.cancel();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						timerMap.remove(timerKey);
						onSnapTimeUp(index, snapList);
					}
				});
			} else {
				updateProgressAndText(index, snapList, lifeTimer);
			}
		}
	}

	/**
	 * Runs on the Timer thread. A view time of 0 never reaches here, because the life starts at 0
	 * and run ends the snap first, so totalTime is never zero.
	 */
	private void updateProgressAndText(int index, ArrayList<WPSnap> snapList, final LifeTimer lifeTimer) {
		WPSnap snap = snapList.get(index);
		long now = System.currentTimeMillis();
		int PER_SECOND_TIME = 1000;
		// This is the time already used, in ms: with a view time of 10, a life of 7 and 400 ms
		// since the last decrement, it is 3000+400 = 3400.
		long leftTime = (snap.getViewTime() - lifeTimer.life) * PER_SECOND_TIME + now - lifeTimer.lastTimeStamp;
		long totalTime = snap.getViewTime() * PER_SECOND_TIME;
		// 360*3400/10000 gives 122 degrees, so the square fills as time passes.
		int degree = (int) (360 * leftTime / totalTime);
		if (curSnap == snap) {
			progressSquareView.setDegree(degree);
		}

		// 显示当前剩余时间
		if (curSnap == snap) {
			// Remaining seconds are this snap's life plus the full view times of the later snaps:
			// a life of 4 with 5 and 7 after it shows 16. Values of 1000 or more show as "...".
			int life = 0;
			for (int i = index+1; i < snapList.size(); i++) {
				life += snapList.get(i).getViewTime();
			}
			life += lifeTimer.life;
			final String strLife = life >= 1000 ? "..." : life+"";
			// A post is made only when the text changes, not on every 50 ms tick.
			if (!lifeText.getText().equals(strLife)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						lifeText.setText(strLife);
					}
				});
			}
		}

		// One second is taken off once at least 1000 ms have passed. The timestamp is reset to
		// now, so tick lateness is not carried into the next second.
		if (now - lifeTimer.lastTimeStamp >= PER_SECOND_TIME) {
			lifeTimer.lastTimeStamp = now;
			--lifeTimer.life;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mMagicBoxView.onSnapTimeChange();
				}
			});
		}
	}
}
