/*
 * Plays a video file onto a given surface with a MediaPlayer that frees itself on completion. It
 * also exposes a native video conversion routine from the "interface" library, which loads when
 * the class is first used.
 */
package com.talvavia.fun.helper.media;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class WPVideoPlayer {
	static {
		System.loadLibrary("interface");//加载本地库
	}

	public static void playVideo(String path, SurfaceHolder surfaceHolder)
		throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Frees the player when playback ends; the caller holds no reference to it.
				mp.release();
			}
		});

		try {
		    player.setDataSource(path);
		    player.setScreenOnWhilePlaying(true);
		    player.setDisplay(surfaceHolder);
		    player.prepare();
		    player.start();
		} catch (IOException | RuntimeException e) {
			// On setup failure the player is released before the exception is rethrown to the
			// caller.
			player.release();
			throw e;
		}
	}
	
	public static native int convertVideo(String intput, String output, int startTime, int duration);
}
