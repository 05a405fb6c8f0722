/*
 * Shows and edits the signed-in user's account. It fills the rows from currentUser, opens the
 * name, phone, mail, password and avatar screens for a result, and acts on the result codes they
 * return. On each resume it starts UserRefreshTask and AvatarDownloadTask, which copy the server's
 * data into currentUser, the local user table and the global user in the background. The loggedOut
 * flag is set under a lock on the activity, together with clearing the global user, and it stops
 * those tasks from publishing currentUser again after a logout. A single recommendation row points
 * to the first missing profile step, and its index also chooses the click action.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.ui.AvatarPickDialog;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.FileUtils;
import cnc.cad.netmaster.utils.LogUtil;

/**
 * 账户管理界面
 */
public class AccountActivity extends BaseAccountActivity implements View.OnClickListener {
    /**
     * Request code for every child screen started here; the child's result code then says what
     * changed. AccountNameActivity returns RESULT_NAME_CHANGED or RESULT_ACCOUNT_UNBOUND, and
     * AccountMailActivity returns RESULT_MAIL_SENT.
     */
    public static final int REQUEST_CODE = 16;
    public static final int RESULT_NAME_CHANGED = 17;
    /**
     * REQUEST_PICK_PHOTO and REQUEST_CAPTURE_PHOTO are handled in onActivityResult outside the
     * REQUEST_CODE branch. In both cases the image is passed on to AvatarActivity.
     */
    public static final int REQUEST_PICK_PHOTO = 18;
    public static final int REQUEST_CAPTURE_PHOTO = 19;
    public static final int RESULT_AVATAR_UPDATED = 20;
    public static final int RESULT_PHONE_CHANGED = 21;
    public static final int RESULT_MAIL_SENT = 22;

    public static final int RESULT_ACCOUNT_UNBOUND = 153;

    private TextView numberView, nameView, phoneView, emailView, recommendationView, emailHintView;
    private ImageView photoView;

    private Dialog phoneChangeDialog, mailChangeDialog;

    /**
     * Which recommendation is shown, 0 to 3. refreshRecommendation writes it and the
     * recommendation click reads it, so both must follow the same step order.
     */
    private int recommendationIndex;

    private View recommendationLayout;

