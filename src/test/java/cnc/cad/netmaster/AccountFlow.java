package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.CryptoUtil;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the account tests: bounded waits that run the main looper, codes, captcha texts
 * and mails read from the replacement server's log (stubs/server), and a user registered and
 * logged in through the app's own request classes.
 */
final class AccountFlow {
	static final String LOG = "target/server/server.log";
	static final String PASSWORD = "Passw0rd!";

	private AccountFlow() {
	}

	/** Runs the main looper until the condition holds; fails after 60 s. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long logMark() {
		try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
			return f.length();
		} catch (Exception e) {
			throw new AssertionError("server log " + LOG, e);
		}
	}

	/** Group 1 of the first match of regex in the server log written after mark (waits for it). */
	static String fromLog(long mark, String regex) {
		Pattern p = Pattern.compile(regex);
		String[] found = new String[1];
		waitFor("server log line " + regex, () -> {
			try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
				byte[] b = new byte[(int) (f.length() - mark)];
				f.seek(mark);
				f.readFully(b);
				Matcher m = p.matcher(new String(b, StandardCharsets.UTF_8));
				if (m.find()) {
					found[0] = m.group(1);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String smsCode(long mark, String phone) {
		return fromLog(mark, "\\[SMS to " + phone + "\\] \\S+ \\S+验证码 (\\d+)");
	}

	static String mailLink(long mark, String mail) {
		return fromLog(mark, "\\[MAIL to " + Pattern.quote(mail) + "\\].* (http://\\S+)");
	}

	static String captchaText(long mark) {
		return fromLog(mark, "captcha \\w+ for \\S*: (\\d+)");
	}

	static String newPhone() {
		return "13" + String.format("%09d", new Random().nextInt(1_000_000_000));
	}

	static void type(Activity a, int id, String text) {
		((SmartEditText) a.findViewById(id)).setText(text);
	}

	static String field(Activity a, int id) {
		return ((SmartEditText) a.findViewById(id)).getText();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a dialog's views, joined. */
	static String dialogText(Dialog d) {
		StringBuilder sb = new StringBuilder();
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

	/** Clicks the button of the latest dialog that shows this text. */
	static void clickDialogButton(String label) {
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		if (v == null) {
			fail("no button " + label);
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Builds the activity that `from` started last, as the system would. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Hands the result that `from` finished with back to `to`, which started it for a result. */
	static void returnResult(Activity from, Activity to) {
		assertEquals(true, from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the activity that `a` started last for a result, as that activity would. */
	static void answer(Activity a, int resultCode, Intent data) {
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(started, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A page of the server fetched as a browser would (a POST when form is given). */
	static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Logs in through UserHelper with the captcha the server draws (read from its log). */
	static ApiResult<User> login(String name, String password) throws Exception {
		UserHelper helper = new UserHelper();
		long mark = logMark();
		ApiResult<UserRequest.Captcha> captcha = helper.fetchPage(null, 200, 80);
		User user = new User();
		user.setUserName(name);
		user.setPassword(CryptoUtil.getInstance().encrypt(password));
		return helper.login(user, captchaText(mark), captcha.data.sessionId, true);
	}

	/** A new account registered with a server code, then logged in (stored and global). */
	static User loggedInUser() throws Exception {
		String phone = newPhone();
		UserRequest api = new UserRequest();
		long mark = logMark();
		assertEquals(1, api.requestVerificationCode(phone).code);
		assertEquals(1, api.register(phone, CryptoUtil.getInstance().encrypt(PASSWORD), smsCode(mark, phone)).code);
		ApiResult<User> login = login(phone, PASSWORD);
		assertEquals(login.message, 1, login.code);
		return login.data;
	}
}
