/*
 * Scans a QR code with the camera and returns the id it encodes. onResume opens the camera once
 * the preview surface exists, either at once or from surfaceCreated, and creates a CaptureHandler
 * that decodes and calls back into handleDecode; onPause stops that handler and closes the camera.
 * handleDecode beeps or vibrates, shows the result panel with the captured image and parses the
 * text as JSON with "id", "name" and "teacher" keys. OK returns the id under "key_id" with
 * RESULT_OK; cancel hides the panel.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.camera.CameraManager;
import com.melvera.redkangaroo.teacher.decoding.CaptureHandler;
import com.melvera.redkangaroo.teacher.decoding.InactivityTimer;
import com.melvera.redkangaroo.teacher.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * The vibration length is in milliseconds; the beep plays at a tenth of full volume on both
	 * channels.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;
	
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once and waiting for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	
	private LinearLayout resultView;
	private ImageView qrCodeView;
	private TextView qrTextView;
	private Button cancelButton;
	private Button okButton;
	
	private CaptureHandler captureHandler;
	private String resultId;
	
	private String detailFormat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scan_qr_code);
		
		// Any exit other than the OK button reports a cancelled result.
		setResult(RESULT_CANCELED);
		
		// CameraManager must be initialised here before getInstance is used in initCamera and
		// onPause.
		CameraManager.init(getApplication());
		
		this.viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		this.hasSurface = false;
		this.inactivityTimer = new InactivityTimer(this);
		
		this.resultView = (LinearLayout) findViewById(R.id.result_view);
		this.qrCodeView = (ImageView) findViewById(R.id.qr_code);
		this.qrTextView = (TextView) findViewById(R.id.qr_text);
		this.cancelButton = (Button) findViewById(R.id.action_cancel);
		this.cancelButton.setOnClickListener(this);
		this.okButton = (Button) findViewById(R.id.action_ok);
		this.okButton.setOnClickListener(this);
		
		this.detailFormat = getResources().getString(R.string.class_qr_detail);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, surfaceCreated will not fire again, so the camera has
		// to be opened here.
		if (this.hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Older platform versions need this surface type for a camera preview; newer ones set
			// it automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		this.decodeFormats = null;
		this.characterSet = null;
		
		this.playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sound plays only in normal ringer mode, while vibrate is set to true regardless of the
		// mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			this.playBeep = false;
		}
		initBeepSound();
		this.vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.captureHandler != null) {
			// The handler is cleared so that initCamera creates a new one on the next resume.
			this.captureHandler.quit();
			this.captureHandler = null;
		}
		CameraManager.getInstance().close();
	}

	@Override
	protected void onDestroy() {
		// The beep player is released and cleared here, after the inactivity timer is shut down.
		this.inactivityTimer.shutdown();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * If opening the camera throws, the method returns without creating a handler, so no decoding
	 * happens until the next successful open. An existing handler is kept rather than replaced.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.getInstance().open(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (this.captureHandler == null) {
			this.captureHandler = new CaptureHandler(this, this.decodeFormats, this.characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!this.hasSurface) {
			this.hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return this.viewfinderView;
	}
	
	/**
	 * Returns null while paused or after the camera failed to open.
	 */
	public Handler getHandler() {
		return this.captureHandler;
	}
	
	public void refreshViewfinder() {
		this.viewfinderView.drawViewfinder();
	}
	
	public void handleDecode(Result rawResult, Bitmap barcode) {
		this.inactivityTimer.onActivity();
		playBeepAndVibrate();
	
		if (this.resultView != null && this.resultView.getVisibility() != View.VISIBLE) {
			this.resultView.setVisibility(View.VISIBLE);
		}
		
		if (barcode != null) {
			Drawable image = new BitmapDrawable(barcode);
			this.qrCodeView.setImageDrawable(image);
		} else {
			// Resource id 0 clears any earlier image when no bitmap came with the result.
			this.qrCodeView.setImageResource(0);
		}
		
		// the scanned code carries the class description as JSON
		try {
			JSONObject json = new JSONObject(rawResult.getText());
			String id = json.getString("id");
			// resultId changes only once "name" and "teacher" also parse, so it matches the text.
			String name = json.getString("name");
			String teacher = json.getString("teacher");
			this.resultId = id;
			this.qrTextView.setText(String.format(this.detailFormat, this.resultId, name, teacher));
		} catch (JSONException e) {
			Log.e("rk", "can not parse qr detail: " + e.getMessage());
		}
	}
	
	/**
	 * Creates the player only once and only when a beep is wanted. Routing volume keys to the
	 * music stream lets them change the beep level. An IOException leaves mediaPlayer null, so
	 * playBeepAndVibrate then plays no sound.
	 */
	private void initBeepSound() {
		if (this.playBeep && this.mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setOnCompletionListener(this.beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				this.mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				this.mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				this.mediaPlayer.prepare();
			} catch (IOException e) {
				this.mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Field initialisers run when the object is constructed, before onCreate, so this listener
	 * already exists when initBeepSound uses it.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new CaptureCompletionListener(this);
	
	private void playBeepAndVibrate() {
		if (this.playBeep && this.mediaPlayer != null) {
			this.mediaPlayer.start();
		}
		if (this.vibrate) {
			Vibrator vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibra.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_cancel:
			if (this.resultView != null && this.resultView.getVisibility() != View.GONE) {
				this.resultView.setVisibility(View.GONE);
			}
			if (this.captureHandler != null) {
				// A new handler is created only when one already exists, meaning the camera is
				// open after a successful initCamera.
				this.captureHandler = new CaptureHandler(this, this.decodeFormats, this.characterSet);
			}
			break;
		case R.id.action_ok:
			Intent intent = new Intent();
			// resultId is returned as stored; it stays null if no scanned text has parsed with all
			// three keys.
			intent.putExtra("key_id", this.resultId);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
