/*
 * Checks how FullPageLoadTester.HarParseTask turns a HAR into the full-page test's per-resource
 * items. The test builds three entries by hand and sets them on the tester through reflection. The
 * first entry is expected to be dropped and the next two kept, indexed from 1, with start times
 * relative to the first kept entry and timings in milliseconds. In entry, n scales every timing
 * and the body size, so each expected figure can be worked out by hand.
 */
package cnc.cad.netmaster.job;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.utils.CommonUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarRequest;
import net.lightbody.bmp.core.har.HarResponse;
import net.lightbody.bmp.core.har.HarTimings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** How the proxy's HAR becomes the full-page test's per-resource items. */
@RunWith(RobolectricTestRunner.class)
public class FullPageLoadTesterTest {

	@Test
	public void harEntriesFromTheWebViewsFirstRequestOnBecomeItemsInMilliseconds() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A real tester on a bare activity and web view, with a single-thread executor and a null
		// last argument; only its parsing is exercised.
		FullPageLoadTester tester = new FullPageLoadTester(a, new WebView(a), Executors.newSingleThreadExecutor(), null);
		// A fixed base time, so the relative start times are exact differences.
		long t0 = 1_700_000_000_000L;
		Har har = new Har(new HarLog());
		// This entry comes before the page's first request and must not become an item.
		har.getLog().addEntry(entry("http://api.example/other", "imgfornote", t0, 1));
		har.getLog().addEntry(entry("http://www.163.com", "Mozilla/5.0 jdhttpmonitor/3.6.3", t0 + 10, 2));
		har.getLog().addEntry(entry("http://www.163.com/static/site.css", null, t0 + 35, 3));
		// har and entryResults are set by hand, because no page is actually loaded before
		// parseEntries runs.
		ReflectionHelpers.setField(tester, "har", har);
		tester.entryResults = new LinkedList<>();

		// parseEntries is called directly with null, on the test's own thread.
		tester.new HarParseTask().parseEntries(null);

		assertEquals(2, tester.entryResults.size());
		FullPageItemResult page = tester.entryResults.get(0), css = tester.entryResults.get(1);
		assertEquals(CommonUtils.encodeBase64("http://www.163.com"), page.getUrl());
		assertEquals(CommonUtils.encodeBase64("http://www.163.com/static/site.css"), css.getUrl());
		assertEquals(1, page.getIndex());
		assertEquals(2, css.getIndex());
		// The page starts at t0+10 and becomes 0; the stylesheet at t0+35 becomes 35 - 10 = 25 ms.
		assertEquals(0, page.getRelativeStartTime(), 0);
		assertEquals(25, css.getRelativeStartTime(), 0);
		// entry n has dns 1n, connect 2n, send 3n, wait 4n and receive 5n ms
		assertEquals("3 6 9 12 15 45 300", times(css));
		// Page, n=2: the total is 2+4+6+8+10 = 30 and the body 200.
		assertEquals("2 4 6 8 10 30 200", times(page));
		assertEquals("200 127.0.0.1 GET", page.getStatusCode() + " " + page.getServerIp() + " " + page.getMethod());
	}

	/**
	 * Joins the five timings, the total and the body size with spaces, so a single comparison
	 * checks all seven.
	 */
	private static String times(FullPageItemResult i) {
		return i.getDnsTime() + " " + i.getConnectTime() + " " + i.getSendTime() + " " + i.getWaitTime() + " "
				+ i.getDownloadTime() + " " + i.getAllTime() + " " + i.getBodySize();
	}

	private static HarEntry entry(String url, String agent, long start, int n) {
		HarEntry e = new HarEntry();
		e.setStartedDateTime(new Date(start));
		e.setRequest(new HarRequest("GET", url, "HTTP/1.1"));
		// A null agent leaves the request without a User-Agent header, as the stylesheet entry
		// has.
		if (agent != null) {
			e.getRequest().getHeaders().add(new HarNameValuePair("User-Agent", agent));
		}
		e.setResponse(new HarResponse(200, "OK", "HTTP/1.1"));
		e.getResponse().setBodySize(100L * n);
		HarTimings t = new HarTimings();
		// Timings are set in milliseconds: DNS n, connect 2n, send 3n, wait 4n and receive 5n.
		t.setDns(n, TimeUnit.MILLISECONDS);
		t.setConnect(2L * n, TimeUnit.MILLISECONDS);
		t.setSend(3L * n, TimeUnit.MILLISECONDS);
		t.setWait(4L * n, TimeUnit.MILLISECONDS);
		t.setReceive(5L * n, TimeUnit.MILLISECONDS);
		e.setTimings(t);
		e.setServerIPAddress("127.0.0.1");
		return e;
	}
}
