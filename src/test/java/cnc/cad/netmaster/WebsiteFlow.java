package cnc.cad.netmaster;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the website tests: the launcher's way to the test screen, bounded waits that run
 * the main looper, and the replacement server's report pages (stubs/server).
 */
final class WebsiteFlow {

	private WebsiteFlow() {
	}

	/** Runs the main looper until the condition holds; fails after 60 s. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<MainActivity> main() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Main's website-test entry, once the app's proxy has started. */
	static ActivityController<WebsiteTestActivity> openWebsiteTest(MainActivity main) {
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		waitFor("the proxy", () -> app.proxy != null && app.proxy.isStarted());
		main.findViewById(R.id.ll_website_test).performClick();
		return follow(main, WebsiteTestActivity.class);
	}

	/** Builds the activity of the given type that `from` starts next (others, as the certificate install, pass by). */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent[] next = new Intent[1];
		waitFor(type.getSimpleName() + " to start", () -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
					next[0] = i;
				}
			}
			return next[0] != null;
		});
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the URL and taps the test button; returns the report screen the test opens. */
	static WebsiteTestReportActivity test(WebsiteTestActivity w, String url, int button) {
		((TextView) w.findViewById(R.id.et_website)).setText(url);
		w.findViewById(button).performClick();
		return follow(w, WebsiteTestReportActivity.class).get();
	}

	/** The server's page of an uploaded website report. */
	static String serverReport(String id) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.nettest.example/report/web/" + id)
				.openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's proxy settings, which the website test screen sets for the whole process, back to none. */
	static void clearProxy() {
		for (String s : new String[] {"http", "https"}) {
			System.clearProperty(s + ".proxyHost");
			System.clearProperty(s + ".proxyPort");
		}
	}
}
