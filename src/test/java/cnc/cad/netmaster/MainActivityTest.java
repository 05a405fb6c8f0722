/*
 * Exercises MainActivity under Robolectric: its header lines, the speed-test timeline, its entries
 * to other screens, network changes and the update offer. speedTest writes a finished test
 * straight into the result, newest-speed and footprint stores, and main opens the screen for a
 * chosen session key. Before returning, main waits until the timeline has an adapter. The rows
 * helper returns -1 until that adapter exists, which is how a loaded timeline is told from one
 * still loading. Loads run off the main thread, so the tests wait with waitUntil and a time limit
 * instead of reading results at once.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.DEVICE_IP;
import static cnc.cad.netmaster.AppFlow.app;
import static cnc.cad.netmaster.AppFlow.appInfo;
import static cnc.cad.netmaster.AppFlow.backgroundDone;
import static cnc.cad.netmaster.AppFlow.findText;
import static cnc.cad.netmaster.AppFlow.http;
import static cnc.cad.netmaster.AppFlow.started;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.service.SpeedTestDao;
import cnc.cad.netmaster.service.TrafficFlowService;
import cnc.cad.netmaster.ui.SlidingMenu;
import cnc.cad.netmaster.ui.XListView.XListView;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen. MainActivity is never destroyed here: its onDestroy ends the process, as the app
 * does when it quits.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static int rows(MainActivity main) {
		// Only the wrapped adapter is counted, so the XListView header and footer never add to the
		// number.
		ListAdapter a = ((XListView) main.findViewById(R.id.lv_speed_test_records)).getAdapter();
		return a == null ? -1 : ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
	}

	/** A main screen opened with this device id, as WelcomeActivity leaves the app. */
	private static ActivityController<MainActivity> main(String uid) {
		// The key is set before the activity is built because the timeline is loaded for that
		// device id, as the paging test relies on.
		app().setSessionKey(uid);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The wait ends once an adapter is set, whatever its row count, so an empty timeline also
		// passes.
		waitUntil("the timeline", 60, () -> rows(c.get()) >= 0);
		return c;
	}

	/** A finished speed test of this device, stored as SpeedTestActivity stores it; returns its footprint. */
	private static FootprintRecord speedTest(String uid, double speed, long time) {
		SpeedTestResult result = new SpeedTestResult();
		result.setTestId(UUID.randomUUID().toString());
		result.setName(uid);
		result.setTimestamp(time);
		result.setIsp("电信");
		result.setAccessType("4G");
		// A rank of 80 is what produces the 80% line on the timeline row.
		result.setRank(80);
		SpeedTestResult.Detail detail = new SpeedTestResult.Detail();
		detail.name = DEVICE_IP;
		detail.address = "上海电信";
		detail.downSpeed = speed;
		// The upload speed is a third of the download, so 1234.6 gives about 411.5.
		detail.upSpeed = speed / 3;
		detail.rtt = 12;
		detail.lossRate = "0%";
		result.setDetails(new ArrayList<>(List.of(detail)));
		result.setSpeed(speed);
		// Three separate stores are written: the full result, the newest speed per device through
		// saveSpeed, and the footprint that becomes a timeline row.
		new SpeedTestDao().insertTestResult(result);
		SpeedTestHelper.getInstance().saveSpeed(app(), speed, uid, time);
		FootprintRecord record = new FootprintHelper().saveFootprint(result);
		assertNotNull(record);
		return record;
	}

	@Test
	public void showsTheIspTheNewestSpeedAndTheTimelineAndOpensAReport() {
		GlobalApp app = app();
		// The running version is written as the stored one before WelcomeActivity starts.
		appInfo().edit().putString("version_name", NetworkUtils.getVersionName(app)).commit();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// WelcomeActivity registers the device and fetches the ISP details in the background; the
		// wait ends when the ISP address equals DEVICE_IP.
		waitUntil("the device's registration and ISP", 60, () -> DEVICE_IP.equals(app.getIspInfo().ip));
		// a speed test this device ran earlier
		FootprintRecord earlier = speedTest(app.getSessionKey(), 1234.6, System.currentTimeMillis() - 60_000);

		// started returns the intent WelcomeActivity launched, so Main is built with the same
		// extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
		// Creating Main starts TrafficFlowService, which is checked as the next started service.
		assertEquals(TrafficFlowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		XListView list = main.findViewById(R.id.lv_speed_test_records);
		// The speed 1234.6 is shown rounded, as 1235, both in the row text after the ISP and
		// access type and in the newest-speed line.
		waitUntil("the timeline", 60, () -> rows(main) == 1 && findText(list, "电信4G  1235KB/s") != null);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(DEVICE_IP, text(main, R.id.tv_head_IP));
		assertEquals("点击登录", text(main, R.id.tv_head_username));
		assertEquals("1235", text(main, R.id.tv_newest_speed));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ib_pk).getVisibility());
		assertNotNull(findText(list, "电信4G  1235KB/s"));
		assertNotNull(findText(list, "击败了全国80%的用户"));

		// the row opens its report
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent report = started(SpeedTestReportActivity.class);
		SpeedTestResult shown = report.getParcelableExtra("test_results");
		assertEquals(earlier.getTestId(), shown.getTestId());
		// The report receives the stored, unrounded speed rather than the 1235 shown in the row.
		assertEquals(1234.6, shown.getSpeed(), 1e-6);
	}

	@Test
	public void everyEntryOpensItsScreen() {
		// An empty key opens the screen as a device without an id.
		MainActivity main = main("").get();
		// The ids and screens arrays are paired by index, so both arrays must keep the same order
		// and length.
		int[] ids = {R.id.ll_network_test, R.id.btn_start_test, R.id.ll_mytest, R.id.ll_website_test, R.id.ll_command_test,
				R.id.ll_slidemenu_network_check, R.id.ll_slidemenu_traffic, R.id.ll_slidemenu_device_inf,
				R.id.ll_slidemenu_feedback, R.id.ll_slidemenu_update, R.id.ll_login, R.id.ll_slidemenu_walet};
		Class<?>[] screens = {SpeedTestActivity.class, SpeedTestActivity.class, MytestActivity.class,
				WebsiteTestActivity.class, CommandTestActivity.class, NetCheckActivity.class, TrafficActivity.class,
				DeviceInfActivity.class, FeedbackActivity.class, UpdateActivity.class, LoginActivity.class, LoginActivity.class};
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent opened = started(screens[i]);
			if (i == 0) {
				// With no speed recorded, the first entry passes -1 as newestSpeed.
				assertEquals(-1, opened.getDoubleExtra("newestSpeed", 0), 0);
			} else if (i == 1) {
				// The start button, unlike the network-test entry, marks the run as a first test.
				assertTrue(opened.getBooleanExtra("first_test", false));
			}
		}
		// the head photo and the test-centre entry open and close the menu
		SlidingMenu menu = main.findViewById(R.id.activity_main);
		main.findViewById(R.id.ib_head_photo).performClick();
		assertTrue(menu.isMenuOpen());
		main.findViewById(R.id.layout_slidingmenu_testcenter).performClick();
		assertFalse(menu.isMenuOpen());
		// PK asks a visitor to log in first
		main.findViewById(R.id.ib_pk).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotNull(findText(ask.getWindow().getDecorView(), "测速PK需要先登录"));
		// Confirming the login request opens LoginActivity.
		findText(ask.getWindow().getDecorView(), "确定").performClick();
		started(LoginActivity.class);
		// share opens the panel, whose buttons share the app's download page
		main.findViewById(R.id.ll_slidemenu_share).performClick();
		PopupWindow panel = shadowOf(app()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		panel.getContentView().findViewById(R.id.ib_share_weixin).performClick();
		Intent share = shadowOf(app()).getNextStartedActivity();
		// The share may arrive wrapped in a chooser, so the inner intent is unwrapped before its
		// action and text are checked.
		Intent sent = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://portal.example/app/"));
	}

	@Test
	public void timelinePagesByTwentyAndTakesTheRecordsTestsQueue() {
		// A key unique to this run keeps records from other tests out of this timeline.
		String uid = "p" + System.nanoTime();
		long now = System.currentTimeMillis();
		// Twenty-one tests one second apart, an hour ago, are one more than a page of twenty;
		// speeds run from 100 to 120.
		for (int i = 0; i < 21; i++) {
			speedTest(uid, 100 + i, now - 3_600_000 + i * 1000);
		}
		ActivityController<MainActivity> c = main(uid);
		MainActivity main = c.get();
		assertEquals(20, rows(main));
		XListView list = main.findViewById(R.id.lv_speed_test_records);
		// The footer is the last adapter position, after the twenty rows and the header.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		backgroundDone();
		// backgroundDone has finished the load, yet the count is still 20 because the new page is
		// added through the main looper, which has not run yet.
		assertEquals("the page joins the list on the main thread", 20, rows(main));
		// Once the main thread runs, the 21st row is in and the footer shows its more-records text
		// again.
		waitUntil("the second page", 60, () -> rows(main) == 21 && findText(footer, "查看更多") != null);
		footer.performClick();
		// A second click finds nothing left, which is reported by toast while the count stays 21.
		waitUntil("the end of the timeline", 60, () -> "没有更多了！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, rows(main));

		// a test run from the main screen queues its record, which tops the timeline on return
		c.pause().stop();
		FootprintRecord fresh = speedTest(uid, 3000, now);
		app().footprintQueue.offer(fresh);
		c.restart().start().resume();
		// The queued record is added to the top: 21 + 1 rows, and it becomes the newest speed,
		// 3000.
		assertEquals(22, rows(main));
		assertEquals("3000", text(main, R.id.tv_newest_speed));
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(fresh.getTestId(), ((FootprintRecord) rows.getWrappedAdapter().getItem(0)).getTestId());
	}

	@Test
	public void anUnregisteredDeviceRegistersAndNetworkChangesRefreshTheIspLine() throws Exception {
		// launched without a device id (offline at start): the timeline load registers and keeps the id
		MainActivity main = main("").get();
		// The id kept after registering is all digits and is also stored under uid in the app's
		// preferences.
		assertTrue(app().getSessionKey().matches("\\d+"));
		assertEquals(app().getSessionKey(), appInfo().getString("uid", ""));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Two states are built with ShadowNetworkInfo: a connected Wi-Fi and the same network
		// disconnected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				false, NetworkInfo.State.DISCONNECTED);
		// the network goes away: the ISP details are dropped
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network and a lost-network broadcast, the main looper is idled so the
		// receiver runs before the checks.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络未连接，请检查网络设置", text(main, R.id.tv_head_IP));
		assertEquals("未知", app().getIspInfo().ip);

		// it comes back: the ISP line and the DNS server are fetched again, and a device without an id registers
		app().setSessionKey("");
		appInfo().edit().remove("uid").commit();
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		waitUntil("the ISP line", 60, () -> DEVICE_IP.equals(text(main, R.id.tv_head_IP)));
		waitUntil("the registration", 60, () -> app().getSessionKey().matches("\\d+"));
		assertEquals(app().getSessionKey(), appInfo().getString("uid", ""));
		// The expected DNS server is the first entry of the dns array in that JSON answer, fetched
		// by the test with http.
		String dns = new JSONObject(http("http://who.example/?key=wstong&form=json", null)).getJSONArray("dns").getString(0);
		waitUntil("the DNS server", 60, () -> dns.equals(app().getDnsServer()));

		// another screen that learns the address tells the main screen
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_IP).putExtra("ip", "10.1.2.3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10.1.2.3", text(main, R.id.tv_head_IP));
	}

	@Test
	public void firstMainScreenOffersTheNewerVersionOncePerDay() {
		MainActivity main = main("").get();
		waitUntil("the update offer", 60, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertNotNull(findText(offer.getWindow().getDecorView(), "发现新版本，是否更新？"));
		// Today's date, in yyyy-MM-dd form, is stored when the offer is shown, and that stored
		// date is what keeps the offer to once a day.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), appInfo().getString("yyyy-MM-dd_date", ""));
		findText(offer.getWindow().getDecorView(), "确定").performClick();
		// Confirming opens UpdateActivity with a version_mesg bundle carrying the version and its
		// download address.
		Bundle version = started(UpdateActivity.class).getBundleExtra("version_mesg");
		assertEquals("3.6.4", version.getString("Version"));
		assertEquals("http://portal.example/app/NetMaster_3.6.4.apk", version.getString("DownloadURL"));
		assertFalse(offer.isShowing());
		assertFalse(main.isFinishing());
	}
}
