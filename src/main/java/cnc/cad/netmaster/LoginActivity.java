/*
 * Shows a login form with user name, password and captcha fields, and signs the user in through
 * UserHelper. After the first layout, a CaptchaTask fetches a captcha image sized to its view and
 * stores the returned session id in captchaToken. Both checkInput and LoginTask need that token
 * before a login can be sent. LoginTask reads the fields on the UI thread, encrypts the password
 * and calls the service in the background. It then clears the token, so each captcha is used once.
 * On success it stores the name and finishes; on failure it shows the message and fetches a new
 * captcha.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.CryptoUtil;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The User passed through "loginUser" carries the user name in its userName field and the
	 * password in its password field. onSaveInstanceState, fillFields and LoginTask.doLogin must
	 * keep this same pairing.
	 */
	private static final String TAG = "LoginActivity";

	/**
	 * Request code used when opening registration; onActivityResult fills the name only when this
	 * code comes back with RESULT_REGISTERED.
	 */
	public static final int REQUEST_REGISTER = 17;

	public static final int RESULT_REGISTERED = 18;

	private Button loginButton;

	/**
	 * Restored from the "loginUser" entry of the saved state; it stays null on a fresh start, so
	 * fillFields then changes nothing.
	 */
	private User user;

	private ImageView avatarView;

	private SmartEditText userNameEdit;// 用户名输入框

	private SmartEditText passwordEdit;// 密码输入框

	private SharedPreferences preferences;

	private TextView captchaImage;// 验证码图片

	private SmartEditText captchaEdit;// 验证码输入框

	private UserHelper service;

	/**
	 * Width and height of the captcha view, read after the first layout pass and sent to
	 * fetchCaptcha; both are 0 before layout.
	 */
	private int captchaWidth;

	private int captchaHeight;

	// 验证码token
	private volatile String captchaToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The bundle is non-null only when the activity is being recreated.
		if (null != savedInstanceState) {
			user = savedInstanceState.getParcelable("loginUser");
		}
		service = new UserHelper();
		initViews();
	}

	private void initViews() {
		// 注册
		TextView tv_register = (TextView) findViewById(R.id.tv_register);
		tv_register.setOnClickListener(this);
		// 忘记密码
		TextView tv_forget = (TextView) findViewById(R.id.tv_forget_password);
		tv_forget.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		// 取消
		Button cancelbtn = (Button) findViewById(R.id.btn_cancel);
		cancelbtn.setOnClickListener(this);
		captchaEdit = (SmartEditText) findViewById(R.id.verify_edit);
		captchaImage = (TextView) findViewById(R.id.img_show);
		avatarView = (ImageView) findViewById(R.id.ib_avatar);
		userNameEdit = (SmartEditText) findViewById(R.id.phone_num_edit);
		passwordEdit = (SmartEditText) findViewById(R.id.password_edit);

		preferences = globalApp.getSharedPreferences("login", MODE_PRIVATE);
		// The saved name is set first; fillFields then overwrites it with the restored name, if
		// any, so restored state wins over the stored preference.
		userNameEdit.setText(preferences.getString("login_name", ""));
		fillFields();

		userNameEdit.setLinstener(new SmartEditText.TextChangeListener() {

			@Override
			public void onTextChange(String text) {
				// Each of the three listeners enables the button only when its own field and the
				// other two are non-empty, and disables it when its own field becomes empty.
				// Together they keep the button tied to all three fields.
				if (text != null && !text.equals("")) {
					if (passwordEdit.getText() != null
							&& !passwordEdit.getText().equals("")
							&& captchaEdit.getText() != null
							&& !captchaEdit.getText().equals("")) {
						loginButton.setEnabled(true);
					}

				} else {
					loginButton.setEnabled(false);
				}

			}
		});

		passwordEdit.setLinstener(new SmartEditText.TextChangeListener() {

			@Override
			public void onTextChange(String text) {
				if (text != null && !text.equals("")) {
					if (userNameEdit.getText() != null
							&& !userNameEdit.getText().equals("")
							&& captchaEdit.getText() != null
							&& !captchaEdit.getText().equals("")) {
						loginButton.setEnabled(true);
					}

				} else {
					loginButton.setEnabled(false);
				}

			}
		});

		captchaEdit.setLinstener(new SmartEditText.TextChangeListener() {

			@Override
			public void onTextChange(String text) {
				if (text != null && !text.equals("")) {
					if (userNameEdit.getText() != null
							&& !userNameEdit.getText().equals("")
							&& passwordEdit.getText() != null
							&& !passwordEdit.getText().equals("")) {
						loginButton.setEnabled(true);
					}
				} else {
					loginButton.setEnabled(false);
				}
			}
		});

		// When the password field gains focus, the avatar is loaded from the image path held in
		// the matching local user's avatarPath. It falls back to the default icon when there is no
		// such user or no path.
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String userName = userNameEdit.getText();
					// With an empty name the avatar is left as it is.
					if (userName != null && !userName.equals("")) {
						UserHelper userHelper = new UserHelper();
						User user = userHelper.findUserByUsername(userName);
						if (user != null && user.getAvatarPath() != null
								&& !user.getAvatarPath().equals("")) {
							String path = user.getAvatarPath();
							Bitmap out = BitmapFactory.decodeFile(path);
							avatarView.setImageBitmap(BitmapUtils
									.toRoundedCorners(out));
						} else {
							avatarView.setImageResource(R.drawable.user);
						}
					}
				}
			}
		});

		captchaImage.setOnClickListener(this);
		captchaEdit.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on its first call, so the sizes are read and
						// the captcha is fetched once, not on every later relayout.
						captchaEdit.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						captchaHeight = captchaImage.getHeight();
						captchaWidth = captchaImage.getWidth();
						new CaptchaTask().execute();
					}
				});
	}

	/**
	 * Fills the two fields from the restored User, following the field pairing noted
	 * above. Null fields leave the current text unchanged.
	 */
	private void fillFields() {
		if (null != user) {
			if (null != user.getUserName()) {
				userNameEdit.setText(user.getUserName());
			}
			if (null != user.getPassword()) {
				passwordEdit.setText(user.getPassword());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_REGISTER == requestCode
				&& RESULT_REGISTERED == resultCode) {
			// The extra is read only for this request and result pair, so data is only used after
			// a successful registration.
			userNameEdit.setText(data.getStringExtra("userName"));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.tv_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, REQUEST_REGISTER);
			break;
		case R.id.tv_forget_password:
			// Forgot password reuses the registration screen in unbind mode and expects no result
			// back.
			Intent intent1 = new Intent(this, RegisterActivity.class);
			intent1.putExtra("type", RegisterActivity.TYPE_UNBIND);
			startActivity(intent1);
			break;
		case R.id.img_show:
			new CaptchaTask().execute();
			break;
		case R.id.btn_login:
			// LoginTask starts only after every check passes, which includes having a captcha
			// token.
			if (checkInput()) {
				new LoginTask().execute();
			}
			break;

		}
	}

	/**
	 * Checks run in order: name (trimmed, so "  " counts as empty), password (not trimmed),
	 * captcha text, then captcha token. Only the first failure is shown in a dialog, and false is
	 * returned. An empty token means no captcha has loaded yet, or the last one was used by an
	 * earlier attempt.
	 */
	private boolean checkInput() {
		boolean pass = false;
		String userName = userNameEdit.getText();
		if (userName == null || userName.trim().equals("")) {
			showMessageDialogById(R.string.prompt, R.string.user_name_no_empty);
		} else {
			String password = passwordEdit.getText();
			if (password == null || password.equals("")) {
				showMessageDialogById(R.string.prompt,
						R.string.password_no_empty);
			} else {
				if (TextUtils.isEmpty(captchaEdit.getText())) {
					showMessageDialogById(R.string.prompt,
							R.string.captcha_no_empty);
				} else if (TextUtils.isEmpty(captchaToken)) {
					showMessageDialogById(R.string.prompt,
							R.string.captcha_invalid);
				} else {
					pass = true;
				}
			}
		}
		return pass;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The name and the plain typed password are stored following the field pairing described
		// at the top of the class.
		User save = new User();
		save.setUserName(userNameEdit.getText());
		save.setPassword(passwordEdit.getText());
		outState.putParcelable("loginUser", save);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate with the same bundle, so fillFields runs a second time with the
		// same values.
		user = savedInstanceState.getParcelable("loginUser");
		fillFields();
	}
	/**
	 * Fields are copied on the UI thread in onPreExecute, the request runs in doInBackground, and
	 * the result is handled back on the UI thread.
	 */
	class LoginTask extends AsyncTask<Void, Void, ApiResult<User>> {
		Dialog progressDialog;
		UserRequest.Captcha captchaInfo;
		String userName;
		String password;
		private String captchaCode;
		/**
		 * This shadows the activity's captchaToken, so the request keeps the token copied in
		 * onPreExecute even if a new captcha arrives meanwhile.
		 */
		private String captchaToken;



		@Override
		protected ApiResult<User> doInBackground(Void... params) {
			return doLogin(params);
		}

		@Override
		protected void onPostExecute(ApiResult<User> result) {
			handleResult(result);
		}

		protected ApiResult<User> doLogin(Void ... params) {
			User user = new User();
			user.setUserName(userName);
			user.setPassword(password);
			// The password sent here is the encrypted form set in onPreExecute, not the typed
			// text.
			return service.login(user, captchaCode, captchaToken, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				String msg = getResources().getString(R.string.logining);
				progressDialog = createLoadingDialog(LoginActivity.this, msg);
			}
			progressDialog.show();

			userName = userNameEdit.getText();
			captchaCode = captchaEdit.getText().trim();
			// The token is taken here, before the background work starts, because CaptchaTask may
			// replace the outer field at any time.
			captchaToken = LoginActivity.this.captchaToken;
			// If encryption throws, the stack trace is printed and password stays null for this
			// request.
			try {
				password = CryptoUtil.getInstance().encrypt(
						passwordEdit.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void handleResult(ApiResult<User> result) {
			super.onPostExecute(result);

			progressDialog.dismiss();

			// The token is cleared whatever the outcome, so checkInput blocks a second login until
			// a new captcha sets it again.
			LoginActivity.this.captchaToken = null;
			// Code 1 is success. It saves the user name for the next launch and finishes with
			// RESULT_LOGIN_OK.
			if (result.code == 1) {
				LoginActivity.this.setResult(MainActivity.RESULT_LOGIN_OK);
				// save user's data
				SharedPreferences.Editor editor = LoginActivity.this.preferences
						.edit();
				editor.putString("login_name", userName);
				editor.apply(); // apply to save in background
				LoginActivity.this.finish();
			} else {
				showShortToast(result.message);
				// A failed attempt loads a new captcha, because the old token was just cleared.
				new CaptchaTask().execute();
			}
		}
	}

	/**
	 * The session key is read on the UI thread, the image is fetched in the background at the
	 * measured view size, and the result is decoded and shown on the UI thread.
	 */
	class CaptchaTask extends AsyncTask<Void, Void, ApiResult<UserRequest.Captcha>> {
		private String sessionId;

		@Override
		protected ApiResult<UserRequest.Captcha> doInBackground(Void... params) {
			return fetchCaptcha(params);
		}

		@Override
		protected void onPostExecute(ApiResult<UserRequest.Captcha> result) {
			showCaptcha(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sessionId = GlobalApp.getInstance().getSessionKey();
		}

		protected ApiResult<UserRequest.Captcha> fetchCaptcha(Void... params) {
			return service.fetchCaptcha(sessionId, captchaWidth, captchaHeight);
		}

		protected void showCaptcha(ApiResult<UserRequest.Captcha> result) {
			super.onPostExecute(result);
			// With no data, no image or no session id, the view shows a tap prompt and the
			// previous token is left unchanged.
			if (result.data == null || TextUtils.isEmpty(result.data.captchaImg) || TextUtils.isEmpty(result.data.sessionId)) {
				captchaImage.setText("点击获取");
			} else {
				// The prompt text is cleared so it is not drawn over the new captcha image.
				if (null != captchaImage.getText()
						&& !captchaImage.getText().equals("")) {
					captchaImage.setText("");
				}
				// captchaImg is Base64 text; it is decoded to bytes and then into a Bitmap used as
				// the view background.
				byte[] image = CommonUtils.decodeBase64(result.data.captchaImg);
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				captchaImage.setBackgroundDrawable(drawable);
				// The server's session id becomes the token sent with the next login.
				LoginActivity.this.captchaToken = result.data.sessionId;
			}
		}
	}
}