    /**
     * Becomes true only in clearAccount or after a successful LogoutTask, each time inside a block
     * synchronized on this activity together with globalApp.setUser(null). Nothing in this class
     * sets it back to false.
     */
    private boolean loggedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        initViews();
    }

    private void initViews() {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        // 设置标题内容
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.my_account);
        // 隐藏右侧按钮
        ((TextView) findViewById(R.id.tv_title_right)).setVisibility(View.GONE);

        // 帐户信息列表项
        RelativeLayout nameLayout = (RelativeLayout) findViewById(R.id.rl_account_name);
        RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.rl_account_phone);
        RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.rl_account_email);
        RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.rl_account_password);
        // 退出按钮
        findViewById(R.id.tv_account_exit).setOnClickListener(this);

        nameLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);

        recommendationView = (TextView) findViewById(R.id.tv_account_recommendation);

        numberView = (TextView) findViewById(R.id.tv_account_number);
        nameView = (TextView) findViewById(R.id.tv_account_name);
        phoneView = (TextView) findViewById(R.id.tv_account_phone);
        emailView = (TextView) findViewById(R.id.tv_account_email);
        emailHintView = (TextView) findViewById(R.id.tv_account_email_text);

        photoView = (ImageView) findViewById(R.id.im_account_photo);
        photoView.setOnClickListener(this);

        // The account number shown here comes from getUserName().
        String number = currentUser.getUserName();
        if (number != null) {
            numberView.setText(number);
        }

        refreshInfo();

        // getAvatarPath() holds the local avatar file path. If the file is missing or cannot be
        // decoded, decodeFile returns null and the layout's image stays.
        String avatarPath = currentUser.getAvatarPath();
        if (avatarPath != null && !avatarPath.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
            if (bitmap != null) {
                photoView.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));
            }
        }

        // The layout must be found before refreshRecommendation runs, because that method sets its
        // visibility.
        recommendationLayout = findViewById(R.id.ll_account_recommendation);

        refreshRecommendation();

        recommendationLayout.setOnClickListener(this);
    }

    /**
     * Values are written only when present, so an empty field keeps whatever the view already
     * shows.
     */
    private void refreshInfo() {
        String name = currentUser.getNickname();
        if (name != null) {
            nameView.setText(name);
        }
        String phone = currentUser.getPhone();
        if (phone != null && !phone.trim().equals("")) {
            phoneView.setText(phone);
        }
        String email = currentUser.getMail();
        if (email != null && !email.equals("")) {
            emailView.setText(email);
            // A getEmailStatus() of 1 marks the email as verified. Any other value shows it as
            // pending.
            String verifiedText = currentUser.getEmailStatus() == 1
                    ? getStringById(R.string.verified) : getStringById(R.string.verifing);
            emailHintView.setText(getStringById(R.string.my_account_email) + "(" + verifiedText + ")");

            // Once an email is shown, the label gets a 20dp left margin, converted to pixels for
            // the device density.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emailHintView.getLayoutParams();
            layoutParams.setMargins(DensityUtils.dpToPx(20, globalApp), 0, 0, 0);
            emailHintView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Picks the first unmet step in this order: phone, then a nickname that differs from the
     * account name, then an avatar path, then an email. For example, a user with a phone, a
     * nickname equal to getUserName() and no avatar gets index 1 (the name step), not 2. When
     * every step is met the row is hidden and the index keeps its last value.
     */
    private void refreshRecommendation() {
        recommendationLayout.setVisibility(View.VISIBLE);


        // 步骤顺序为 注册 -> 昵称 -> 头像 -> 邮箱
        // 未绑定手机
        if (currentUser.getPhone() == null || currentUser.getPhone().trim().equals("")) {
            recommendationIndex = 0;
        }
        // 昵称与帐号相同
        else if (currentUser.getUserName().equals(currentUser.getNickname())) {
            recommendationIndex = 1;
        }
        // 未设置头像
        else if (currentUser.getAvatarPath() == null || currentUser.getAvatarPath().equals("")) {
            recommendationIndex = 2;
        }
        // 未绑定邮箱
        else if (currentUser.getMail() == null || currentUser.getMail().equals("")) {
            recommendationIndex = 3;
        } else {
            recommendationLayout.setVisibility(View.GONE);
            return;
        }

        // The array is indexed directly, so it needs at least four entries in the same order as
        // the checks above.
        String[] recommendations = getResources().getStringArray(R.array.my_account_recommendation);
        recommendationView.setText(recommendations[recommendationIndex]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_account_name:
                gotoName();
                break;

            case R.id.rl_account_phone:
                showPhoneChange();
                break;

            case R.id.rl_account_email:
                showMailChange();
                break;

            case R.id.rl_account_password:
                Intent intent = new Intent(this, AccountPasswordActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;

            case R.id.ll_account_recommendation:
                // Dispatches on the index chosen by refreshRecommendation. Index 0 opens the
                // register screen in bind mode, which is the same path the phone row uses.
                switch (recommendationIndex) {
                    case 0:
                        gotoRegister();
                        break;

                    case 1:
                        gotoName();
                        break;

                    case 2:
                        showAvatarPick();
                        break;

                    case 3:
                        gotoMail();
                        break;

                    default:
                        break;
                }
                break;

            case R.id.tv_account_exit:
                // Runs on the thread pool executor, so the logout call does not wait behind the
                // refresh and avatar tasks, which are queued with execute().
                new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case R.id.im_account_photo:
                showAvatarPick();
                break;

            case R.id.ib_title_back:
                finish();
                break;
        }
    }

    /**
     * If a phone is already bound, the user must confirm before the bind screen reopens; if not,
     * the screen opens directly. The dialog is built once and reused, and the isShowing check
     * stops a second show on repeated taps.
     */
    private void showPhoneChange() {
        String phone = currentUser.getPhone();
        if (phone != null && !"".equals(phone.trim())) {
            if (phoneChangeDialog == null) {
                phoneChangeDialog = new ConfirmDialog(this, null, getStringById(R.string.phone_change_alert),
                        getResources().getString(R.string.confirm),
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoRegister();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            if (!phoneChangeDialog.isShowing()) {
                phoneChangeDialog.show();
            }
        } else {
            gotoRegister();
        }
    }

    private void showMailChange() {
        String email = currentUser.getMail();
        // The confirm dialog appears only when an email exists and getEmailStatus() is not 0.
        // Otherwise the bind screen opens directly.
        if (email != null && !"".equals(email.trim()) && currentUser.getEmailStatus() != 0) {
            // Built once on first use, like phoneChangeDialog, and reused on later taps.
            if (mailChangeDialog == null) {
                mailChangeDialog = new ConfirmDialog(this, null, getStringById(R.string.mail_change_alert),
                        getResources().getString(R.string.confirm),
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoMail();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            if (!mailChangeDialog.isShowing()) {
                mailChangeDialog.show();
            }
        } else {
            gotoMail();
        }
    }

    private void showAvatarPick() {
        // A new dialog is created on every call.
        new AvatarPickDialog(this).show();
    }

    private void gotoMail() {
        Intent intent = new Intent(AccountActivity.this, AccountMailActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void gotoRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // The bind screen's reply comes back under REQUEST_CODE. There RESULT_PHONE_CHANGED
        // carries the new number in "phone".
        intent.putExtra("type", RegisterActivity.TYPE_BIND);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void gotoName() {
        Intent intent = new Intent(this, AccountNameActivity.class);
        // Passes the current nickname so AccountNameActivity can prefill its input.
        intent.putExtra("nickname", currentUser.getNickname());
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void gotoAvatar(Uri uri) {
        Intent intent = new Intent(this, AvatarActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies from child screens. Each branch updates only the row it concerns and then reruns
        // refreshRecommendation, because the step list depends on those fields.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_NAME_CHANGED) {
                nameView.setText(data.getStringExtra("name"));
                refreshRecommendation();
            } else if (RESULT_AVATAR_UPDATED == resultCode) {
                LogUtil.logDebug("AccountActivity", "RESULT_UPDATE_AVATAR");
                // AvatarActivity returns the saved file path under "bitmap". Only a file that
                // decodes updates the view, and the same path is passed to this screen's caller as
                // RESULT_AVATAR_UPDATED under "avatar".
                String avatarPath = data.getStringExtra("bitmap");
                Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                if (bitmap != null) {
                    photoView.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));

                    refreshRecommendation();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("avatar", avatarPath);
                    setResult(RESULT_AVATAR_UPDATED, resultIntent);
                }
            } else if (RESULT_PHONE_CHANGED == resultCode) {
                phoneView.setText(data.getStringExtra("phone"));
                refreshRecommendation();
            } else if (RESULT_MAIL_SENT == resultCode) {
                // Sending the verification mail changes nothing locally, so the user is fetched
                // again to pick up the new address and its status.
                new UserRefreshTask().execute();
            }

            // Checked apart from the chain above. AccountNameActivity returns this code when its
            // save request fails, and it ends the local session here.
            if (RESULT_ACCOUNT_UNBOUND == resultCode) {
                clearAccount();
            }
        }

        if (requestCode == REQUEST_CAPTURE_PHOTO) {
            switch (resultCode) {
                case RESULT_OK:
                    // The capture result carries a Bitmap in the "data" extra, which is passed to
                    // AvatarActivity under "bitmap". Its reply returns under REQUEST_CODE.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    Intent intent = new Intent(this, AvatarActivity.class);
                    intent.putExtra("bitmap", bitmap);
                    startActivityForResult(intent, REQUEST_CODE);
                    break;
            }
        } else if (requestCode == REQUEST_PICK_PHOTO) {
            switch (resultCode) {
                case RESULT_OK:
                    // The picked image's Uri becomes AvatarActivity's intent data.
                    gotoAvatar(data.getData());
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug("AccountActivity", "onDestroy");
    }

    /**
     * 清空登录帐户信息
     */
    private void clearAccount() {
        // Once the activity is finishing, later calls do nothing, so a failed refresh and an
        // unbound result arriving together clear the account only once. It writes status 0 to the
        // local row, the same change LogoutTask makes, but it makes no server call.
        if (!isFinishing()) {
            ContentValues cv = new ContentValues();
            cv.put("status", 0);

            UserHelper helper = new UserHelper();
            helper.updateUser(cv, currentUser.getUserId());

            synchronized (this) {
                loggedOut = true;
                globalApp.setUser(null);
            }
            // Both this path and LogoutTask report RESULT_LOGOUT to the caller.
            setResult(MainActivity.RESULT_LOGOUT);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores currentUser in the saved state under "user".
        outState.putParcelable("user", currentUser);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("logout", false)) {
            // Main's menu logout: the exit button's logout, without the refresh tasks below.
            findViewById(R.id.tv_account_exit).performClick();
            return;
        }

        // Both tasks run on every resume, so coming back from a child screen fetches the user and
        // the avatar again. Because they use execute(), they run one after the other.
        new UserRefreshTask().execute();

        new AvatarDownloadTask().execute();

    }

    /**
     * Fetches the user with the user id and the getToken() token. Server changes are copied
     * into currentUser, the local database and the global user.
     */
    class UserRefreshTask extends AsyncTask<Void, Object, ApiResult<User>> {
        private UserHelper userDb;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ApiResult<User> doInBackground(Void... params) {
            // onPostExecute treats any code other than 1 as a dead session: it shows the server
            // message and calls clearAccount.
            ApiResult<User> result = new UserRequest().queryUserInfo(currentUser.getUserId(), currentUser.getToken());
            User user = result.data;
            if (result.code == 1 && user != null) {
                // Skips all writes once a logout has happened, so a late reply cannot store the
                // user again.
                if (!loggedOut) {
                    String mail = user.getMail();
                    short emailStatus = user.getEmailStatus();

                    // Syncs only when the server holds a non-empty email and the mail or
                    // emailStatus comparison with currentUser shows a difference. Nickname and
                    // phone are copied in the same update, never on their own.
                    if (mail != null && !mail.trim().equals("") && (mail != currentUser.getMail()
                            || emailStatus != currentUser.getEmailStatus())) {
                        ContentValues cv = new ContentValues();
                        cv.put("mail", mail);
                        cv.put("emailStatus", emailStatus);

                        // 另外对昵称、手机号进行同步更新
                        cv.put("nickname", user.getNickname());
                        cv.put("phone", user.getPhone());

                        userDb = new UserHelper();
                        userDb.updateUser(cv, currentUser.getUserId());
                        currentUser.setMail(mail);
                        currentUser.setEmailStatus(emailStatus);
                        currentUser.setNickname(user.getNickname());
                        currentUser.setPhone(user.getPhone());
                        synchronized (AccountActivity.this) {
                            // Checked again under the lock, as in AvatarDownloadTask.
                            if (!loggedOut) {
                                globalApp.setUser(currentUser);
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult<User> result) {
            super.onPostExecute(result);
            // The loggedOut toast only informs the user. Only the result code decides whether the
            // rows refresh or the account is cleared.
            if (!isFinishing()) {
                if (loggedOut) {
                    showShortToast("用户已经被注销");
                }
                if (result.code == 1) {
                    refreshInfo();
                    refreshRecommendation();
                } else {
                    showShortToast(result.message);
                    clearAccount();
                }
            }
        }
    }

    /**
     * Downloads the avatar as Base64, stores it as a file named after the user, and keeps the path
     * in getAvatarPath(). Returns false when logged out or when the server has no avatar, and in that
     * case the screen is left alone.
     */
    class AvatarDownloadTask extends AsyncTask<Void, Object, Boolean> {
        private Bitmap avatar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok = true;
            // A logout that happened before this task started skips the download entirely.
            if (loggedOut) {
                ok = false;
            } else {
                String avatarBase64 = new UserRequest().downloadAvatar(currentUser.getUserId()).data;
                // An empty or missing payload means the server has no avatar. The task then
                // returns false, and neither the screen nor the result changes.
                if (avatarBase64 != null && !"".equals(avatarBase64)) {
                    byte[] buffer = CommonUtils.decodeBase64(avatarBase64);
                    // decodeByteArray returns null for data that is not an image. In that case
                    // getAvatarPath() keeps its old path, which is written back unchanged.
                    this.avatar = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    if (this.avatar != null) {
                        // FileUtils.saveBitmap returns the path of the saved file, and that path
                        // becomes the avatar path.
                        currentUser.setAvatarPath(FileUtils.saveBitmap(currentUser.getUserId(), this.avatar));
                    }

                    UserHelper helper = new UserHelper();
                    ContentValues cv = new ContentValues();
                    cv.put("avatar", currentUser.getAvatarPath());
                    helper.updateUser(cv, currentUser.getUserId());
                    // Shares the lock with both logout paths. If loggedOut is already set, the
                    // global user stays null and the task reports false.
                    synchronized (AccountActivity.this) {
                        if (loggedOut) {
                            ok = false;
                        } else {
                            globalApp.setUser(currentUser);
                        }
                    }
                } else {
                    ok = false;
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            if (ok) {
                if (!isFinishing()) {
                    // avatar is null when the bytes did not decode, but ok is still true, so the
                    // caller receives the previous path.
                    if (avatar != null) {
                        photoView.setImageBitmap(BitmapUtils.toRoundedCorners(avatar));
                    }

                    refreshRecommendation();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("avatar", currentUser.getAvatarPath());
                    setResult(RESULT_AVATAR_UPDATED, resultIntent);
                }
            }
        }
    }

    /**
     * The local status and the global user are cleared only when the server accepts the logout.
     * The screen always closes with RESULT_LOGOUT either way.
     */
    class LogoutTask extends AsyncTask<Void, Object, ApiResult<String>> {
        Dialog progressDialog;
        final UserRequest api = new UserRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(AccountActivity.this,
                        getResources().getString(R.string.logouting));
            }
            progressDialog.show();
        }

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            // The network call runs off the UI thread while the loading dialog is shown.
            ApiResult<String> result = api.logout(currentUser);
            if (result.code == 1) {
                ContentValues cv = new ContentValues();
                cv.put("status", 0);

                UserHelper helper = new UserHelper();
                helper.updateUser(cv, currentUser.getUserId());

                synchronized (AccountActivity.this) {
                    loggedOut = true;
                    globalApp.setUser(null);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            super.onPostExecute(result);
            setResult(MainActivity.RESULT_LOGOUT);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.code == 1) {
                Toast.makeText(AccountActivity.this, R.string.logout_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                showShortToast(result.message);
                finish();
            }
        }
    }
}
