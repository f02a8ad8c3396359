/*
 * Records one visitor in the visitor table, keyed by a text uid, with an update time, a screenshot
 * count and a viewed flag. toContentValues and fromCursor use the same four column names, so a row
 * written by one is read back field for field by the other.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

/**
 *
 * 类描述：访问者信息
 *
 */
public class Visitor extends WPModel {

    public static final String TABLE_NAME = "visitor";

    private static final String UID = "uid";
    private static final String UPDATE_TIME = "update_time";
    private static final String SCREEN_SHOT_COUNT = "screen_shot";
    private static final String VIEWDED = "viewed";

    /**
     * Viewed flag values. A new Visitor holds 0, which matches neither, until setViewed is called.
     */
    public static final int VIEWED_YES = 1;
    public static final int VIEWED_NO = 2;

    private String uid;
    private long update_time;
    private int screen_shot;
    private int viewed;

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryKeyName() {
        return UID;
    }

    @Override
    public String getPrimaryKey() {
        // Leaves a text uid unchanged; a null uid becomes the string "null".
        return "" + uid;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(UID, uid);
        values.put(UPDATE_TIME, update_time);
        values.put(SCREEN_SHOT_COUNT, screen_shot);
        values.put(VIEWDED, viewed);
        return values;
    }

    /**
     * Needs a cursor on a row that holds all four columns, each looked up by name.
     */
    public static Visitor fromCursor(Cursor cursor) {
        Visitor visitor = new Visitor();
        visitor.uid = cursor.getString(cursor.getColumnIndex(UID));
        visitor.update_time = cursor.getLong(cursor.getColumnIndex(UPDATE_TIME));
        visitor.screen_shot = cursor.getInt(cursor.getColumnIndex(SCREEN_SHOT_COUNT));
        visitor.viewed = cursor.getInt(cursor.getColumnIndex(VIEWDED));
        return visitor;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    public int getScreen_shot() {
        return screen_shot;
    }

    public void setScreen_shot(int screen_shot) {
        this.screen_shot = screen_shot;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }
}
