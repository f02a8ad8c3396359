/*
 * Records each uncaught exception in a timestamped log file before the earlier default handler
 * runs. getInstance hands out one shared object, and init stores the Context, keeps the handler
 * that was default until then and installs itself in its place. When a thread dies,
 * uncaughtException first writes the log, then delegates to the kept handler, or ends the process
 * itself if there was none. Nothing is recorded for crashes that happen before init.
 */
package com.talvavia.fun.basic;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.PackageUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each uncaught exception to a file under FileConfig.crashBaseUri, then hands it on to the
 * handler that was installed before, which normally ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls share one
     * object.
     */
    private static CrashHandler mInstance;
    /**
     * Only used to read the version name and code; while init has not set it, the version line is
     * left out of the log.
     */
    private Context mContext;
    /**
     * Default handler from before init; when it is null, uncaughtException kills the process
     * itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not chain the handler to itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first because the delegated handler usually ends the process.
        saveCrashLog(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    // 崩溃日志以时间命名，例如 crash-2015-06-01-12-30-05.log
    private void saveCrashLog(Thread thread, Throwable ex) {
        try {
            Date now = new Date();
            // The name has one-second resolution, so a second crash within the same second reuses
            // the name and the FileWriter below overwrites the earlier file.
            String name = "crash-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now) + ".log";
            File dir = new File(FileConfig.crashBaseUri);
            FileUtil.makeDirs(dir);
            FileWriter writer = new FileWriter(new File(dir, name));
            try {
                writer.write("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "\n");
                if (mContext != null) {
                    writer.write("version=" + PackageUtil.getVersionName(mContext, mContext.getPackageName())
                            + " (" + PackageUtil.getVersionCode(mContext, mContext.getPackageName()) + ")\n");
                }
                writer.write("device=" + Build.BRAND + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT + "\n");
                writer.write("thread=" + thread.getName() + "\n\n");
                writer.write(Log.getStackTraceString(ex));
            } finally {
                // Closing in finally releases the file even when a write throws; that exception
                // still reaches the outer catch.
                writer.close();
            }
        } catch (Throwable t) {
            // Nothing more can be done while crashing; the original error still goes on.
            Log.e(TAG, "saveCrashLog failed", t);
        }
    }
}
