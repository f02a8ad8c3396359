/*
 * Records microphone audio to a file through one shared static MediaRecorder, so only one
 * recording can run at a time and start and stop must be paired. A separate probe opens its own
 * recorder for a moment to find out whether the microphone can be used.
 */
package com.talvavia.fun.helper.media;

import android.media.MediaRecorder;

import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;

public class WPAudioRecorder {
    private static String TAG = "WPAudioRecorder";

    /**
     * Set while a recording is running; cleared by stopRecord and by a failed start.
     */
    private static MediaRecorder recorder =  null;

    /**
     * 开始录音
     * @param audioFilePath 录音文件路径
     * @return 是否开始成功
     */
    public static boolean recordAudio(String audioFilePath) {
        // 正在录音时不再启用
        if (recorder != null) {
            LogUtil.e(TAG, "media recorder is in use!!!");
            return false;
        }

        boolean bFlag = false;

        // 新建录音
        recorder = new MediaRecorder();
        // Settings go in the order MediaRecorder requires: source, output format, encoder and
        // output file, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(audioFilePath);

        try {
            recorder.prepare();
            recorder.start();
            bFlag = true;
        } catch (Exception e)  {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            // Released and cleared so a failed start does not block later calls at the in-use
            // check.
            recorder.release();
            recorder = null;
            bFlag = false;
        }

        return bFlag;
    }

    /**
     * 结束录音
     * @return 是否结束成功
     */
    public static boolean stopRecord() {
        // 停用录音
        if (recorder == null) {
            LogUtil.e(TAG, "media recorder is null");

            return false;
        }

        boolean bFlag = false;

        try {
            // stop() can throw, for example when no valid data was recorded. The recorder is
            // released and cleared on both paths, and false reports the failure.
            recorder.stop();
            recorder.release();
            recorder = null;
            bFlag = true;
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));

            recorder.release();
            recorder = null;
            bFlag = false;
        }

        return bFlag;
    }

    /**
     * 测试录音权限
     * @return 是否有录音权限
     */
    public static boolean testAudioPermission() {
        boolean bFlag;
        // 临时录音文件
        String tmpAudioPath = FileConfig.cameraBaseUri + "tmp_audio";

        // 建立临时目录与文件
        File tmpFile = new File(tmpAudioPath);
        FileUtil.createFile(tmpFile);

        // 临时录音文件作为测试
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(tmpAudioPath);

        try {
            recorder.prepare();
            recorder.start();
            recorder.stop();
            recorder.reset();
            // The result is true only if prepare, start, stop and reset all pass.
            bFlag = true;
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            bFlag = false;
        }
        // Released on both paths.
        recorder.release();

        return bFlag;
    }
}
