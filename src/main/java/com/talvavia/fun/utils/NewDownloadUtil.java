/*
 * Downloads a URL to a file over HttpURLConnection. downloadFile does this on the caller's thread,
 * while asyncDownloadFile runs it on a shared pool of three worker threads and posts the result
 * back to the main thread. The target file is deleted and recreated before each attempt, and the
 * catch deletes it again when the download fails.
 */
package com.talvavia.fun.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewDownloadUtil {
    private final static String TAG = "NewDownloadUtil";
    private static final int DOWNLOAD_BUFFER_SIZE = 1024;// 下载时缓存区大小

    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread.
     */
    private static Handler mHandler;
    private static ExecutorService executorService;
    private static final int DOWNLOAD_THREADS = 3; // 最多3个下载线程

    static {
        mHandler = new Handler(Looper.getMainLooper());
        // A fixed pool: at most three downloads run at once, and later submissions wait in the
        // queue.
        executorService = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
    }

    /**
     * 异步下载接口
     * @param url 地址
     * @param filePath 文件路径
     * @param callback 结果回调
     */
    public static void asyncDownloadFile(final String url, final String filePath, final DownloadFileCallback callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, which keeps blocking network I/O off the main thread.
                final boolean ret = NewDownloadUtil.downloadFile(url, filePath);
                // With a null callback the download still runs, but its result is dropped.
                if (callback != null)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(ret);
                        }
                    });
            }
        });
    }

    /**
     * 下载文件
     * @param strUrl            下载路径
     * @param fileName          文件路径
     * @param trueFalse         是否解密下载路径
     * @return 是否成功
     */
    public static boolean downloadFile(String strUrl, String fileName, boolean trueFalse) {
        // When trueFalse is true, the URL is first decrypted with JNCryptorUtil before the plain
        // download runs.
        return downloadFile(trueFalse ? JNCryptorUtil.decryptUrl(strUrl) : strUrl, fileName);
    }

    /**
     * 下载文件
     * @param strUrl   下载路径
     * @param fileName 文件路径
     * @return 是否成功
     */
    public static boolean downloadFile(String strUrl, String fileName) {

        boolean ret = false;
        File file = new File(fileName);
        HttpURLConnection conn = null;
        BufferedInputStream ins = null;
        DataOutputStream outs = null;
        try {
            // Any old file is removed and an empty one created first, so a new download never
            // appends to stale content.
            FileUtil.deleteFile(file);
            FileUtil.createFile(file);
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            // For an HTTP error status, HttpURLConnection throws here, which leads to the catch
            // and a false result.
            ins = new BufferedInputStream(conn.getInputStream()); // 获取响应输入流对象
            outs = new DataOutputStream(new FileOutputStream(fileName)); // 创建文件输出流对象
            byte[] bytes = new byte[DOWNLOAD_BUFFER_SIZE];
            int len = -1; // 接收下载的长度
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the len
            // bytes actually read.
            while ((len = ins.read(bytes)) > 0) {
                outs.write(bytes, 0, len); // 写入到文件中
            }
            // The streams are closed before ret becomes true, so an error while closing still
            // counts as a failure. The finally block repeats the close for paths that end early.
            outs.close();
            ins.close();
            ret = true;
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString() + " load Url=" + strUrl);
            // A failed download deletes the partly written file.
            FileUtil.safeDeleteFile(file);
        } finally {
            closeQuietly(outs);
            closeQuietly(ins);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Close errors are only logged, so they can't replace the download's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public static interface DownloadFilesCallback {
        public boolean needDownload(int index);

        public void onResult(int index, boolean ok);

        public void onAllSuccess();
    }

    public static interface DownloadFileCallback {
        public void onResult(boolean ok);
    }
}
