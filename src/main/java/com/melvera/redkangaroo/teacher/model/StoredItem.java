/*
 * Reads a four-column database row, by position as row id, name, label and extra, into a plain
 * holder whose toString shows the label.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

public class StoredItem {
	public int rowId;
	public String name;
	public String label;
	public String extra;

	public static final StoredItem fromCursor(Cursor cursor) {
		StoredItem item = new StoredItem();
		item.rowId = cursor.getInt(0);
		item.name = cursor.getString(1);
		item.label = cursor.getString(2);
		item.extra = cursor.getString(3);
		return item;
	}
	
	@Override
	public String toString() {
		return label;
	}

}
