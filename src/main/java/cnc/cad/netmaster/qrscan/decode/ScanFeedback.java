/*
 * Gives the user sound and vibration feedback, keeping one ToneGenerator across calls until
 * release frees it.
 */
package cnc.cad.netmaster.qrscan.decode;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Tells the user that a code was read: a short beep, unless the ringer is silent or on vibrate,
 * and a short vibration.
 */
public final class ScanFeedback {

	private static final int BEEP_MS = 150;
	private static final long VIBRATE_MS = 200L;

	private final Activity activity;
	private ToneGenerator toneGenerator;

	public ScanFeedback(Activity activity) {
		this.activity = activity;
	}

	public void playFeedback() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A silent or vibrate ringer skips only the beep; the vibration below still runs.
		if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			if (toneGenerator == null) {
				// Uses the music stream, so the media volume sets how loud the beep is.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			// Plays the beep for BEEP_MS milliseconds.
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
		}
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_MS);
		}
	}

	/**
	 * Call when the screen is done; a later playFeedback would create a new generator.
	 */
	public void release() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
