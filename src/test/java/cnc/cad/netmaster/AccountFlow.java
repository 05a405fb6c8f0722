/*
 * Steps the account tests chain together. They make a fresh phone number, read the server's SMS
 * code, captcha text or mail link back from its log, and register and log in through the app's
 * request classes. Each test therefore starts with its own logged-in user. Every log read needs a
 * mark taken before the request that makes the server write, so only lines written after it are
 * searched.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.fromLog;
import static cnc.cad.netmaster.AppFlow.logMark;
import static cnc.cad.netmaster.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.CryptoUtil;

import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shared steps of the account tests (with AppFlow's waits, clicks and server log): codes, captcha
 * texts and mails read from the replacement server's log (stubs/server), and a user registered and
 * logged in through the app's own request classes.
 */
final class AccountFlow {
	/**
	 * The plain password of every registered test user; requests get it only after CryptoUtil
	 * encrypts it.
	 */
	static final String PASSWORD = "Passw0rd!";

	private AccountFlow() {
	}

	static String smsCode(long mark, String phone) {
		// The phone goes into the regex unquoted, which holds for the digits newPhone makes; group
		// 1 is the code's digits.
		return fromLog(mark, "\\[SMS to " + phone + "\\] \\S+ \\S+验证码 (\\d+)");
	}

	static String mailLink(long mark, String mail) {
		// The address is quoted because it contains dots; group 1 is the first http URL after it
		// on that line.
		return fromLog(mark, "\\[MAIL to " + Pattern.quote(mail) + "\\].* (http://\\S+)");
	}

	static String captchaText(long mark) {
		return fromLog(mark, "captcha \\w+ for \\S*: (\\d+)");
	}

	static String newPhone() {
		// Eleven digits starting with "13": nextInt returning 4521 gives "13000004521".
		return "13" + String.format("%09d", new Random().nextInt(1_000_000_000));
	}

	static String field(Activity a, int id) {
		return ((SmartEditText) a.findViewById(id)).getText();
	}

	/** Waits until the countdown timers started since `running` was taken (java.util.Timer's "Timer-" threads) have ended. */
	static void timersEnded(Set<Thread> running) {
		waitFor("the screen's timer to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !running.contains(t)));
	}

	/** Logs in through UserHelper with the captcha the server draws (read from its log). */
	static ApiResult<User> login(String name, String password) throws Exception {
		UserHelper helper = new UserHelper();
		// Taken before the captcha fetch, so the text read below is the one drawn for this
		// request.
		long mark = logMark();
		ApiResult<UserRequest.Captcha> captcha = helper.fetchCaptcha(null, 200, 80);
		User user = new User();
		user.setUserName(name);
		// The password is sent encrypted, as the app's own login does.
		user.setPassword(CryptoUtil.getInstance().encrypt(password));
		return helper.login(user, captchaText(mark), captcha.data.sessionId, true);
	}

	/** A new account registered with a server code, then logged in (stored and global). */
	static User loggedInUser() throws Exception {
		String phone = newPhone();
		UserRequest api = new UserRequest();
		long mark = logMark();
		// Code 1 is the server's success for both the code request and the registration.
		assertEquals(1, api.requestVerificationCode(phone).code);
		assertEquals(1, api.register(phone, CryptoUtil.getInstance().encrypt(PASSWORD), smsCode(mark, phone)).code);
		ApiResult<User> login = login(phone, PASSWORD);
		assertEquals(login.message, 1, login.code);
		return login.data;
	}
}
