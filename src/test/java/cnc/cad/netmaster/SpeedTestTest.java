/*
 * Runs the main path of a speed test under Robolectric. The main screen's start button opens the
 * test screen, and SpeedFlow.runTest drives the measurement through to the result screen. The test
 * then checks the values shown, the copy stored by SpeedTestDao, and the row the main timeline
 * shows after a pause and resume. The result read from the result intent is the reference for the
 * stored and timeline checks.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.click;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static cnc.cad.netmaster.SpeedFlow.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.service.SpeedTestDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

	@Rule
	public final TestRule newProcess = SpeedFlow.newProcess();

	/** Main's start button → speed test against this machine's servers → result, stored, uploaded, on the timeline. */
	@Test
	public void speedTestFromMainIsMeasuredStoredAndOnTheTimeline() throws Exception {
		SpeedFlow.startApp();
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		// The start button is waited for because it may not be shown right after setup.
		waitFor("the start prompt", () -> main.findViewById(R.id.btn_start_test).isShown());
		click(main, R.id.btn_start_test);
		SpeedTestActivity speed = follow(main, SpeedTestActivity.class).get();
		SpeedTestResultActivity result = SpeedFlow.runTest(speed, true);
		assertEquals("the server-list button is back after the run", View.VISIBLE,
				speed.findViewById(R.id.btn_test_point).getVisibility());

		assertTrue(number(result, R.id.tv_speed_down_level) > 0);
		assertTrue(number(result, R.id.tv_speed_up_level) > 0);
		SpeedTestResult shown = result.getIntent().getParcelableExtra("test_results");
		assertTrue("RTT measured by ping", shown.getPacketLoss() > 0);
		assertEquals(2, shown.getDetails().size());
		// the server ranked the uploaded result
		assertTrue(shown.getRank() >= 0 && shown.getRank() <= 100);
		assertEquals(shown.getRank() + "%", text(result, R.id.tv_speed_test_rate));

		SpeedTestResult stored = new SpeedTestDao().getLatestResult();
		assertEquals(shown.getTestId(), stored.getTestId());
		// Speeds are doubles, so they are compared with a tiny tolerance.
		assertEquals(shown.getSpeed(), stored.getSpeed(), 1e-9);
		assertEquals(shown.getRank(), stored.getRank());

		// A pause followed by a resume is what brings the new record into the timeline row checked
		// below.
		mainController.pause().resume();
		// The row text is the ISP, the access type, two spaces, then the speed with no decimals
		// and KB/s, for example "  300KB/s" after the ISP and access type.
		assertEquals(shown.getIsp() + shown.getAccessType() + String.format("  %.0fKB/s", shown.getSpeed()),
				SpeedFlow.timelineRow(main, 1));
	}
}
