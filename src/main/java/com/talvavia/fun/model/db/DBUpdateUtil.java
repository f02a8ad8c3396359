/*
 * Brings a per-user SQLite database up to the schema level set by VERSION by applying every step
 * from 0 through that value in order, each time doUpdate is called. Step 0 creates the base tables
 * with create-if-not-exists, later steps add a column only after checkColumnExist reports it
 * missing, and step 3 drops and rebuilds the friend and contact tables. Because the steps are
 * cumulative and mostly guarded, rerunning doUpdate on a database already at that level leaves the
 * added columns alone but repeats the drops in step 3.
 */
package com.talvavia.fun.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvavia.fun.module.snap.SnapHttpUtil;
import com.talvavia.fun.module.story.StoryParser;
import com.talvavia.fun.utils.LogUtil;

public class DBUpdateUtil {

    private static final String TAG = "DBUpdateUtil";

    /**
     * Highest step that doUpdate applies. It is not final, and WPStore builds its preference key
     * from it, so raising it makes WPStore run doUpdate again.
     */
    public static int VERSION = 5;

    public static void doUpdate(SQLiteDatabase db) {
        LogUtil.i(TAG, "DBUpdateUtil doUpdate ");
        String sql;
        // Step 0 runs first so that later steps find the tables they alter.
        if (VERSION >= 0) {
            doVersion0(db);
        }
        if (VERSION >= 1) {
            // Each column step is guarded because SQLite has no ADD COLUMN IF NOT EXISTS. Adding a
            // column that already exists would make execSQL throw and abort the rest of doUpdate.
            if (!checkColumnExist(db, "story", "text")) {
                sql = "ALTER TABLE story ADD COLUMN text varchar(12)";
                db.execSQL(sql);
            }
        }
        if (VERSION >= 2) {
            if (!checkColumnExist(db, "story", "overlay_url")) {
                // NOT NULL needs a non-null DEFAULT here, because SQLite rejects ADD COLUMN with
                // NOT NULL and no default; existing rows get the empty string.
                sql = "ALTER TABLE story ADD COLUMN overlay_url varchar(12) NOT NULL DEFAULT ''";// 蒙层信息
                db.execSQL(sql);
            }
            if (!checkColumnExist(db, "story", "screenshot_count")) {
                sql = "ALTER TABLE story ADD COLUMN screenshot_count INTEGER";// 截屏次数
                db.execSQL(sql);
            }
            if (!checkColumnExist(db, "story_file", "local_overlay_path")) {
                sql = "ALTER TABLE story_file ADD COLUMN local_overlay_path varchar(12) NOT NULL DEFAULT ''";
                db.execSQL(sql);
            }
            if (!checkColumnExist(db, "story_file", "overlay_url")) {
                sql = "ALTER TABLE story_file ADD COLUMN overlay_url varchar(12) NOT NULL DEFAULT ''";
                db.execSQL(sql);
            }
        }

        if (VERSION >= 3) {
            // These drops are unguarded, so every run that reaches step 3 empties friend,
            // removed_request and sys_contact. sys_contact is then recreated keyed by mobile
            // instead of the phone-keyed layout from doVersion0.
            sql = "DROP TABLE IF EXISTS friend";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS removed_request";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS sys_contact";
            db.execSQL(sql);
            sql = "create table if not exists add_friend (uid integer primary key, display_name varchar(8), full_name_pinyin varchar(8), timestamp long, can_see_my_story integer)";
            db.execSQL(sql);
            sql = "create table if not exists request_friend (uid integer primary key, checked integer, removed integer, timestamp long)";
            db.execSQL(sql);
            sql = "create table if not exists sys_contact (mobile varchar(12) primary key, name varchar(8), pinyin varchar(12))";
            db.execSQL(sql);
            if (!checkColumnExist(db, "fun_contact", "pinyin")) {
                sql = "ALTER TABLE fun_contact ADD COLUMN pinyin varchar(12) NOT NULL DEFAULT ''";
                db.execSQL(sql);
            }
            if (!checkColumnExist(db, "user", "is_temp_ourstory")) {
                sql = "ALTER TABLE user ADD COLUMN is_temp_ourstory integer DEFAULT 0";
                db.execSQL(sql);
            }
            // Both ETag resets run on every pass through step 3, right after the friend and
            // contact tables are rebuilt.
            StoryParser.resetEtag();
            SnapHttpUtil.resetEtag();
        }

        if (VERSION >= 4) {
            // Step 4 relies on request_friend, which step 3 creates just above when it is absent.
            if (!checkColumnExist(db, "request_friend", "desc")) {
                sql = "ALTER TABLE request_friend ADD COLUMN desc varchar(12) NOT NULL DEFAULT ''";
                db.execSQL(sql);
            }
        }
        if (VERSION >= 5) {
            if (!checkColumnExist(db, "fun_contact", "check_time")) {
				// DEFAULT 0 satisfies NOT NULL for rows that existed before the column was added.
				sql = "ALTER TABLE fun_contact ADD COLUMN check_time LONG NOT NULL DEFAULT 0";
				db.execSQL(sql);
            }
        }
    }

