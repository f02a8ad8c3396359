/*
 * Maps a friend to a row of the add_friend table: a uid key, a pinyin form of the name, an
 * optional remark, a timestamp and a can_see_my_story flag. fromCursor and toContentValues read
 * and write the same five columns. The attached User is kept in memory only. The remark falls back
 * to the user's nickname, setFullNamePinyin builds pinyin from that result, and getFirstNameChar
 * reduces the pinyin to an index letter, so set the user and remark before building the pinyin.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.talvavia.fun.utils.PinYinUtil;
import com.talvavia.fun.utils.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

public class AddFriend extends WPModel {

	public static final String TABLE_NAME = "add_friend";
	private static final String UID = "uid";
	private static final String PINYIN = "full_name_pinyin";
	private static final String DISPLAY_NAME = "display_name"; //备注
	private static final String TIME_STAMP = "timestamp";
	private static final String CAN_SEE_MY_STORY = "can_see_my_story";

	private int uid;
	/**
	 * Starts as an empty User so getDisplay_name can fall back to it without a null check; it is
	 * never written to the table.
	 */
	private User user = new User();
	private String fullNamePinyin = "";

	@Expose(serialize = true, deserialize = true)
	private String display_name = ""; //备注

	@Expose(serialize = true, deserialize = true)
	private long timestamp;
	@Expose(serialize = true, deserialize = true)
	private int can_see_my_story;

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

	public static AddFriend fromCursor(Cursor cursor) {
		AddFriend add_friend_model = new AddFriend();
		// Assumes the cursor is already on a row that holds all five columns.
		add_friend_model.uid = cursor.getInt(cursor.getColumnIndex(UID));
		add_friend_model.fullNamePinyin = cursor.getString(cursor
				.getColumnIndex(PINYIN));
		add_friend_model.display_name = cursor.getString(cursor
				.getColumnIndex(DISPLAY_NAME));
		add_friend_model.timestamp = cursor.getLong(cursor.getColumnIndex(TIME_STAMP));
		add_friend_model.can_see_my_story = cursor.getInt(cursor.getColumnIndex(CAN_SEE_MY_STORY));
		return add_friend_model;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(UID, uid);
		cv.put(PINYIN, fullNamePinyin);
		cv.put(DISPLAY_NAME, display_name);
		cv.put(TIME_STAMP, timestamp);
		cv.put(CAN_SEE_MY_STORY, can_see_my_story);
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

	public String getDisplay_name() {
		// An empty remark yields the user's nickname, and a remark such as "Mom" is returned as
		// is; a null remark is also returned, since "".equals(null) is false.
		return "".equals(display_name) && user != null ? user.getNickname()
				: display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public String getFullNamePinyin() {
		return fullNamePinyin;
	}

	public void setFullNamePinyin() {
		// Reads the remark-or-nickname at call time, so calling this before setUser or
		// setDisplay_name stores pinyin for an outdated name.
		fullNamePinyin = PinYinUtil.getPinYin(getDisplay_name());
	}

	public String getFirstNameChar() {
		String firstNameChar;
		// An empty pinyin maps straight to "#"; otherwise "zhangsan", for example, gives "Z".
		if ("".equals(fullNamePinyin)) {
			firstNameChar = "#";
		} else {
			firstNameChar = fullNamePinyin.substring(0, 1).toUpperCase(
					Locale.US);
			// 如果不是a-z，则设为#
			if (!StringUtil.isCharacter(firstNameChar)) {
				firstNameChar = "#";
			}
		}
		return firstNameChar;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getCan_see_my_story() {
		return can_see_my_story;
	}

	public void setCan_see_my_story(int can_see_my_story) {
		this.can_see_my_story = can_see_my_story;
	}

	/**
	 * Copies the references into a new list because an ArrayList<AddFriend> is not an
	 * ArrayList<WPModel> under Java generics; the entries are the same objects.
	 */
	public static ArrayList<WPModel> friends2Model(ArrayList<AddFriend> list) {
		ArrayList<WPModel> newList = new ArrayList<WPModel>();
		for (int i = 0, count = list.size(); i < count; i++) {
			newList.add(list.get(i));
		}
		return newList;
	}
}
