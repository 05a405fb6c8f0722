/*
 * Runs the My test feature under Robolectric: a task id, typed or scanned, starts test stages, and
 * the report screen then summarises them. The history and QR capture screens are covered as well.
 * The main test goes from Main to the report, then checks the footprint queued on GlobalApp, the
 * rows kept in t_mytest and t_mytest_record, and reopening the report from the timeline. Report
 * rules are checked on built results from result and showReport, without running any stage. The QR
 * tests feed CaptureActivity either a picture, served by the Gallery provider registered for the
 * media store authority, or an NV21 frame sent through the shadow camera after startPreview has
 * created the preview surface.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.helper.MytestHelper;
import cnc.cad.netmaster.qrscan.camera.CameraManager;
import cnc.cad.netmaster.request.MyTestRequest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** My test: a task run by its id against the server's tasks and this machine's tools, its report, history and QR scan. */
@RunWith(RobolectricTestRunner.class)
public class MytestActivityTest {

	@Test
	public void aKnownTaskRunsEveryStageUploadsItsReportAndKeepsIt() throws Exception {
		ActivityController<MainActivity> main = main();
		MytestActivity mytest = open(main.get(), R.id.ll_mytest, MytestActivity.class);
		// the DNS stage names the device's DNS address, which the app looks up at start
		waitUntil("DNS address", 30, () -> GlobalApp.getInstance().getDnsServer() != null);
		((TextView) mytest.findViewById(R.id.et_id)).setText("1000000001");
		mytest.findViewById(R.id.btn_begin).performClick();
		// The stage label is polled while the run goes on, and the testing layout stays visible
		// during it.
		waitUntil("website stage", 60,
				() -> mytest.getString(R.string.website_test).equals(text(mytest, R.id.tv_testing_now)));
		assertEquals(View.VISIBLE, mytest.findViewById(R.id.layout_mytest_testing).getVisibility());
		// The run ends by starting the report; peeking leaves the intent in place so follow can
		// still take it.
		waitUntil("report", 120, () -> shadowOf(mytest).peekNextStartedActivity() != null);
		MytestReportActivity report = follow(mytest, MytestReportActivity.class).get();

		assertEquals(report.getString(R.string.mytest_report_id) + "1000000001", text(report, R.id.tv_mytest_report_id));
		assertEquals("http://www.qq.com/", text(report, R.id.tv_mytest_report_url));
		// The DNS exit line is the device address followed by its location in parentheses.
		assertEquals(DEVICE_IP + " (上海电信)", text(report, R.id.tv_mytest_report_dns_exit));
		assertEquals(SERVER_IP, text(report, R.id.tv_mytest_report_analysis_ip));
		assertEquals("0%", text(report, R.id.tv_mytest_report_packet_loss));
		assertEquals(report.getString(R.string.footprint_normal), text(report, R.id.tv_mytest_report_ping));
		assertTrue(text(report, R.id.tv_mytest_connect_time).matches("\\d+ms"));
		assertEquals("1" + report.getString(R.string.traceroute_reachable), text(report, R.id.tv_mytest_report_reach_hops));
		// A target reached in one hop gets the full rating of 5; the report test below gets 3 for
		// twelve hops.
		assertEquals(5f, ((RatingBar) report.findViewById(R.id.rb_hops_level)).getRating(), 0f);

		// The link opens a web page with ACTION_VIEW; fetching it shows that it names the task id
		// and the CDN host.
		report.findViewById(R.id.tv_mytest_link).performClick();
		Intent link = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		String page = http(link.getDataString(), null);
		assertTrue(page, page.contains("1000000001") && page.contains("qq.cdn.example"));

		// The queue is copied into a list so that its last entry, the footprint of this run, can
		// be taken.
		ArrayList<FootprintRecord> footprints = new ArrayList<>(GlobalApp.getInstance().footprintQueue);
		FootprintRecord footprint = footprints.get(footprints.size() - 1);
		assertEquals(8, footprint.getReportType());
		// The footprint content is JSON with one code per stage, and each must be 1.
		JSONObject codes = new JSONObject(footprint.getContent());
		for (String part : new String[] {"dnsCode", "mtrCode", "pollCode", "cdnCode"}) {
			assertEquals(part + " ok", 1, codes.getInt(part));
		}
		String kept = AppFlow.rows("t_mytest", "test_id = '" + footprint.getTestId() + "'");
		// Each expected pair ends in a space, so a longer value that only starts with the same
		// text cannot match.
		assertTrue(kept, kept.contains("task_id=1000000001 ") && kept.contains("model=" + Build.MODEL + " "));
		assertTrue(AppFlow.rows("t_mytest_record", null).contains("siteName=腾讯 "));

		// the timeline row reopens the same report from the database
		main.pause().resume();
		((ListView) main.get().findViewById(R.id.lv_speed_test_records)).performItemClick(null, 1, 1);
		MytestReportActivity again = follow(main.get(), MytestReportActivity.class).get();
		for (int v : new int[] {R.id.tv_mytest_report_id, R.id.tv_mytest_report_url, R.id.tv_mytest_report_analysis_ip,
				R.id.tv_mytest_report_packet_loss, R.id.tv_mytest_connect_time, R.id.tv_mytest_report_reach_hops}) {
			// The report rebuilt from the database must show the same texts as the one from the
			// live run.
			assertEquals(text(report, v), text(again, v));
		}
	}

