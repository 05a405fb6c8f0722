package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cnc.cad.netmaster.service.DBService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.sqlcipher.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the command-test, network-check and my-test tests share. */
final class DiagTests {

	private DiagTests() {
	}

	/** Builds and shows the activity that from started last, checking that it is the expected screen. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " was not started", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Runs the main looper, its clock kept in step with the real one, until the condition holds; the
	 * app's work runs on real threads meanwhile.
	 */
	static void waitUntil(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("no " + what + " within " + seconds + " s");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the button of the dialog shown last that reads text. */
	static void clickDialogButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		View button = find(dialog.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of the app's database table that match where (null: all), as "column=value" lines. */
	static String rows(String table, String where) {
		DBService db = DBService.getInstance(GlobalApp.getInstance());
		StringBuilder out = new StringBuilder();
		Cursor c = db.openDatabase().query(table, null, where, null, null, null, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			}
			out.append('\n');
		}
		c.close();
		db.closeDatabase();
		return out.toString();
	}
}
