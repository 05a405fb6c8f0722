/*
 * Finishes an Activity once a fixed delay passes with no onActivity call. The constructor arms the
 * delay at once, and every onActivity call drops the pending finish and posts it again.
 */
package cnc.cad.netmaster.qrscan.camera;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen after five minutes without a scan, so the camera does not run on
 * forever. Each onActivity starts the five minutes again. It runs on the main looper, so it
 * holds no thread of its own.
 */
public final class InactivityTimer {

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			// Skips finish when the activity is already closing.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		// Removing first keeps at most one finish pending, so each call moves the deadline back
		// rather than adding another.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}
}
