/*
 * Lets the signed-in user change the password, or, when the launching intent's "type" extra is 2,
 * set a new one for the "userId" extra without giving the old one. onCreate reads the extras and
 * builds the views, and the title-bar finish button calls submit. submit validates the input,
 * encrypts each password with CryptoUtil and starts one of two AsyncTasks. Each task shows a
 * loading dialog, calls UserRequest off the UI thread, then dismisses the dialog and finishes the
 * activity whatever the outcome.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.CryptoUtil;
import cnc.cad.netmaster.utils.DensityUtils;

public class AccountPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Only the reset flow uses this; it is read from the "userId" extra and passed straight to the
	 * reset request.
	 */
	private String userId;
	/**
	 * Filled by ensureUser on ChangePasswordTask's background thread, then updated with the new
	 * encrypted password on success.
	 */
	private User user;

	private SmartEditText oldPasswordEdit;
	private SmartEditText newPasswordEdit;

	/**
	 * Created only when the intent is non-null; ChangePasswordTask uses it to store the new
	 * encrypted password in the local user table.
	 */
	private UserHelper userDbHelper;
	/**
	 * Read from the "type" extra with a default of 0, so any value other than 2 selects the
	 * change-password flow.
	 */
	private int type;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_password);

		Intent intent = getIntent();
		// With a null intent no listeners are attached and userDbHelper stays null, so neither
		// button responds.
		if (intent != null) {
			type = intent.getIntExtra("type", 0);
			userId = intent.getStringExtra("userId");
			userDbHelper = new UserHelper();
			initViews();
		}
	}

	private void initViews() {
		ImageButton backBtn = (ImageButton) findViewById(R.id.ib_title_back);
		backBtn.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		oldPasswordEdit = (SmartEditText) findViewById(R.id.et_old_password);
		newPasswordEdit = (SmartEditText) findViewById(R.id.et_new_password);
		TextView rightBtn = (TextView) findViewById(R.id.tv_title_right);
		rightBtn.setText(R.string.finish);
		rightBtn.setOnClickListener(this);
		// type 2: reset the password without the old one
		if (type == 2) {
			titleView.setText(R.string.password_reset);
			oldPasswordEdit.setVisibility(View.GONE);
			findViewById(R.id.view_old_password_divider).setVisibility(View.GONE);
			newPasswordEdit.setIconSrc(R.drawable.icon_password_selector);
			View divider = findViewById(R.id.view_new_password_divider);
			// With the old-password row hidden, the new-password divider and field get their own
			// margins: the divider 47 dp left and 12 dp top, the field 17 dp on each side and 12
			// dp top, each converted to pixels by DensityUtils.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) divider.getLayoutParams();
			param.setMargins(DensityUtils.dpToPx(47, globalApp), DensityUtils.dpToPx(12, globalApp), 0, 0);
			divider.setLayoutParams(param);
			LinearLayout.LayoutParams editParam = (LinearLayout.LayoutParams) newPasswordEdit.getLayoutParams();
			editParam.setMargins(DensityUtils.dpToPx(17, globalApp), DensityUtils.dpToPx(12, globalApp), DensityUtils.dpToPx(17, globalApp), 0);
			newPasswordEdit.setLayoutParams(editParam);
		} else {
			titleView.setText(R.string.change_password);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_title_back:
			finish();
			break;
		case R.id.tv_title_right:
			submit();
			break;

		default:
			break;
		}
	}

	/**
	 * Chooses the flow from type again, matching the layout that initViews picked.
	 */
	private void submit() {
		if (type == 2) {
			resetPassword();
		} else {
			changePassword();
		}
	}

	/**
	 * A password that fails CommonUtils.isValidPassword shows the password-rule dialog and sends
	 * nothing. Otherwise the encrypted value is the task's only parameter.
	 */
	private void resetPassword() {
		String password = newPasswordEdit.getText();
		if (!CommonUtils.isValidPassword(password)) {
			showMessageDialog(getResources().getString(R.string.prompt),
					getResources().getString(R.string.password_regular));
			return;
		}
		String newPassword = "";
		try {
			newPassword = CryptoUtil.getInstance().encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ResetPasswordTask().execute(newPassword);
	}

	/**
	 * The old password is only checked for being blank and the new one against isValidPassword;
	 * either failure stops before any request. Both are encrypted, old first, and passed in that
	 * order, which the task reads as params[0] and params[1].
	 */
	private void changePassword() {
		String password = oldPasswordEdit.getText();
		// Whitespace-only input counts as empty, but the untrimmed text is what gets encrypted.
		if ("".equals(password.trim())) {
			showLongToastById(R.string.password_no_empty);
			return;
		}
		String oldPassword = "";
		try {
			oldPassword = CryptoUtil.getInstance().encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same local is reused for the new password once the old one has been encrypted.
		password = newPasswordEdit.getText();
		if (!CommonUtils.isValidPassword(password)) {
			showMessageDialog(getResources().getString(R.string.prompt),
					getResources().getString(R.string.password_regular));
			return;
		}
		String newPassword = "";
		try {
			newPassword = CryptoUtil.getInstance().encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ChangePasswordTask().execute(oldPassword, newPassword);
	}

	/**
	 * 确认user有效,如果不存在，则从数据库重新获取并设置到globalApp中
	 */
	private boolean ensureUser() {
		user = globalApp.getCurrentUser();
		if (user == null) {
			UserHelper hp = new UserHelper();
			// Falls back to looking the user up by login name; false tells the task there is no
			// user to send the request for.
			user = hp.getUserByUsername(globalApp.getLoginName());
			if (user == null) {
				return false;
			}
			globalApp.setUser(user);
		}
		return true;
	}

	/**
	 * Takes the encrypted old and new passwords, in that order.
	 */
	class ChangePasswordTask extends AsyncTask<String, Void, ApiResult<String>> {

		Dialog loadingDialog;

		@Override
		protected ApiResult<String> doInBackground(String... params) {
			return changePassword(params);
		}

		@Override
		protected void onPostExecute(ApiResult<String> result) {
			handleResult(result);
		}

		protected ApiResult<String> changePassword(String... params) {
			ApiResult<String> apiResult;
			if (ensureUser()) {
				// Only a code of 1 counts as success. Then the new encrypted password is written
				// to the local user table, the in-memory user and globalApp, so all three agree.
				apiResult = new UserRequest().modifyPassword(user, params[0], params[1]);
				if (apiResult.code == 1) {
					ContentValues values = new ContentValues();
					values.put("password", params[1]);
					userDbHelper.updateUser(values, user.getUserId());
					user.setPassword(params[1]);
					globalApp.setUser(user);
				}
			} else {
				apiResult = new ApiResult<String>();
			}
			return apiResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A task instance is executed once, so this builds one dialog per submit.
			if (loadingDialog == null) {
				loadingDialog = createLoadingDialog(
						AccountPasswordActivity.this, "");
			}
			loadingDialog.show();
		}

		/**
		 * Runs on the UI thread and always finishes the activity. RESULT_ACCOUNT_UNBOUND and the
		 * server message are given only when the code is not 1.
		 */
		protected void handleResult(ApiResult<String> result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (result.code != 1) {
				setResult(AccountActivity.RESULT_ACCOUNT_UNBOUND);
				showLongToast(result.message);
			}
			finish();
		}
	}

	/**
	 * Takes only the encrypted new password and sends it with userId. Unlike ChangePasswordTask it
	 * writes no local storage and sets no result code.
	 */
	class ResetPasswordTask extends AsyncTask<String, Void, ApiResult<String>> {

		Dialog loadingDialog;

		@Override
		protected ApiResult<String> doInBackground(String... params) {
			return requestReset(params);
		}

		@Override
		protected void onPostExecute(ApiResult<String> result) {
			handleResult(result);
		}

		protected ApiResult<String> requestReset(String... params) {
			return new UserRequest().resetPassword(userId, params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingDialog == null) {
				loadingDialog = createLoadingDialog(AccountPasswordActivity.this, "");
			}
			loadingDialog.show();
		}

		protected void handleResult(ApiResult<String> result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// On failure the server message is toasted, but the activity still finishes, just as
			// on success.
			if (result.code != 1) {
				showLongToast(result.message);
			}
			finish();
		}
	}
}
