/*
 * Runs the website test end to end from Main's entry against the replacement server. The
 * single-file test picks the first shortcut and checks the report's timings, title, IP line and
 * the uploaded report. The full-page test types a URL and checks the total size against the
 * Content-Length of each resource, fetched directly without the proxy, then looks for every
 * resource in the server's report and reopens the report from Main's timeline. A URL that fails
 * must end with the net_block toast, a closed dialog and no report.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.SERVER_IP;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.main;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static cnc.cad.netmaster.WebsiteFlow.openWebsiteTest;
import static cnc.cad.netmaster.WebsiteFlow.serverReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.utils.CommonUtils;

import java.net.Proxy;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The website test's jobs, from the main screen's entry against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTestTest {

	/**
	 * Clears the proxy properties the test screen sets for the whole process.
	 */
	@Rule
	public final TestRule proxy = WebsiteFlow.clearsProxy();

	@Test
	public void singleFileTestOfAShortcutShowsItsReport() throws Exception {
		WebsiteTestActivity w = openWebsiteTest(main().get()).get();
		GridView grid = w.findViewById(R.id.gv_collect);
		// Clicking the first shortcut in the grid is what fills the URL field.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("http://www.baidu.com", text(w, R.id.et_website));

		w.findViewById(R.id.tv_single_file_test).performClick();
		WebsiteTestReportActivity r = follow(w, WebsiteTestReportActivity.class).get();

		SingleFileTestResult s = r.getIntent().getParcelableExtra("test_results");
		// DNS time must be positive, while connect and first-byte times may be 0 on a local
		// server.
		assertTrue(s.getDnsTime() > 0 && s.getConnectTime() >= 0 && s.getFirstByteTime() >= 0);
		assertTrue(s.getTotalTime() > 0 && s.getFileSize() > 0 && s.getDownloadSpeed() > 0);
		assertEquals(r.getString(R.string.single_file_test_report), text(r, R.id.tv_website_test_report_title));
		assertEquals(String.valueOf(s.getTotalTime()), text(r, R.id.tv_website_test_total_time));
		// The IP line is the analysis_ip label, a space, and AppFlow.SERVER_IP.
		assertEquals(r.getString(R.string.analysis_ip) + " " + SERVER_IP, text(r, R.id.tv_website_test_report_ip));
		String id = text(r, R.id.tv_website_test_link);
		// A report id of digits only shows the upload got an id back from the server.
		assertTrue(id, id.matches("\\d+"));
		assertTrue(serverReport(id).contains("http://www.baidu.com"));
	}

	@Test
	public void fullPageTestOfATypedUrlListsThePageResources() throws Exception {
		ActivityController<MainActivity> main = main();
		WebsiteTestActivity w = openWebsiteTest(main.get()).get();
		// Typed without a scheme; the URL is completed before it is fetched.
		WebsiteTestReportActivity r = WebsiteFlow.test(w, "www.163.com", R.id.tv_fullpageload_test);

		FullPageloadTestResult p = r.getIntent().getParcelableExtra("test_results");
		SingleFileTestResult s = p.getFileResult();
		assertTrue(p.getPageLoadTime() > 0);
		// The total time must exceed the page-load time, because it also includes the file phase.
		assertTrue(s.getTotalTime() > p.getPageLoadTime() && s.getFileSize() > 0 && s.getDownloadSpeed() > 0);
		assertEquals(r.getString(R.string.fullpageload_test_report), text(r, R.id.tv_website_test_report_title));
		assertEquals(String.valueOf(s.getTotalTime()), text(r, R.id.tv_website_test_total_time));
		// the size is what the server sent, once: the page (the single-file step), then the page with its resources
		String[] page = {"", "/static/site.css", "/static/site.js", "/static/img/1.png", "/static/img/2.png", "/static/img/3.png"};
		// The first fetch counts the page on its own, for the single-file step; the loop's empty
		// path counts it again with the resources.
		long sent = sent("http://www.163.com");
		for (String path : page) {
			sent += sent("http://www.163.com" + path);
		}
		// Accepts the counted bytes up to 10% over, with integer division: for 10000 bytes sent,
		// 10000 to 10999 pass.
		assertTrue(s.getFileSize() + " for " + sent, s.getFileSize() >= sent && s.getFileSize() < sent * 11 / 10);
		String id = text(r, R.id.tv_website_test_link);
		assertTrue(id, id.matches("\\d+"));
		String report = serverReport(id);
		for (String path : page) {
			// The server report lists each resource URL Base64-encoded in its own table cell.
			assertTrue(path, report.contains("<td>" + CommonUtils.encodeBase64("http://www.163.com" + path) + "</td>"));
		}

		// on Main's timeline, the report opens again with its id
		main.pause().resume();
		// The record is opened from Main's timeline only after the pause and resume.
		ListView records = main.get().findViewById(R.id.lv_speed_test_records);
		records.performItemClick(null, 1, 1);
		WebsiteTestReportActivity again = follow(main.get(), WebsiteTestReportActivity.class).get();
		assertEquals(id, text(again, R.id.tv_website_test_link));
		assertEquals(String.valueOf(s.getTotalTime()), text(again, R.id.tv_website_test_total_time));
		// The reopened report copies the same id to the clipboard when its link is tapped.
		again.findViewById(R.id.tv_website_test_link).performClick();
		ClipboardManager cm = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The length of what the server sends for this URL. */
	private static long sent(String url) throws Exception {
		// NO_PROXY goes around the app's proxy; getContentLengthLong gives -1 when the server
		// sends no Content-Length.
		return new URL(url).openConnection(Proxy.NO_PROXY).getContentLengthLong();
	}

	@Test
	public void aFailedTestPingsTheDefaultSiteAndSaysTheSiteCantBeReached() {
		WebsiteTestActivity w = openWebsiteTest(main().get()).get();
		((TextView) w.findViewById(R.id.et_website)).setText("www.baidu.com/no-such-page");
		w.findViewById(R.id.tv_single_file_test).performClick();
		waitFor("the check's message", () -> w.getString(R.string.net_block).equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be closed by the time the toast shows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		WebsiteRulesTest.assertNoReport(w);
	}
}
