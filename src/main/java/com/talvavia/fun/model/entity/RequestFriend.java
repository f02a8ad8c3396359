/*
 * Maps an incoming friend request to a row of the request_friend table, keyed by the requester's
 * uid. A row stores a timestamp, checked and removed flags, and a note. fromCursor and
 * toContentValues handle the same five columns. The attached User is kept in memory only and
 * supplies the display name.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RequestFriend extends WPModel {
	public static final String TABLE_NAME = "request_friend";
	private static final String UID = "uid";
	private static final String TIME_STAMP = "timestamp";
	private static final String CHECKED = "checked";
	private static final String REMOVED = "removed";
	private static final String DESC = "desc";

	private int uid;
	/**
	 * Starts as an empty User so getDisplayName does not dereference null before setUser runs.
	 */
	private User user = new User();

	@Expose(serialize = true, deserialize = true)
	private long timestamp;

	/**
	 * Holds CHECKED_NO or CHECKED_YES; a new request starts unchecked.
	 */
	private int checked = 0;
	public static final int CHECKED_NO = 0; //未查看
	public static final int CHECKED_YES = 1;

	/**
	 * Holds REMOVED_NO or REMOVED_YES; removal is a stored flag, written like any other column.
	 */
	private int removed = 0;
	public static final int REMOVED_NO = 0;
	public static final int REMOVED_YES = 1;

	@Expose(serialize = true, deserialize = true)
	private String desc = ""; //备注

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
		return "" + uid;
	}

	public static RequestFriend fromCursor(Cursor cursor) {
		RequestFriend request_friend_model = new RequestFriend();
		// Expects the cursor to be on a row that holds all five columns.
		request_friend_model.uid = cursor.getInt(cursor.getColumnIndex(UID));
		request_friend_model.timestamp = cursor.getLong(cursor.getColumnIndex(TIME_STAMP));
		request_friend_model.checked = cursor.getInt(cursor.getColumnIndex(CHECKED));
		request_friend_model.removed = cursor.getInt(cursor.getColumnIndex(REMOVED));
		request_friend_model.desc = cursor.getString(cursor.getColumnIndex(DESC));
		return request_friend_model;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(UID, uid);
		cv.put(TIME_STAMP, timestamp);
		cv.put(CHECKED, checked);
		cv.put(REMOVED,removed);
		cv.put(DESC,desc);
		return cv;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	public int getRemoved() {
		return removed;
	}

	public void setRemoved(int removed) {
		this.removed = removed;
	}

	public String getDisplayName() {
		// This is always the user's nickname; unlike AddFriend there is no remark fallback, and
		// desc is not consulted.
		return user.getNickname();
	}

	public String getDesc(){
		return desc;
	}

	/**
	 * Widens the list type for callers that work with WPModel; the elements are not copied.
	 */
	public static ArrayList<WPModel> friends2Model(ArrayList<RequestFriend> list) {
		ArrayList<WPModel> newList = new ArrayList<WPModel>();
		for (int i = 0, count = list.size(); i < count; i++) {
			newList.add(list.get(i));
		}
		return newList;
	}
}
