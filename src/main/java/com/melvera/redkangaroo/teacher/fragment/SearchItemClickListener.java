/*
 * Opens the detail screen for a tapped search result in SearchResultFragment, choosing the target
 * by the material's type. Coursewares go to the player with their location and server id, books go
 * to the book detail with their location, and diaries go to the diary editor after their local row
 * id is looked up. Other types are ignored.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.activity.BookDetailActivity;
import com.melvera.redkangaroo.teacher.activity.CoursewarePlayerActivity;
import com.melvera.redkangaroo.teacher.activity.CreateDiaryActivity;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Material;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
	final SearchResultFragment owner;

	SearchItemClickListener(final SearchResultFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Positions are shifted down by one, so tapped position 1 opens results.get(0).
		final Material material = owner.results.get(position - 1);
		Intent intent = null;
		Cursor c;
		ContentResolver cr;
		String selection, arg;
		switch (material.type) {
		case Courseware:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("key_uuid",
					material.location);
			intent.putExtra("key_server_id",
					material.id);
			intent.setClass(owner.getActivity(), CoursewarePlayerActivity.class);
			owner.startActivity(intent);
			break;
		case Book:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(owner.getActivity(), BookDetailActivity.class);
			intent.putExtra("key_book_id", material.location);
			owner.startActivity(intent);
			break;
		case Diary:
			cr = owner.getActivity().getContentResolver();
			selection = "d_server_id=?";
			arg = material.id;
			// -1 marks no local row; it stays so if the query returns no rows or anything in the
			// block throws, including on a null cursor, and then nothing is opened.
			int id_ = -1;
			try {
				c = cr.query(TeacherDbContract.Diary.CONTENT_URI, TeacherDbContract.Diary.ID_PROJECTION,
						selection, new String[] { arg }, null);
				// Only the first matching row is used if several share the server id.
				if (c.moveToFirst()) {
					id_ = c.getInt(0);
				}
				c.close();
			} catch (Exception e) {
				// ignore
			}
			if (id_ >= 0) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_id", id_);
				intent.setClass(owner.getActivity(), CreateDiaryActivity.class);
				owner.startActivity(intent);
			}
			break;
		default:
			break;
		}

	}

}
