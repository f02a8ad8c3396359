/*
 * Maps one address-book mobile number to and from a row of the sys_contact table. toContentValues
 * writes the mobile, name and pinyin columns for storing, and fromCursor rebuilds an object from a
 * row holding them, so both must use the same column names. The number also serves as the primary
 * key that the WPModel overrides report.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One mobile number read from the phone's address book, keyed by the number (with its country
 * code), as stored in the sys_contact table.
 */
public class SystemContact extends WPModel {

	private static final long serialVersionUID = 4316590281173459021L;

	public static final String TABLE_NAME = "sys_contact";

	private static final String MOBILE = "mobile";
	private static final String NAME = "name";
	private static final String PINYIN = "pinyin";

	/**
	 * Fields start as empty strings rather than null, so an object that is never filled in still
	 * writes empty strings to all three columns.
	 */
	private String mobile = "";
	private String name = "";
	private String pinyin = "";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getPrimaryKeyName() {
		return MOBILE;
	}

	@Override
	public String getPrimaryKey() {
		return mobile;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(MOBILE, mobile);
		cv.put(NAME, name);
		cv.put(PINYIN, pinyin);
		return cv;
	}

	/**
	 * Columns are looked up by name, so the cursor's projection must include all three. The cursor
	 * is read at its current row and is not moved.
	 */
	public static SystemContact fromCursor(Cursor cursor) {
		SystemContact contact = new SystemContact();
		contact.mobile = cursor.getString(cursor.getColumnIndex(MOBILE));
		contact.name = cursor.getString(cursor.getColumnIndex(NAME));
		contact.pinyin = cursor.getString(cursor.getColumnIndex(PINYIN));
		return contact;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
