/*
 * Opens the book detail screen for the tapped row, passing only the book's id under key_book_id.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Book;

class BookCategoryItemClickListener implements AdapterView.OnItemClickListener {

    final BookCategoryDetailActivity activity;

    BookCategoryItemClickListener(final BookCategoryDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {

        // The position is used directly as an index into books, so the rows and the list order
        // must match; a position past the end throws.
        Book book = activity.books.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(activity, BookDetailActivity.class);
        intent.putExtra("key_book_id", book.bookId);
        activity.startActivity(intent);
    }

}
