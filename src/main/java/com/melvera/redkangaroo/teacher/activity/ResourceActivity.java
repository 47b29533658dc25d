/*
 * Shows one teaching book, passed in as a serialized Book2 extra: its title, a gallery of preview
 * images, and lists of audio and video titles. Gallery taps open a full preview at the tapped
 * image. Video taps pause any audio and hand http URLs to a separate player screen. Audio taps
 * drive one shared MediaPlayer, with AudioPrepareTask loading it off the main thread and
 * currentAudioUrl recording which track is selected. The task is built only after the player has
 * been reset or freshly created. onDestroy cancels the task and releases the player.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.PlayerGalleryAdapter;
import com.melvera.redkangaroo.teacher.model.Book2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * 教材页面。
 * 
 */
public class ResourceActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	//音频列表
	private ListView audioList;
	//视频列表
	private ListView videoList;
    public Gallery imageGallery;

    private TextView titleView;
	/**
	 * Assigned in the same step that sets currentAudioUrl, so whenever currentAudioUrl is non-null
	 * a task exists for the status check on a repeat tap.
	 */
	private AudioPrepareTask prepareTask;
	private ImageButton backButton;
    private PlayerGalleryAdapter imageAdapter;

    //预览图片
    private final ArrayList<String> previewImages = new ArrayList<String>();

	private ArrayAdapter<String> audioAdapter;
	private ArrayAdapter<String> videoAdapter;
	/**
	 * Created on the first audio tap and reused for every later track; set back to null when back
	 * or onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	// 当前的音频的地址
	private String currentAudioUrl;


	/**
	 * Titles and URLs are parallel lists: list row n shows audioTitles[n] and plays audioUrls[n],
	 * so both must have the same length and order; the same holds for the video pair.
	 */
	private ArrayList<String> audioTitles = new ArrayList<String>();
	private ArrayList<String> audioUrls = new ArrayList<String>();
	private ArrayList<String> videoTitles = new ArrayList<String>();
	private ArrayList<String> videoUrls = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_layout);
		Intent intent=getIntent();
		// The extra must be present and be a Book2; if it is missing, book is null and setting the
		// title throws.
		Book2 book=(Book2)intent.getSerializableExtra("resource");
		titleView = (TextView) findViewById(R.id.material_title);
        imageGallery = (Gallery) findViewById(R.id.image_gallery);
        // 初始化图片
        imageAdapter = new PlayerGalleryAdapter(this, previewImages);
        imageGallery.setAdapter(imageAdapter);
        imageGallery.setOnItemClickListener(this);

        //初始化音频
		audioList = (ListView) findViewById(R.id.audio_list);
		// ArrayAdapter keeps the given list as its data, so the clear and addAll calls below,
		// followed by notifyDataSetChanged, are what fill the rows.
		audioAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, audioTitles);
		audioList.setAdapter(audioAdapter);
		audioList.setOnItemClickListener(this);
        //初始化视频
		videoList = (ListView) findViewById(R.id.video_list);
		videoAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, videoTitles);
		videoList.setAdapter(videoAdapter);
		videoList.setOnItemClickListener(this);
        //设置教材名称
		titleView.setText(book.title);

        //加载图片
        previewImages.clear();
        previewImages.addAll(book.imageUrls);
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }

        //加载音频
        audioUrls.clear();
        // audioPaths supplies the visible labels and audioUrls what gets played, matched by index.
        audioUrls.addAll(book.audioUrls);
        audioTitles.clear();
        audioTitles.addAll(book.audioPaths);

        if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }


        //加载视频
        videoUrls.clear();
        videoUrls.addAll(book.videoUrls);
        videoTitles.clear();
        videoTitles.addAll(book.videoPaths);

        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
        backButton = (ImageButton)findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling first means AsyncTask calls onCancelled instead of onPostExecute, so no toast
		// is raised after the screen is gone; the player is then released.
		if (prepareTask != null) {
			prepareTask.cancel(true);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			// Playback ends as the screen closes rather than at onDestroy; onDestroy then finds
			// null and skips its own release.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
        case R.id.image_gallery:
            // The preview screen gets the whole image list plus the tapped position, so it can
            // open at that image.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, StoryPreviewActivity.class);
            intent.putExtra("key_index", position);
            intent.putStringArrayListExtra("key_preview_images", previewImages);
            startActivity(intent);
            break;
		case R.id.audio_list:
			String url = audioUrls.get(position);
			// Tapping the item that is already current toggles pause and resume instead of
			// reloading it; a player still preparing on the task's thread can do neither.
			if (currentAudioUrl != null && currentAudioUrl.equals(url)) {
				// FINISHED means doInBackground has returned, so the worker thread is no longer
				// inside setDataSource or prepare on this player.
				if (mediaPlayer != null && prepareTask.getStatus() == AsyncTask.Status.FINISHED) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					} else {
						mediaPlayer.start();
					}
				}
			} else {
				// A different URL: the existing player is stopped and reset to the idle state that
				// setDataSource requires, or a new player is built on first use.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					// 切换音频前重置播放器
					mediaPlayer.reset();
				} else {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				// The task captures mediaPlayer as it is at construction, so this must come after
				// the reset or creation above.
				prepareTask = new AudioPrepareTask(url);
				prepareTask.execute();
				// Recorded at once, before preparing ends, so a second tap on the same row toggles
				// instead of reloading; the status check blocks that toggle until the task
				// finishes.
				currentAudioUrl = url;
			}
			break;
		case R.id.video_list:
			// Audio is paused, not released; tapping the same audio row again finds the player
			// stopped and starts it.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			String url2 = videoUrls.get(position);
			// Only URLs beginning with http are opened; any other entry does nothing when tapped.
			if (url2.startsWith("http")) {
				Intent intent1 = new Intent(Intent.ACTION_VIEW);
				intent1.setClass(this, VideoPlayer.class);
				Log.d("rk","video ="+Uri.parse(url2));
				Bundle bundle = new Bundle();
				bundle.putString("uri", url2);
				intent1.putExtras(bundle);
				startActivity(intent1);
			}
			break;
		}
	}

	/**
	 * Loads and starts one audio URL on a worker thread, then reports back on the main thread.
	 * true means it started, or that the URL was not http and was skipped.
	 */
	private final class AudioPrepareTask extends AsyncTask<Void, Void, Boolean> {
		private final String url;
		private final MediaPlayer player;

		public AudioPrepareTask(String url) {
			this.url = url;
			this.player = mediaPlayer;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A non-http URL leaves the player untouched and returns true, so no failure toast
			// appears for it.
			if (url.startsWith("http")) {
				try {
					// prepare blocks until the stream is ready, which is why this runs off the
					// main thread; any of the four caught exceptions turns into false.
					player.setDataSource(url);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					return false;
				} catch (SecurityException e) {
					return false;
				} catch (IllegalStateException e) {
					return false;
				} catch (IOException e) {
					return false;
				}

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		protected void onResult(Boolean result) {
			// The URL check drops a stale failure: if another track has been picked since,
			// currentAudioUrl no longer matches and is left alone. Clearing it makes the next tap
			// on this row reload instead of toggle.
			if (!result && url.equals(currentAudioUrl)) {
				currentAudioUrl = null;
				Toast.makeText(ResourceActivity.this, R.string.fetch_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
