/*
 * The start (README "Start", run by stubs/start): the host's part of running the app, and no more.
 * Robolectric is the device: it builds GlobalApp from the manifest, launches the manifest's LAUNCHER
 * activity, runs the main looper in real-time steps as the device's clock would, follows the
 * activities the app itself starts, and saves each screen it reaches as target/screens/NN-Name.png
 * with its visible texts printed. It drives nothing the user would do: the guide's last-page button
 * is the user's, so the first launch ends at the guide; the launch after it goes straight to the main
 * screen, as WelcomeActivity decides by the version name the first launch stored. MainActivity is
 * never destroyed (its onDestroy ends the process). The system's part it plays: the connectivity state, kept as
 * a sticky broadcast. stubs/start sets Robolectric's native graphics where the platform has it, so that
 * the screens are drawn for real. Not a test: surefire's default includes skip it.
 */
package cnc.cad.netmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	private static final long STEP_MS = 100;
	private final File dir = new File(System.getProperty("screens", "target/screens"));
	private int shots;

	@Test
	public void start() throws Exception {
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		dir.mkdirs();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<?> last = run(launcher, 10);
		// the first launch's task ends (the system closes it), then the launcher starts the app again
		if (!(last.get() instanceof MainActivity)) {
			last.pause().stop().destroy();
			run(launcher, 15);
		}
	}

	/** One launch: runs the looper for the given seconds of real time, following the app's own starts. */
	private ActivityController<?> run(Intent intent, int seconds) throws Exception {
		ActivityController<?> c = launch(intent);
		for (long t = 0; t < seconds * 1000L; t += STEP_MS) {
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				System.out.println("== start service " + service.getComponent().getShortClassName());
				Robolectric.buildService(type(service, Service.class), service).create().startCommand(0, 1);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				shoot(c.get());
				ActivityController<?> prev = c;
				c = launch(next);
				if (prev.get().isFinishing()) prev.pause().stop().destroy();
			}
		}
		shoot(c.get());
		return c;
	}

	private ActivityController<?> launch(Intent intent) throws Exception {
		System.out.println("== start " + intent.getComponent().getShortClassName());
		return Robolectric.buildActivity(type(intent, Activity.class), intent).setup();
	}

	private static <T> Class<? extends T> type(Intent intent, Class<T> kind) throws Exception {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
	}

	private void shoot(Activity a) throws Exception {
		save(a.getWindow().getDecorView(), a.getClass().getSimpleName());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) save(d.getWindow().getDecorView(), a.getClass().getSimpleName() + "-dialog");
	}

	private void save(View root, String name) throws Exception {
		File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== screen " + f + ":" + texts);
	}

	private static void collect(View v, StringBuilder out) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n   ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
