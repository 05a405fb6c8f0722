/*
 * Test helpers built around one Robolectric application. waitFor and waitUntil step the main
 * looper while the app's real threads and the server keep running. next, follow and returnResult
 * move started screens and their results the way the system would. Texts, clicks and dialogs go
 * straight through the view tree. rows reads the app's database. http, logMark, logSince and
 * fromLog reach the replacement server and read its log by byte offset, so a mark taken before a
 * request limits later reads to what that request wrote.
 */
package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.ui.SmartEditText;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The steps all tests share: the app and the screens it starts, built as the system would, bounded
 * waits that run the main looper, texts, clicks and dialogs, the app's database, and the replacement
 * server's pages and log (stubs/server).
 */
final class AppFlow {
	/**
	 * A path relative to the working directory the tests run in.
	 */
	static final String LOG = "target/server/server.log";
	/** stubs/server/start's network: this machine's address there, and the replacement server's. */
	static final String DEVICE_IP = "198.18.0.1", SERVER_IP = "198.18.0.2";

	private AppFlow() {
	}

	static GlobalApp app() {
		return (GlobalApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences appInfo() {
		return app().getSharedPreferences("SP_AppInfo", 0);
	}

	static String string(int id) {
		return app().getString(id);
	}

	/** As a new process on the same device: these process-wide helpers are made again on their next use, files stay. */
	static void resetSingletons(Class<?>... helpers) {
		for (Class<?> c : helpers) {
			// Only classes that keep their singleton in a static field named "instance" can be
			// passed.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
	}

	static ActivityController<MainActivity> main() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper (its clock stands still) until the condition holds; fails after 60 s. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// idle() runs only what is due at the frozen time; the sleep gives real threads time
			// to post their results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs whatever was posted since the previous one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock moved on 50 ms a step (each step takes at least 50 ms of real
	 * time, so it never runs ahead of the real one), until the condition holds; the app's work runs on
	 * real threads meanwhile.
	 */
	static void waitUntil(String what, int seconds, BooleanSupplier condition) {
		// For 60 seconds the end is 60 000 ms away; the condition is checked after each step, so
		// it is always tested at least once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Moves the looper clock on 50 ms, so delayed posts and timers come due.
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

	/**
	 * Waits (60 s at most) until the AsyncTasks started so far have done their background work, without
	 * running the main looper: what they post for the main thread waits there.
	 */
	static void backgroundDone() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, in order, so this countdown runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			if (!done.await(60, TimeUnit.SECONDS)) {
				fail("background work still running after 60 s");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits (as waitUntil, for 60 s) for the next screen the app starts and checks that it is of this class. */
	static Intent started(Class<?> type) {
		// Reads the application's queue of started screens and moves the clock while waiting, so
		// starts that are posted with a delay come due.
		return next(shadowOf(app())::getNextStartedActivity, type, true);
	}

	/** Builds, as the system would, the screen of this type that `from` starts next (waited for as waitFor). */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		// Waits with a frozen clock; setup() then runs the built screen through create, start and
		// resume.
		return Robolectric.buildActivity(type, next(shadowOf(from)::getNextStartedActivity, type, false)).setup();
	}

	/** Clicks a view of `from` and builds the screen that the app started for it. */
	static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		return follow(from, screen).get();
	}

	/** The next screen of this app that was started (system screens on the way, as the certificate install, pass by). */
	private static Intent next(Supplier<Intent> started, Class<?> type, boolean clockRuns) {
		// An array, so the lambda can keep what it found across polls.
		Intent[] next = new Intent[1];
		BooleanSupplier found = () -> {
			Intent i;
			// Each intent is taken off the queue as it is read; intents with no component, or from
			// another package, are dropped for good.
			while (next[0] == null && (i = started.get()) != null) {
				if (i.getComponent() != null && app().getPackageName().equals(i.getComponent().getPackageName())) {
					next[0] = i;
				}
			}
			return next[0] != null;
		};
		if (!found.getAsBoolean()) {
			if (clockRuns) {
				waitUntil(type.getSimpleName() + " to start", 60, found);
			} else {
				waitFor(type.getSimpleName() + " to start", found);
			}
		}
		// Fails when the first screen of this app to start is of another class.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Hands the result that `from` finished with back to `to`, which started it for a result. */
	static void returnResult(Activity from, Activity to) {
		assertEquals(true, from.isFinishing());
		// The intent that started from is passed as the request, so to can match the result to it.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the activity that `a` started last for a result, as that activity would. */
	static void answer(Activity a, int resultCode, Intent data) {
		// Takes that start off the queue, so the next answer goes to the start after it.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(started, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into a text field of the screen, the app's SmartEditText included. */
	static void type(Activity a, int id, String text) {
		View field = a.findViewById(id);
		// A SmartEditText gets its own setText; any other field is treated as a TextView.
		if (field instanceof SmartEditText) {
			((SmartEditText) field).setText(text);
		} else {
			((TextView) field).setText(text);
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The idle runs what the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a dialog's views, one a line. */
	static String dialogText(Dialog d) {
		StringBuilder sb = new StringBuilder();
		// Walks the window's whole view tree depth first, invisible views included.
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Clicks the button of the dialog shown last that shows this text. */
	static void clickDialogButton(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		clickButton(dialog, label);
	}

	/** Clicks the button of the dialog that shows this text. */
	static void clickButton(Dialog d, String label) {
		View v = find(d.getWindow().getDecorView(), label);
		assertNotNull("no button " + label, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view under v that shows this text and takes clicks. */
	static View find(View v, String label) {
		// Both the exact text and a click listener are needed, so a plain label with the same text
		// is passed over.
		return first(v, false, x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()) && x.hasOnClickListeners());
	}

	/** The first view under root, visible there, whose text contains this text. */
	static TextView findText(View root, String text) {
		return (TextView) first(root, true, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text));
	}

	/** The first view under v (only through visible views if visibleOnly) that matches. */
	private static View first(View v, boolean visibleOnly, Predicate<View> match) {
		// An invisible or gone view hides its whole subtree from the search.
		if (visibleOnly && v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), visibleOnly, match);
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
		// All columns of the matching rows, in no set order.
		Cursor c = db.openDatabase().query(table, null, where, null, null, null, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Values are read as strings, and a null column shows as "null".
				out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			}
			out.append('\n');
		}
		c.close();
		// The cursor is closed before the database is given back.
		db.closeDatabase();
		return out.toString();
	}

	/** A page of the server, fetched directly, past any proxy the app set (a POST when form is given). */
	static String http(String url, String form) throws Exception {
		// NO_PROXY ignores the proxy system properties set in this process.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		if (form != null) {
			// Writing a body makes HttpURLConnection send a POST; the form goes out as UTF-8
			// bytes, unencoded.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or above reads the error body, so a refused request still returns its
		// page text.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static long logMark() {
		try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
			// The log's current length in bytes serves as the mark.
			return f.length();
		} catch (Exception e) {
			throw new AssertionError("server log " + LOG, e);
		}
	}

	/** What the server logged after mark. */
	static String logSince(long mark) {
		try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
			// Reads from mark to the file's current end: a mark of 1000 with a length of 1250
			// reads 250 bytes.
			byte[] b = new byte[(int) (f.length() - mark)];
			f.seek(mark);
			f.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Group 1 of the first match of regex in the server log written after mark (waits for it). */
	static String fromLog(long mark, String regex) {
		Matcher m = Pattern.compile(regex).matcher("");
		// The matcher is reset on every poll with all that was logged since mark, so a line
		// written late is still found.
		waitFor("server log line " + regex, () -> m.reset(logSince(mark)).find());
		// The regex needs a capturing group for group(1).
		return m.group(1);
	}
}