    /**
     * Creates the original table set. IF NOT EXISTS makes each statement a no-op for tables
     * already present, such as those in the file WPStore copies from assets.
     */
    private static void doVersion0(SQLiteDatabase db) {
        String sql;
        sql = "create table if not exists user (uid integer primary key, username varchar(8), nickname varchar(8), avatar_url varchar(20), birthday varchar(8), story_privacy integer, snap_privacy integer, notification integer, mobile varchar(12),create_time integer, update_time integer, country_code varchar(8), desc varchar(12), start_timestamp long, end_timestamp long, is_ourstory integer)";
        db.execSQL(sql);
        sql = "create table if not exists fun_contact (phone varchar(12) primary key, full_name varchar(8), first_name_char varchar(12), uid integer, status integer, viewed integer)";
        db.execSQL(sql);
        sql = "create table if not exists sys_contact (phone varchar(12) primary key, full_name varchar(8), first_name_char varchar(12), uid integer, status integer, viewed integer)";
        db.execSQL(sql);
        sql = "create table if not exists block (uid varchar(12) primary key)";
        db.execSQL(sql);
        sql = "create table if not exists friend (uid integer primary key, display_name varchar(8), first_name_char varchar(8), timestamp long, can_see_my_story integer, is_add integer, is_request integer, viewed integer)";
        db.execSQL(sql);
        sql = "create table if not exists removed_request (uid integer primary key)";
        db.execSQL(sql);
        sql = "create table if not exists story_file (story_id varchar primary key, story_uid integer, local_media_path varchar(8), local_thumbnail_path varchar(8), media_url varchar(8), thumbnail_url varchar(8))";
        db.execSQL(sql);
        sql = "create table if not exists story (story_id varchar(12) primary key, uid integer, media_type integer, media_size integer, caption_display_text varchar(12), media_url varchar(20), thumb_url varchar(20), viewtime integer, create_time integer, update_time integer, viewed integer, checked integer, status integer, is_vertify_self_ourstory integer)";
        db.execSQL(sql);
        sql = "create table if not exists visitor (uid varchar(12) primary key, update_time long, screen_shot integer, viewed integer)";
        db.execSQL(sql);
    }

    /**
     * Reads the column names of an empty result: LIMIT 0 returns no rows, but the cursor still
     * carries the table's columns, and getColumnIndex gives -1 for an unknown name. Any exception,
     * such as a missing table, is logged and yields false, so the caller then attempts the ALTER.
     * Names are concatenated into the SQL, so only fixed identifiers belong here.
     */
    private static boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "checkColumnExists..." + e.getMessage());
        } finally {
            // The cursor is closed on every path; after rawQuery throws it is still null and is
            // skipped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
