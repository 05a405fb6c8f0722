/*
 * Exercises the speed-test rules below the screens. These cover server picking by ISP and area,
 * the upload controller's payload, failure and reset, the download job's error and cancel
 * callbacks, and a stored result with its footprint. Each test gets a fresh process from the
 * newProcess rule and SpeedFlow.startApp, then calls SpeedTestHelper, SpeedTestController,
 * SpeedTestJob, SpeedTestDao and FootprintHelper directly. Callbacks from background work are
 * collected into lists and awaited with waitFor, so the assertions run only after the asynchronous
 * path has reported.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.logMark;
import static cnc.cad.netmaster.AppFlow.fromLog;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.AsyncTask;

import cnc.cad.netmaster.callback.MultiProgressListener;
import cnc.cad.netmaster.callback.SpeedResultListener;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.SpeedTestResult.Detail;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.job.SpeedTestController;
import cnc.cad.netmaster.job.SpeedTestJob;
import cnc.cad.netmaster.request.SpeedTestRequest;
import cnc.cad.netmaster.service.SpeedTestDao;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedRulesTest {

	@Rule
	public final TestRule newProcess = SpeedFlow.newProcess();

	@Test
	public void serversArePickedByIspThenAreaAndRandomPicksKeepTheList() throws Exception {
		SpeedTestHelper helper = SpeedFlow.startApp();
		GlobalApp app = GlobalApp.getInstance();
		app.setIspInfo(isp("移动", "广东"));
		assertEquals("1003", helper.pickServers().get(0).getServerName());   // ISP and area
		app.setIspInfo(isp("网通", "江苏"));
		assertEquals("1002", helper.pickServers().get(0).getServerName());   // ISP only
		app.setIspInfo(isp("铁通", "上海"));
		List<ServerInfo> random = helper.pickServers();                      // no server of this ISP
		assertEquals(2, random.size());
		// Identity comparison: two different server objects, both enabled.
		assertTrue(random.get(0) != random.get(1) && random.get(0).enabled && random.get(1).enabled);

		// a stored list of two servers (电信 1001, 网通 1002), neither of the user's ISP: picking again keeps both
		List<ServerInfo> two = new ArrayList<>();
		// Filters the full server list down to the two named entries that make up the stored list.
		for (ServerInfo s : helper.getServersByIsp(SpeedTestHelper.ISPTYPE.ALL)) {
			if (s.getServerName().equals("1001") || s.getServerName().equals("1002")) {
				two.add(s);
			}
		}
		// The list is written before the restart so that the restarted helper's updateServerList
		// reads this two-entry list.
		new SpeedTestDao().insertServerInfos(two);
		SpeedFlow.restartProcess();
		SpeedTestHelper restarted = SpeedTestHelper.getInstance();
		restarted.updateServerList();
		// updateServerList finishes in the background, so the test waits until getSelectedCount
		// reports both stored servers.
		waitFor("the stored list", () -> restarted.getSelectedCount() == 2);
		// With only two servers and neither of them of the user's ISP, the random pick must still
		// return both rather than fewer.
		assertEquals(2, restarted.pickServers().size());
		assertEquals(2, restarted.getServersByIsp(SpeedTestHelper.ISPTYPE.ALL).size());
		// the random fill-up takes a server not picked yet
		app.setIspInfo(isp("电信", "上海"));
		// Server 1001 now matches the ISP and takes the first slot. The random fill can then only
		// choose 1002, which fixes the order.
		List<ServerInfo> filled = restarted.pickServers();
		assertEquals(Arrays.asList("1001", "1002"), Arrays.asList(filled.get(0).getServerName(), filled.get(1).getServerName()));
	}

	@Test
	public void uploadSpeedComesFromTheBytesSentAndTheSummaryFromTheServers() throws Exception {
		SpeedTestHelper helper = SpeedFlow.startApp();
		ServerInfo server = helper.getServersByIsp(SpeedTestHelper.ISPTYPE.ALL).get(0);
		// A single detail with download 300 and upload 0: the controller must fill in upSpeed and
		// keep downSpeed.
		List<Detail> details = new ArrayList<>(Arrays.asList(detail(server.getRegion(), 300, 0, 20)));
		List<Detail> done = new ArrayList<>();
		// logMark records the current log position, so fromLog searches only entries written by
		// this upload.
		long mark = logMark();
		SpeedTestController upload = new SpeedTestController(GlobalApp.getInstance(), new SpeedResultListener() {
			public void onProgress(int progress, double speed) {
			}

			public void onResults(List<Detail> results) {
				done.addAll(results);
			}

			public void onStart() {
			}

			public void onError(String msg) {
				// A null entry marks an error, so the wait below also ends when the upload fails.
				done.add(null);
			}

			public void onFinish() {
			}
		});
		upload.startTest(Arrays.asList(server), details);
		waitFor("the upload", () -> !done.isEmpty());
		// the mobile-data payload (102400 / 3, read in whole KiB) reached the server with the credentials
		assertEquals("34816", fromLog(mark, "upload to server " + server.getServerName() + " by .+: (\\d+) bytes"));
		assertTrue(done.get(0).upSpeed > 0);
		assertEquals(300, done.get(0).downSpeed, 0);

		// an upload that fails leaves the app's other requests working
		server.setCountry("http://www.speedtest.example:1/");
		done.clear();
		upload.startTest(Arrays.asList(server), details);
		waitFor("the failed upload", () -> !done.isEmpty());
		// A server-list request made right after the failed upload must still complete with code
		// 1.
		assertEquals(1, new SpeedTestRequest().fetchServerList("1", null).code);

		// Summary rules traced: the max download of 300 and 500 is 500, the max upload of 40 and
		// 10 is 40, and the average ping of 20 and 40 is 30.
		List<Detail> servers = Arrays.asList(detail("a", 300, 40, 20), detail("b", 500, 10, 40));
		assertEquals(500, helper.maxDownloadSpeed(servers), 0);
		assertEquals(40, helper.maxUploadSpeed(servers), 0);
		assertEquals(30, helper.averagePing(servers), 0);
	}

	@Test
	public void aResetEndsTheRunningUploadSoThatTheNextRunUploadsAlone() throws Exception {
		SpeedTestHelper helper = SpeedFlow.startApp();
		List<String> calls = new ArrayList<>();
		SpeedTestController upload = new SpeedTestController(GlobalApp.getInstance(), new SpeedResultListener() {
			public void onProgress(int progress, double speed) {
			}

			public void onResults(List<Detail> results) {
				calls.add("results " + results.size());
			}

			public void onStart() {
			}

			public void onError(String msg) {
				calls.add("error");
			}

			public void onFinish() {
			}
		});
		// The upload target is a local socket that accepts the connection but never answers, so
		// the first upload hangs mid-request.
		ServerInfo stalled = new ServerInfo();
		stalled.setRegion("stalled");
		try (ServerSocket silent = new ServerSocket(0)) {
			stalled.setCountry("http://127.0.0.1:" + silent.getLocalPort() + "/");
			// The accept timeout keeps the test from blocking for ever if the upload never
			// connects.
			silent.setSoTimeout(20_000);
			// Details are passed as null here, so the upload runs without any download results.
			upload.startTest(Arrays.asList(stalled), null);
			try (Socket held = silent.accept()) {
				held.getInputStream().read();   // the upload is under way, and no answer ever comes
				// The running task is read by reflection before the reset, so that its end can be
				// awaited afterwards.
				AsyncTask<?, ?, ?> first = getField(upload, "uploadTask");
				upload.reset();
				upload.startTest(Arrays.asList(helper.getServersByIsp(SpeedTestHelper.ISPTYPE.ALL).get(0)), null);
				waitFor("the second run", () -> !calls.isEmpty());
				// Waiting for the first task to reach FINISHED before the final assertion shows
				// that the reset run reported nothing, even at its end.
				waitFor("the first run's end", () -> first.getStatus() == AsyncTask.Status.FINISHED);
			}
		}
		// Only the second run's single result arrives, with neither an error nor results from the
		// stalled run.
		assertEquals(Arrays.asList("results 1"), calls);
	}

	@Test
	public void aFailedStageIsReportedAsAnErrorAndAStopAsACancel() throws Exception {
		SpeedFlow.startApp();
		ServerInfo missing = new ServerInfo();
		missing.setRegion("127.0.0.19");
		// The download URL comes from the city field and points at a file the test expects to be
		// absent, so the first stage must fail.
		missing.setCity("http://www.speedtest.example/speedtest/9999/download.bin");
		List<String> calls = new ArrayList<>();
		SpeedTestJob job = new SpeedTestJob(GlobalApp.getInstance(), new MultiProgressListener() {
			public void onProgress(int progress, double speed) {
			}

			public void onResults(List<Detail> results) {
				calls.add("results");
			}

			public void onCount(int times) {
			}

			public void onCancel() {
				calls.add("cancel");
			}

			public void onScore(double score) {
			}

			public void onStart() {
			}

			public void onError(String msg) {
				calls.add("error");
			}

			public void onFinish() {
			}
		});
		// start returns true when the job accepts the server list.
		assertTrue(job.start(Arrays.asList(missing)));
		waitFor("the failure", job::isFinished);
		assertEquals(Arrays.asList("error"), calls);

		calls.clear();
		assertTrue(job.start(Arrays.asList(missing)));
		// stop is called twice so that the assertion shows a second stop adds no second cancel
		// callback.
		job.stop();
		job.stop();
		assertEquals(Arrays.asList("cancel"), calls);
	}

	@Test
	public void aStoredResultReadsBackWithItsSummaryAndFootprint() throws Exception {
		SpeedFlow.startApp();
		SpeedTestResult r = new SpeedTestResult();
		r.setTestId("test-1");
		r.setName(GlobalApp.getInstance().getSessionKey());
		r.setTimestamp(1_700_000_000_000L);
		r.setIp("127.0.0.1");
		r.setIsp("电信");
		r.setCity("上海");
		r.setAccessType("4g");
		r.setPhoneModel("robolectric");
		r.setOs("Android");
		r.setAddress("上海市");
		r.setLatitude(31.2);
		r.setLongitude(121.5);
		r.setAvgArea(2048);
		r.setAvgIsp(1024);
		r.setRank(75);
		// The two details are chosen so the stored summary can be derived. Speed is the max
		// download (500), jitter the max upload (40) and packet loss the average rtt (30).
		r.setDetails(Arrays.asList(detail("127.0.0.11", 300, 40, 20), detail("127.0.0.12", 500, 10, 40)));
		SpeedTestDao dao = new SpeedTestDao();
		assertTrue(dao.insertTestResult(r));

		// getLatestResult rebuilds the result from storage, including the summary fields that were
		// never set on r.
		SpeedTestResult back = dao.getLatestResult();
		assertEquals("test-1", back.getTestId());
		assertEquals(r.getName(), back.getName());
		assertEquals(r.getTimestamp(), back.getTimestamp());
		assertEquals(500, back.getSpeed(), 0);
		assertEquals(40, back.getJitter(), 0);
		assertEquals(30, back.getPacketLoss(), 0);
		assertEquals(Arrays.asList(2048, 1024, 75), Arrays.asList(back.getAvgArea(), back.getAvgIsp(), back.getRank()));
		assertEquals(Arrays.asList("127.0.0.1", "电信", "上海", "4g", "robolectric", "Android", "上海市"), Arrays.asList(back.getIp(),
				back.getIsp(), back.getCity(), back.getAccessType(), back.getPhoneModel(), back.getOs(), back.getAddress()));
		assertEquals(31.2, back.getLatitude(), 0);
		assertEquals(2, back.getDetails().size());
		Detail d = back.getDetails().get(1);
		// Details come back in insertion order, with name, derived address and loss rate
		// unchanged.
		assertEquals(Arrays.asList("127.0.0.12", "server 127.0.0.12", "0%"), Arrays.asList(d.name, d.address, d.lossRate));
		assertEquals(Arrays.asList(500d, 10d, 40d), Arrays.asList(d.downSpeed, d.upSpeed, d.rtt));
		// An unknown test id yields null, not an exception.
		assertNull(dao.getResultByTestID("other"));

		FootprintHelper footprints = new FootprintHelper();
		// saveFootprint returns the record it stored. The second save of the same result below
		// returns null and adds no row.
		FootprintRecord saved = footprints.saveFootprint(r);
		assertEquals("test-1", saved.getTestId());
		assertEquals(1, footprints.getFootprints(10, 0).get(0).getReportType());
		assertNull("one footprint per moment", footprints.saveFootprint(r));
		assertFalse(footprints.getFootprints(10, 0).size() > 1);
	}

	/**
	 * Builds an IspInfo carrying only the ISP and province names, the two fields the picking test
	 * varies.
	 */
	private static IspInfo isp(String ispCn, String provinceCn) {
		IspInfo info = new IspInfo();
		info.ispCn = ispCn;
		info.provinceCn = provinceCn;
		return info;
	}

	/**
	 * Builds a detail whose address is "server " followed by the name and whose loss rate is "0%".
	 * The storage test reads both back.
	 */
	private static Detail detail(String name, double down, double up, double rtt) {
		Detail d = new Detail();
		d.name = name;
		d.address = "server " + name;
		d.downSpeed = down;
		d.upSpeed = up;
		d.rtt = rtt;
		d.lossRate = "0%";
		return d;
	}
}
