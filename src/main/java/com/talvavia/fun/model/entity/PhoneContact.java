/*
 * Maps an address-book contact to a row of the fun_contact table, keyed by phone number. A row
 * holds the name, its pinyin and index letter, a matched uid, a relation status, a viewed flag and
 * a check time. The constructor fills defaults so a fresh object can go straight to
 * toContentValues, and fromCursor overwrites every persisted field from a row. The linked User is
 * kept in memory only and starts as null.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

public class PhoneContact extends WPModel {

	// table name
	public static final String TABLE_NAME = "fun_contact";

	// private field name
	private static final String PHONE = "phone";
	private static final String FULL_NAME = "full_name";
	private static final String FIRST_NAME_CHAR = "first_name_char";
	private static final String PINYIN = "pinyin";
	private static final String UID = "uid";
	private static final String STATUS = "status";
	private static final String VIEWED = "viewed";
	private static final String CHECK_TIME = "check_time";

	private String fullName;
	private String firstNameChar;
	private String pinyin;
	private String phone;

	private int uid;

	public static final int VIEWED_NO = 0;
	public static final int VIEWED_YES = 1;
	/**
	 * The uid value that means no account is matched; the constructor sets the same -1.
	 */
	public static final int DEFAULT_UID = -1;

	private User user;

	/**
	 * The default 0 matches none of the STATUS_ constants below.
	 */
	private int status = 0;
	public static final int STATUS_ADD = 1;// 可以结交这个人
	public static final int STATUS_INVITE = 2;// 可用通过短信邀请这个人
	public static final int STATUS_ADDED = 3;// 已经是好友了

	/**
	 * 用status屏蔽隐藏的好友
	 */
	public static final int STATUS_ADD_HIDE = 4;
	private int viewed = VIEWED_NO;
	private long check_time = 0;

	public PhoneContact() {
		super();
		// These defaults let a fresh contact be written at once; fullName alone stays null.
		this.phone = "0";
		this.firstNameChar = "";
		this.pinyin = "";
		this.uid = -1;
		this.status = 0;
		this.viewed = VIEWED_NO;
		this.check_time = 0;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getPrimaryKeyName() {
		return PHONE;
	}

	@Override
	public String getPrimaryKey() {
		// The phone string is the key, so a fresh contact's key is "0" until setPhone runs.
		return phone;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(PHONE, phone);
		cv.put(FULL_NAME, fullName);
		cv.put(PINYIN, pinyin);
		cv.put(FIRST_NAME_CHAR, firstNameChar);
		cv.put(UID, uid);
		cv.put(STATUS, status);
		cv.put(VIEWED, viewed);
		// check_time is stored as decimal text, so 1500 becomes "1500", and fromCursor reads it
		// back with getLong.
		cv.put(CHECK_TIME, check_time + "");
		return cv;
	}

	public static PhoneContact fromCursor(Cursor cursor) {
		PhoneContact model = new PhoneContact();

		model.phone = cursor.getString(cursor.getColumnIndex(PHONE));
		// Expects the cursor to be on a row that contains all eight columns.
		model.firstNameChar = cursor.getString(cursor
				.getColumnIndex(FIRST_NAME_CHAR));
		model.pinyin = cursor.getString(cursor.getColumnIndex(PINYIN));
		model.fullName = cursor.getString(cursor.getColumnIndex(FULL_NAME));
		model.uid = cursor.getInt(cursor.getColumnIndex(UID));
		model.status = cursor.getInt(cursor.getColumnIndex(STATUS));
		model.viewed = cursor.getInt(cursor.getColumnIndex(VIEWED));
		model.check_time = cursor.getLong(cursor.getColumnIndex(CHECK_TIME));
		return model;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFirstNameChar() {
		return firstNameChar;
	}

	/**
	 * Sets firstNameChar, the stored index letter.
	 */
	public void setFirstName(String firstNameChar) {
		this.firstNameChar = firstNameChar;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getViewed() {
		return viewed;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public long getCheck_time() {
		return check_time;
	}

	public void setCheck_time(long check_time) {
		this.check_time = check_time;
	}
}
