/*
 * Handles taps on the class share list of a ClassShareFragment, reading and writing that
 * fragment's fields directly. Album entries (type 4) open another screen: row 0 starts album
 * creation for the fragment's class, and any other row opens that album's details. Other types
 * slide the share list out and slide in a detail panel for a notice (1), book (2) or courseware
 * (3), filled from the tapped share. In each panel the delete button is shown only when the
 * signed-in user's id equals the share's uid.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.activity.AlbumDetailActivity;
import com.melvera.redkangaroo.teacher.activity.CreateAlbumActivity;
import com.melvera.redkangaroo.teacher.model.Share;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

//点击分享条目
class AlbumItemClickListener implements AdapterView.OnItemClickListener {
	final ClassShareFragment owner;

	AlbumItemClickListener(ClassShareFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes owner.shares directly, so this must be the same list the adapter shows;
		// a list that has changed underneath gives the wrong share or an
		// IndexOutOfBoundsException.
		Share share = owner.shares.get(position);
		// serverId is overwritten on every tap, including the add-album row, and the album-detail
		// branch below reads it back as key_id.
		owner.serverId = share.id;
		if (share.type == 4) {//album
			// The album tab listener adds an add-album placeholder share to the freshly cleared
			// list, and row 0 is treated as that entry, so creation is keyed to the class id
			// rather than to a share id.
			if (position == 0) {//add album
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(owner.getActivity(), CreateAlbumActivity.class);
				intent.putExtra("key_id", owner.classId);
				owner.startActivity(intent);
			} else {//open album
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(owner.getActivity(), AlbumDetailActivity.class);
				intent.putExtra("key_id", owner.serverId);
				intent.putExtra("key_title", share.title);
				intent.putExtra("key_description", share.content);
				owner.startActivity(intent);
			}
		} else {
			// The visibility checks keep the slide animations from being applied again when a view
			// is already in its target state; tapping a second notice only refreshes the text
			// without sliding again.
			if (owner.shareView != null && owner.shareView.getVisibility() != View.GONE) {
				owner.shareView.setVisibility(View.GONE);
				owner.shareView.setAnimation(AnimationUtils.loadAnimation(owner.getActivity(), R.anim.slide_out_from_left));
			}
			// A type other than 1, 2, 3 or 4 only hides the share list and shows no panel.
			if (share.type == 1) {
				if (owner.noticeView != null && owner.noticeView.getVisibility() != View.VISIBLE) {
					owner.noticeView.setVisibility(View.VISIBLE);
					owner.noticeView.setAnimation(AnimationUtils.loadAnimation(owner.getActivity(), R.anim.slide_in_from_right));
				}

				owner.noticeTitle.setText(share.title);
				owner.noticeTime.setText(TimeUtils.formatDateTime(share.time));
				owner.noticeAuthor.setText(share.author);
				owner.noticeContent.setText(share.content);

				// With no signed-in user or a null userId, the delete button keeps the visibility
				// left by the previous tap, which may belong to another user's share.
				UserAccount account = RedKangaroo.getInstance().getCurrentUser();
				if (account != null) {
					if (account.userId != null) {
						if (account.userId.equals(share.uid)) {
							if (owner.deleteNoticeButton != null && owner.deleteNoticeButton.getVisibility() != View.VISIBLE) {
								owner.deleteNoticeButton.setVisibility(View.VISIBLE);
							}
						} else {
							if (owner.deleteNoticeButton != null && owner.deleteNoticeButton.getVisibility() != View.GONE) {
								owner.deleteNoticeButton.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (share.type == 2) {
				if (owner.bookView != null && owner.bookView.getVisibility() != View.VISIBLE) {
					owner.bookView.setVisibility(View.VISIBLE);
					owner.bookView.setAnimation(AnimationUtils.loadAnimation(owner.getActivity(), R.anim.slide_in_from_right));
				}

				owner.bookTitle.setText(share.title);
				owner.bookTime.setText(TimeUtils.formatDateTime(share.time));
				owner.bookAuthor.setText(share.author);
				// The book id is kept on the fragment, so it always refers to the book panel that
				// was opened most recently.
				owner.bookId = share.bid;

				owner.imageLoader.displayImage(share.cover, owner.bookCover);
				owner.bookReason.setText(share.reason);

				UserAccount account = RedKangaroo.getInstance().getCurrentUser();
				if (account != null) {
					if (account.userId != null) {
						if (account.userId.equals(share.uid)) {
							if (owner.deleteBookButton != null && owner.deleteBookButton.getVisibility() != View.VISIBLE) {
								owner.deleteBookButton.setVisibility(View.VISIBLE);
							}
						} else {
							if (owner.deleteBookButton != null && owner.deleteBookButton.getVisibility() != View.GONE) {
								owner.deleteBookButton.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (share.type == 3) {
				if (owner.coursewareView != null && owner.coursewareView.getVisibility() != View.VISIBLE) {
					owner.coursewareView.setVisibility(View.VISIBLE);
					owner.coursewareView.setAnimation(AnimationUtils.loadAnimation(owner.getActivity(), R.anim.slide_in_from_right));
				}

				// The courseware id comes from the share's sid field, not from its id, and is kept
				// on the fragment like bookId.
				owner.coursewareId = share.sid;

				owner.coursewareTitle.setText(share.title);
				owner.coursewareAuthor.setText(share.author);
				owner.coursewareTime.setText(TimeUtils.formatDateTime(share.time));

				owner.imageLoader.displayImage(share.cover, owner.coursewareCover);
				owner.coursewareReason.setText(share.reason);

				UserAccount account = RedKangaroo.getInstance().getCurrentUser();
				if (account != null) {
					if (account.userId != null) {
						if (account.userId.equals(share.uid)) {
							if (owner.deleteCoursewareButton != null && owner.deleteCoursewareButton.getVisibility() != View.VISIBLE) {
								owner.deleteCoursewareButton.setVisibility(View.VISIBLE);
							}
						} else {
							if (owner.deleteCoursewareButton != null && owner.deleteCoursewareButton.getVisibility() != View.GONE) {
								owner.deleteCoursewareButton.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}
}
