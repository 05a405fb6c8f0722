/*
 * Checks the rules the website jobs depend on by setting up WebsiteTestActivity's state directly.
 * One test plants a finished file phase and a full-page state through reflection, then feeds a
 * page result to the tester's callback and checks the merged figures. Another points the real
 * tester at a socket that never answers, advances the main looper's clock, and expects the failure
 * message and no report. The third stores a full-page row with no matching file row and expects no
 * result. assertNoReport is shared with WebsiteTestTest.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cnc.cad.netmaster.callback.PageloadListener;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.helper.WebsiteTestHelper;
import cnc.cad.netmaster.job.FullPageLoadTester;
import cnc.cad.netmaster.service.DBService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the website jobs rest on: the merge of both phases, the page-load timeout, the reopened report. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteRulesTest {

	/**
	 * Clears the process-wide proxy properties after each test.
	 */
	@Rule
	public final TestRule proxy = WebsiteFlow.clearsProxy();

	@Test
	public void fullPageFiguresAddThePageLoadToTheFilePhase() throws Exception {
		WebsiteTestActivity w = screen();
		// A finished file phase: 500 ms, 2048 bytes (2 KB), 4 KB/s, set straight into the
		// activity's field.
		SingleFileTestResult file = new SingleFileTestResult();
		file.complete();
		file.setUrl("http://www.baidu.com");
		file.setTotalTime(500);
		file.setFileSize(2048);
		file.setDownloadSpeed(4);
		setField(w, "singleResult", file);
		// With the state set to the full-page phase, the page result that follows is treated as
		// the second phase of that test.
		setField(w, "testState", WebsiteTestActivity.FULL_PAGE_TEST_STATUS);
		FullPageloadTestResult page = new FullPageloadTestResult();
		page.setPageLoadTime(1500);
		Map<String, Long> sizes = new HashMap<>();
		// Max, Avg and Min are all 10240 bytes (10 KB), so the figures come out the same whichever
		// statistic the merge uses.
		sizes.put("Max", 10240L);
		sizes.put("Avg", 10240L);
		sizes.put("Min", 10240L);
		page.setSizeStatistics(sizes);

		((PageloadListener) getField(getField(w, "fullPageTester"), "callback")).onPageloadResult(page);

		// The callback alone has to start the report screen.
		WebsiteTestReportActivity r = follow(w, WebsiteTestReportActivity.class).get();
		// 500 ms of file phase plus 1500 ms of page load gives 2000.
		assertEquals("2000", text(r, R.id.tv_website_test_total_time));
		// 2 KB + 10 KB = 12 KB over 2000 ms is 6.144 KB/s, shown as 6.
		assertEquals("6", text(r, R.id.tv_website_test_report_myspeed));
		assertEquals("12KB", text(r, R.id.tv_speed_rtt));
		FullPageloadTestResult shown = r.getIntent().getParcelableExtra("test_results");
		// The merged result keeps the file phase's test id, which links the two stored rows.
		assertEquals(file.getTestId(), shown.getTestId());
	}

	@Test
	public void aPageThatNeverFinishesLoadingEndsInTheFailedTestPath() throws Exception {
		WebsiteTestActivity w = screen();
		// The socket is bound but never accepted, so a request to it gets no response, and closing
		// it at the end frees the port.
		try (ServerSocket silent = new ServerSocket(0)) {
			setField(w, "testState", WebsiteTestActivity.FULL_PAGE_TEST_STATUS);
			FullPageLoadTester tester = (FullPageLoadTester) getField(w, "fullPageTester");
			// Loads through the activity's own tester so its timeout handling is what gets tested.
			tester.startLoad("http://127.0.0.1:" + silent.getLocalPort() + "/");
			// Runs the main-thread tasks that are already queued before the clock is advanced.
			shadowOf(Looper.getMainLooper()).idle();
			// Moves the main looper's clock 61 seconds ahead, which fires delayed tasks such as a
			// page-load timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			// The failure path ends with the net_block toast, which may appear after a background
			// check, so it is polled for.
			waitFor("the check's message", () -> w.getString(R.string.net_block).equals(ShadowToast.getTextOfLatestToast()));
		}
		// After the failure the web view is hidden.
		assertEquals(View.GONE, w.findViewById(R.id.wv_content).getVisibility());
		assertNoReport(w);
	}

	@Test
	public void aFullPageRecordWithoutItsFileRowOpensNoReport() {
		// The row has only test_id and result_url, and no file-test row carries the same id.
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		ContentValues page = new ContentValues();
		page.put("test_id", "page-without-file");
		page.put("result_url", "30000099");
		DBService db = DBService.getInstance(app);
		db.openDatabase().insert("t_full_page_test", null, page);
		// The row is written through DBService and the database is closed before the helper reads
		// it.
		db.closeDatabase();
		// A full-page record without its file row yields null, so nothing can open a report for
		// it.
		assertNull(new WebsiteTestHelper().getFullPageloadTestResultByTestId("page-without-file"));
	}

	static void assertNoReport(WebsiteTestActivity w) {
		Intent i;
		// Drains every activity start the screen recorded, so earlier starts are checked as well
		// as the latest.
		while ((i = shadowOf(w).getNextStartedActivity()) != null) {
			assertNotEquals(WebsiteTestReportActivity.class.getName(), String.valueOf(i.getComponent()));
		}
	}

	/** The test screen, once the app's proxy has started. */
	private static WebsiteTestActivity screen() {
		// The activity is built directly rather than through Main, but only after the app's proxy
		// is up.
		WebsiteFlow.waitForProxy();
		return Robolectric.buildActivity(WebsiteTestActivity.class).setup().get();
	}
}
