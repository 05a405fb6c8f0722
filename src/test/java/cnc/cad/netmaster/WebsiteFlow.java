/*
 * Holds the steps the website tests share, built on AppFlow's waits and screen helpers.
 * openWebsiteTest waits for the app's proxy before tapping Main's entry, because the test runs
 * through that proxy. test then fills in the URL and presses a test button, and returns the report
 * screen that follows. serverReport fetches the replacement server's page for a report id.
 * clearsProxy is a JUnit rule that undoes the process-wide proxy properties once each test is
 * over.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.app;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.http;
import static cnc.cad.netmaster.AppFlow.waitFor;

import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the website tests (with AppFlow's waits and screens): the launcher's way to the
 * test screen, a test run from it, the replacement server's report pages (stubs/server), and the
 * proxy settings the test screen leaves behind.
 */
final class WebsiteFlow {

	/**
	 * Only static helpers; never instantiated.
	 */
	private WebsiteFlow() {
	}

	/** Waits for the app's proxy, which GlobalApp starts and the website test runs through. */
	static void waitForProxy() {
		// Checks both that the proxy exists and that it has started, since it can exist before it
		// is started.
		waitFor("the proxy", () -> app().proxy != null && app().proxy.isStarted());
	}

	/** Main's website-test entry, once the app's proxy has started. */
	static ActivityController<WebsiteTestActivity> openWebsiteTest(MainActivity main) {
		waitForProxy();
		main.findViewById(R.id.ll_website_test).performClick();
		// Hands back the controller of the activity the click started, so callers can drive its
		// lifecycle or call get().
		return follow(main, WebsiteTestActivity.class);
	}

	/** Types the URL and taps the test button; returns the report screen the test opens. */
	static WebsiteTestReportActivity test(WebsiteTestActivity w, String url, int button) {
		((TextView) w.findViewById(R.id.et_website)).setText(url);
		w.findViewById(button).performClick();
		// Returns once the report activity has been started, so the test run is over by then.
		return follow(w, WebsiteTestReportActivity.class).get();
	}

	/** The server's page of an uploaded website report. */
	static String serverReport(String id) throws Exception {
		// The second argument of http is null.
		return http("http://api.nettest.example/report/web/" + id, null);
	}

	/**
	 * After each test, passed or failed, sets the device's proxy settings, which the website test
	 * screen sets for the whole process, back to none.
	 */
	static TestRule clearsProxy() {
		// ExternalResource.after runs whether the test passed or failed.
		return new ExternalResource() {
			@Override
			protected void after() {
				// Both schemes are cleared, because host and port are separate system properties
				// for http and https.
				for (String s : new String[] {"http", "https"}) {
					System.clearProperty(s + ".proxyHost");
					System.clearProperty(s + ".proxyPort");
				}
			}
		};
	}
}
