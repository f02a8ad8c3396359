/*
 * Plays a video file into a SurfaceView that is resized to fit the screen with the video's aspect
 * ratio kept, and centered. playVideo stores the path and seek offset and sets playEntered. If the
 * surface exists, it builds a prepared MediaPlayer through setPlayer and starts it; otherwise
 * surfaceCreated replays the stored request once the surface appears. surfaceDestroyed releases
 * the player, so a recreated surface restarts from the stored seek offset. Prepare failures go to
 * the registered OnVideoPlayFailedListener.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

public class VideoPlayView extends RelativeLayout {

	public static final String TAG = VideoPlayView.class.getName();

	private MediaPlayer player;
	private SurfaceHolder surfaceHolder;
	private Context mContext;

	private SurfaceView videoSurface;

	/**
	 * Set by playVideo and never cleared, so every later surface creation restarts playback.
	 */
	private boolean playEntered = false;
	private boolean surfaceCreated = false;
	private String mVideoPath;
	/**
	 * Start offset in milliseconds for MediaPlayer.seekTo; 0 skips the seek.
	 */
	private int mSeekTime;

	public VideoPlayView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.video_play_view, this);
		initViews();
	}

	private void initViews() {
		videoSurface = (SurfaceView) findViewById(R.id.video_play_view_surface);

		surfaceHolder = videoSurface.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				LogUtil.i(TAG, "surfaceDestroyed");
				surfaceCreated = false;
				// The player renders to this surface, so it is released along with it.
				release();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				LogUtil.i(TAG, "surfaceCreated");
				surfaceCreated = true;
				if (playEntered) {
					playVideo(mVideoPath, mSeekTime);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});
	}

	public void playVideo(final String path) {
		playVideo(path, 0);
	}

	public void playVideo(final String path, final int seekTime) {
		mVideoPath = path;
		mSeekTime = seekTime;
		playEntered = true;

		// Without a surface only the request is saved; the surfaceCreated callback calls this
		// method again with the saved values.
		if (surfaceCreated) {
			if (!setPlayer(path)) {
				LogUtil.w(TAG, "setPlayer false, path-->" + path);

				if (mOnVideoPlayFailedListener != null) {
					mOnVideoPlayFailedListener.onPlayFailed();
				}
				return;
			}

			// prepare() in setPlayer has already finished synchronously, so seeking before start
			// is allowed here.
			if (seekTime != 0) {
				player.seekTo(seekTime);
			}
			player.start();
		}
	}

	public void release() {
		try {
			if (player != null) {
				// reset stops playback in any state; stop would throw after a playback error.
				player.reset();
				player.release();
				player = null;
			}
		} catch (Exception e) {
			LogUtil.e("Error", LogUtil.getExceptionString(e));
		}
	}

	public void onStart() {
		videoSurface.setVisibility(View.VISIBLE);
	}

	public void onStop() {
		videoSurface.setVisibility(View.INVISIBLE);
	}

	/**
	 * On true the player is prepared and the surface resized; on false the player is null. Calling
	 * release first drops any earlier player.
	 */
	private boolean setPlayer(String mVideoFile) {
		boolean result = true;

		release();

		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDisplay(surfaceHolder);
			player.setDataSource(mVideoFile);

			// Synchronous prepare blocks the calling thread until the source is ready; an
			// unreadable source throws and reaches the catch.
			player.prepare();

			// 重置surface尺寸
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();

			int screenWidth = ScreenUtil.getScreenWidth(mContext);
			int screenHeight = ScreenUtil.getScreenHeight(mContext);

			// Example: a 1080x1920 screen and a 1280x720 video give rw 0.84375 and rh about 2.67.
			// Since rw < rh, the surface becomes 1080 wide and 607 high (720 × 0.84375), filling
			// the width and leaving bands above and below.
			float rw = screenWidth / (1.0f * videoWidth);
			float rh = screenHeight / (1.0f * videoHeight);

			LogUtil.i(TAG, "screenWidth=" + screenWidth + "screenHeight=" + screenHeight + "getVideoWidth="
					+ videoWidth + "getVideoHeight=" + videoHeight + "rw=" + rw + "rh=" + rh);

			int surfaceWidth;
			int surfaceHeight;
			if (rw < rh) {
				surfaceWidth = screenWidth;
				surfaceHeight = (int) (videoHeight * rw);
			} else {
				surfaceWidth = (int) (videoWidth * rh);
				surfaceHeight = screenHeight;
			}

			LogUtil.i(TAG, "surfaceWidth=" + surfaceWidth + "surfaceHeight=" + surfaceHeight);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoSurface.setLayoutParams(params);
		} catch (Exception e) {
			result = false;
			LogUtil.e("Error", LogUtil.getExceptionString(e));
			if (player != null) {
				player.release();
				player = null;
			}
		}

		return result;
	}

	/**
	 * Public, so it can also be set directly; when it is null, failures are only logged.
	 */
	public OnVideoPlayFailedListener mOnVideoPlayFailedListener;

	public void registerOnVideoPlayFailedListener(OnVideoPlayFailedListener onVideoPlayFailedListener) {
		this.mOnVideoPlayFailedListener = onVideoPlayFailedListener;
	}

	public interface OnVideoPlayFailedListener {
		void onPlayFailed();
	}

}
