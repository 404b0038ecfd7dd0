/*
 * Runs on the decode thread and turns one NV21 preview frame into a ZXing Result. Each frame
 * arrives as a decode message from the camera's one-shot callback, and each frame gets exactly one
 * reply to the capture handler, which then decides whether to ask for another. The reader is
 * reused for every frame and is touched only on this thread.
 */
package com.drarivio.scanit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.drarivio.android.scanit.R;

/**
 * Decodes preview frames on the decode thread and answers the capture handler with
 * decode_succeeded (the Result, with the frame's image under BARCODE_BITMAP) or decode_failed.
 */
final class DecodeHandler extends Handler {

	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final Handler captureHandler;
	/**
	 * Without hints, decode tries the reader's default set of formats.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(Looper looper, Handler captureHandler) {
		super(looper);
		this.captureHandler = captureHandler;
	}

	@Override
	public void handleMessage(Message message) {
		// Other messages are ignored and get no reply.
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		}
	}

	private void decode(byte[] data, int width, int height) {
		// The first width * height bytes of an NV21 frame are its luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result rawResult;
		try {
			// HybridBinarizer turns luminance into black and white with local thresholds, which
			// copes with uneven lighting.
			rawResult = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// Only NotFoundException is caught. The reply makes the capture handler request the
			// next frame.
			captureHandler.sendEmptyMessage(R.id.decode_failed);
			return;
		}
		Message message = captureHandler.obtainMessage(R.id.decode_succeeded, rawResult);
		Bundle bundle = new Bundle();
		// A grayscale thumbnail rendered from the luminance, kept as ARGB_8888 pixels.
		bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
		message.setData(bundle);
		// Delivered to the main thread, where CaptureHandler reads the Result from obj and the
		// bitmap from the bundle.
		message.sendToTarget();
	}
}
