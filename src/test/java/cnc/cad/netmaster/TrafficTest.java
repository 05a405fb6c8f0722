/*
 * Checks the traffic features against real bytes. download pulls a large speed-test file so the
 * app's counters move. The traffic screen is opened from the main menu, and its histogram bars are
 * read back as megabytes and as drawn heights. One test seeds the t_traffic table directly to
 * check the month boundary. Another runs TrafficFlowService to check the monthly mobile-data
 * reminder dialog. AppFlow helpers open screens, wait for asynchronous loads and reset singletons
 * between steps.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View.MeasureSpec;

import cnc.cad.netmaster.helper.TrafficHelper;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.service.TrafficFlowService;
import cnc.cad.netmaster.ui.HistogramView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

	/** A speed-test file of the replacement server, fetched n times: the bytes that move. */
	private static void download(int n) throws Exception {
		// Each fetch is read to the end and discarded, since only the traffic counters matter.
		for (int i = 0; i < n; i++) {
			try (InputStream in = new URL("http://www.speedtest.example/speedtest/1001/download.bin").openStream()) {
				in.transferTo(OutputStream.nullOutputStream());
			}
		}
	}

	/** The megabytes a bar of the traffic screen shows ("12.34 M"). */
	private static float megabytes(TrafficActivity screen, int bar) {
		String t = ((HistogramView) screen.findViewById(bar)).getText();
		// Drops the last two characters (the space and M) before parsing, so "12.34 M" becomes
		// 12.34.
		return Float.parseFloat(t.substring(0, t.length() - 2));
	}

	/** The height of the bar as the view draws it. */
	private static float drawnHeight(HistogramView bar) {
		// A fresh canvas records only this draw, so its last rectangle is the bar itself.
		Canvas canvas = new Canvas();
		bar.draw(canvas);
		ShadowCanvas.RectPaintHistoryEvent r = shadowOf(canvas).getLastDrawnRect();
		return r.bottom - r.top;
	}

	private static TrafficActivity trafficScreen(MainActivity main) {
		TrafficActivity screen = open(main, R.id.ll_slidemenu_traffic, TrafficActivity.class);
		// The screen fills its bars asynchronously, and empty text on the mobile bar means the
		// data has not arrived yet.
		waitFor("the traffic", () -> !((HistogramView) screen.findViewById(R.id.hv_mobile_traffic)).getText().isEmpty());
		return screen;
	}

	@Test
	public void showsTheBytesThatMovedOnTheActiveNetwork() throws Exception {
		MainActivity main = main().get();
		TrafficActivity before = trafficScreen(main);
		download(1);
		// A second screen is opened so the after-values are read freshly rather than from the
		// first screen.
		TrafficActivity after = trafficScreen(main);
		// Robolectric's device is on its mobile network; the file is 16 MB, counted as received
		assertTrue(megabytes(after, R.id.hv_mobile_traffic) - megabytes(before, R.id.hv_mobile_traffic) >= 16);
		assertEquals(megabytes(before, R.id.hv_wifi_traffic), megabytes(after, R.id.hv_wifi_traffic), 0);

		// the risen bar keeps its height when it is measured again
		HistogramView bar = after.findViewById(R.id.hv_mobile_traffic);
		// The expected height is the view height less 50, scaled by the percentage in integer
		// arithmetic. For example, height 450 at 40 gives (450 - 50) * 40 / 100 = 160.
		int size = (bar.getHeight() - 50) * bar.getPercentage() / 100;
		// The bar animates on a thread. It counts as settled once it is drawn at full size and the
		// animThread field is cleared.
		waitFor("the bar to rise", () -> drawnHeight(bar) >= size && ReflectionHelpers.getField(bar, "animThread") == null);
		// A forced layout and measure pass must not restart or shrink the finished bar.
		bar.requestLayout();
		bar.measure(MeasureSpec.makeMeasureSpec(bar.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bar.getHeight(), MeasureSpec.EXACTLY));
		assertEquals(size, drawnHeight(bar), 0);
	}

	@Test
	public void theMonthStartsAtZeroOverTheSameMonthAYearEarlier() {
		// this month's row of a year ago, written when the rows were keyed by the month alone
		ContentValues row = new ContentValues();
		// Calendar.MONTH is zero-based, so adding 1 gives the month number stored in the row.
		row.put("month", Calendar.getInstance().get(Calendar.MONTH) + 1);
		// 3L << 30 is 3,221,225,472 bytes (3 GiB) on each network, well above the 1024 MB bound
		// checked below.
		row.put("wifi", 3L << 30);
		row.put("mobile", 3L << 30);
		DBService db = DBService.getInstance(app());
		SQLiteDatabase rows = db.openDatabase();
		// The table is emptied first so that the seeded row is the only one.
		rows.delete("t_traffic", null, null);
		rows.insert("t_traffic", null, row);
		db.closeDatabase();
		// TrafficHelper is reset so that it reads the seeded table instead of any totals it
		// already holds.
		resetSingletons(TrafficHelper.class);
		TrafficActivity screen = trafficScreen(main().get());
		// Less than 1024 MB shown means the year-old 3 GiB row was not counted for this month.
		assertTrue(megabytes(screen, R.id.hv_mobile_traffic) < 1024);
		assertTrue(megabytes(screen, R.id.hv_wifi_traffic) < 1024);
	}

	@Test
	public void remindsOnceAMonthOfMobileTrafficOver50MegabytesNamingTheMonth() throws Exception {
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// (month + 1) % 12 differs from the current zero-based month, wrapping 11 to 0, so the
		// current month counts as not yet reminded.
		appInfo().edit().putInt("month", (month + 1) % 12).commit();
		TrafficFlowService service = Robolectric.buildService(TrafficFlowService.class).create().startCommand(0, 1).get();
		download(4);   // 64 MB
		// Idling the main looper for five seconds gives the service's posted work time to notice
		// the new traffic.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog reminder = ShadowDialog.getLatestDialog();
		// The reminder text must begin with the one-based month number.
		assertTrue(dialogText(reminder), dialogText(reminder).startsWith((month + 1) + "月已使用移动数据流量"));
		// After reminding, the service stores the current zero-based month, which blocks a second
		// reminder this month.
		assertEquals(month, appInfo().getInt("month", -1));

		clickButton(reminder, string(R.string.see));
		// The see button starts the traffic screen, which is built here from that started intent.
		Robolectric.buildActivity(TrafficActivity.class, started(TrafficActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// Five more minutes of looper time bring no new dialog: the reminder is shown once per
		// month.
		assertEquals(reminder, ShadowDialog.getLatestDialog());
	}
}
