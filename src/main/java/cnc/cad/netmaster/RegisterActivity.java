/*
 * Runs a two-step phone flow in one of three modes chosen by the "type" extra: registering a new
 * account (0), binding a phone to the signed-in account (1), or verifying a bound phone before
 * opening the password screen (2). Step one validates the phone (and, when registering, the
 * password), asks for confirmation when the number is new, and then SendCodeTask requests a code
 * for the mode and switches the screen to step two. Step two sends the entered code through
 * RegisterTask, BindPhoneTask or VerifyCodeTask, each of which ends by setting a result and
 * finishing or by starting another screen. The fields step, phone, password, verificationCode and
 * countdownSeconds are shared by the click handlers, the background tasks and a 60-second resend
 * countdown driven by a Timer and a Handler.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.CryptoUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the back button, the title-bar next/finish button, the resend
 * area, the agreement text and the phone-unavailable link, dispatching on the view id in onClick.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "type" intent extra; any other value, including the default 0, selects
     * registration.
     */
    public static final int TYPE_BIND = 1;
    public static final int TYPE_UNBIND = 2;
    /**
     * Values of step; each submit method branches on it, and only SendCodeTask and goBack change
     * it.
     */
    private static final int STEP_PHONE = 1;
    private static final int STEP_CODE = 2;

    /**
     * The only message what-value CountdownHandler acts on; any other is ignored.
     */
    private static final int MSG_COUNTDOWN = 17;

    private TextView titleRightView;
    private SmartEditText phoneNumEdit;
    private SmartEditText passwordEdit;
    private LinearLayout stepOneLayout;
    private LinearLayout stepTwoLayout;
    private SmartEditText verificationCodeEdit;
    private TextView phoneNumView;
    private LinearLayout resendLayout;
    private TextView secondView;
    private TextView titleView;
    /**
     * Starts at step one so the phone (and password) layout is what the first submit validates.
     */
    private int step = STEP_PHONE;

    private UserHelper userStore;

    /**
     * Seconds left before another code may be sent; 0 means no countdown is running. It is written
     * by the timer thread and read by the UI thread and by SendCodeTask.
     */
    private int countdownSeconds = 0;

    private User user;
    private String phone;
    private String password;
    private String verificationCode;
    /**
     * Last phone shown in the confirmation dialog; resubmitting the same number skips the dialog
     * and goes straight to SendCodeTask.
     */
    private String lastPhoneNum = "";

    /**
     * Created when the activity object is built, so it handles countdown messages on the main
     * thread and may touch views; the weak reference lets the activity be collected.
     */
    private final CountdownHandler handler = new CountdownHandler(this);
    /**
     * One timer per activity; it is cancelled in onDestroy, after which it cannot schedule again.
     */
    private final Timer timer = new Timer();

    private int type; // 1 手机号绑定，2 手机号解绑，默认是0

    /**
     * Opens the first agreement page in whatever app handles ACTION_VIEW for the web address; used
     * through LinkSpan on the agreement text.
     */
    private View.OnClickListener protocolListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("https://www.vendor.example/protocol.action?id=1");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    };

    /**
     * Same as protocolListener but for the privacy policy page, bound to the second span of the
     * agreement text.
     */
    private View.OnClickListener privacyProtocolListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("https://www.vendor.example/protocol.action?id=2");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    };

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        // Setup, including userStore, imm and the view fields, happens only when an intent is
        // present; the other methods use these fields without null checks.
        if (getIntent() != null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            userStore = new UserHelper();
            type = getIntent().getIntExtra("type", 0);// 0[默认是注册此处]，1 手机号绑定，2 手机号解绑
            initViews();
        }
    }

    /**
     * Wires views and shapes step one by mode: bind and unbind hide the password field, bind shows
     * a red warning, unbind offers a phone-unavailable link, and registration shows clickable
     * agreement links.
     */
    private void initViews() {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);

        titleRightView = (TextView) findViewById(R.id.tv_title_right);

        titleRightView.setText(R.string.next_step);
        titleRightView.setOnClickListener(this);
        titleRightView.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tv_title);
        updateTitle();

        stepOneLayout = (LinearLayout) findViewById(R.id.ll_reggister_step_one);
        stepTwoLayout = (LinearLayout) findViewById(R.id.ll_reggister_step_two);
        stepTwoLayout.setVisibility(View.GONE);

        phoneNumEdit = (SmartEditText) findViewById(R.id.phone_num_edit);
        // A "phone" extra pre-fills the number; showUnbindDialog passes it when restarting this
        // screen in registration mode.
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            phoneNumEdit.setText(phone);
        }

        passwordEdit = (SmartEditText) findViewById(R.id.password_edit);

        verificationCodeEdit = (SmartEditText) findViewById(R.id.verification_code_edit);

        phoneNumView = (TextView) findViewById(R.id.tv_phone_num);

        resendLayout = (LinearLayout) findViewById(R.id.ll_resend);
        resendLayout.setOnClickListener(this);

        secondView = (TextView) findViewById(R.id.tv_second);

        // 若进行绑定手机号码，没有密码框
        TextView agreementTv = (TextView) findViewById(R.id.tv_agree_agreement);
        if (type == TYPE_BIND) {
            //取消使用密码，显示提醒。
            passwordEdit.setVisibility(View.GONE);
            findViewById(R.id.view_password_divider).setVisibility(View.GONE);
            findViewById(R.id.tv_password_safe).setVisibility(View.GONE);

            // The warning string is wrapped in a font tag and parsed as HTML so it shows in red.
            agreementTv.setText(Html.fromHtml("<font color=\"" + "#FF0000" + "\">" + getStringById(R.string.bind_phone_alert) + "</font>"));
        } else if (type == TYPE_UNBIND) {
            // 传递参数为2，没有密码框
            passwordEdit.setVisibility(View.GONE);
            findViewById(R.id.view_password_divider).setVisibility(View.GONE);
            findViewById(R.id.tv_password_safe).setVisibility(View.GONE);
            agreementTv.setVisibility(View.GONE);

            // 手机不可用的按钮，可见
            TextView phoneUnavailableView = (TextView) findViewById(R.id.tv_phone_unavailable);
            phoneUnavailableView.setVisibility(View.VISIBLE);
            phoneUnavailableView.setOnClickListener(this);
        } else {
            String protocolName = getStringById(R.string.net_master_agreement);
            String protocolPrivacyName = getStringById(R.string.privacy_policy);
            String agreementText = getStringById(R.string.agree_agreement) + protocolName + getStringById(R.string.and) + protocolPrivacyName;

            agreementTv.setOnClickListener(this);
            // The span offsets are fixed numbers, so they line up only when agree_agreement is 7
            // characters and the "and" string is 1 character: with a 4-character protocolName the
            // first link covers 7..11 and the second starts at 12.
            SpannableString spanStr = new SpannableString(agreementText);
            // 协议名称设为可点击的链接
            spanStr.setSpan(new LinkSpan(protocolListener), 7, 7 + protocolName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new LinkSpan(privacyProtocolListener), 7 + protocolName.length() + 1, 7 + protocolName.length() + 1 + protocolPrivacyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            agreementTv.setText(spanStr);
            agreementTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Forwards a span click to a View.OnClickListener and draws the link in the span_str color
     * without underline.
     */
    class LinkSpan extends ClickableSpan {
        private final View.OnClickListener listener;

        public LinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.span_str));
            // 不显示下划线
            ds.setUnderlineText(false);
        }
    }

    /**
     * Shared by initViews and goBack so step one always shows the mode's title; SendCodeTask
     * replaces it with the code-entry title on step two.
     */
    private void updateTitle() {
        if (type == TYPE_BIND) {
            // 若传递参数为1，即是绑定手机号
            titleView.setText(R.string.my_account_phone);

        } else if (type == TYPE_UNBIND) {
            // 若传递参数为2，显示手机号信息
            titleView.setText(R.string.phone_info);

        } else {
            titleView.setText(R.string.register_title_msg);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        // Resend is ignored while countdownSeconds is above 0; the resend area is also disabled
        // during that time.
        switch (view.getId()) {
            case R.id.ll_resend:
                // 重新获取验证码
                if (countdownSeconds == 0) {
                    new SendCodeTask().execute();
                }
                break;

            case R.id.ib_title_back:
                // 返回
                goBack();
                break;

            case R.id.tv_title_right:
                // 下一步/完成提交步骤
                submitStep();
                break;

            case R.id.tv_phone_unavailable:
                // 手机不可用
                startActivity(new Intent(this, ResetByMailActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 提交步骤
     */
    private void submitStep() {
        // Each mode has its own submit method; all three share the rule that step one leads to
        // checkPhone and step two sends the code with the mode's task.
        if (type == TYPE_BIND) {
            // 手机号绑定
            submitBindStep();
        } else if (type == TYPE_UNBIND) {
            // 手机号解绑
            submitUnbindStep();
        } else {
            // 注册
            submitRegisterStep();
        }
    }

    /**
     * 提交手机号解绑步骤
     */
    private void submitUnbindStep() {
        // In unbind mode step one only checks the phone format; the server call happens in
        // SendCodeTask, which may show showUnbindDialog when the number is not bound.
        if (STEP_PHONE == step) { // 第一步
            // 手机号输入框
            String phoneStr = phoneNumEdit.getText();
            if (!CommonUtils.isPhoneNumber(phoneStr)) {
                // 手机号格式不正确
                showShortToastById(R.string.phone_num_error);
            } else {
                checkPhone(phoneStr);
            }
        } else if (STEP_CODE == step) { // 第二步
            String verificationCodeStr = verificationCodeEdit.getText();
            if (verificationCodeStr == null || verificationCodeStr.equals("")) {
                // 验证码为空
                showShortToastById(R.string.verification_code_is_empty);
            } else {
                // 输入验证码不为空
                verificationCode = verificationCodeStr;
                // The code is stored in a field first because the task reads phone and
                // verificationCode from the activity on its background thread.
                new VerifyCodeTask().execute();
            }
        }
    }

    /**
     * 提交手机号绑定步骤
     */
    private void submitBindStep() {
        if (STEP_PHONE == step) { // 第一步
            // 手机号输入框
            String phoneStr = phoneNumEdit.getText();
            if (!CommonUtils.isPhoneNumber(phoneStr)) {
                // 手机号格式不正确
                showShortToastById(R.string.phone_num_error);
            } else {
                checkPhone(phoneStr);
            }
        } else if (STEP_CODE == step) { // 第二步
            String verificationCodeStr = verificationCodeEdit.getText();
            if (verificationCodeStr == null || verificationCodeStr.equals("")) {
                // 验证码为空
                showShortToastById(R.string.verification_code_is_empty);
            } else {
                // 验证码不为空
                verificationCode = verificationCodeStr;
                // BindPhoneTask needs a signed-in user; it reads it through loadCurrentUser in the
                // background.
                new BindPhoneTask().execute();
            }
        }
    }

    /**
     * 提交注册步骤
     */
    private void submitRegisterStep() {
        // Only registration trims the phone text and requires a password; the checks run in order,
        // so a bad phone is reported before an empty or invalid password.
        if (STEP_PHONE == step) { // 第一步
            // 手机号输入框
            String phoneStr = phoneNumEdit.getText().trim();
            // 密码输入框
            String passwordStr = passwordEdit.getText();
            if (!CommonUtils.isPhoneNumber(phoneStr)) {
                // 手机号格式不正确
                showShortToastById(R.string.phone_num_error);
            } else if (passwordStr.isEmpty()) {
                showShortToastById(R.string.password_no_empty);
            } else if (!CommonUtils.isValidPassword(passwordStr)) {
                // 密码不合法
                showMessageDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.password_regular));
            } else {
                // 对密码进行加密
                try {
                    // 加密后的密码
                    password = CryptoUtil.getInstance().encrypt(passwordStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    password = passwordStr;
                }
                // The password is prepared before checkPhone because RegisterTask later sends the
                // stored field, not the edit text.
                checkPhone(phoneStr);
            }
        } else if (STEP_CODE == step) { // 第二步
            String verificationCodeStr = verificationCodeEdit.getText();
            if (verificationCodeStr == null || verificationCodeStr.equals("")) {
                // 验证码为空
                showShortToastById(R.string.verification_code_is_empty);
            } else {
                // 验证码不为空
                verificationCode = verificationCodeStr;
                new RegisterTask().execute();
            }
        }
    }

    /**
     * 检查手机号码
     */
    private void checkPhone(String phoneStr) {
        // Stores the number for SendCodeTask, the dialogs and the later verify, bind or register
        // request.
        phone = phoneStr;
        // 请求发送验证码
        if (!phone.equals(lastPhoneNum)) {
            // A different number cannot get a code while the countdown runs, so it is refused with
            // a long toast instead of a dialog.
            if (countdownSeconds != 0) {
                Toast.makeText(this, R.string.can_not_send_verification_code, Toast.LENGTH_LONG).show();
            } else {
                showConfirmPhoneDialog();
                // Recorded as soon as the dialog opens, even if the user then chooses to change
                // the number.
                lastPhoneNum = phone;
            }
        } else {
            // 和前一次填写的手机号一致，直接转去发验证码的界面
            new SendCodeTask().execute();
        }
    }

    /**
     * Unbind-mode step two: sends phone and code, and on code 1 opens the password screen with the
     * returned user id and type 2 and closes this screen.
     */
    class VerifyCodeTask extends AsyncTask<Void, Object, ApiResult<String>> {

        Dialog progressDialog;

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            return requestVerify(params);
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            handleResult(result);
        }

        protected ApiResult<String> requestVerify(Void... params) {
            // Runs on the background thread; phone and verificationCode were set on the UI thread
            // before execute.
            return new UserRequest().getResetAccountUid(phone, verificationCode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(RegisterActivity.this, "");
            }
            progressDialog.show();
        }

        protected void handleResult(ApiResult<String> result) {
            super.onPostExecute(result);
            if (result.code == 1) {
                // 去重置新密码页面
                Intent intent = new Intent(RegisterActivity.this, AccountPasswordActivity.class);
                // A missing user id is passed as an empty string rather than null.
                intent.putExtra("userId", result.data == null ? "" : result.data);
                intent.putExtra("type", 2);
                startActivity(intent);
                finish();

            } else {
                // 弹窗提示
                showShortToast(result.message);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Sends the verification code for the current mode and, on success, moves the screen to step
     * two and starts the countdown.
     */
    class SendCodeTask extends AsyncTask<Void, Object, ApiResult<String>> {

        Dialog progressDialog;
        /**
         * Created in onPreExecute, which runs before doInBackground, so requestSendCode can use
         * it.
         */
        UserRequest api;

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            return requestSendCode(params);
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            handleResult(result);
        }

        protected ApiResult<String> requestSendCode(Void... params) {
            ApiResult<String> result = new ApiResult<String>();
            // If a countdown is already running, no request is made and a fresh result with code 1
            // is returned, so the screen still moves to step two.
            if (countdownSeconds == 0) {
                if (type == TYPE_BIND) {
                    // 获取绑定手机号验证码
                    if (loadCurrentUser()) {
                        // Bind mode needs the signed-in user for the request; if none can be
                        // loaded, the fresh ApiResult is returned unchanged.
                        result = api.requestBindVerificationCode(user, phone);
                    }
                } else if (type == TYPE_UNBIND) {
                    result = api.requestResetVerificationCode(phone);
                } else {
                    // 获取注册的验证码
                    result = api.requestVerificationCode(phone);
                }
            } else {
                // 倒计时未结束，不重新发送，直接视为成功
                result.code = 1;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(RegisterActivity.this, getResources().getString(R.string.sending_verification_code));
            }
            // The loading dialog appears only when a real request will be sent.
            if (countdownSeconds == 0) {
                progressDialog.show();
            }
            api = new UserRequest();
        }

        protected void handleResult(ApiResult<String> result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Code 1 shows step two for every mode; code -1 has its own meaning only in unbind
            // mode, and any other failure shows the message and closes the screen.
            if (result.code == 1) {
                // 转到验证码填写的界面
                step = STEP_CODE;
                stepOneLayout.setVisibility(View.GONE);
                stepTwoLayout.setVisibility(View.VISIBLE);
                titleRightView.setText(R.string.finish);
                titleView.setText(R.string.register_title_code);
                // The number is shown with a fixed prefix and formatted by
                // CommonUtils.formatPhoneNumber.
                phoneNumView.setText("+86 " + CommonUtils.formatPhoneNumber(phone));

                // 开始倒计时
                if (countdownSeconds == 0) {
                    // Guarded so a resubmitted phone during a running countdown does not restart
                    // it from 60.
                    startCountdown();
                }
            } else if (result.code == -1 && type == TYPE_UNBIND) {
                // 此手机号未被绑定
                showUnbindDialog();
            } else {
                // 弹窗提示
                showShortToast(result.message);
                finish();
            }
        }
    }


    /**
     * Registration step two: sends phone, prepared password and code, saves any returned user to
     * the local store, and on code 1 returns the user name to the caller.
     */
    class RegisterTask extends AsyncTask<Void, Object, ApiResult<User>> {

        Dialog progressDialog;

        @Override
        protected ApiResult<User> doInBackground(Void... params) {
            return requestRegister(params);
        }

        @Override
        protected void onPostExecute(ApiResult<User> result) {
            handleResult(result);
        }

        protected ApiResult<User> requestRegister(Void... params) {
            UserRequest api = new UserRequest();
            ApiResult<User> result = api.register(phone, password, verificationCode);
            User newUser = result.data;
            if (newUser != null) {
                // The save runs on the background thread and depends only on data being non-null,
                // not on the result code.
                userStore.saveUser(newUser); // 将注册信息写入数据库
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(RegisterActivity.this, "");
            }
            progressDialog.show();
        }

        protected void handleResult(ApiResult<User> result) {
            super.onPostExecute(result);

            if (result.code == 1) {
                showShortToastById(R.string.register_ok);
                Intent intent = new Intent();
                // A null user yields an empty user name so the extra is always a string.
                intent.putExtra("userName", result.data == null ? "" : result.data.getUserName());
                // RESULT_REGISTERED goes back to the caller on successful registration.
                setResult(LoginActivity.RESULT_REGISTERED, intent);
                finish();

            } else {
                // 弹窗提示
                showShortToast(result.message);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Bind-mode step two: sends user id, token, phone and code as an options map; on code 1 it
     * writes the new phone to the local store, the user object and the app-wide user.
     */
    class BindPhoneTask extends AsyncTask<Void, Object, ApiResult<String>> {

        Dialog progressDialog;

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            return requestBindPhone(params);
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            handleResult(result);
        }

        protected ApiResult<String> requestBindPhone(Void... params) {
            ApiResult<String> result;
            HashMap<String, Object> options = new HashMap<String, Object>();
            // Without a current user no request is made and an empty ApiResult is returned for
            // handleResult.
            if (loadCurrentUser()) {
                options.put("userId", user.getUserId());
                options.put("token", user.getToken());
                options.put("phone", phone);
                options.put("checkCode", verificationCode);
                UserRequest api = new UserRequest();
                result = api.modifyUserInfo(options);
                if (result.code == 1) { // 修改成功
                    ContentValues values = new ContentValues();
                    values.put("phone", phone);
                    // The local row is updated by user id with only the phone column.
                    userStore.updateUser(values, user.getUserId());
                    user.setPhone(phone); // 手机号
                    // 修改当前用户的信息
                    globalApp.setUser(user);
                }
            } else {
                result = new ApiResult<String>();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(RegisterActivity.this, "");
            }
            progressDialog.show();
        }

        protected void handleResult(ApiResult<String> result) {
            super.onPostExecute(result);
            if (result.code == 1) {
                Intent intent = new Intent();
                intent.putExtra("phone", phone);
                // RESULT_PHONE_CHANGED returns the newly bound phone to the caller.
                setResult(AccountActivity.RESULT_PHONE_CHANGED, intent);
                finish();
            } else {
                // 弹窗提示
                showShortToast(result.message);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Shared by the title back button and the hardware back key: step one closes the screen, step
     * two returns to step one.
     */
    private void goBack() {
        if (STEP_PHONE == step) {
            finish();
        } else if (STEP_CODE == step) {
            // The countdown and lastPhoneNum are left as they are, so resubmitting the same number
            // within 60 seconds shows step two again without a new code.
            step = STEP_PHONE;
            titleRightView.setText(R.string.next_step);
            updateTitle();
            stepOneLayout.setVisibility(View.VISIBLE);
            stepTwoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The confirm button sends the code and closes the dialog; the other button only closes it so
     * the number can be edited.
     */
    private void showConfirmPhoneDialog() {
        new ConfirmDialog(this, null, getResources().getString(R.string.verify_phone_num) + "\n(+86)" + CommonUtils.formatPhoneNumber(phone),
                getResources().getString(R.string.confirm), getResources().getString(R.string.alter), (dialog, which) -> {
            new SendCodeTask().execute();
            dialog.dismiss();
        }, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Kept so CountdownTask can cancel itself at 0 and onDestroy can stop it.
     */
    private TimerTask countdownTask;

    /**
     * Does nothing if a countdown is already running; otherwise hides resend, shows the seconds
     * and ticks every 1000 ms starting at once.
     */
    private void startCountdown() {
        if (countdownSeconds == 0) {
            countdownTask = new CountdownTask();
            secondView.setVisibility(View.VISIBLE);
            resendLayout.setEnabled(false);
            // Set before scheduling so the first tick, with no delay, already reports 60.
            countdownSeconds = 60;
            timer.schedule(countdownTask, 0, 1000);
        }
    }

    /**
     * Runs on the timer thread: each tick posts the current value and then counts down, so
     * messages carry 60, 59, …, 1, 0 and the task cancels itself after posting 0.
     */
    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            Message msg = handler.obtainMessage(MSG_COUNTDOWN);
            msg.arg1 = countdownSeconds;
            handler.sendMessage(msg);
            if (countdownSeconds == 0) {
                countdownTask.cancel();
            } else {
                countdownSeconds--;
            }
        }

    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive;
     * messages are dropped once it is gone.
     */
    private static class CountdownHandler extends Handler {

        WeakReference<RegisterActivity> activityRef;

        public CountdownHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_COUNTDOWN:
                        int seconds = msg.arg1;
                        // 0 marks the end of the countdown: resend is enabled again and the
                        // seconds view hidden; other values show as "(n)".
                        if (seconds == 0) {
                            activity.resendLayout.setEnabled(true);
                            activity.secondView.setVisibility(View.GONE);
                        } else {
                            activity.secondView.setText("(" + seconds + ")");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }


    /**
     * Called from background tasks: uses the app's in-memory user first, otherwise looks up the
     * login name in the local store and caches a found user back into the app; returns false if
     * neither gives a user.
     */
    private boolean loadCurrentUser() {
        user = globalApp.getCurrentUser();
        if (user == null) {
            String userName = globalApp.getLoginName();
            user = new UserHelper().getUserByUsername(userName);
            if (user == null) {
                // 没有获取到当前登录的用户信息
                return false;
            }
            globalApp.setUser(user);
        }
        return true;
    }


    /**
     * Offers to go to login: the confirm button returns the entered phone as the user name with
     * RESULT_REGISTERED and closes this screen.
     */
    private void showAccountRegisteredDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, null, getStringById(R.string.account_registered), getStringById(R.string.login_right_now),
                getStringById(R.string.cancel), (dialog1, which) -> {
            dialog1.dismiss();
            // 跳转登陆界面
            Intent intent = new Intent();
            intent.putExtra("userName", phone);
            setResult(LoginActivity.RESULT_REGISTERED, intent);
            finish();
        }, (dialog1, which) -> dialog1.dismiss());
        dialog.show();
    }

    /**
     * Shown when unbind-mode code sending returns -1; the register button restarts this activity
     * without a type extra, so it opens in registration mode with the phone pre-filled.
     */
    private void showUnbindDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, null,
                getStringById(R.string.unbind_phone_register),
                getStringById(R.string.register_text),
                getStringById(R.string.back_to_modify), (dialog1, which) -> {
            // 跳转注册界面
            dialog1.dismiss();
            Intent intent = new Intent(RegisterActivity.this, RegisterActivity.class);
            intent.putExtra("phone", phone);
            // finish is called before startActivity, so this screen is not left behind the new
            // registration screen.
            finish();
            startActivity(intent);
        }, (dialog1, which) -> dialog1.dismiss());
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On step two the back key goes back to step one and is consumed; on step one it falls
        // through to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && STEP_CODE == step) {
            // 返回上一步
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks, ends the timer's thread and drops queued countdown messages, so the
        // handler does not update views of a destroyed activity.
        super.onDestroy();
        // The task field is null until the first countdown starts.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        timer.cancel();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
