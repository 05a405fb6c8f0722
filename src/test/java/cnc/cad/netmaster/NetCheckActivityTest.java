/*
 * Drives NetCheckActivity through Robolectric and checks each stage's result icon, the bottom
 * button's text and the saved time of the last check. Both tests switch wifi off first. The second
 * test also reports the mobile network as disconnected, so the first stage fails and the check
 * stops there. The helpers read the state back: finish waits on the bottom button's text, and icon
 * returns the resource id that a stage's result drawable was made from.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The four-stage network check against this machine: radio switches, APN, ping, web access. */
@RunWith(RobolectricTestRunner.class)
public class NetCheckActivityTest {

	/**
	 * Stage views in the order the check runs them; each holds its own iv_check_result, which icon
	 * looks up inside it.
	 */
	private static final int[] STAGES = {R.id.view_netcheck_switch, R.id.view_netcheck_localconfig,
			R.id.view_netcheck_connection, R.id.view_netcheck_webaccess};

	@Test
	public void checkFromTheMenuPassesAllFourStagesAndKeepsItsTime() {
		// on mobile data, so that the APN stage runs too
		wifi().setWifiEnabled(false);
		// Opened through the side menu's entry, so the screen starts idle and shows the welcome
		// text rather than a previous result.
		NetCheckActivity check = open(main().get(), R.id.ll_slidemenu_network_check, NetCheckActivity.class);
		assertEquals(check.getString(R.string.netcheck_welcome), text(check, R.id.tv_descript));

		check.findViewById(R.id.view_bottom_btn).performClick();
		// the first check on a mobile network asks first
		clickDialogButton(check.getString(R.string.do_net_check));
		// A finished check is recognised by the bottom button turning into the recheck button, not
		// by the icons, which are asserted after.
		finish(check);
		for (int stage : STAGES) {
			assertEquals(R.drawable.icon_netcheck_success, icon(check, stage));
		}
		assertEquals(check.getString(R.string.netcheck_check_finish), text(check, R.id.tv_check_tips));

		// Pressing the recheck button runs the check again; no dialog is confirmed this time,
		// since only the first check on mobile data asks.
		check.findViewById(R.id.view_bottom_btn).performClick();
		finish(check);
		// A new instance reads the result kept by the checks above, so it shows the last-check
		// text and its time instead of the welcome text.
		NetCheckActivity again = Robolectric.buildActivity(NetCheckActivity.class).setup().get();
		assertEquals(check.getString(R.string.netcheck_last_check), text(again, R.id.tv_descript));
		// A four-digit year, then two-digit month, day, hour and minute, with no seconds.
		assertTrue(text(again, R.id.tv_datetime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void switchesOffStopTheCheckTheBoxesFollowTheRadiosAndContinueResumes() {
		wifi().setWifiEnabled(false);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi off and the mobile network reported as disconnected, no radio is up, so the
		// switch stage has to fail.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// check_now makes the screen start checking as soon as it opens, so only the confirm
		// dialog is needed and the bottom button is not pressed.
		Intent now = new Intent(RuntimeEnvironment.getApplication(), NetCheckActivity.class).putExtra("check_now", true);
		NetCheckActivity check = Robolectric.buildActivity(NetCheckActivity.class, now).setup().get();
		clickDialogButton(check.getString(R.string.do_net_check));
		// The bottom button is expected to be visible again once the check halts at the failed
		// stage.
		waitUntil("switch stage result", 20, () -> check.findViewById(R.id.view_bottom_btn).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.icon_netcheck_fail, icon(check, R.id.view_netcheck_switch));
		// On a failure the switch details appear and the later stages stay hidden, which is why
		// localconfig is GONE.
		assertEquals(View.VISIBLE, check.findViewById(R.id.view_netcheck_switch_detail).getVisibility());
		assertEquals(View.GONE, check.findViewById(R.id.view_netcheck_localconfig).getVisibility());
		assertEquals(check.getString(R.string.netcheck_continue_check), text(check, R.id.tv_bottom));
		CheckBox wifiBox = check.findViewById(R.id.cb_netcheck_wifi);
		assertFalse(wifiBox.isChecked());

		// the user turns wifi on: the box waits for the radio's broadcast
		wifiBox.performClick();
		assertTrue(wifi().isWifiEnabled());
		assertFalse(wifiBox.isChecked());
		// (Robolectric hands a receiver registered with a permission only broadcasts sent with it)
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED), "broadcast.permission");
		waitUntil("wifi box", 5, wifiBox::isChecked);

		// The bottom button now reads continue and resumes from the stopped stage; all four stages
		// end in success because wifi is on now.
		check.findViewById(R.id.view_bottom_btn).performClick();
		finish(check);
		for (int stage : STAGES) {
			assertEquals(R.drawable.icon_netcheck_success, icon(check, stage));
		}
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Shared end of a check: waits until the bottom button shows the recheck text, with a limit of
	 * 60 as waitUntil counts it.
	 */
	private static void finish(NetCheckActivity check) {
		waitUntil("finished check", 60,
				() -> check.getString(R.string.netcheck_recheck).equals(text(check, R.id.tv_bottom)));
	}

	/**
	 * Asserts that the result image is visible before reading it, then returns the drawable's
	 * source resource id through its shadow, so callers compare it with R.drawable ids.
	 */
	private static int icon(NetCheckActivity check, int stage) {
		ImageView result = check.findViewById(stage).findViewById(R.id.iv_check_result);
		assertEquals(View.VISIBLE, result.getVisibility());
		return shadowOf(result.getDrawable()).getCreatedFromResId();
	}
}
