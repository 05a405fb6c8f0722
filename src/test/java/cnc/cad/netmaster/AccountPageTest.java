/*
 * Drives the account screens end to end with Robolectric against the replacement server. Each test
 * registers a new user, builds the screen, then types and clicks. Screens the account page starts
 * are followed, and their results handed back by hand. Most tests then check that the screen,
 * GlobalApp's current user, the local database row and the server agree. Tests that open screens
 * with countdowns take a snapshot of the running threads first and wait for the new timers to end,
 * so none outlives its test.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AccountFlow.*;
import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.CryptoUtil;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The account page's edits and the logout, against the server, for a user logged in beforehand. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

	@Test
	public void changesTheNickname() throws Exception {
		User user = loggedInUser();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, R.id.rl_account_name);
		// The edit screen opens already filled with the current nickname.
		AccountNameActivity name = follow(account, AccountNameActivity.class).get();
		assertEquals(user.getNickname(), field(name, R.id.et_nickname));
		type(name, R.id.et_nickname, "网速达人");
		click(name, R.id.tv_title_right);
		waitFor("saved", name::isFinishing);
		// The account screen's label is checked only after the name screen's result reaches it.
		returnResult(name, account);
		assertEquals("网速达人", text(account, R.id.tv_account_name));
		assertEquals("网速达人", GlobalApp.getInstance().getCurrentUser().getNickname());
		// The local user row and the server's copy must both hold the new name.
		assertEquals("网速达人", new UserHelper().getUserByUserId(user.getUserId()).getNickname());
		assertEquals("网速达人", new UserRequest().queryUserInfo(user.getUserId(), user.getToken()).data.getNickname());
	}

	@Test
	public void bindsAndVerifiesAnEmailAddress() throws Exception {
		User user = loggedInUser();
		String mail = "u" + user.getUserId() + "@example.com";
		ActivityController<AccountActivity> page = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity account = page.get();
		// Taken before the mail screen opens, so timersEnded waits only for the countdown that
		// screen starts.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		click(account, R.id.rl_account_email);
		ActivityController<AccountMailActivity> bindScreen = follow(account, AccountMailActivity.class);
		AccountMailActivity bind = bindScreen.get();
		type(bind, R.id.et_mail, mail);
		// Marked just before sending, so the link read from the log belongs to this mail.
		long mark = logMark();
		click(bind, R.id.btn_send_mail);
		String link = mailLink(mark, mail);
		waitFor("sent", () -> bind.getString(R.string.sent).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("sending again waits for the countdown", bind.findViewById(R.id.btn_send_mail).isEnabled());
		click(bind, R.id.ib_title_back);
		returnResult(bind, account);
		// The mail screen is taken through pause, stop and destroy, as leaving it would, before
		// its timer is waited on.
		bindScreen.pause().stop().destroy();
		timersEnded(running);
		String pending = account.getString(R.string.my_account_email) + "(" + account.getString(R.string.verifing) + ")";
		// Until the link is opened, the address shows as pending verification.
		waitFor("bound address", () -> pending.equals(text(account, R.id.tv_account_email_text)));
		assertEquals(mail, text(account, R.id.tv_account_email));

		// Opening the link does the user's part of verification; the server's page confirms the
		// binding.
		assertTrue(http(link, null).contains("邮箱绑定成功"));
		// The test expects the screen to read the status again on resume, which this pause and
		// resume brings about.
		page.pause().resume();
		String verified = account.getString(R.string.my_account_email) + "(" + account.getString(R.string.verified) + ")";
		waitFor("verified address", () -> verified.equals(text(account, R.id.tv_account_email_text)));
		// Email status 1 in the local row is the verified state the screen now shows.
		assertEquals(1, new UserHelper().getUserByUserId(user.getUserId()).getEmailStatus());
	}

	@Test
	public void bindsAnotherPhone() throws Exception {
		User user = loggedInUser();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		click(account, R.id.rl_account_phone);
		// The account page asks for confirmation before it opens the bind screen.
		clickDialogButton(account.getString(R.string.confirm));
		ActivityController<RegisterActivity> bindScreen = follow(account, RegisterActivity.class);
		RegisterActivity bind = bindScreen.get();
		// RegisterActivity serves for binding here, titled as the phone entry.
		assertEquals(bind.getString(R.string.my_account_phone), text(bind, R.id.tv_title));
		String phone = newPhone();
		type(bind, R.id.phone_num_edit, phone);
		click(bind, R.id.tv_title_right);
		// Marked before confirming the dialog, because that confirmation is what makes the server
		// send the code.
		long mark = logMark();
		clickDialogButton(bind.getString(R.string.confirm));
		type(bind, R.id.verification_code_edit, smsCode(mark, phone));
		waitFor("code step", () -> bind.findViewById(R.id.ll_reggister_step_two).isShown());
		click(bind, R.id.tv_title_right);
		waitFor("bound", bind::isFinishing);
		returnResult(bind, account);
		bindScreen.pause().stop().destroy();
		timersEnded(running);
		assertEquals(phone, text(account, R.id.tv_account_phone));
		assertEquals(phone, GlobalApp.getInstance().getCurrentUser().getPhone());
		assertEquals(phone, new UserHelper().getUserByUserId(user.getUserId()).getPhone());
		// The password is unchanged, so logging in with the new phone shows that the server moved
		// the account to it.
		assertEquals(1, login(phone, PASSWORD).code);
	}

	@Test
	public void changesThePassword() throws Exception {
		User user = loggedInUser();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, R.id.rl_account_password);
		AccountPasswordActivity change = follow(account, AccountPasswordActivity.class).get();
		type(change, R.id.et_old_password, PASSWORD);
		type(change, R.id.et_new_password, "N3w-secret");
		click(change, R.id.tv_title_right);
		waitFor("changed", change::isFinishing);
		// The password screen finishes with RESULT_CANCELED even on success, so no result is
		// handed back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
		// The global user now holds the new password in encrypted form.
		assertEquals(CryptoUtil.getInstance().encrypt("N3w-secret"), GlobalApp.getInstance().getCurrentUser().getPassword());
		// -1 is the login result when the old password is refused.
		assertEquals(-1, login(user.getUserName(), PASSWORD).code);
		assertEquals(1, login(user.getUserName(), "N3w-secret").code);

		// as in a new process: no cached user, the one stored for the login screen's last name is taken
		GlobalApp.getInstance().setUser(null);
		// commit() writes synchronously, so the screen built next already finds the name.
		app().getSharedPreferences("login", 0).edit().putString("login_name", user.getUserName()).commit();
		AccountPasswordActivity again = Robolectric.buildActivity(AccountPasswordActivity.class).setup().get();
		type(again, R.id.et_old_password, "N3w-secret");
		type(again, R.id.et_new_password, "N3w-secret2");
		click(again, R.id.tv_title_right);
		waitFor("changed again", again::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertEquals(1, login(user.getUserName(), "N3w-secret2").code);
	}

	@Test
	public void changesTheAvatarFromACameraPicture() throws Exception {
		User user = loggedInUser();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, R.id.im_account_photo);
		clickDialogButton(account.getString(R.string.take_photo));
		// A solid 320 by 240 picture answers the camera request in its "data" extra, the way a
		// camera app returns a thumbnail.
		Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 40, 40));
		answer(account, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		AvatarActivity crop = follow(account, AvatarActivity.class).get();
		click(crop, R.id.btn_clip);
		waitFor("upload", crop::isFinishing);
		assertEquals(crop.getString(R.string.change_photo_success), ShadowToast.getTextOfLatestToast());
		returnResult(crop, account);
		// The account screen shows the new avatar as a bitmap.
		assertTrue(((ImageView) account.findViewById(R.id.im_account_photo)).getDrawable() instanceof BitmapDrawable);

		String path = new UserHelper().getUserByUserId(user.getUserId()).getAvatarPath();
		// The avatar is kept as a local file, and the server returns it base64-encoded.
		assertTrue(new File(path).isFile());
		byte[] served = CommonUtils.decodeBase64(new UserRequest().downloadAvatar(user.getUserId()).data);
		assertEquals("the 186 px thumbnail of the clipped square", 186,
				BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
	}

	@Test
	public void logsOutFromMainsMenu() throws Exception {
		User user = loggedInUser();
		GlobalApp app = GlobalApp.getInstance();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu header shows the nickname while logged in, and the default header name once
		// logged out.
		assertEquals(user.getNickname(), text(main, R.id.tv_head_username));
		click(main, R.id.ll_slidemenu_logout);
		AccountActivity account = follow(main, AccountActivity.class).get();
		waitFor("logout", account::isFinishing);
		assertEquals(account.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		returnResult(account, main);
		assertEquals(main.getString(R.string.header_name), text(main, R.id.tv_head_username));
		assertNull(app.getCurrentUser());
		User stored = new UserHelper().getUserByUserId(user.getUserId());
		// Status 0 marks the stored user as logged out.
		assertEquals(0, stored.getStatus());

		// the server no longer takes the stored token: the next launch stays logged out
		assertEquals(-200, new UserHelper().refreshUser(stored).code);
		assertNull(app.getCurrentUser());
	}

	@Test
	public void aTokenTheServerRefusesEndsTheSession() throws Exception {
		User user = loggedInUser();
		// The test relies on the returned user being the app's current one, so the changed token
		// makes the screen's first server check fail.
		user.setToken("0123456789abcdef");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitFor("refusal", account::isFinishing);
		assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
		// The screen finishes with MainActivity's RESULT_LOGOUT; the global user is cleared and
		// the stored one marked logged out.
		assertEquals(MainActivity.RESULT_LOGOUT, shadowOf(account).getResultCode());
		assertNull(GlobalApp.getInstance().getCurrentUser());
		assertEquals(0, new UserHelper().getUserByUserId(user.getUserId()).getStatus());
	}
}
