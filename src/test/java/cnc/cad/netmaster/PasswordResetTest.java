/*
 * Runs the forgotten-password paths from LoginActivity against the test server: by SMS code, by a
 * mailed link, and the refusals along the way. forgotPassword opens the reset screen, sendCode
 * submits a number and confirms it, and codeStep reads the SMS code once the code step shows. Each
 * flow calls logMark before the request whose message it will read, so smsCode and mailLink take a
 * message sent after that point rather than an earlier one. Success is judged by logging in again
 * with the new password.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AccountFlow.*;
import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.request.UserRequest;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Resetting a forgotten password from the login screen, by phone and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

	/**
	 * A fresh LoginActivity each time; its forgotten-password link starts RegisterActivity, which
	 * follow builds.
	 */
	private static RegisterActivity forgotPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_forget_password);
		return follow(login, RegisterActivity.class).get();
	}

	/** Step one of the reset screen: the number, confirmed in the dialog. */
	private static void sendCode(RegisterActivity reset, String phone) {
		type(reset, R.id.phone_num_edit, phone);
		click(reset, R.id.tv_title_right);
		clickDialogButton(reset.getString(R.string.confirm));
	}

	/** The code that the server sent after mark, once the screen shows its code step. */
	private static String codeStep(RegisterActivity reset, long mark, String phone) {
		// The mark must be taken before sendCode, so the code found is the one this request sent.
		String code = smsCode(mark, phone);
		waitFor("code step", () -> reset.findViewById(R.id.ll_reggister_step_two).isShown());
		return code;
	}

	@Test
	public void resetsThePasswordByPhone() throws Exception {
		User user = loggedInUser();
		RegisterActivity reset = forgotPassword();
		long mark = logMark();
		sendCode(reset, user.getPhone());
		String code = codeStep(reset, mark, user.getPhone());
		type(reset, R.id.verification_code_edit, code);
		click(reset, R.id.tv_title_right);
		// An accepted code closes the reset screen and starts AccountPasswordActivity, which
		// follow then builds.
		waitFor("account found", reset::isFinishing);
		AccountPasswordActivity newPassword = follow(reset, AccountPasswordActivity.class).get();
		type(newPassword, R.id.et_new_password, "Res3t-by-sms");
		click(newPassword, R.id.tv_title_right);
		waitFor("reset", newPassword::isFinishing);
		// The token held from before the reset must be refused with -200, while a login with the
		// new password returns 1.
		assertEquals("a reset ends the old session", -200, new UserRequest().autoLogin(user.getUserId(), user.getToken()).code);
		assertEquals(1, login(user.getUserName(), "Res3t-by-sms").code);
	}

	@Test
	public void resetsThePasswordByMail() throws Exception {
		User user = loggedInUser();
		// Built from the user id, so the address differs for each user.
		String mail = "r" + user.getUserId() + "@example.com";
		long mark = logMark();
		// The binding sends its own mail; its link is opened so the address is in place before the
		// reset uses it.
		assertEquals(1, new UserRequest().bindEmail(user, mail).code);
		http(mailLink(mark, mail), null);

		RegisterActivity reset = forgotPassword();
		click(reset, R.id.tv_phone_unavailable);
		// Threads alive before the mail screen opens; timersEnded compares against this set after
		// the screen is destroyed, so threads the screen started, such as its countdown, are
		// checked to end.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		ActivityController<ResetByMailActivity> byMailScreen = follow(reset, ResetByMailActivity.class);
		ResetByMailActivity byMail = byMailScreen.get();
		type(byMail, R.id.et_mail, mail);
		// Marked again so that mailLink finds the reset mail rather than the binding mail from the
		// first mark.
		mark = logMark();
		click(byMail, R.id.btn_send_mail);
		String link = mailLink(mark, mail);
		waitFor("sent", () -> byMail.getString(R.string.sent).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("sending again waits for the countdown", byMail.findViewById(R.id.btn_send_mail).isEnabled());
		// The screen is destroyed while its countdown still runs, which is the case timersEnded
		// checks next.
		byMailScreen.pause().stop().destroy();
		timersEnded(running);

		// the user opens the mail's link and sets the new password on the page it shows
		Matcher form = Pattern.compile("action=\"([^\"]+)\"").matcher(http(link, null));
		assertTrue(form.find());
		// %21 is the URL encoding of '!', so the password set here is the Res3t!by-mail used to
		// log in next.
		assertTrue(http("http://api.nettest.example" + form.group(1), "password=Res3t%21by-mail").contains("密码已重置"));
		assertEquals(1, login(user.getUserName(), "Res3t!by-mail").code);
	}

	@Test
	public void anUnknownNumberIsOfferedRegistrationAndAWrongCodeIsRefused() throws Exception {
		RegisterActivity reset = forgotPassword();
		// A number that no account has, so the server offers registration instead of a code.
		String unknown = newPhone();
		sendCode(reset, unknown);
		waitFor("offer", () -> ShadowDialog.getLatestDialog() != null
				&& dialogText(ShadowDialog.getLatestDialog()).contains(reset.getString(R.string.unbind_phone_register)));
		clickDialogButton(reset.getString(R.string.register_text));
		RegisterActivity register = follow(reset, RegisterActivity.class).get();
		// The registration screen keeps the number already typed and switches its title to
		// registration.
		assertEquals(unknown, field(register, R.id.phone_num_edit));
		assertEquals(register.getString(R.string.register_title_msg), text(register, R.id.tv_title));

		User user = loggedInUser();
		RegisterActivity again = forgotPassword();
		long mark = logMark();
		sendCode(again, user.getPhone());
		String code = codeStep(again, mark, user.getPhone());
		// Types a code sure to differ from the real one: 000000, or 111111 when the sent code is
		// 000000.
		type(again, R.id.verification_code_edit, code.equals("000000") ? "111111" : "000000");
		click(again, R.id.tv_title_right);
		waitFor("refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the screen open at the code step.
		assertFalse(again.isFinishing());
	}
}
