/*
 * Builds reading history records from database cursor rows by column position, either alone or
 * joined with book details. The two factories expect different column layouts, so the query behind
 * each cursor must select columns in exactly the order read here.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

public class ReadingHistory {
	public int id;
	public int type;
	public long readingTime;
	public String isbn;
	public int startPage;
	public Book book;
	/**
	 * Expects columns 0 to 4 as id, type, reading time, isbn and start page; book stays null.
	 */
	public static final ReadingHistory fromCursor(Cursor cursor) {
		ReadingHistory readingHistory = new ReadingHistory();
		readingHistory.id = cursor.getInt(0);
		readingHistory.type =  cursor.getInt(1);
		readingHistory.readingTime = cursor.getLong(2);
		readingHistory.isbn = cursor.getString(3);
		readingHistory.startPage = cursor.getInt(4);
		return readingHistory;
	}
	/**
	 * Expects no id column: 0 to 3 are type, time, isbn and start page, then book name, author,
	 * class id, category, price, cover, download URL and publish time at 4 to 11; id stays 0.
	 */
	public static final ReadingHistory fromCursorWithBook(Cursor cursor) {
		ReadingHistory readingHistory = new ReadingHistory();
		readingHistory.type =  cursor.getInt(0);
		readingHistory.readingTime = cursor.getLong(1);
		readingHistory.isbn = cursor.getString(2);
		readingHistory.startPage = cursor.getInt(3);
		readingHistory.book = new Book();
		readingHistory.book.bookName = cursor.getString(4);
		// The book id is copied from the isbn column rather than read separately.
		readingHistory.book.bookId = readingHistory.isbn;
		readingHistory.book.author= cursor.getString(5);
		readingHistory.book.bookClassId = cursor.getString(6);
		readingHistory.book.category = cursor.getString(7);
		readingHistory.book.price = (float)cursor.getDouble(8);
		readingHistory.book.cover = cursor.getString(9);
		readingHistory.book.downloadUrl = cursor.getString(10);
		readingHistory.book.publishTime = cursor.getLong(11);
		return readingHistory;
	}
	@Override
	public String toString() {
		return "ReadingHistory [mId=" + id + ", mType=" + type
				+ ", mReadingTime=" + readingTime + ", mIsbn=" + isbn
				+ ", mStartPage=" + startPage + ", mBook=" + book + "]";
	}
	
}
