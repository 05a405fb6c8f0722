/*
 * Lets the user enter an email address and asks the server to send a verification mail to it.
 * Input changes can enable the send button only while no countdown runs. After a successful send,
 * a Timer task counts down from 60 once per second and posts each value to the main-thread
 * Handler, which enables the button again when the value reaches 0. The screen reports
 * RESULT_MAIL_SENT so that AccountActivity fetches the user again; a failed send shows the server
 * message and closes the screen.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.SmartEditText;
import cnc.cad.netmaster.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定邮箱界面
 */
public class AccountMailActivity extends BaseAccountActivity implements View.OnClickListener {
    private Button sendButton;

    private SmartEditText mailInput;

    private final Timer timer = new Timer();

    /**
     * Created during construction on the main thread, so the Timer thread never touches the button
     * directly. Message 1 carries the remaining count in arg1: 0 enables the button, and any other
     * value keeps it disabled.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 0) {
                        sendButton.setEnabled(true);
                    } else {
                        sendButton.setEnabled(false);
                    }
                    break;
            }
        }
    };
    /**
     * Seconds left before another send is allowed; 0 means no countdown is running. The timer
     * thread writes it and the text listener reads it.
     */
    private int countdown;

    private TimerTask countdownTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_mail);

        initViews();
    }

    private void initViews() {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        // 设置标题内容
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.bind_mail);
        // 隐藏右侧按钮
        ((TextView) findViewById(R.id.tv_title_right)).setVisibility(View.GONE);

        // 邮件地址输入框
        mailInput = (SmartEditText) findViewById(R.id.et_mail);

        // 发送邮件
        sendButton = (Button) findViewById(R.id.btn_send_mail);
        sendButton.setOnClickListener(this);

        mailInput.setLinstener(new SmartEditText.TextChangeListener() {
            @Override
            public void onTextChange(String str) {
                // During a countdown the button stays disabled whatever is typed.
                if (countdown != 0 || str == null || str.equals("")) {
                    sendButton.setEnabled(false);
                } else {
                    if (mailInput.getText() != null && !mailInput.getText().equals("")) {
                        sendButton.setEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_mail:
                sendMail();
                break;

            case R.id.ib_title_back:
                finish();
                break;
        }
    }

    /**
     * The countdown == 0 guard means a second success cannot schedule a second task. Trace: the
     * task posts 60, 59, down to 1, then posts 0 on the 61st tick, about 60 seconds after the
     * send, and cancels itself.
     */
    private void startCountdown() {
        if (countdown == 0) {
            countdownTask = new CountdownTask();
            sendButton.setEnabled(false);
            countdown = 60;
            // 每秒更新一次倒计时
            timer.schedule(countdownTask, 0, 1000);
        }
    }

    /**
     * 发送邮箱验证请求
     */
    private void sendMail() {
        String mail = mailInput.getText().trim();
        // 邮箱格式验证
        if (!CommonUtils.isEmail(mail)) {
            showShortToastById(R.string.mail_regular);
        }
        // 发送邮件
        else {
            new SendMailTask().execute(mail);
        }
    }

    private void showSentToast() {
        Toast toast = new Toast(AccountMailActivity.this);
        TextView sentText = new TextView(AccountMailActivity.this);
        sentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sentText.setText(R.string.sent);
        sentText.setTextColor(getResources().getColor(R.color.titlebar_background));
        sentText.setBackgroundResource(R.drawable.bg_progressdialog);
        sentText.setPadding(60, 15, 60, 15);
        toast.setView(sentText);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    class SendMailTask extends AsyncTask<String, Object, ApiResult<String>> {
        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(AccountMailActivity.this,
                        getResources().getString(R.string.sending));
            }
            progressDialog.show();
        }

        @Override
        protected ApiResult<String> doInBackground(String... mails) {
            UserRequest api = new UserRequest();
            return api.bindEmail(currentUser, mails[0]);
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result.code == 1) {
                showShortToastById(R.string.sent);
                startCountdown();

                // Sets the result without finishing, so the user stays on this screen during the
                // countdown. AccountActivity receives the code when this screen closes.
                setResult(AccountActivity.RESULT_MAIL_SENT);
            } else {
                showShortToast(result.message);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a running countdown and the timer's thread with the screen.
        timer.cancel();
    }

    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            Message message = handler.obtainMessage(1);
            message.arg1 = countdown;
            handler.sendMessage(message);

            if (countdown == 0) {
                // Cancelling only the task keeps the timer alive for a later countdown. The timer
                // itself is cancelled in onDestroy.
                countdownTask.cancel();
            } else {
                countdown--;
            }
        }
    }
}
