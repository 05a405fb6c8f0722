/*
 * Covers the in-app update. The version the server reports is read through NetApi. The update
 * screen opened from the main menu offers that version in a dialog, and accepting queues a
 * DownloadManager request. The tests then check the downloaded archive, and that only an archive
 * signed like the installed package starts the installer. They also check offers with no link and
 * with an https link. The unregistering of the download-complete receiver is how the tests know a
 * finished download was handled.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import cnc.cad.netmaster.request.NetApi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static String latest() {
		// The version string is taken from the "version" entry of the latest-version response's
		// data map.
		return new NetApi().getLatestVersion().data.get("version");
	}

	@Test
	public void updateIsDownloadedAndInstalledOnlyWithTheInstalledSignature() throws Exception {
		// Downloads need mounted external storage, so it is set before any screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		String latest = latest();
		UpdateActivity update = open(main().get(), R.id.ll_slidemenu_update, UpdateActivity.class);
		// The screen shows the version with a "v" prefix once its check completes.
		waitFor("the new version", () -> text(update, R.id.tv_update_version).equals("v" + latest));
		assertEquals(View.VISIBLE, update.findViewById(R.id.tv_update).getVisibility());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(dialogText(offer).contains(string(R.string.find_update)));

		clickButton(offer, string(R.string.sure));
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequestCount());
		// The screen registers a receiver for download completion, and its removal marks that the
		// finished download was processed.
		waitFor("the download's end", () -> !shadowOf(app).hasReceiverForIntent(done));

		// The archive lands in the public Downloads folder, under a folder named after the
		// package, with the version in its file name.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"cnc.cad.netmaster/NetMaster_" + latest + ".apk");
		// Reading the archive's package info confirms that it is this package at the latest
		// version.
		PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		assertEquals(app.getPackageName(), info.packageName);
		assertEquals(latest, info.versionName);
		// this package's newer version, signed with another key: no installer is started
		assertNull(shadowOf(app).getNextStartedActivity());
		// the completion was handled: a new tap downloads the update again
		click(update, R.id.view_bottom_btn);
		assertEquals(2, shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequestCount());
		waitFor("the second download's end", () -> !shadowOf(app).hasReceiverForIntent(done));

		// a download of this package signed with the installed key goes on to the installer
		Files.copy(Paths.get(app.getApplicationInfo().sourceDir), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// installDownloadedApk is called by reflection so that the install step runs again on the
		// replaced file.
		ReflectionHelpers.callInstanceMethod(update, "installDownloadedApk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void anOfferWithoutALinkDownloadsNothingAndASecureLinkIsDownloaded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		String latest = latest();
		// The bundle stands in for the version_mesg extra, and at first it carries only Version,
		// with no DownloadURL.
		Bundle offer = new Bundle();
		offer.putString("Version", latest);
		UpdateActivity noLink = Robolectric.buildActivity(UpdateActivity.class,
				new Intent(app, UpdateActivity.class).putExtra("version_mesg", offer)).setup().get();
		click(noLink, R.id.view_bottom_btn);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
		// With no link in the offer, no download request is queued.
		assertEquals(0, shadowOf(downloads).getRequestCount());

		// Adding an https DownloadURL to the same bundle makes the next screen queue exactly one
		// download.
		offer.putString("DownloadURL", "https://portal.example/app/NetMaster_" + latest + ".apk");
		UpdateActivity secure = Robolectric.buildActivity(UpdateActivity.class,
				new Intent(app, UpdateActivity.class).putExtra("version_mesg", offer)).setup().get();
		click(secure, R.id.view_bottom_btn);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		waitFor("the download's end", () -> !shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
	}
}
