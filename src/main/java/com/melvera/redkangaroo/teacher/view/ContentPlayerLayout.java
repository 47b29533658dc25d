/*
 * Shows one courseware page: onFinishInflate binds the title, text, image gallery and two media
 * buttons, then initPage copies a page into mPage and fills them. The audio button plays and
 * pauses a MediaPlayer made on first use, the video button opens VideoPlayer, and stopMediaPlayer
 * releases the player.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.VideoPlayer;
import com.melvera.redkangaroo.teacher.adapter.PlayerGalleryAdapter;
import com.melvera.redkangaroo.teacher.model.Courseware;

import java.io.File;
import java.io.IOException;

public class ContentPlayerLayout extends PlayerLayout {
	private TextView mPageTitle;
	private TextView mPageContent;
	private ImageButton mActionPlayAudio;
	private ImageButton mActionPlayVideo;
	private PlayerGalleryAdapter mGalleryAdapter;
	private MediaPlayer mMediaPlayer;

	public ContentPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTemplate = 1;
		mPage.template = 1;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPageTitle = (TextView) findViewById(R.id.title);
		mPageContent = (TextView) findViewById(R.id.content);
		// The adapter keeps mPage.images itself, so initPage fills that same list rather than
		// replacing it and then calls notifyDataSetChanged.
		mGalleryAdapter = new PlayerGalleryAdapter(getContext(), mPage.images);
		((Gallery) findViewById(R.id.image_gallery)).setAdapter(mGalleryAdapter);
		mActionPlayAudio = (ImageButton) findViewById(R.id.action_play_audio);
		mActionPlayAudio.setOnClickListener(this);
		mActionPlayVideo = (ImageButton) findViewById(R.id.action_play_video);
		mActionPlayVideo.setOnClickListener(this);
	}

	@Override
	public void initPage(Courseware.Page page) {
		mPage.folder = page.folder;
		mPage.title = page.title;
		mPage.content = page.content;
		// addAll appends, so a second initPage call keeps the earlier page's images as well.
		mPage.images.addAll(page.images);
		mPage.audio = page.audio;
		mPage.video = page.video;
		mPageTitle.setText(mPage.title);
		mPageContent.setText(mPage.content);
		mGalleryAdapter.notifyDataSetChanged();
		// Each button is hidden when the page has no audio or video (null or empty).
		mActionPlayAudio.setVisibility(TextUtils.isEmpty(mPage.audio) ? View.GONE : View.VISIBLE);
		mActionPlayVideo.setVisibility(TextUtils.isEmpty(mPage.video) ? View.GONE : View.VISIBLE);
	}

	/**
	 * A media value is either an http URL or a file name inside the page folder.
	 */
	private String toUri(String media) {
		// With folder /x, "a.mp3" gives "/x/a.mp3"; the "http" prefix also matches https URLs.
		return media.startsWith("http") ? media : new File(mPage.folder, media).getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_play_audio:
			// The player is built and prepared once; later taps toggle pause and start on it, so
			// playback resumes where it paused.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(toUri(mPage.audio));
					mMediaPlayer.prepare();
				} catch (IOException e) {
					Log.e("rk", "can not play audio: " + e.getMessage());
					// Releases and clears the half-made player, so the next tap starts over.
					stopMediaPlayer();
					return;
				}
			}
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			} else {
				mMediaPlayer.start();
			}
			break;
		case R.id.action_play_video:
			// Audio is paused, not released, so it can resume after the video.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(getContext(), VideoPlayer.class);
			intent.putExtra("uri", toUri(mPage.video));
			getContext().startActivity(intent);
			break;
		}
	}

	@Override
	public void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
