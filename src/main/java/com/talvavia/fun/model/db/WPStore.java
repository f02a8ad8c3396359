/*
 * Keeps one open SQLite database per logged-in user id as a process-wide singleton, with
 * synchronous and queued access to it. init picks the user's file under the app database
 * directory, seeds it from a bundled asset when absent, opens it, and runs DBUpdateUtil once per
 * VERSION value, as recorded in a preference flag. Synchronous methods use the database on the
 * caller's thread. Asynchronous ones go through a single-thread executor in submission order and
 * report back through WPSqlCallback on the main looper. Switching to another uid closes the
 * previous database before opening the new one.
 */
package com.talvavia.fun.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPModel;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WPStore {
    public static final String TAG = "WPStore";
    /**
     * Stays null until init obtains a database file.
     */
    private static WPStore mInstance = null;

    public SQLiteDatabase getDB() {
        return db;
    }

    private SQLiteDatabase db;
    private String dbName;
    private int currentUid;
    /**
     * One worker thread, so queued operations run one at a time in the order they were submitted.
     */
    private ExecutorService dbExecutorService = null;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread did the work.
     */
    private Handler handler;

    private WPStore(File file, int uid) {
        dbExecutorService = Executors.newSingleThreadExecutor();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        currentUid = uid;
        handler = new Handler(Looper.getMainLooper());
    }

    public static WPStore getInstance() {
        // Lazily initialises for the logged-in user's uid. If init cannot obtain a file, mInstance
        // stays null and null is returned.
        if (mInstance == null) {
            User user = AccountManager.getInstance().getCurrentLoginUser();
            init(user.getUid());
        }
        return mInstance;
    }

    public static void init(int uid) {
        // The same uid is a no-op that keeps the open database; a different uid closes the old
        // handle first.
        if (mInstance != null) {
            if (mInstance.currentUid == uid) {
                return;
            }
            if (mInstance.db != null) {
                mInstance.db.close();
            }
        }
        File file = getUserDBfile(uid);
        if (file != null) {
            LogUtil.i(TAG, "WPStore onShow, db file-->" + file.getPath());
            mInstance = new WPStore(file, uid);

            // checkUpdate reads mInstance.db, so it must run after the new instance is assigned.
            checkUpdate(uid);
        }
    }

    private static File getUserDBfile(int uid) {
        // For example, uid 42 gives db42.db inside the app's database directory.
        String dbName = "db" + uid + ".db";
        File file = null;
        Context context = FUNApplication.getInstance();
        file = context.getDatabasePath(dbName);
        // A new file is filled by copying the fun.sqlite asset 1024 bytes at a time. Any failure
        // returns null, and init then creates no instance.
        if (!file.exists()) {
            try {
                LogUtil.i(TAG, "WPStore onShow make new db file, path=" + file);
                FileUtil.makeDirs(file.getParentFile());
                FileUtil.createFile(file);
                InputStream is = context.getAssets().open(
                        "databases" + File.separator + "fun.sqlite");
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len = 0;
                try {
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                } finally {
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                file = null;
                LogUtil.e(TAG, "WPStore onShow getUserDBfile error: " + LogUtil.getExceptionString(e));
            }
        } else {
            // A directory or other non-regular file at that path yields null rather than being
            // opened.
            if (!file.isFile()) {
                LogUtil.e(TAG,
                        "WPStore onShow: database file " + file.getAbsolutePath() + " is not a file!");
                file = null;
            }
        }
        return file;
    }

    private static void checkUpdate(int uid) {
        // The key includes VERSION, for example db_version5. A missing key defaults to true so the
        // update runs, and only a completed doUpdate sets it to false. Raising VERSION changes the
        // key, so the update runs again. If doUpdate throws, the flag stays true and the next init
        // retries.
        boolean isUpdate = PrefUidUtil.getInstance().getBoolean("db_version" + DBUpdateUtil.VERSION,
                true);
        if (isUpdate) {
            try {
                LogUtil.d(TAG, "----->DBUpdateUtil doUpdate start,time=" + System.currentTimeMillis());
                DBUpdateUtil.doUpdate(mInstance.db);
                LogUtil.d(TAG, "----->DBUpdateUtil doUpdate end,time=" + System.currentTimeMillis());
                PrefUidUtil.getInstance().setBoolean("db_version" + DBUpdateUtil.VERSION, false);
            } catch (Exception e) {
                LogUtil.e(TAG, "WPStore onShow getUserDBfile error: " + LogUtil.getExceptionString(e));
            }
        }
    }

    // 同步存储
    public void saveSync(WPModel model) {
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row with the same primary
        // or unique key is deleted and the new one inserted. Every insert in this class uses it.
        if (model != null) {
            db.insertWithOnConflict(model.getTableName(), null, model.toContentValues(), 5);
        }
    }

    // 同步事务存储
    public void saveListSyncByTransaction(ArrayList<WPModel> list) {
        // Runs on the caller's thread, not the executor. Errors are logged and not rethrown.
        if (list != null) {
            db.beginTransaction();
            try {
                int len = list.size();
                // All inserts share one transaction. It is marked successful only after the last
                // insert, so an exception rolls back the whole list.
                for (int i = 0; i < len; i++) {
                    WPModel model = list.get(i);
                    db.insertWithOnConflict(model.getTableName(), null, model.toContentValues(), 5);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "WPStore saveListSyncByTransaction error: " + LogUtil.getExceptionString(e));
            } finally {
                db.endTransaction();
            }
        }
    }

    // 同步删除
    public void removeSyn(WPModel model) {
        if (model != null) {
            // Deletes rows whose primary-key column equals the model's key, passed as a bound
            // string argument.
            db.delete(model.getTableName(), model.getPrimaryKeyName() + "=?", new String[]{model.getPrimaryKey()});
        }
    }

    // 同步查询
    public Cursor querySync(String sql) {
        // Nothing here closes the returned cursor; that is left to the caller.
        return db.rawQuery(sql, null);
    }

    // 同步执行SQL
    public void execSqlSync(String sql) {
        db.execSQL(sql);
    }

    // 异步存储
    public void saveAsync(final WPModel model, final WPSqlCallback cb) {
        // A null model does nothing and never calls cb. The catch covers only submitting the task;
        // onSuccess is posted after the insert returns, with a null cursor.
        if (model != null) {
            try {
                dbExecutorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        long id = db.insertWithOnConflict(model.getTableName(), null,
                                model.toContentValues(), 5);
                        invokeSqlCallback(true, null, null, cb);
                        return id;
                    }
                });
            } catch (Exception e) {
                LogUtil.e(TAG, "WPStore saveAsync error: " + LogUtil.getExceptionString(e));
                invokeSqlCallback(false, null, e, cb);
            }
        }
    }

    // 异步批量存储
    public void saveListAsync(final ArrayList<WPModel> list, final WPSqlCallback cb) {
        // Each insert commits on its own, without a transaction. An exception partway through
        // leaves the earlier rows saved and skips onSuccess.
        if (list != null) {
            try {
                dbExecutorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        int len = list.size();
                        for (int i = 0; i < len; i++) {
                            WPModel model = list.get(i);
                            db.insertWithOnConflict(model.getTableName(), null, model.toContentValues(), 5);
                        }
                        invokeSqlCallback(true, null, null, cb);
                        return 0;
                    }
                });
            } catch (Exception e) {
                LogUtil.e(TAG, "WPStore saveListAsync error: " + LogUtil.getExceptionString(e));
                invokeSqlCallback(false, null, e, cb);
            }
        }
    }

    // 异步事务批量存储
    public void saveListAsyncByTransaction(final ArrayList<WPModel> list, final WPSqlCallback cb) {
        if (list != null) {
            dbExecutorService.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Here the catch sits inside the task. An insert failure posts onFail and
                    // returns, and finally still ends the transaction, which rolls back because
                    // setTransactionSuccessful was not reached. onSuccess is posted only after
                    // endTransaction commits.
                    db.beginTransaction();
                    try {
                        int len = list.size();
                        for (int i = 0; i < len; i++) {
                            WPModel model = list.get(i);
                            db.insertWithOnConflict(model.getTableName(), null, model.toContentValues(), 5);
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "WPStore saveListAsyncByTransaction error: " + LogUtil.getExceptionString(e));
                        invokeSqlCallback(false, null, e, cb);
                        return 0;
                    } finally {
                        db.endTransaction();
                    }
                    invokeSqlCallback(true, null, null, cb);
                    return 0;
                }
            });
        }
    }

    // 异步删除
    public void removeAsync(final WPModel model, final WPSqlCallback cb) {
        if (model != null) {
            try {
                dbExecutorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The number of deleted rows is the task's result and is not passed to the
                        // callback.
                        long id = db.delete(model.getTableName(), model.getPrimaryKeyName()
                                + "=?", new String[]{model.getPrimaryKey()});
                        invokeSqlCallback(true, null, null, cb);
                        return id;
                    }
                });
            } catch (Exception e) {
                LogUtil.e(TAG, "WPStore removeAsync error: " + LogUtil.getExceptionString(e));
                invokeSqlCallback(false, null, e, cb);
            }
        }
    }

    // 异步查询数据库
    public void queryASync(final String sql, final WPSqlCallback cb) {
        try {
            dbExecutorService.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The open cursor is handed to onSuccess on the main thread; nothing here
                    // closes it.
                    Cursor cursor = db.rawQuery(sql, null);
                    invokeSqlCallback(true, cursor, null, cb);
                    return 0;
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "WPStore queryASync error: " + LogUtil.getExceptionString(e));
            invokeSqlCallback(false, null, e, cb);
        }
    }

    // 异步执行SQL
    public void execSqlASync(final String sql, final WPSqlCallback cb) {
        try {
            dbExecutorService.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    db.execSQL(sql);
                    invokeSqlCallback(true, null, null, cb);
                    return 0;
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "WPStore execSqlASync error: " + LogUtil.getExceptionString(e));
            invokeSqlCallback(false, null, e, cb);
        }
    }

    /**
     * Moves a result to the main thread. A null cb skips posting entirely.
     */
    private void invokeSqlCallback(final boolean isSuccess, final Cursor cursor,
                                   final Exception e, final WPSqlCallback cb) {
        if (cb != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        cb.onSuccess(cursor);
                    } else {
                        cb.onFail(e);
                    }
                }
            });
        }
    }

    // 清空某表
    public void clearTable(String tableName) {
        // Removes every row but keeps the table and its schema. tableName is concatenated into the
        // SQL.
        String sql = "DELETE FROM " + tableName
                + ";";
        db.execSQL(sql);
    }
}