	@Test
	public void idsThatCannotRunGetTheCodesMessagesAndTheConfigIsRead() {
		MytestActivity mytest = Robolectric.buildActivity(MytestActivity.class).setup().get();
		// Empty, short and non-digit ids are refused at once with mytest_id_error, with no wait
		// for the server.
		for (String id : new String[] {"", "12345", "12345abcde"}) {
			((TextView) mytest.findViewById(R.id.et_id)).setText(id);
			mytest.findViewById(R.id.btn_begin).performClick();
			assertEquals(id, mytest.getString(R.string.mytest_id_error), ShadowToast.getTextOfLatestToast());
		}
		// Each id is paired with the toast the server's refusal shows; these answers arrive in the
		// background, so each one is waited for.
		String[][] refused = {{"1999999999", "任务编号不存在"}, {"1000000003", "任务已过期"}, {"1000000004", "参数不合法！"}};
		for (String[] task : refused) {
			((TextView) mytest.findViewById(R.id.et_id)).setText(task[0]);
			mytest.findViewById(R.id.btn_begin).performClick();
			waitUntil(task[1], 30, () -> task[1].equals(ShadowToast.getTextOfLatestToast()));
		}

		MytestConfig config = new MyTestRequest().fetchConfig("1000000002").data;
		assertEquals("http://www.163.com/", config.url);
		assertEquals("网易", config.siteName);
		// The flags read 1 0 1 0 for DNS, traceroute, poll and CDN, so this task runs only the DNS
		// and poll stages.
		assertEquals("1 0 1 0", config.isTestDns + " " + config.isTestMtr + " " + config.isTestPoll + " " + config.isTestCdn);
		assertEquals("3 2 30", config.mtrPkgCount + " " + config.mtrTimeOut + " " + config.mtrPeriod);
		assertEquals("3 10 512", config.httpCount + " " + config.httpTimeOut + " " + config.httpMaxSize);
		assertEquals("www.163.com", config.cdnHost);
	}

	@Test
	public void theStopButtonCancelsARun() {
		MytestActivity mytest = Robolectric.buildActivity(MytestActivity.class).setup().get();
		((TextView) mytest.findViewById(R.id.et_id)).setText("1000000002");
		mytest.findViewById(R.id.btn_begin).performClick();
		waitUntil("DNS stage", 30,
				() -> mytest.getString(R.string.dns_test).equals(text(mytest, R.id.tv_testing_now)));
		mytest.findViewById(R.id.btn_stop).performClick();
		// Stopping asks for confirmation, and the dialog's stop button is what cancels the run.
		clickDialogButton(mytest.getString(R.string.mytest_stop));
		assertEquals(View.VISIBLE, mytest.findViewById(R.id.layout_mytest_before_test).getVisibility());
		// the stages the run had left would be over by now
		long end = System.currentTimeMillis() + 10000;
		waitUntil("10 s", 12, () -> System.currentTimeMillis() > end);
		// Ten seconds with no report started shows that the cancelled stages did not finish the
		// run.
		assertNull("no report after a stop", shadowOf(mytest).peekNextStartedActivity());
	}

