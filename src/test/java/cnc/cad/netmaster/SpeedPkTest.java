/*
 * Checks the PK flow from SpeedTestResultActivity: the login prompt for a guest, the screen
 * closing when no user is set, a match found once logged in, a rematch on a shake, and the loading
 * dialog closing with a destroyed screen. Each match is checked through a footprint record whose
 * report type is 7 and whose JSON content holds the opponent's name and the user's speed.
 * SpeedFlow supplies the app start and the test run, and the rule gives fresh singletons.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.click;
import static cnc.cad.netmaster.AppFlow.clickDialogButton;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.FootprintHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SpeedPkTest {

	@Rule
	public final TestRule newProcess = SpeedFlow.newProcess();

	/** PK from the result screen: login first, then an opponent from other users' uploaded results, and another on a shake. */
	@Test
	public void pkAsksForLoginThenMatchesAnOpponentAndAgainOnAShake() throws Exception {
		SpeedFlow.startApp();
		SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
		SpeedTestResultActivity result = SpeedFlow.runTest(speed, false);
		// The result the screen was started with; its speed is compared with the PK screen and the
		// footprint.
		SpeedTestResult r = result.getIntent().getParcelableExtra("test_results");

		click(result, R.id.ib_speed_pk);
		clickDialogButton(result.getString(R.string.sure));
		// As a guest, confirming the dialog starts LoginActivity instead of the PK screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// without a user (a restored process) the screen closes
		assertTrue(Robolectric.buildActivity(SpeedPKActivity.class, result.getIntent()).create().get().isFinishing());

		User user = AccountFlow.loggedInUser();
		assertNotNull(GlobalApp.getInstance().getCurrentUser());
		Thread.sleep(600);   // the app ignores a second tap within 600 ms
		SensorManager sensors = (SensorManager) result.getSystemService(Context.SENSOR_SERVICE);
		// Added before the PK screen opens, so getDefaultSensor finds an accelerometer when the
		// screen asks for one.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		click(result, R.id.ib_speed_pk);
		SpeedPKActivity pk = follow(result, SpeedPKActivity.class).get();
		// The opponent's name filling in marks the match as done.
		waitFor("an opponent", () -> !text(pk, R.id.tv_competitor_name).isEmpty());

		assertEquals(user.getUserName(), text(pk, R.id.tv_own_name));
		// %.0f rounds the speed to a whole number, so 1234.6 shows as 1235KB/s.
		assertEquals(String.format("%.0fKB/s", r.getSpeed()), text(pk, R.id.tv_pk_own_rate));
		assertTrue(text(pk, R.id.tv_pk_competitor_rate).matches("\\d+KB/s"));
		// The test reads get(0) as the record this match wrote.
		FootprintRecord footprint = new FootprintHelper().getFootprints(10, 0).get(0);
		assertEquals(7, footprint.getReportType());
		JSONObject content = new JSONObject(footprint.getContent());
		assertEquals(text(pk, R.id.tv_competitor_name), content.getString("pkNickname"));
		assertEquals(r.getSpeed(), content.getDouble("userSpeed"), 1e-9);

		// 3 s after the result, a shake above the code's threshold starts a new match (with the shake's sound)
		int matches = new FootprintHelper().getFootprints(10, 0).size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {20, 0, 9.8f}).build());
		waitFor("the second match", () -> new FootprintHelper().getFootprints(10, 0).size() == matches + 1);
		assertEquals(7, new FootprintHelper().getFootprints(10, 0).get(0).getReportType());

		// a screen closed while it looks for an opponent closes its loading dialog with it
		ActivityController<SpeedPKActivity> closed = Robolectric.buildActivity(SpeedPKActivity.class, result.getIntent()).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		closed.destroy();
		assertFalse(loading.isShowing());
	}
}
