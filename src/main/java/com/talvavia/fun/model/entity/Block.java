/*
 * Maps a blocked entry to the block table, where a uid string is both the primary key and the only
 * column.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class Block extends WPModel {

	public static final String TABLE_NAME = "block";
	private static final long serialVersionUID = -8656504538570660903L;
	private static final String UID = "uid";
	
	private String uid;
	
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
		// An unset uid is null, so the key becomes the text "null".
		return "" + uid;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(UID, uid);
		return cv;
	}
	
	public static Block fromCursor(Cursor cursor) {
		Block block = new Block();

		// Reads uid as a string column, unlike the int uid of the other entity tables.
		block.uid = cursor.getString(cursor.getColumnIndex(UID));
		return block;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Widens the list type to ArrayList<WPModel>; the elements are the same Block objects.
	 */
	public static ArrayList<WPModel> blocks2Model(ArrayList<Block> list) {
		ArrayList<WPModel> newList = new ArrayList<WPModel>();
		for (int i = 0, count = list.size(); i < count; i++) {
			newList.add(list.get(i));
		}
		return newList;
	}
}
