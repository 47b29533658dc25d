/*
 * Runs a request-and-decode loop between two threads: this handler asks CameraManager for one
 * preview frame delivered to decodeHandler, which decodes it on the decode thread with ZXing and
 * posts DECODE_SUCCEEDED or DECODE_FAILED back here. A failure asks for the next frame, while a
 * success hands the result and a thumbnail to the activity and asks for no more, so the loop ends
 * at the first code. quit stops the preview and the decode thread and drops queued results.
 */
package com.melvera.redkangaroo.teacher.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melvera.redkangaroo.teacher.activity.CaptureActivity;
import com.melvera.redkangaroo.teacher.camera.CameraManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan: preview frames are decoded one at a time on a decode thread until one holds a
 * code, which goes to CaptureActivity.handleDecode.
 */
public final class CaptureHandler extends Handler {
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final CaptureActivity activity;
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Cleared by quit so results already in flight are ignored.
	 */
	private boolean running = true;

	public CaptureHandler(CaptureActivity activity, Vector<BarcodeFormat> formats, String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (formats != null) {
			ArrayList<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
			for (BarcodeFormat format : formats) {
				possible.add(format);
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		// The thread must be started first, since HandlerThread.getLooper returns null for a
		// thread that has not started.
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The frame bytes arrive in obj and the width and height in arg1 and arg2.
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		CameraManager.getInstance().startPreview();
		requestFrame();
	}

	private void requestFrame() {
		CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
		activity.refreshViewfinder();
	}

	private void decode(byte[] data, int width, int height) {
		// The whole frame is the crop area, from 0,0 at full width and height, and it is not
		// mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			obtainMessage(DECODE_SUCCEEDED, new Object[] { result, barcode }).sendToTarget();
		} catch (ReaderException e) {
			sendEmptyMessage(DECODE_FAILED);
		} finally {
			// Runs after both outcomes so no reader state from this frame carries into the next.
			reader.reset();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		switch (msg.what) {
		case DECODE_SUCCEEDED:
			Object[] decoded = (Object[]) msg.obj;
			activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
			break;
		case DECODE_FAILED:
			requestFrame();
			break;
		}
	}

	public void quit() {
		running = false;
		CameraManager.getInstance().stopPreview();
		// Quitting the looper drops any pending frame message, and the following calls remove
		// results already queued on this handler.
		decodeThread.quit();
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
