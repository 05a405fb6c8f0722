/*
 * Supplies steps used by several speed tests, in the order a test needs them: newProcess as a
 * rule, startApp before any speed screen, runTest to reach the result screen, then timelineRow and
 * number to read what the screens show. State carries between calls through the SpeedTestHelper
 * and DBService singletons, which restartProcess drops while stored files remain.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.click;
import static cnc.cad.netmaster.AppFlow.clickDialogButton;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.service.DBService;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;

/**
 * Shared steps of the speed tests (with AppFlow's waits and clicks): a new process of the
 * app, the launcher screen's start-up work, a speed test run from its screen, timeline rows.
 */
final class SpeedFlow {

	private SpeedFlow() {
	}

	/** A new process on the same device: the process-wide helpers are made again, files stay. */
	static void restartProcess() {
		// Drops the cached instances so the next getInstance builds them again from stored data.
		AppFlow.resetSingletons(SpeedTestHelper.class, DBService.class);
	}

	/** Each test starts in a new process and leaves a new one behind (see restartProcess). */
	static TestRule newProcess() {
		return new ExternalResource() {
			@Override
			protected void before() {
				restartProcess();
			}

			@Override
			protected void after() {
				restartProcess();
			}
		};
	}

	/** WelcomeActivity's start-up work: session, ISP and the server list with its default pick. */
	static SpeedTestHelper startApp() {
		// setup runs create, start and resume, which begin the loading work that the wait below is
		// for.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		SpeedTestHelper helper = SpeedTestHelper.getInstance();
		// A pick count above zero marks the list as loaded with its default server.
		waitFor("the server list", () -> helper.getSelectedCount() > 0);
		return helper;
	}

	/** Taps start on the speed test screen, confirms the one-time mobile-data prompt, waits for the result screen. */
	static SpeedTestResultActivity runTest(SpeedTestActivity speed, boolean prompted) {
		// When prompted is true, the caller has already caused the prompt, so only the dialog is
		// confirmed.
		if (!prompted) {
			click(speed, R.id.ll_speed_test_btn);
		}
		clickDialogButton(speed.getString(R.string.do_net_test));
		// peek leaves the started intent in place so that follow can build that activity.
		waitFor("the result screen", () -> shadowOf(speed).peekNextStartedActivity() != null);
		return follow(speed, SpeedTestResultActivity.class).get();
	}

	/** The content text of a row of Main's timeline (position 0 is the header). */
	static String timelineRow(Activity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.lv_speed_test_records);
		// A fresh row from the adapter, built without a view to reuse.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
	}

	/** The number shown before the unit, e.g. 1234 of "1234 KB/s". */
	static double number(Activity a, int id) {
		// Cuts from the first character that is neither digit nor dot: "12.5KB/s" gives 12.5; text
		// that starts with the unit leaves an empty string, and parseDouble throws.
		return Double.parseDouble(text(a, id).replaceAll("[^0-9.].*$", ""));
	}
}
