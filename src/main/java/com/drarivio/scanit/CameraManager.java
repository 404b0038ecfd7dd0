/*
 * Wraps android.hardware.Camera for the scan screen. openDriver must run first and sets camera and
 * previewSize; the preview and request methods assume it succeeded and that closeDriver has not
 * run since. Frame and focus requests each deliver once, so the receiver must ask again after each
 * delivery, which is how CaptureHandler paces its loops.
 */
package com.drarivio.scanit;

import java.io.IOException;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Opens the back-facing camera, shows its preview and hands single preview frames and auto-focus
 * completions to handlers.
 */
final class CameraManager {

	/**
	 * Pause between a focus finishing and the next focus request.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private Camera camera;
	private Camera.Size previewSize;

	void openDriver(SurfaceHolder holder) throws IOException {
		// Camera.open() with no argument opens the first back-facing camera and returns null when
		// there is none.
		camera = Camera.open();
		if (camera == null) {
			throw new IOException("No back-facing camera");
		}
		camera.setPreviewDisplay(holder);
		// Read once; each frame is reported with this size.
		previewSize = camera.getParameters().getPreviewSize();
	}

	void closeDriver() {
		if (camera != null) {
			camera.release();
			// Cleared, so a second closeDriver does nothing.
			camera = null;
		}
	}

	void startPreview() {
		camera.startPreview();
	}

	void stopPreview() {
		camera.stopPreview();
	}

	/**
	 * Sends the next preview frame to the handler as message what: arg1 and arg2 are its width and
	 * height, obj its NV21 bytes.
	 */
	void requestPreviewFrame(final Handler handler, final int what) {
		// A one-shot callback is cleared after a single frame, so every decode result must request
		// the next frame.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Width goes in arg1, height in arg2 and the frame bytes in obj, which is what
				// DecodeHandler reads.
				handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
			}
		});
	}

	/**
	 * Focuses, then sends message what to the handler a little later so it can focus again.
	 */
	void requestAutoFocus(final Handler handler, final int what) {
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				// success is ignored, so a failed focus schedules the same retry.
				handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
			}
		});
	}
}
