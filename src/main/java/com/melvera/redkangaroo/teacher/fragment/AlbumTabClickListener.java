/*
 * Switches the category tab of a ClassShareFragment. It marks the tapped tab as selected, resets
 * paging and empties the share list, then loads shares, or loads albums when the tab is at
 * position 4.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Share;

//点击分类
class AlbumTabClickListener implements AdapterView.OnItemClickListener {
	final ClassShareFragment owner;

	AlbumTabClickListener(ClassShareFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.shareType = position;
		owner.categoryAdapter.selectedPosition = position;
		owner.categoryAdapter.notifyDataSetChanged();

		// Paging restarts at page 1 and noMorePages is cleared, so the new tab starts from an
		// empty first page.
		owner.page = 1;
		owner.noMorePages = false;
		owner.shares.clear();

		if (owner.shareAdapter != null) {
			owner.shareAdapter.notifyDataSetChanged();
		}

		if (position != 4) {
			owner.loadShares();
		}
		if (position == 4) {
			//select album
			Log.d("rk", "shuxingtongnian");
			owner.loadAlbums();
			// The placeholder has type 4 and time -1, and the item listener treats row 0 of this
			// tab as the add-album entry.
			Share share = new Share();
			share.cover = owner.getResources().getDrawable(R.drawable.default_icon).toString();
			share.title = owner.getString(R.string.add_album);
			share.type = 4;
			share.time = -1;
			owner.shares.add(share);

			if (owner.shareAdapter != null)
				owner.shareAdapter.notifyDataSetChanged();

			// The empty and error views are hidden because the list holds at least the
			// placeholder.
			if (owner.shareEmptyView != null && owner.shareEmptyView.getVisibility() != View.GONE) {
				owner.shareEmptyView.setVisibility(View.GONE);
			}

			if (owner.shareErrorView != null && owner.shareErrorView.getVisibility() != View.GONE) {
				owner.shareErrorView.setVisibility(View.GONE);
			}
		}
	}
}
