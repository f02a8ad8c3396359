/*
 * Plays short sound effects from raw resources, each on a new MediaPlayer that releases itself
 * once playback ends.
 */
package com.talvavia.fun.helper.media;

import android.media.MediaPlayer;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.utils.LogUtil;

/**
 * 播放短音效
 */
public class WPAudioPlayer {
    private static final String TAG = "WPAudioPlayer";

    // 对焦提示音
    public static void cameraFocusSound() {
        play(R.raw.camera_focus);
    }

    private static void play(int resId) {
        try {
            MediaPlayer player = MediaPlayer.create(FUNApplication.getInstance(), resId);
            // create returns null when the resource cannot be prepared, and the sound is then
            // skipped.
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion means the caller need not keep the player.
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        }
    }
}
