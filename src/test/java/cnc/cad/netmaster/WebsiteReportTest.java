/*
 * Runs one single-file website test from Main and follows its report through three ways out.
 * Tapping the link copies the report id to the clipboard. The share button starts a chooser whose
 * inner send intent carries the download figures and the tested URL. After Main is paused and
 * resumed, tapping the record on its timeline opens a report with the same id and figures. The
 * proxy rule resets the proxy properties the test screen sets.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.main;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static cnc.cad.netmaster.WebsiteFlow.openWebsiteTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cnc.cad.netmaster.data.SingleFileTestResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The website report: its id copied from the link, its share, and its reopening from Main's timeline. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteReportTest {

	/**
	 * Clears the process-wide proxy properties after each test.
	 */
	@Rule
	public final TestRule proxy = WebsiteFlow.clearsProxy();

	@Test
	public void reportCopiesItsIdSharesAndReopensFromTheTimeline() throws Exception {
		ActivityController<MainActivity> main = main();
		WebsiteTestActivity w = openWebsiteTest(main.get()).get();
		WebsiteTestReportActivity r = WebsiteFlow.test(w, "portal.example/app/download", R.id.tv_single_file_test);
		// The link's text is the report id, used later to match the copy and the reopened report.
		String id = text(r, R.id.tv_website_test_link);
		assertEquals(r.getString(R.string.url_address) + " http://portal.example/app/download",
				text(r, R.id.tv_website_test_report_url));

		r.findViewById(R.id.tv_website_test_link).performClick();
		ClipboardManager cm = (ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());

		// The share is started on another path, so the test polls for the next started activity;
		// the one-slot array lets the lambda hand the intent out.
		r.findViewById(R.id.ib_share_sina).performClick();
		Intent[] share = new Intent[1];
		waitFor("the share", () -> (share[0] = shadowOf(r).getNextStartedActivity()) != null);
		// The started intent wraps the actual send intent under EXTRA_INTENT, as a chooser does.
		Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://portal.example/app/download"));
		SingleFileTestResult s = r.getIntent().getParcelableExtra("test_results");
		// %.0f rounds the download speed to whole KB/s and %d prints the total time in
		// milliseconds, matching the share text's wording.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
				String.format("下载速度%.0fKB/s，用时%d毫秒", s.getDownloadSpeed(), s.getTotalTime())));

		// Pausing and resuming Main makes it show the record the test has just saved.
		main.pause().resume();
		ListView records = main.get().findViewById(R.id.lv_speed_test_records);
		// The row at position 1 (id 1) is taken as the record just saved.
		records.performItemClick(null, 1, 1);
		WebsiteTestReportActivity again = follow(main.get(), WebsiteTestReportActivity.class).get();
		assertEquals(id, text(again, R.id.tv_website_test_link));
		// Every figure on the reopened report must match the first report, so these values are
		// restored from storage and not recomputed differently.
		for (int v : new int[] {R.id.tv_website_test_total_time, R.id.tv_website_test_report_myspeed, R.id.tv_speed_rtt,
				R.id.tv_website_test_dns_time, R.id.tv_website_test_report_ip}) {
			assertEquals(text(r, v), text(again, v));
		}
	}
}
