/*
 * Drives the speed-test flow end to end under Robolectric. A test run reaches the result screen,
 * whose report button opens a report. The report is checked field by field against the parcelled
 * result, then shared. The result screen's retest then returns control to the test screen. After a
 * simulated process restart, the main screen's timeline must reopen the same report. The
 * newProcess rule and SpeedFlow supply the fresh process and the run, and assertReport holds the
 * expectations shared by both openings of the report.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.click;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.returnResult;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cnc.cad.netmaster.data.SpeedTestResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedReportTest {

	@Rule
	public final TestRule newProcess = SpeedFlow.newProcess();

	/** Result screen → report with per-server rows and share; retest; after a restart the timeline reopens the report. */
	@Test
	public void resultOpensTheReportWhichTheTimelineReopensAfterARestart() throws Exception {
		SpeedFlow.startApp();
		Intent fromMain = new Intent().putExtra("newestSpeed", -1d);
		SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class, fromMain).setup().get();
		SpeedTestResultActivity result = SpeedFlow.runTest(speed, false);
		// The parcelled result is the reference for every later comparison, including the one made
		// after the restart.
		SpeedTestResult r = result.getIntent().getParcelableExtra("test_results");

		click(result, R.id.ib_show_report);
		SpeedTestReportActivity report = follow(result, SpeedTestReportActivity.class).get();
		assertReport(report, r);
		click(report, R.id.ib_share_sina);
		// The share starts asynchronously, so the test polls until an activity start is queued
		// before it reads one.
		waitFor("the share", () -> shadowOf(report).peekNextStartedActivity() != null);
		// The started intent wraps the real share intent, which is read from its EXTRA_INTENT
		// extra.
		Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The speed is formatted with no decimals, so 312.6 would appear as 313 in the shared
		// text.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(String.format("下载速度%.0fKB/s", r.getSpeed())));
		assertNotNull("the report's screenshot goes with it", share.getParcelableExtra(Intent.EXTRA_STREAM));

		// The retest click goes to the result screen still open behind the report, and
		// returnResult delivers its result back to the speed screen.
		click(result, R.id.ib_speed_test_retest);
		returnResult(result, speed);
		assertEquals(View.VISIBLE, speed.findViewById(R.id.rl_speed_list).getVisibility());   // testing again
		// Back pressed while a new run is under way must finish the screen and show the
		// interruption toast.
		speed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(speed.isFinishing());
		assertEquals("测速中断，请重试", ShadowToast.getTextOfLatestToast());

		SpeedFlow.restartProcess();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView timeline = (ListView) main.findViewById(R.id.lv_speed_test_records);
		waitFor("the timeline", () -> timeline.getAdapter() != null);
		// The stored result is expected at adapter position 1, so that row is clicked.
		timeline.performItemClick(timeline.getAdapter().getView(1, null, timeline), 1, 1);
		waitFor("the report", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertReport(follow(main, SpeedTestReportActivity.class).get(), r);
	}

	/**
	 * Compares the report's header and detail table with the result. The up-level view is expected
	 * to show the jitter value in KB/s, and the ISP line is matched against fixed text rather than
	 * a value from the result.
	 */
	private static void assertReport(SpeedTestReportActivity report, SpeedTestResult r) {
		assertEquals(String.format("%.0f", r.getSpeed()), text(report, R.id.tv_speed_test_report_myspeed));
		assertEquals(String.format("%.0fKB/s", r.getJitter()), text(report, R.id.tv_speed_up_level));
		assertEquals(r.getRank() + "%", text(report, R.id.tv_speed_test_report_rate_percent));
		assertEquals("IP：" + r.getIp(), text(report, R.id.tv_speed_test_report_ip));
		assertEquals("运营商：上海电信", text(report, R.id.tv_speed_test_report_isp));
		TableLayout rows = (TableLayout) report.findViewById(R.id.tl_speed_test_report_detail_list);
		// The table holds one header row plus one row per server detail, so detail i maps to child
		// i + 1.
		assertEquals(1 + r.getDetails().size(), rows.getChildCount());
		for (int i = 0; i < r.getDetails().size(); i++) {
			SpeedTestResult.Detail d = r.getDetails().get(i);
			TableRow row = (TableRow) rows.getChildAt(i + 1);
			assertEquals(d.name, ((TextView) row.getChildAt(0)).getText().toString());
			assertEquals(String.format("%.0f", d.downSpeed), ((TextView) row.getChildAt(1)).getText().toString());
		}
	}
}
