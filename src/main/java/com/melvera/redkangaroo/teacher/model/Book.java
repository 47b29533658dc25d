/*
 * Holds one book's metadata and builds it from a database row read by column position, or from
 * server JSON in a full or a summary shape. The JSON factories return null instead of throwing
 * when a required key is missing or mistyped, so callers must null-check. Fields a source does not
 * supply keep their Java defaults.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class which represents a book.
 */
public class Book {
	public int bookRowId;
	public String bookId;
	public String bookName;
	public String bookClassId;
	public String category;
	public String author;
	public float price;
	public String cover;
	public String downloadUrl;
	public String abstraction;
	public String publisher;
	public long publishTime;
	public long onSaleTime;
	public int likeCount;
	public int dislikeCount;
	public int isCollected = 0;
	public int pageCount;
	public String age;
	public int year;
	public int month;
	public String issn;
	public int status;
	public long createTime;
	public long updateTime;

	/**
	 * Reads columns purely by index 0 to 23 from a cursor already positioned on a row, so the
	 * query must select them in exactly this order. The order differs from the field declarations:
	 * for example, author is column 3 and category is column 5.
	 */
	public static final Book fromCursor(Cursor c) {
		Book book = new Book();

		book.bookRowId = c.getInt(0);
		book.bookId = c.getString(1);
		book.bookName = c.getString(2);
		book.author = c.getString(3);
		book.bookClassId = c.getString(4);
		book.category = c.getString(5);
		book.cover = c.getString(6);
		book.abstraction = c.getString(7);
		book.onSaleTime = c.getLong(8);
		book.issn = c.getString(9);
		book.createTime = c.getLong(10);
		book.pageCount = c.getInt(11);
		book.age = c.getString(12);
		book.year = c.getInt(13);
		book.month = c.getInt(14);
		book.downloadUrl = c.getString(15);
		// The price is read as a double and narrowed to float, so it loses precision beyond about
		// seven significant digits.
		book.price = (float) c.getDouble(16);
		book.publisher = c.getString(17);
		book.publishTime = c.getLong(18);
		book.isCollected = c.getInt(19);
		book.likeCount = c.getInt(20);
		book.dislikeCount = c.getInt(21);
		book.status = c.getInt(22);
		book.updateTime = c.getLong(23);

		return book;
	}

	/**
	 * Every key except "page" is required, and the first missing or mistyped one discards the
	 * whole book. bookRowId, status and updateTime are not read from the JSON and stay 0.
	 */
	public static final Book fromJson(JSONObject json) {
		Book book = new Book();
		try {
			book.bookId = json.getString("id");
			book.bookName = json.getString("name");
			book.author = json.getString("author");
			book.bookClassId = json.getString("bookcid");
			book.cover = json.getString("cover");
			book.abstraction = json.getString("abstraction");
			book.onSaleTime = json.getLong("onsaletime");
			book.issn = json.getString("issn");
			book.createTime = json.getLong("createtime");
			// optInt yields 0 when "page" is absent or not numeric, so a missing page count does
			// not reject the book.
			book.pageCount = json.optInt("page");
			book.age = json.getString("age");
			book.year = json.getInt("year");
			book.month = json.getInt("month");
			book.downloadUrl = json.getString("downloadurl");
			book.price = (float) json.getDouble("price");
			book.publisher = json.getString("publish");
			book.publishTime = json.getLong("publishtime");
			book.category = json.getString("category");
			book.isCollected = json.getInt("iscollected");
			book.likeCount = json.getInt("like");
			book.dislikeCount = json.getInt("dislike");
		} catch (JSONException e) {
			Log.e("rk", "can not parser book: " + e.getMessage());
			book = null;
		}
		return book;
	}

	/**
	 * Lighter variant in which only id, name, author, bookcid, publish, publishtime and price are
	 * required. Category and cover use optString, so their absence does not reject the book, and
	 * all other fields keep their defaults.
	 */
	public static final Book fromJsonSummary(JSONObject json) {
		Book book = new Book();

		try {
			book.bookId = json.getString("id");
			book.bookName = json.getString("name");
			book.author = json.getString("author");
			book.bookClassId = json.getString("bookcid");
			book.category = json.optString("category");
			book.cover = json.optString("cover");
			book.publisher = json.getString("publish");
			book.publishTime = json.getLong("publishtime");
			book.price = (float) json.getDouble("price");
		} catch (JSONException e) {
			Log.e("rk", "can not parse book: " + e.getMessage());
			book = null;
		}

		return book;
	}

}
