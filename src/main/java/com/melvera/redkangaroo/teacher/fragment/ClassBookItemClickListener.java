/*
 * Opens BookDetailActivity for the tapped row of ReadingFragment's favoriteBooks list, passing the
 * book's id as key_book_id; position must index the same list the adapter displays.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.activity.BookDetailActivity;
import com.melvera.redkangaroo.teacher.model.Book;

//点击图书
class ClassBookItemClickListener implements AdapterView.OnItemClickListener {
	final ReadingFragment owner;

	ClassBookItemClickListener(ReadingFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Book book = owner.favoriteBooks.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(owner.getActivity(), BookDetailActivity.class);
		intent.putExtra("key_book_id", book.bookId);
		owner.startActivity(intent);
	}
}
