/*
 * A layout that plays one video file in an inflated VideoView, with optional looping by restarting
 * on completion. Callers set the path, and optionally size and loop, before start(). stop() also
 * hides the view, while pause() stops playback without hiding it; restart() then reloads the path
 * to play again.
 */
package com.talvavia.fun.helper.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

public class MyPlaybackVideoView extends RelativeLayout{
	private static final String TAG = "MyPlaybackVideoView";
	private static final boolean USE_TEXTURE = false;	//不再使用TextureView这种方式播放

	private TextureView texture = null;
	private SurfaceTexture mSurfaceTexture = null;
	private MediaPlayer mediaPlayer = null;
	private VideoView videoView = null;

	private String videoPath = "";
	/**
	 * Read at each completion, so setLoop takes effect at the next end of the video without
	 * restarting.
	 */
	private boolean loop = true;
	public MyPlaybackVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.playback_videoview_lay, this);

		videoView = (VideoView) this.findViewById(R.id.camera_video_view);
	}

	private void onPlay(){
		if (mSurfaceTexture == null)
			return;
		if (mediaPlayer != null)
			return;

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.setSurface(new Surface(mSurfaceTexture));
			mediaPlayer.setLooping(loop);
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogUtil.d(TAG, "error occured");
					return true;
                }
            });
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			LogUtil.d(TAG, LogUtil.getExceptionString(e));
		}
	}

	public void setVideoPath(String path){
		// A null path is ignored and the previous path kept.
		if (path != null)
			videoPath = path;
	}
	public void setSize(int width, int height, int target_width){
		// Applies only when the video is at least as wide as the target. The negative margins then
		// center it and crop both sides equally, e.g. width 1200 and target 1080 give -60 on each
		// side; narrower videos keep their current layout.
		if (width >= target_width){
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, height);
			ll.setMargins((target_width-width)/2, 0, (target_width-width)/2, 0);
			videoView.setLayoutParams(ll);
		}
	}

	public void setLoop(boolean b){
		loop = b;
	}

	public void start() {
		LogUtil.d(TAG, "start called");
		if (videoPath == null)
			throw new RuntimeException("video path must be set before MyPlaybackVideoview start");
		// Made visible here because stop() hides it.
		videoView.setVisibility(VISIBLE);
		videoView.setVideoPath(videoPath);
		// Restarting on completion makes playback repeat while loop is set.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (loop)
					videoView.start();
			}
		});
		// Returning true marks the error as handled, so VideoView shows no error dialog and calls
		// no completion listener; playback just stops.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		});
		videoView.start();

	}

	public void stop(){
		LogUtil.d(TAG, "stop called");
		videoView.stopPlayback();
		videoView.setVisibility(GONE);

	}

	public void pause(){
		// stopPlayback releases the underlying player, so playing again needs restart(), which
		// sets the path anew.
		videoView.stopPlayback();
	}
	public void restart(){
		// Same setup as start() but visibility is left alone, so after stop() the view stays
		// hidden.
		videoView.setVideoPath(videoPath);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (loop)
					videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		});
		videoView.start();
	}
}