	@Test
	public void historyRerunsATaskAndDeletesOneOrAll() {
		// a device whose registration failed at launch: WelcomeActivity leaves the session key empty
		GlobalApp.getInstance().setSessionKey("");
		MytestHelper helper = new MytestHelper();
		long now = System.currentTimeMillis();
		// Records a second apart, with task 1000000001 the newest, so the history lists
		// 1000000001, 1000000002 and then 1000000003.
		helper.saveRecord("1000000003", now - 3000, "搜狐");
		helper.saveRecord("1000000002", now - 2000, "网易");
		helper.saveRecord("1000000001", now - 1000, "腾讯");
		MytestActivity mytest = Robolectric.buildActivity(MytestActivity.class).setup().get();
		MytestHistoryActivity history = openHistory(mytest);
		ListView list = history.findViewById(R.id.lv_mytest_history);
		assertEquals("1000000001 腾讯,1000000002 网易,1000000003 搜狐", rows(list));

		// the delete item that a swipe shows at the row's right
		ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertEquals(history.getString(R.string.delete), ((TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		// backgroundDone has finished the delete, yet the list still has 3 rows, because the
		// adapter is updated through the main looper.
		backgroundDone();
		assertEquals("the row leaves the list on the main thread", 3, list.getAdapter().getCount());
		waitUntil("deleted row", 30, () -> "1000000002 网易,1000000003 搜狐".equals(rows(list)));
		assertTrue(!AppFlow.rows("t_mytest_record", null).contains("1000000001"));

		// After the delete, child 1 is task 1000000003; returning it fills the id field and reruns
		// it, and the server answers that the task has expired.
		list.performItemClick(list.getChildAt(1), 1, 1);
		returnResult(history, mytest);
		assertEquals("1000000003", text(mytest, R.id.et_id));
		waitUntil("rerun", 30, () -> "任务已过期".equals(ShadowToast.getTextOfLatestToast()));

		MytestHistoryActivity again = openHistory(mytest);
		// Clearing everything goes through the title button and a confirm dialog, and the list is
		// emptied only once the main thread runs.
		again.findViewById(R.id.tv_title_right).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), again.getString(R.string.confirm)).performClick();
		ListView emptied = again.findViewById(R.id.lv_mytest_history);
		backgroundDone();
		assertEquals("the list empties on the main thread", 2, emptied.getAdapter().getCount());
		waitUntil("cleared history", 30, () -> emptied.getAdapter().getCount() == 0);
		assertEquals("", AppFlow.rows("t_mytest_record", null));
	}

	@Test
	public void reportVerdictsFollowTheFigures() {
		// Loss 0 reads as normal, and rate 12.5 is shown as 12 with the slow note. Response time
		// is the poll's total time of 200, shown as 200ms. Twelve reachable hops give a rating of
		// 3.
		MytestResult result = result(0, 12.5, 0, 12);
		MytestReportActivity report = showReport(result);
		assertEquals(report.getString(R.string.footprint_normal), text(report, R.id.tv_mytest_report_ping));
		assertEquals(report.getString(R.string.mytest_ping_slow), text(report, R.id.tv_mytest_report_ping_note));
		assertEquals("12", text(report, R.id.tv_mytest_report_access_speed));
		assertEquals("200ms", text(report, R.id.tv_mytest_response_time));
		assertEquals("12" + report.getString(R.string.traceroute_reachable), text(report, R.id.tv_mytest_report_reach_hops));
		assertEquals(3f, ((RatingBar) report.findViewById(R.id.rb_hops_level)).getRating(), 0f);
		assertEquals(View.GONE, report.findViewById(R.id.llyt_mytest_bottom).getVisibility());

		// Full loss with traceroute status 30 gives the failed verdict, -- for access speed, and
		// the unreachable text in place of a hop count.
		report = showReport(result(100, 0, 30, 0));
		assertEquals(report.getString(R.string.footprint_traceroute_fail), text(report, R.id.tv_mytest_report_ping));
		assertEquals(report.getString(R.string.mytest_ping_error), text(report, R.id.tv_mytest_report_ping_note));
		assertEquals("--", text(report, R.id.tv_mytest_report_access_speed));
		assertEquals(report.getString(R.string.traceroute_unreachable), text(report, R.id.tv_mytest_report_reach_hops));
		// a traceroute that ran without hops had no root
		report = showReport(result(0, 30, 0, 0));
		assertEquals(report.getString(R.string.traceroute_without_root), text(report, R.id.tv_mytest_report_reach_hops));

		report.findViewById(R.id.ib_share_weixin).performClick();
		// The copy exists because the lambda below needs a variable that is never reassigned, and
		// report is.
		MytestReportActivity shared = report;
		waitUntil("share", 30, () -> shadowOf(shared).peekNextStartedActivityForResult() != null);
		Intent share = shadowOf(report).getNextStartedActivityForResult().intent;
		assertTrue(share.toString(), Intent.ACTION_SEND.equals(share.getAction()) || Intent.ACTION_CHOOSER.equals(share.getAction()));
	}

	@Test
	public void aQrCodeInAChosenPictureFillsTheTaskId() throws Exception {
		File picture = File.createTempFile("taskcode", ".png");
		// The task id is drawn as a 240 by 240 picture, black where the matrix is set and white
		// elsewhere.
		BitMatrix code = new QRCodeWriter().encode("1000000001", BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
			}
		}
		File blank = File.createTempFile("blank", ".png");
		// A plain 240 by 240 picture carries no code, for the error case.
		ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", blank);
		ImageIO.write(image, "png", picture);
		// Gallery.path chooses the file every media-store query returns, and the provider is
		// registered under the media store authority.
		Gallery.path = blank.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

		MytestActivity mytest = Robolectric.buildActivity(MytestActivity.class).setup().get();
		mytest.findViewById(R.id.tv_dbarcode).performClick();
		CaptureActivity capture = follow(mytest, CaptureActivity.class).get();
		// The picked uri is always the same, because Gallery ignores the uri and answers only from
		// path.
		Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
		// a picture without a code while the camera is not running (as when it fails to open): the
		// scan-error dialog, and scanning goes on
		capture.findViewById(R.id.tv_from_photo_album).performClick();
		// The album entry starts an ACTION_PICK for a result; receiveResult answers it as the
		// gallery would.
		Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, picked);
		waitUntil("the scan-error dialog", 30, () -> ShadowDialog.getLatestDialog() != null
				&& dialogText(ShadowDialog.getLatestDialog()).contains(capture.getString(R.string.scan_error)));
		clickDialogButton(capture.getString(R.string.continue_scan));
		assertFalse(capture.isFinishing());
		// a picture the gallery no longer holds: the same dialog
		Gallery.path = null;
		capture.findViewById(R.id.tv_from_photo_album).performClick();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		waitUntil("the scan-error dialog again", 30, () -> ShadowDialog.getLatestDialog().isShowing());
		clickDialogButton(capture.getString(R.string.continue_scan));

