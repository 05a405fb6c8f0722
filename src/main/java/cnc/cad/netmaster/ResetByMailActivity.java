/*
 * Lets the user ask for a password-reset message to an email address, then blocks resending for
 * about 60 seconds. The text watcher enables sending only when the field has text and no countdown
 * is running. The send button checks the address format before SendMailTask runs the request in
 * the background. A result code of 1 starts CountdownTask on the Timer thread, which posts the
 * remaining count to ResetHandler once a second until it reaches 0. The countdown field is shared
 * by the watcher, the timer thread and startCountdown; onDestroy stops the timer and clears queued
 * messages.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ResetByMailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message code the countdown task posts; ResetHandler reacts to no other value.
	 */
	private static final int MSG_UPDATE_COUNTDOWN_VIEW = 1;
	private static final int COUNTDOWN_MAX_SECONDS = 60;	// 倒计时最大值,单位：秒

	private EditText etMail;	// 输入的邮箱
	private Button sendButton; // 发送按钮
	private ImageButton clearButton; //删除按钮

	private final Timer timer = new Timer();
	private CountdownTask countdownTask;	// 计时器
	/**
	 * Written by the Timer thread and read on the UI thread; startCountdown sets it to 60 and each
	 * tick lowers it by one.
	 */
	private int countdown;	// 倒计时计数，值为0 的时候可重新发送
	
	/**
	 * The handler keeps only a weak reference to the activity, so a message still queued does not
	 * keep a destroyed screen reachable.
	 */
	private final ResetHandler handler = new ResetHandler(this);
	
	private static class ResetHandler extends Handler {
		final WeakReference<ResetByMailActivity> activityRef;

		public ResetHandler(ResetByMailActivity activity) {
			activityRef = new WeakReference<ResetByMailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			ResetByMailActivity resetByMailActivity = activityRef.get();
			if (resetByMailActivity != null) {
				switch (msg.what) {
				case MSG_UPDATE_COUNTDOWN_VIEW:
					// 倒计时
					int countDown = msg.arg1;
					// Counts 60 down to 1 keep the button disabled; only the final 0 enables it,
					// whether or not the field holds text.
					if (countDown == 0) {
						resetByMailActivity.sendButton.setEnabled(true);
					} else {
						resetByMailActivity.sendButton.setEnabled(false);
					}
					break;
				default:
					break;
				}
			}			
		}
		
	}

	// 计时器任务.
	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// The value is posted before it is lowered, so the tick at second 0 posts 60 and the
			// tick at second 60 posts 0, after which the task cancels itself.
			Message msg = handler.obtainMessage(MSG_UPDATE_COUNTDOWN_VIEW);	// 消息（1,更新倒计时）
			msg.arg1 = countdown;
			handler.sendMessage(msg);
			if (countdown == 0)	// 倒计时结束，取消计时器
				countdownTask.cancel();
			else
				countdown--;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_by_mail);

		initViews();
	}

	private void initViews() {
		// 标题栏
		ImageButton backImageButton = (ImageButton) findViewById(R.id.ib_title_back);
		backImageButton.setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(R.string.password_reset_by_mail);
		TextView titleRight = (TextView)findViewById(R.id.tv_title_right);

		titleRight.setVisibility(View.GONE);
		
		clearButton = (ImageButton)findViewById(R.id.im_url_clear);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(this);

		etMail = (EditText) findViewById(R.id.et_mail);

		sendButton = (Button) findViewById(R.id.btn_send_mail);
		sendButton.setOnClickListener(this);

		etMail.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text always disables sending; non-empty text enables it only while no
				// countdown is running.
				if(s !=null && !s.toString().equals("")){
					clearButton.setVisibility(View.VISIBLE);
					if(countdown == 0){
						sendButton.setEnabled(true);
					}
					
				}else{
					clearButton.setVisibility(View.INVISIBLE);
					sendButton.setEnabled(false);
					
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {
					
			}});
		// 跳转到通过手机
		findViewById(R.id.llyt_reset_by_phone).setOnClickListener(this);

	}

	
	
	@Override
	public void onClick(View pV) {
		switch (pV.getId()) {
		case R.id.ib_title_back:	// 退回到上一个页面
			finish();
			break;

		case R.id.btn_send_mail:
			sendMail();
			break;
		case R.id.llyt_reset_by_phone:
			Intent mRegisterIntent = new Intent(this, RegisterActivity.class);
			mRegisterIntent.putExtra("type", RegisterActivity.TYPE_UNBIND);
			startActivity(mRegisterIntent);
			finish();
		case R.id.im_url_clear:
			etMail.setText("");
			break;

		default:
			break;
		}
	}
	
	// 开始倒计时
	private void startCountdown() {
		// A second successful send during a countdown neither restarts it nor schedules another
		// task.
		if (countdown == 0) {	// 重新计时
			// A fresh task is needed each time because a cancelled or already scheduled TimerTask
			// cannot be scheduled again.
			countdownTask = new CountdownTask();
			sendButton.setEnabled(false);
			countdown = COUNTDOWN_MAX_SECONDS;
			// Delay 0 with a 1000 ms period, so the first tick fires at once.
			timer.schedule(countdownTask, 0, 1000);
		}
	}


	// 发送邮箱
	private void sendMail() {
		final String mail = etMail.getText().toString().trim();

		// 邮箱验证
		if (!CommonUtils.isEmail(mail)) {
			showShortToastById(R.string.mail_regular);
		} else {
			new SendMailTask().execute(mail);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a running countdown and the timer's thread with the screen.
		timer.cancel();
		if (handler !=null ) {
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	class SendMailTask extends AsyncTask<String, Integer, ApiResult<String>> {
		Dialog progressDialog;

		@Override
		protected ApiResult<String> doInBackground(String... pMails) {
			return requestReset(pMails);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog == null) {
				// The dialog is built once per task, and each send creates a new task.
				progressDialog = createLoadingDialog(ResetByMailActivity.this, getResources().getString(R.string.sending));
			}
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(ApiResult<String> pResult) {
			showResult(pResult);
		}

		protected ApiResult<String> requestReset(String[] pMails) {
			// Only the first argument is used.
			return new UserRequest().requestResetVerificationByMail(pMails[0]);
		}

		protected void showResult(ApiResult<String> result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Code 1 counts as success; any other code shows the server's message instead of
			// starting the countdown.
			if (result.code == 1) {
				showShortToastById(R.string.sent);
				startCountdown(); // 开始倒计时
			} else {
				showShortToast(result.message);
			}

		}
	}

}
