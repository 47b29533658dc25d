package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvera.redkangaroo.teacher.R;

/**
 * Plays one video in landscape. It reports RESULT_OK only when playback reaches the end.
 */
public class VideoPlayer extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String TAG = "VideoPlayer";

	private VideoView videoView;

	private MediaController mediaController;

	private Uri videoUri;

	private int savedPosition = -1;

	private boolean playbackFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.video_layout);

		this.setResult(RESULT_CANCELED);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		videoView = (VideoView) this.findViewById(R.id.video_view);

		// Extras and the "uri" key must be present, because Uri.parse does not accept null.
		Bundle extras = this.getIntent().getExtras();
		String uri = extras.getString("uri");
		videoUri = Uri.parse(uri);
		Log.d("rk",videoUri.toString());
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

	}

	@Override
	public void onStart() {

		// After a pause, onPause has stopped playback and released the player, and onResume sets
		// the URI again and seeks back; only a first start sets it here.
		if (savedPosition < 0) {
			videoView.setVideoURI(videoUri);
			videoView.start();
		}
		super.onStart();
	}

	@Override
	public void onPause() {
		// The position is kept for onResume, which sets the URI again and restores it. A
		// value of -1 means there is nothing to restore.
		savedPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (savedPosition >= 0) {
			videoView.setVideoURI(videoUri);
			videoView.seekTo(savedPosition);
			videoView.start();
			savedPosition = -1;
		}
		super.onResume();
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		playbackFailed = true;
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.d("rk","onCompletion");
		// Leaving before the end keeps the RESULT_CANCELED set in onCreate.
		if (!playbackFailed) {
			this.setResult(RESULT_OK);
		}
		this.finish();
	}
}