		// The preview surface now exists, so this time the decoded id finishes the screen with
		// RESULT_OK, and returning the result fills the id field.
		startPreview(capture);
		Gallery.path = picture.getPath();
		capture.findViewById(R.id.tv_from_photo_album).performClick();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		waitUntil("decoded picture", 30, capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		returnResult(capture, mytest);
		assertEquals("1000000001", text(mytest, R.id.et_id));
	}

	@Test
	public void aQrCodeInTheCameraFrameIsReadInsideTheScanArea() throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		startPreview(capture);
		// The resolution is given in landscape, so the screen's width maps to the frame's y size
		// and its height to the x size.
		Point size = CameraManager.get().getCameraResolution();
		int across = size.y, down = size.x;
		View container = capture.findViewById(R.id.capture_containter);
		View area = capture.findViewById(R.id.capture_crop_layout);
		// Area positions are scaled from view pixels to frame pixels. For example, with across 720
		// and a container 360 wide, an area left of 40 maps to 80.
		int left = area.getLeft() * across / container.getWidth(), top = area.getTop() * down / container.getHeight();
		int width = area.getWidth() * across / container.getWidth(), height = area.getHeight() * down / container.getHeight();
		// the code sits in the lower part of the scan area, below where its height alone would reach
		int side = top * 8 / 10;
		BitMatrix code = new QRCodeWriter().encode("1000000002", BarcodeFormat.QR_CODE, side, side);
		int codeLeft = left + (width - side) / 2, codeTop = height + top / 10;
		// an NV21 frame in the camera's landscape orientation: the screen's row r is the frame's column r
		byte[] frame = new byte[size.x * size.y * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		for (int r = 0; r < side; r++) {
			for (int c = 0; c < side; c++) {
				if (code.get(c, r)) {
					// The screen pixel at row codeTop + r and column codeLeft + c is stored at
					// frame column codeTop + r and frame row across - 1 - (codeLeft + c), each
					// frame row being size.x bytes wide.
					frame[(codeTop + r) + (across - 1 - (codeLeft + c)) * size.x] = 0;
				}
			}
		}
		// The camera is read by reflection from the CameraManager instance, and the shadow
		// parameters are given flash modes so the light button can switch on the torch.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		capture.findViewById(R.id.tv_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		// Sending the frame through the preview callback starts the decode, and the id comes back
		// in the taskId extra.
		shadowOf(camera).invokePreviewCallback(frame);
		waitUntil("decoded frame", 30, capture::isFinishing);
		assertEquals("1000000002", shadowOf(capture).getResultIntent().getStringExtra("taskId"));
		Vibrator vibrator = (Vibrator) capture.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals("scan feedback", 200, shadowOf(vibrator).getMilliseconds());

		// five idle minutes close the scan screen
		CaptureActivity idle = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Five minutes of main-looper time pass with no scan, and the new capture screen closes
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(idle.isFinishing());
	}

