/*
 * Abstract base for read-only courseware page views in the player: it holds a template number, a
 * page object and the shared image loader, and subclasses fill the page through initPage and
 * release playback through stopMediaPlayer. Unlike PageLayout it keeps no change flag and no
 * service connection.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.model.Courseware;

/**
 * One read-only courseware page in the player.
 */
public abstract class PlayerLayout extends LinearLayout implements View.OnClickListener {

	protected int mTemplate;
	protected final Courseware.Page mPage = new Courseware.Page();
	protected final ImageLoader mImageLoader = ImageLoader.getInstance();

	public PlayerLayout(Context context) {
		super(context);
	}

	public PlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void initPage(Courseware.Page page);

	public abstract void stopMediaPlayer();
}
