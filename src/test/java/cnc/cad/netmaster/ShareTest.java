/*
 * Checks the side menu's share entry: the app's download link is fetched first, then the share
 * panel is opened and tapped again, and the WeChat button falls back to the system chooser. The
 * chooser's inner ACTION_SEND intent carries the share text plus the link. A RESULT_OK delivered
 * back produces the success toast.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;

import cnc.cad.netmaster.request.NetApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareHandsTheAppsTextAndLinkOn() {
		MainActivity main = main().get();
		// The link the app should share, asked of the API directly so it can be compared.
		String link = new NetApi().getDownloadUrl();
		// the app asks for its link on a thread and waits for it a second at most
		waitFor("the download link", () -> link.equals(GlobalApp.getInstance().getDownloadUrl()));
		main.findViewById(R.id.ll_slidemenu_share).performClick();
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// tapped again while it shows: the same panel, still showing
		main.findViewById(R.id.ll_slidemenu_share).performClick();
		// A second tap creates no new popup.
		assertSame(panel, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertTrue(panel.isShowing());
		panel.getContentView().findViewById(R.id.ib_share_weixin).performClick();

		// WeChat is not installed: the system's chooser gets the share
		ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
		Intent share = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text and the link are joined by one space.
		assertEquals(string(R.string.share_content_main) + " " + link, share.getStringExtra(Intent.EXTRA_TEXT));

		// Delivering RESULT_OK for the chooser's request is what produces the success toast.
		shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertEquals("微信 分享成功", ShadowToast.getTextOfLatestToast());
	}
}
