/*
 * Plays a video on an inflated SurfaceView through a MediaPlayer, sizing the surface so the video
 * covers the screen area below the status bar. A player can only draw once the surface exists, so
 * playVideo either starts at once or stores the path and sets a flag that the surface callback
 * acts on when the surface is created. onPause saves the position, and surface destruction
 * releases the player, so the next surface creation builds a new player and seeks back. Load or
 * start errors and completion are reported through the registered OnVideoPlayListener.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

public class FunVideoView extends LinearLayout {
	private Context mContext;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set and cleared by the surface callbacks; playVideo calls startPlay directly only while this
	 * is true, because setDisplay needs a live surface.
	 */
	private boolean mSurfaceCreated = false;
	private MediaPlayer mPlayer;
	/**
	 * True when playVideo was called before the surface existed; surfaceCreated consumes it.
	 */
	private boolean mWaitForPlay = false;
	private String mVideoPath = "";
	/**
	 * Start offset in milliseconds passed to seekTo; only onPause changes it, so it is 0 until a
	 * pause is recorded.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Set by onPause only while the player is playing, so surfaceCreated restarts a video that was
	 * running when the surface went away.
	 */
	private boolean mPaused = false;
	private OnVideoPlayListener mOnVideoPlayListener;

	public FunVideoView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public FunVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.fun_video_view, this);
		mSurfaceView = (SurfaceView) findViewById(R.id.fun_video_surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceCreated = false;
				try {
					if (mPlayer != null) {
						// reset stops playback in any state; stop would throw after a playback error.
						mPlayer.reset();
						// A released player can't be reused, so the field is nulled and startPlay
						// builds a new one.
						mPlayer.release();
						mPlayer = null;
					}
				} catch (Exception e) {
					LogUtil.e("Error", LogUtil.getExceptionString(e));
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceCreated = true;
				// A surface created with neither flag set, meaning no pending play and nothing
				// playing at the last pause, starts nothing.
				if (mWaitForPlay || mPaused) {
					mWaitForPlay = false;
					mPaused = false;
					startPlay(mVideoPath);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});
	}

	public void playVideo(String path) {
		mVideoPath = path;
		if (mSurfaceCreated) {
			startPlay(path);
			mWaitForPlay = false;
		} else {
			mWaitForPlay = true;
		}

	}

	private void startPlay(String path) {
		try {
			if (path == null) {
				// A null path falls back to the video bundled in the app's raw resources.
				path = "android.resource://" + mContext.getPackageName() + "/" + R.raw.fun_guide_video;
			}
			// A player left from an earlier play is released before the new one takes its place.
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.release();
			}
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDisplay(mSurfaceHolder);
			mPlayer.setDataSource(mContext, Uri.parse(path));
			// prepare blocks until the source is ready, so the video size read below is already
			// known.
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mOnVideoPlayListener != null) {
						mOnVideoPlayListener.onCompletion();
					}
				}
			});
			int videoHeight = mPlayer.getVideoHeight();
			int videoWidth = mPlayer.getVideoWidth();
			int windowWidth = ScreenUtil.getScreenWidth(mContext);
			int windowHeight = ScreenUtil.getScreenHeight(mContext) - ScreenUtil.getStatusBarHeight(mContext);
			// Each ratio scales the video to one window edge, and the larger one is applied, so
			// the surface covers the window and the overflow is cut off around the centre. For a
			// 1080x1848 window and a 640x360 video, ratioWidth is 1.6875 and ratioHeight is about
			// 5.13, so the surface becomes 3285x1848.
			float ratioWidth = windowWidth / (videoWidth * 1.0f);
			float ratioHeight = windowHeight / (videoHeight * 1.0f);
			int newHeight = 0;
			int newWidth = 0;
			if (ratioWidth < ratioHeight) {
				newHeight = windowHeight;
				newWidth = (int) (videoWidth * ratioHeight);
			} else {
				newWidth = windowWidth;
				newHeight = (int) (videoHeight * ratioWidth);
			}

			// These RelativeLayout params require the surface's parent in the inflated layout to
			// be a RelativeLayout; CENTER_IN_PARENT keeps the cropped overflow equal on both
			// sides.
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(newWidth, newHeight);
			layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			mSurfaceView.setLayoutParams(layoutParam);

			mPlayer.seekTo(mCurrentPosition);
			mPlayer.start();
		} catch (Exception e) {
			LogUtil.e("Error", LogUtil.getExceptionString(e));
			if (mOnVideoPlayListener != null) {
				mOnVideoPlayListener.onPlayFailed();
			}
		}
	}

	public void onPause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			// Only records the position; the player keeps running until onStop or surface
			// destruction.
			mCurrentPosition = mPlayer.getCurrentPosition();
			mPaused = true;
		}
	}

	public void onStop() {
		try {
			if (mPlayer != null) {
				// Pauses without releasing the player; release happens in surfaceDestroyed.
				mPlayer.pause();
			}
		} catch (Exception e) {
			LogUtil.e("Error", LogUtil.getExceptionString(e));
		}
	}

	public void setSurfaceGone() {
		mSurfaceView.setVisibility(View.GONE);
	}

	public void registerOnVideoPlayListener(OnVideoPlayListener listener) {
		this.mOnVideoPlayListener = listener;
	}

	public interface OnVideoPlayListener {
		void onPlayFailed();
		void onCompletion();
	}
}
