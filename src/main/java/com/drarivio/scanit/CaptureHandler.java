/*
 * Coordinates the scan loop between the main thread, a decode thread and the camera. Construction
 * starts everything. Only one frame is in flight at a time: decode_failed asks for another frame,
 * and decode_succeeded stops the loop. Auto-focus repeats because the camera's callback posts
 * auto_focus back here, and that message requests the next focus. The scanning flag halts both
 * loops.
 */
package com.drarivio.scanit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.Result;
import com.drarivio.android.scanit.R;

/**
 * Runs a scan on the main thread: starts the preview, feeds frames to the decode thread one at a
 * time, keeps the camera focusing, and passes the first decoded barcode to the activity.
 */
final class CaptureHandler extends Handler {

	private final ScanItActivity activity;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final DecodeHandler decodeHandler;
	/**
	 * Read and written only on the main thread, since all of this handler's messages arrive
	 * through the main looper.
	 */
	private boolean scanning;

	CaptureHandler(ScanItActivity activity, CameraManager cameraManager) {
		// Uses the main looper, so handleDecode runs on the UI thread.
		super(activity.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Built on the decode thread's looper, so decoding runs off the main thread.
		decodeHandler = new DecodeHandler(decodeThread.getLooper(), this);
		scanning = true;
		cameraManager.startPreview();
		cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
		cameraManager.requestAutoFocus(this, R.id.auto_focus);
	}

	@Override
	public void handleMessage(Message message) {
		// Messages that arrive after a success or after quit are dropped.
		if (!scanning) {
			return;
		}
		switch (message.what) {
		case R.id.auto_focus:
			cameraManager.requestAutoFocus(this, R.id.auto_focus);
			break;
		case R.id.decode_succeeded:
			// Set before handleDecode, so pending auto_focus and decode_failed messages are
			// dropped and no new frame is requested.
			scanning = false;
			Bitmap barcode = message.getData().getParcelable(DecodeHandler.BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case R.id.decode_failed:
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
			break;
		}
	}

	/**
	 * Stops the scan and the decode thread; the caller then closes the camera.
	 */
	void quit() {
		scanning = false;
		cameraManager.stopPreview();
		// Quitting the looper discards messages still queued for decoding. A decode already
		// running still finishes, and its reply is dropped because scanning is false.
		decodeThread.quit();
	}
}
