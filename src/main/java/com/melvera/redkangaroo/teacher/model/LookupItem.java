/*
 * Holds one lookup row read from a database cursor; toString returns the title, so the item
 * displays as its title.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

/**
 * Model class which represents a lookup item read from the database.
 */
public class LookupItem {
	public int rowId;
	public String code;
	public String kind;
	public String title;
	public String remark;
	
	@Override
	public String toString() {
		return title;
	}
	
	/**
	 * Reads columns 0 to 4 by position, so the query must select the row id, code, kind, title and
	 * remark in that order.
	 */
	public static final LookupItem fromCursor(Cursor c) {
		LookupItem item = new LookupItem();
		
		item.rowId = c.getInt(0);
		item.code = c.getString(1);
		item.kind = c.getString(2);
		item.title = c.getString(3);
		item.remark = c.getString(4);
		
		return item;
	}
}
