/*
 * Java-serializes objects to files under the app's internal files directory, in a subfolder named
 * by the current login user's uid, so each user's data stays apart. readObject returns null when
 * the file is missing or cannot be deserialized. writeObjectSync passes errors to the caller,
 * while writeObject swallows them and deletes the partial file. writeObjectAsync queues
 * writeObject on one background thread, so asynchronous writes run one at a time in submission
 * order.
 */
package com.talvavia.fun.utils;

import android.content.Context;

import com.talvavia.fun.manager.AccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileObjectUtil {
    private final static String TAG="FileObjectUtil";
    /**
     * One shared thread that is never shut down; queued writes run one after another and cannot
     * interleave.
     */
    private static ExecutorService writeObjectSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Builds the path as filesDir/uid/dirPath; for uid 42 and "cache/list" that is
     * filesDir/42/cache/list. A logged-in user is required.
     */
    public static Object readObject(Context mContext, String dirPath) {
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        String path =mContext.getFilesDir()+"/"+curUid+"/"+dirPath;

        File file = new File(path);
        Object o=null;
        if(!file.exists())
            return null;
        ObjectInputStream objectIn;
        FileInputStream fin = null;
        try {
            LogUtil.d(TAG,"start read object from -->" + path);

            fin = new FileInputStream(path);
            objectIn = new ObjectInputStream(fin);
            o=objectIn.readObject();
            // Closing the object stream also closes fin; the finally block covers failures before
            // this point.
            objectIn.close();
            LogUtil.d(TAG, "end read object");

        } catch (Exception e) {
            LogUtil.w(TAG,"read object -->"+ LogUtil.getExceptionString(e));
            o=null;
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (IOException ignored) { }
            }
        }
        return o;

    }

    /**
     * Throws any I/O or serialization error to the caller and leaves a partly written file in
     * place.
     */
    public static void writeObjectSync(Context mContext, String dirPath, Object obj) throws Exception {
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        String path =mContext.getFilesDir()+"/"+curUid+"/"+dirPath;


        File file = new File(path);
        FileUtil.createFile(file);
        LogUtil.d(TAG, "start write object to -->" + path);
        FileOutputStream fout = new FileOutputStream(path);
        try {
            ObjectOutputStream oOutSend = new ObjectOutputStream(fout);
            oOutSend.writeObject(obj);
            oOutSend.flush();
            oOutSend.close();
        } finally {
            fout.close();
        }
        LogUtil.d(TAG,"end write object");

    }

    public static void writeObject(Context mContext, String dirPath, Object obj){
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        String path =mContext.getFilesDir()+"/"+curUid+"/"+dirPath;
        FileOutputStream fout = null;
        try {
            File file = new File(path);
            FileUtil.createFile(file);
            LogUtil.d(TAG, "start write object to -->" + path);
            fout = new FileOutputStream(path);
            ObjectOutputStream oOutSend = new ObjectOutputStream(fout);
            oOutSend.writeObject(obj);
            oOutSend.flush();
            oOutSend.close();
            LogUtil.d(TAG,"end write object");

        } catch (Exception e) {
            // Removing the partial file means a later readObject finds no file rather than a
            // truncated stream.
            FileUtil.safeDeleteFile(new File(path));
            LogUtil.w(TAG,"write object -->"+ LogUtil.getExceptionString(e));
        } finally {
            if (fout != null) {
                try { fout.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * The uid and path are resolved when the queued task runs, not when it is submitted. The
     * caller must not change obj until then, because it is serialized later.
     */
    public static void writeObjectAsync(final Context mContext, final String dirPath, final Object obj){
        writeObjectSingleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                writeObject(mContext, dirPath, obj);
            }
        });
    }

    /**
     * Uses the same uid-based path as the read and write methods, so it removes only the current
     * user's copy.
     */
    public static void deleteFile(Context mContext, String dirPath) {
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        String path =mContext.getFilesDir()+"/"+curUid+"/"+dirPath;
        FileUtil.safeDeleteFile(new File(path));
    }

}
