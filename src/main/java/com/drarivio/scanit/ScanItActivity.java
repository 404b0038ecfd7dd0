/*
 * Abstract capture screen; a subclass supplies handleDecode. onCreate sets up the window and the
 * BeepManager. onResume makes a fresh CameraManager and opens the camera at once if the surface
 * exists, or later in surfaceCreated. initCamera opens the driver, then creates CaptureHandler,
 * which starts the preview and decoding. onPause undoes this in order: it quits the handler,
 * closes the camera and drops a pending surface callback. hasSurface carries the surface state
 * across these callbacks, so the camera opens once per resume.
 */
package com.drarivio.scanit;

import java.io.IOException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.drarivio.android.scanit.R;

/**
 * The capture screen: shows the camera preview and decodes its frames on a decode thread until a
 * barcode is found, which is then handed to handleDecode on the main thread.
 */
public abstract class ScanItActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Protected so that subclasses can beep on a successful decode. It lives from onCreate until
	 * onDestroy closes it.
	 */
	protected BeepManager beepManager;

	/**
	 * Replaced on every resume, so no camera state carries over a pause.
	 */
	private CameraManager cameraManager;
	private CaptureHandler handler;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; it decides whether onResume opens the
	 * camera now or waits.
	 */
	private boolean hasSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preview is shown unrotated, which is upright in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Keeps the display from sleeping while the user aims at a code.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture_default);
		// Camera previews need a push-buffer surface before API 11; later versions ignore this.
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		beepManager = new BeepManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// The surface can survive a pause, in which case no surfaceCreated follows and the camera
		// must open here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// The camera opens once the surface exists (surfaceCreated).
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			// The handler quits before closeDriver, because quit stops the preview, which needs
			// the camera still open.
			handler.quit();
			handler = null;
		}
		cameraManager.closeDriver();
		// The callback is removed only while still waiting for a surface. Once the surface exists
		// the callback stays registered, so surfaceDestroyed can still clear hasSurface.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Released only here, because beepManager is created once in onCreate.
		beepManager.close();
		super.onDestroy();
	}

	/**
	 * Called on the main thread with the decoded barcode and a grayscale image of the preview frame
	 * it was found in. No further frames are decoded until the screen is resumed again.
	 */
	public abstract void handleDecode(Result rawResult, Bitmap barcode);

	/**
	 * The main-thread handler of the running scan; null while the camera is closed.
	 */
	public Handler getHandler() {
		// Null before a surface exists, after the camera failed to open, and after onPause.
		return handler;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second surfaceCreated opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here; onPause does that.
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// On failure handler stays null, so getHandler returns null.
			cameraManager.openDriver(surfaceHolder);
		} catch (IOException | RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera is in use or cannot be
			// connected to.
			showCameraError();
			return;
		}
		// The camera must be open first, because the CaptureHandler constructor starts the preview
		// and the first requests.
		handler = new CaptureHandler(this, cameraManager);
	}

	/*
	 * Tells the user the camera could not be opened, then closes the screen.
	 */
	private void showCameraError() {
		DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both OK and cancelling finish the activity, so the user is never left on a
				// screen without a camera.
				finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_camera_framework_bug);
		builder.setPositiveButton(R.string.button_ok, finishListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}
}
