/*
 * Drives the account screens under Robolectric: registering with an SMS code, logging in with a
 * captcha, the automatic login on a later launch, and the field checks of both screens. Each test
 * builds its own activities and moves between them with the shared click, follow, type and
 * returnResult helpers. It uses waitFor wherever the screens wait on background work. Each logMark
 * is taken just before the action whose SMS code or captcha is read next, and that mark is passed
 * to the read. Tests that need an existing account get one from loggedInUser and clear the app's
 * current user before opening a screen.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AccountFlow.*;
import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.utils.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registering and logging in from Main's login entry, and the rules of the two screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void registersFromTheLoginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ll_login);
		LoginActivity login = follow(main, LoginActivity.class).get();
		click(login, R.id.tv_register);
		RegisterActivity register = follow(login, RegisterActivity.class).get();
		String phone = newPhone();
		type(register, R.id.phone_num_edit, phone);
		type(register, R.id.password_edit, PASSWORD);
		click(register, R.id.tv_title_right);
		// The mark is taken after the submit but before the confirm, so the code read by smsCode
		// is tied to the request the confirm sends.
		long mark = logMark();
		clickDialogButton(register.getString(R.string.confirm));
		String code = smsCode(mark, phone);
		// Step two appears only after the server answers, so the test waits for it before typing
		// the code.
		waitFor("code step", () -> register.findViewById(R.id.ll_reggister_step_two).getVisibility() == View.VISIBLE);
		// Resend stays disabled just after a code is sent, while its countdown runs.
		assertFalse("resend waits for the countdown", register.findViewById(R.id.ll_resend).isEnabled());
		type(register, R.id.verification_code_edit, code);
		click(register, R.id.tv_title_right);
		// A successful registration closes the screen, so isFinishing is the signal to poll.
		waitFor("registration", register::isFinishing);
		assertEquals(register.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
		// Handing the register result back to LoginActivity is what fills its phone field with the
		// new number.
		returnResult(register, login);
		assertEquals(phone, field(login, R.id.phone_num_edit));

		User stored = new UserHelper().getUserByUsername(phone);
		// The stored password is the encrypted text, so it is compared with the same plain
		// password encrypted through CryptoUtil.
		assertEquals(CryptoUtil.getInstance().encrypt(PASSWORD), stored.getPassword());
		// The stored token must still be accepted by autoLogin; the test expects code 1 from it.
		assertEquals(1, new UserRequest().autoLogin(stored.getUserId(), stored.getToken()).code);
	}

	@Test
	public void logsInFromMainAndAgainOnTheNextLaunch() throws Exception {
		User registered = loggedInUser();
		GlobalApp app = GlobalApp.getInstance();
		// Clearing the user makes Main show its login entry, as it does for a visitor.
		app.setUser(null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// LoginActivity fetches its captcha when it opens, so the mark must come before the click
		// that opens it.
		long mark = logMark();
		click(main, R.id.ll_login);
		LoginActivity login = follow(main, LoginActivity.class).get();
		String captcha = captchaText(mark);
		// The captcha text from the log is not enough on its own; the image must also be set,
		// which makes the background a BitmapDrawable.
		waitFor("captcha image", () -> login.findViewById(R.id.img_show).getBackground() instanceof BitmapDrawable);
		type(login, R.id.phone_num_edit, registered.getUserName());
		type(login, R.id.password_edit, PASSWORD);
		type(login, R.id.verify_edit, captcha);
		click(login, R.id.btn_login);
		waitFor("login", login::isFinishing);
		returnResult(login, main);
		assertEquals(registered.getNickname(), text(main, R.id.tv_head_username));
		User stored = new UserHelper().getUserByUserId(registered.getUserId());
		// Selecting by userid proves the login updated the registered row rather than adding a
		// second one.
		assertEquals("one row per user, updated by the login", 1,
				new UserHelper().queryUsers(" userid = ? ", new String[] {registered.getUserId()}).size());
		assertEquals(1, stored.getStatus());
		assertEquals(app.getCurrentUser().getToken(), stored.getToken());

		// the next launch: a new process reads the stored login name and logs in with the stored token
		app.setUser(null);
		// The user is cleared first, so after onCreate runs again only the stored login can bring
		// the nickname back.
		app.onCreate();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The automatic login runs in the background, so the header is polled until the nickname
		// shows.
		waitFor("auto-login", () -> registered.getNickname().equals(text(next, R.id.tv_head_username)));
		assertEquals(stored.getToken(), app.getCurrentUser().getToken());
	}

	@Test
	public void loginChecksItsFieldsAndTheServerAnswer() throws Exception {
		User registered = loggedInUser();
		GlobalApp.getInstance().setUser(null);
		// The mark comes before setup because the captcha fetch starts while the screen is
		// created.
		long mark = logMark();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String captcha = captchaText(mark);
		waitFor("captcha image", () -> login.findViewById(R.id.img_show).getBackground() instanceof BitmapDrawable);
		View button = login.findViewById(R.id.btn_login);
		// A name of two spaces still counts as typed text for the button, yet the click is refused
		// with user_name_no_empty, so the button's enabling ignores blanks that the click rejects.
		type(login, R.id.phone_num_edit, "  ");
		type(login, R.id.password_edit, "x");
		// The button stays disabled until all three fields hold text, and here the captcha is the
		// only one missing.
		assertFalse("no captcha typed yet", button.isEnabled());
		type(login, R.id.verify_edit, captcha);
		assertTrue(button.isEnabled());
		click(login, R.id.btn_login);
		// The empty-name rule is reported in a dialog, not a toast, so dialogText reads the latest
		// dialog.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(login.getString(R.string.user_name_no_empty)));

		type(login, R.id.phone_num_edit, registered.getUserName());
		type(login, R.id.password_edit, PASSWORD + "x");
		// A failed login fetches a new captcha, so a new mark is taken before the click and read
		// at the captchaText call below.
		mark = logMark();
		click(login, R.id.btn_login);
		waitFor("server answer", () -> ShadowToast.getTextOfLatestToast() != null);
		// The text checked is the server's own refusal, shown as a toast.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		captchaText(mark);   // a new captcha is fetched after a failure
		assertFalse(login.isFinishing());
		assertNull(GlobalApp.getInstance().getCurrentUser());
	}

	@Test
	public void registerChecksPhoneAndPassword() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// This 11-digit number fails the app's phone check, which is reported by toast before any
		// confirm dialog.
		type(register, R.id.phone_num_edit, "12345678901");
		type(register, R.id.password_edit, PASSWORD);
		click(register, R.id.tv_title_right);
		assertEquals(register.getString(R.string.phone_num_error), ShadowToast.getTextOfLatestToast());
		type(register, R.id.phone_num_edit, newPhone());
		// A valid number with this password fails the password rule, which is reported in a dialog
		// instead of a toast.
		type(register, R.id.password_edit, "password1");
		click(register, R.id.tv_title_right);
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(register.getString(R.string.password_regular)));

		// a number that is registered already: the server refuses to send a code, the screen closes
		User registered = loggedInUser();
		// The confirm dialog still appears for a number that is already registered; the refusal
		// comes only from the server after the confirm.
		type(register, R.id.phone_num_edit, registered.getPhone());
		type(register, R.id.password_edit, PASSWORD);
		click(register, R.id.tv_title_right);
		clickDialogButton(register.getString(R.string.confirm));
		waitFor("refusal", register::isFinishing);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
	}
}
