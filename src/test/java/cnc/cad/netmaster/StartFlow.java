package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.service.SpeedTestDao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the start tests (launch, guide, main screen): the main looper run in real-time
 * steps as the device's clock would, the activities the app starts followed, and a speed test
 * stored the way SpeedTestActivity stores a finished one.
 */
final class StartFlow {
	private StartFlow() {
	}

	static GlobalApp app() {
		return (GlobalApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences appInfo() {
		return app().getSharedPreferences("SP_AppInfo", 0);
	}

	/** Runs the main looper in 100 ms steps of real time until the condition holds; fails after 60 s. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for the next activity the app starts and checks that it is of this class. */
	static Intent started(Class<?> type) {
		Intent[] next = new Intent[1];
		waitFor(type.getSimpleName() + " to start",
				() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** The first view under root, visible there, whose text contains this text. */
	static TextView findText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finished speed test of this device, stored as SpeedTestActivity stores it; returns its footprint. */
	static FootprintRecord speedTest(String uid, double speed, long time) {
		SpeedTestResult result = new SpeedTestResult();
		result.setTestId(UUID.randomUUID().toString());
		result.setName(uid);
		result.setTimestamp(time);
		result.setIsp("电信");
		result.setAccessType("4G");
		result.setRank(80);
		SpeedTestResult.Detail detail = new SpeedTestResult.Detail();
		detail.name = "127.0.0.1";
		detail.address = "上海电信";
		detail.downSpeed = speed;
		detail.upSpeed = speed / 3;
		detail.rtt = 12;
		detail.lossRate = "0%";
		result.setDetails(new ArrayList<>(List.of(detail)));
		result.setSpeed(speed);
		new SpeedTestDao().insertTestResult(result);
		SpeedTestHelper.getInstance().saveSpeed(app(), speed, uid, time);
		FootprintRecord record = new FootprintHelper().saveFootprint(result);
		assertNotNull(record);
		return record;
	}
}
