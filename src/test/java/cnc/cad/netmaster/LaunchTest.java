/*
 * Checks the launch through the manifest's launcher activity. On a first launch, a GPS fix is
 * simulated beforehand; the launch must open the guide, register the device under a numeric id,
 * store the version name, load the ISP details and four speed-test servers, and cache the
 * location. On a later launch, a stored version name and id send the app straight to the main
 * screen and keep that id. With a page index set, a new launcher activity only finishes and starts
 * nothing. The background results are awaited with waitUntil, since they arrive from other
 * threads.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.DEVICE_IP;
import static cnc.cad.netmaster.AppFlow.app;
import static cnc.cad.netmaster.AppFlow.appInfo;
import static cnc.cad.netmaster.AppFlow.started;
import static cnc.cad.netmaster.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.service.SpeedTestDao;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.time.Duration;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch: GlobalApp from the manifest, the launcher activity, its routing and its background start-up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	@Test
	public void firstLaunchRegistersTheDeviceLoadsItsIspAndServersAndOpensTheGuide() {
		GlobalApp app = app();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before the launch, so the location request made during start-up can
		// be answered from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Intent launch = launcher();
		// The launcher activity is resolved from the manifest, so a change of launcher in the
		// manifest shows up here.
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
		// With no version name stored, the launch routes to the guide.
		started(GuideActivity.class);
		waitUntil("the ISP details", 60, () -> DEVICE_IP.equals(app.getIspInfo().ip));

		// the device registered with the server, its id kept for the session and the next launch
		String uid = appInfo().getString("uid", "");
		assertTrue(uid, uid.matches("\\d+"));
		assertEquals(uid, app.getSessionKey());
		// The stored version name is what makes the next launch skip the guide.
		assertEquals(NetworkUtils.getVersionName(app), appInfo().getString("version_name", ""));
		// the server names the caller's address and its ISP
		assertEquals(DEVICE_IP, app.getIspInfo().ip);
		assertEquals("电信", app.getIspInfo().ispCn);
		// the speed-test servers it lists, stored with their download URLs on this machine
		TreeMap<String, String> servers = new TreeMap<>();
		waitUntil("the server list", 60, () -> {
			List<ServerInfo> list = new SpeedTestDao().getServerInfoList();
			servers.clear();
			if (list != null) {
				for (ServerInfo s : list) {
					servers.put(s.getServerName(), s.getCity());
				}
			}
			// The list is read again on every poll, and the wait ends only when exactly four
			// distinct server names are present.
			return servers.size() == 4;
		});
		assertEquals("http://www.speedtest.example/speedtest/1001/download.bin", servers.get("1001"));
		// the location client answered the launch's request: a later ask within ten minutes is served from it
		GlobalApp.LocationInfo[] got = new GlobalApp.LocationInfo[1];
		// The callback has already run when requestLocation returns, because the answer comes from
		// the location cached at launch.
		app.requestLocation(location -> got[0] = location);
		assertEquals(31.23, got[0].latitude, 1e-6);
		// and the BrowserMob proxy is up
		waitUntil("the proxy", 60, () -> app.proxy != null && app.proxy.isStarted());
	}

	@Test
	public void laterLaunchKeepsTheStoredIdAndGoesStraightToMainUnlessAPageIsOpen() {
		GlobalApp app = app();
		// Storing the current version name and an id beforehand makes this launch count as a later
		// one.
		appInfo().edit().putString("version_name", NetworkUtils.getVersionName(app)).putString("uid", "10009999").commit();
		Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
		started(MainActivity.class);
		waitUntil("the ISP details", 60, () -> DEVICE_IP.equals(app.getIspInfo().ip));
		assertEquals("10009999", app.getSessionKey());

		// with a page of the app still open, the launcher activity only finishes
		app.setPageIndex(1);
		ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
		assertTrue(again.get().isFinishing());
		// Seven seconds of looper time let any delayed start fire; none may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
