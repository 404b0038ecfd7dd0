/*
 * Gives scan feedback through one ToneGenerator per instance, playing on the notification stream
 * at full volume, plus a fixed vibration. close must be called to release the generator once the
 * screen is done with it.
 */
package com.drarivio.scanit;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Signals a successful scan with a short beep and vibration.
 */
public final class BeepManager {

	/**
	 * Length of each vibration, in milliseconds.
	 */
	private static final long VIBRATE_DURATION_MS = 200L;

	private final Context context;
	private final ToneGenerator toneGenerator;

	BeepManager(Context context) {
		this.context = context;
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	/**
	 * Beeps unless the ringer is silent or on vibrate, and vibrates.
	 */
	public void playBeepSoundAndVibrate() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION_MS);
	}

	void close() {
		// After this, playBeepSoundAndVibrate must not be called again, because the generator is
		// released.
		toneGenerator.release();
	}
}
