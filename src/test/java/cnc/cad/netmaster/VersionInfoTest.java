/*
 * Drives the update screen and the version-detail screen through AppFlow's helpers, and compares
 * what they show with NetApi.getVersionDetail's answer for the same version. The first test
 * reaches the detail screen from the update screen once the new version is known. The second opens
 * the detail screen directly for the installed version and checks that the change log appears only
 * after the refresh button is tapped.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

	@Test
	public void showsTheChangeLogOfTheNewVersion() {
		UpdateActivity update = open(main().get(), R.id.ll_slidemenu_update, UpdateActivity.class);
		// The bottom button shows the update_now text only once the server's version answer has
		// arrived, so the version label is read after this wait.
		waitFor("the new version", () -> text(update, R.id.tv_bottom).equals(string(R.string.update_now)));
		// Drops the first character of the label; the detail screen's label is expected to be "V"
		// followed by the same version.
		String version = text(update, R.id.tv_update_version).substring(1);
		Map<String, String> detail = new NetApi().getVersionDetail(version).data;

		VersionInfoActivity info = open(update, R.id.ll_version_detial, VersionInfoActivity.class);
		assertEquals("V" + version, text(info, R.id.tv_version));
		assertEquals(detail.get("modifyLog"), text(info, R.id.tv_version_result));
		// modifyTime is epoch milliseconds; it is formatted as yyyy-MM-dd in the default time
		// zone, just as the screen is expected to show it.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(detail.get("modifyTime"))));
		assertEquals(day, text(info, R.id.tv_version_time));
	}

	@Test
	public void refreshAsksTheServerForTheChangeLog() {
		String installed = NetworkUtils.getVersionName(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersionInfoActivity.class)
				.putExtra("version", installed);
		VersionInfoActivity info = Robolectric.buildActivity(VersionInfoActivity.class, intent).setup().get();
		// Opened straight from an intent, the screen starts with an empty change log.
		assertEquals("", text(info, R.id.tv_version_result));
		String log = new NetApi().getVersionDetail(installed).data.get("modifyLog");
		info.findViewById(R.id.ib_title_refresh).performClick();
		// The log is fetched up front, so the wait polls for exactly the server's text after the
		// click.
		waitFor("the change log", () -> log.equals(text(info, R.id.tv_version_result)));
		assertEquals("V" + installed, text(info, R.id.tv_version));
	}
}
