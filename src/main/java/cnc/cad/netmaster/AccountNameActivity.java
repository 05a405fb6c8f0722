/*
 * Edits the user's nickname. The input is prefilled from the "nickname" extra, checked for 2 to 16
 * characters after trimming, and sent to the server by SaveNameTask. On success the caller
 * receives RESULT_NAME_CHANGED with the new name; on failure it receives RESULT_ACCOUNT_UNBOUND,
 * which makes AccountActivity clear the logged-in account. Either way the screen closes after the
 * request.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;

import java.util.HashMap;

public class AccountNameActivity extends BaseAccountActivity implements View.OnClickListener {
    private static final int REQUEST_CODE = 16;

    private SmartEditText nicknameInput;

    private String pendingNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_name);
        initViews();
    }

    private void initViews() {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        // 设置标题内容
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.my_account_name);
        // 右侧按钮提交修改
        ((TextView) findViewById(R.id.tv_title_right)).setOnClickListener(this);

        nicknameInput = (SmartEditText) findViewById(R.id.et_nickname);
        // The input is capped at 16 characters, the same upper bound validateNickname checks.
        nicknameInput.setMaxLength(16);
        nicknameInput.setText(getIntent().getStringExtra("nickname"));
        nicknameInput.moveCursorToEnd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_right:
                if (validateNickname()) {
                    new SaveNameTask().execute();
                }
                break;

            case R.id.ib_title_back:
                finish();
                break;
        }
    }

    /**
     * Stores the trimmed nickname in pendingNickname only when it is valid, so SaveNameTask always
     * sends a checked value. For example, "  a " trims to "a", which has length 1 and triggers the
     * length error.
     */
    private boolean validateNickname() {
        boolean validated = false;

        // 判断昵称格式合法性
        String nickname = nicknameInput.getText().trim();
        if (nickname != null && !nickname.trim().equals("")) {
            if (nickname.length() >= 2 && nickname.length() <= 16) {
                pendingNickname = nickname;
                validated = true;
            } else {
                showMessageDialog(null, getResources().getString(R.string.my_account_name_length_error));
            }
        } else {
            showMessageDialog(null, getResources().getString(R.string.my_account_name_not_empty));
        }

        return validated;
    }

    /**
     * On success the new nickname goes into currentUser through setNickname, into the local database
     * and into the global user. The caller gets RESULT_NAME_CHANGED with "name".
     */
    class SaveNameTask extends AsyncTask<Void, Object, ApiResult<String>> {
        private Dialog progressDialog;
        private UserHelper userDb;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(AccountNameActivity.this,
                        getResources().getString(R.string.now_alter));
            }
            progressDialog.show();
        }

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            // The request carries userId, token and nickname, and no other profile field.
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put("userId", currentUser.getUserId());
            userInfo.put("token", currentUser.getToken());
            userInfo.put("nickname", pendingNickname);
            UserRequest api = new UserRequest();
            ApiResult<String> result = api.modifyUserInfo(userInfo);
            if (result.code == 1) {
                Intent intent = new Intent();
                intent.putExtra("name", pendingNickname);
                // The result is set in the background before onPostExecute calls finish, so it is
                // already in place when the screen closes.
                setResult(AccountActivity.RESULT_NAME_CHANGED, intent);

                // 保存昵称到当前session
                currentUser.setNickname(pendingNickname);

                // 保存昵称到本地
                userDb = new UserHelper();
                ContentValues cv = new ContentValues();
                cv.put("nickname", pendingNickname);
                userDb.updateUser(cv, currentUser.getUserId());
                globalApp.setUser(currentUser);
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Any code other than 1 is reported to the caller as RESULT_ACCOUNT_UNBOUND before the
            // screen closes.
            if (result.code != 1) {
                setResult(AccountActivity.RESULT_ACCOUNT_UNBOUND);
                showShortToast(result.message);
            }
            finish();
        }
    }
}
