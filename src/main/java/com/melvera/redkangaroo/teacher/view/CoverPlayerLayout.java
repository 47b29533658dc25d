/*
 * Shows a cover page read-only. initPage copies the title, tag, categories, author and images into
 * the inherited mPage and fills the text views and the cover image from them. Clicks and
 * stopMediaPlayer do nothing.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Category;
import com.melvera.redkangaroo.teacher.model.Courseware;

public class CoverPlayerLayout extends PlayerLayout {
	private TextView mPageTitle;
	private TextView mPageTag;
	private TextView mCategory;
	private TextView mAuthor;
	public ImageView mCover;
	
	/**
	 * Each constructor sets template 0 for both the layout and its page.
	 */
	public CoverPlayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTemplate = 0;
		mPage.template = 0;
	}

	public CoverPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTemplate = 0;
		mPage.template = 0;
	}

	public CoverPlayerLayout(Context context) {
		super(context);
		mTemplate = 0;
		mPage.template = 0;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPageTitle = (TextView) findViewById(R.id.title);
		mPageTag = (TextView) findViewById(R.id.tag);
		mCategory = (TextView) findViewById(R.id.categroy);
		mAuthor = (TextView) findViewById(R.id.author);
		mCover = (ImageView) findViewById(R.id.cover);
	}

	@Override
	public void onClick(View v) {
		//do nothing
	}

	@Override
	public void stopMediaPlayer() {
		//do nothing
	}

	@Override
	public void initPage(Courseware.Page page) {
		mPage.folder = page.folder;
		mPage.title = page.title;
		mPage.tag = page.tag;
		// Categories and images are appended to mPage's existing lists, not replaced.
		mPage.categories.addAll(page.categories);
		mPage.author = page.author;
		mPage.authorId = page.authorId;
		mPage.images.addAll(page.images);
		
		//update view
		if (mPage.title != null) {
			mPageTitle.setText(mPage.title);
		}
		if (mPage.tag != null) {
			mPageTag.setText(mPage.tag);
		}
		// Joins names with ", " and cuts at the last comma: "Math" and "Art" give "Math, Art, ",
		// where the last comma is at index 9, leaving "Math, Art". With no categories the index is
		// -1, and the text is left unchanged.
		StringBuilder builder = new StringBuilder();
		for (Category category : page.categories) {
			builder.append(category.name).append(", ");
		}
		String categories = builder.toString();
		final int index = categories.lastIndexOf(",");
		if (index > 0) {
			categories = categories.substring(0, index);
			mCategory.setText(categories);
		}
		if (mAuthor != null) {
			mAuthor.setText(mPage.author);
		}
		if (mCover != null && mPage.images != null && mPage.images.size() > 0) {
			//show cover
			if (mPage.images.get(0).startsWith("http")) {
				mImageLoader.displayImage(mPage.images.get(0), mCover);
			} else {
				mImageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(mPage.images.get(0)), mCover);
			}
		}
	}
}