	/** The device's window system creates the scan screen's preview surface. */
	private static void startPreview(CaptureActivity capture) {
		SurfaceView preview = capture.findViewById(R.id.capture_preview);
		// Every surface callback gets surfaceCreated, which the capture screen needs before it can
		// use the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	/** The device's media store as the gallery answers it: every picture is the one file, or none. */
	public static class Gallery extends ContentProvider {
		/**
		 * The path is static, so the test sets it while the provider answers; null makes every
		 * query return an empty cursor.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each query returns one DATA column whatever the uri, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			if (path != null) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only reading is supported; getType always returns a PNG type, and writes change
			// nothing.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static MytestHistoryActivity openHistory(MytestActivity mytest) {
		mytest.findViewById(R.id.ib_title_right).performClick();
		MytestHistoryActivity history = follow(mytest, MytestHistoryActivity.class).get();
		ListView list = history.findViewById(R.id.lv_mytest_history);
		// The wait also needs laid-out child views, because rows reads their text views.
		waitUntil("history rows", 30, () -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		return history;
	}

	private static String rows(ListView list) {
		// Only visible child rows are read, each as its id and site name joined by a space, with
		// commas between rows.
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.tv_id)).getText() + " " + ((TextView) row.findViewById(R.id.tv_siteNaame)).getText());
		}
		return String.join(",", rows);
	}

	/** A run of task 1000000001 with these poll loss and rate, traceroute status and hops. */
	private static MytestResult result(int loss, double rate, int mtrStatus, int hops) {
		MytestConfig config = new MytestConfig();
		config.url = "http://www.qq.com/";
		// Only the poll and traceroute stages are marked as run, and these are the figures the
		// report checks.
		config.isTestPoll = 1;
		config.isTestMtr = 1;
		ResultPOLL.PoolItem item = new ResultPOLL.PoolItem();
		item.setId("-1");
		item.setLoss(loss);
		item.setRate(rate);
		// Fixed timings, with a total of 200, give the 200ms response time in the report.
		item.setDnsTime(30);
		item.setConnectTime(20);
		item.setResponseTime(50);
		item.setDownloadTime(100);
		item.setAllTime(200);
		ResultPOLL poll = new ResultPOLL();
		poll.setPoolItems(new ArrayList<>(Collections.singletonList(item)));
		ResultMTR mtr = new ResultMTR();
		mtr.setStatus(mtrStatus);
		mtr.setHopCount(hops);
		MytestResult result = new MytestResult();
		result.setTaskId("1000000001");
		result.setConfig(config);
		result.setPollResult(poll);
		result.setMtrResult(mtr);
		return result;
	}

	private static MytestReportActivity showReport(MytestResult result) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MytestReportActivity.class).putExtra("test_results", result);
		MytestReportActivity report = Robolectric.buildActivity(MytestReportActivity.class, intent).setup().get();
		// A present hops view shows the report layout has been inflated before any text is read.
		assertNotNull(report.findViewById(R.id.tv_mytest_report_reach_hops));
		return report;
	}
}
