/*
 * Changes the music stream volume through the system AudioManager. It either steps the volume with
 * the system panel shown or, in the deprecated pair, saves the current level, jumps to 80% of the
 * maximum and later restores the saved level.
 */
package com.talvavia.fun.helper.media;

import android.content.Context;
import android.media.AudioManager;

import com.talvavia.fun.basic.FUNApplication;

public class AudioManagerHelper {

	private static Context context = FUNApplication.getInstance();


    /**
     * These equal AudioManager.ADJUST_LOWER and ADJUST_RAISE, so the value is passed straight to
     * adjustStreamVolume.
     */
    public static final int VOLUME_DOWN = -1;
	public static final int VOLUME_UP = 1;

	/**
	 * The level restored by setVolumeBack; it stays 30 until setVideoVolume has saved a real
	 * level.
	 */
	private static int currentVolume = 30;

	/**
	 * 设置视频音量为最大音量的80%
	 */
    @Deprecated
	public static void setVideoVolume() {

		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// 获取当前系统音量
		int currentVolumeBack = audio
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Saved before changing the volume; calling this twice without setVolumeBack saves the 80%
		// level and loses the original.
		currentVolume = currentVolumeBack;

		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// 设置到最大音量的80%
		int crtVolume = (int) (maxVolume * 0.8);

		// The target is 80% of the maximum, truncated, e.g. a maximum of 15 gives 12; flags 0
		// means no UI and no sound.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, crtVolume, 0);
	}

	/**
	 * 恢复音量
	 */
    @Deprecated
	public static void setVolumeBack() {

		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}

	/**
	 * 调整音量
     * @param volume 调整方向，VOLUME_UP 或 VOLUME_DOWN
	 */
	public static void adjustVolume(int volume) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, volume,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

}
