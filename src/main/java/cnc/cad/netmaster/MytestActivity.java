/*
 * Runs a test for a 10-digit task id. It checks the network and the id, fetches the test config,
 * validates it, and then starts a MyTestJob. The job reports back through testListener, which
 * switches the screen between the before-test and testing layouts and shows the current step. When
 * a result arrives, TestRunTask uploads it and saves local and footprint records off the UI
 * thread, then opens the report screen. While a test runs, the history and back buttons are
 * disabled and the back key is consumed. The id can be typed, scanned, or picked from history; a
 * history pick starts the test at once.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cnc.cad.netmaster.callback.MyTestListener;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.MytestHelper;
import cnc.cad.netmaster.job.MyTestJob;
import cnc.cad.netmaster.request.MyTestRequest;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.ui.MyURLSpan;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.UrlUtils;

/**
 * 我的测试界面控制器
 * 
 */
public class MytestActivity extends BaseActivity implements View.OnClickListener {
	// 请求二维码
	private static final int REQUEST_CAPTURE = 17;

	// 请求历史记录
	private static final int REQUEST_HISTORY = 18;

	/**
	 * Set by onComplete before TestRunTask starts, then read in its background work and passed to
	 * the report screen.
	 */
	private MytestResult result;

	private InputMethodManager inputMethodManager;

	private View testingLayout;// 正在测试界面

	private TextView testingStatusText;// 测试状态

	private View beforeTestLayout;// 执行测试前界面

	private ImageButton historyButton;

	private ImageButton backButton;

	private EditText taskIdEdit;

	private ConfirmDialog stopDialog;

	private AnimationDrawable animation;

	/**
	 * Created in onCreate with testListener; ConfigTask creates a new one only if this is null.
	 */
	private MyTestJob testRunner;

	/**
	 * 测试监听器
	 */
	private MyTestListener testListener = new MyTestListener() {

		/**
		 * 开始测试
		 */
		@Override
		public void onStart() {
			// This is the second call when ConfigTask has already switched the view; setting the
			// same state again has no further effect.
			showTestingState();
		}

		/**
		 * 结束测试
		 */
		@Override
		public void onFinish() {
		}

		/**
		 * 测试错误
		 * 
		 * @param err
		 *            ：错误信息
		 */
		@Override
		public void onError(String err) {
			// An error returns the screen to the entry form and re-enables navigation.
			showBeforeTestState();
		}

		/**
		 * 测试结果
		 * 
		 * @param result
		 *            : 测试结果
		 */
		@Override
		public void onComplete(MytestResult result) {
			// The field must be set before the task starts, because runTest reads it.
			MytestActivity.this.result = result;
			new TestRunTask().execute();
		}

		/**
		 * 测试执行到哪一步了
		 * 
		 * @param state
		 *            :当前测试步骤
		 */
		@Override
		public void onProgress(int state) {
			// Only steps 1, 3, 4 and 5 have text; any other value leaves the previous status text
			// in place.
			switch (state) {
			case 1:
				testingStatusText.setText(R.string.dns_test);
				break;
			case 3:
				testingStatusText.setText(R.string.website_test);
				break;
			case 4:
				testingStatusText.setText(R.string.traceroute_test);
				break;
			case 5:
				testingStatusText.setText(R.string.cdn_test);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytest);
		testRunner = new MyTestJob(this, testListener);
		initViews();
	}

	private void initViews() {
		// 标题
		View titleLeft = findViewById(R.id.tv_title);
		View titleRight = findViewById(R.id.tv_title_right);
		// The left title is hidden and then shown again through the TextView cast, so in the end
		// only the right title stays hidden.
		titleLeft.setVisibility(View.GONE);
		titleRight.setVisibility(View.GONE);
		TextView tvTitle = (TextView) titleLeft;
		tvTitle.setText(R.string.mytest);
		tvTitle.setVisibility(View.VISIBLE);

		// 历史
		historyButton = (ImageButton) findViewById(R.id.ib_title_right);
		historyButton.setVisibility(View.VISIBLE);
		historyButton.setOnClickListener(this);

		// 返回
		backButton = (ImageButton) findViewById(R.id.ib_title_back);
		backButton.setOnClickListener(this);

		// 开始测试按钮
		View testButton = findViewById(R.id.btn_begin);
		testButton.setOnClickListener(this);

		// 二维码图片
		View diBarcodeImg = findViewById(R.id.tv_dbarcode);
		diBarcodeImg.setOnClickListener(this);

		// 停止测试按钮
		findViewById(R.id.btn_stop).setOnClickListener(this);

		testingStatusText = (TextView) findViewById(R.id.tv_testing_now);

		// 执行测试之前的界面
		beforeTestLayout = findViewById(R.id.layout_mytest_before_test);

		// 正在测试的界面
		testingLayout = findViewById(R.id.layout_mytest_testing);

		// 测试ID
		taskIdEdit = (EditText) findViewById(R.id.et_id);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		TextView diBarcodeHelpText = (TextView) findViewById(R.id.tv_url);
		SpannableString msp = new SpannableString(getString(R.string.mytest_id_get));
		// The whole help string becomes one link span, and LinkMovementMethod is needed for taps
		// to reach it.
		msp.setSpan(new MyURLSpan("http://www.speedtest.example/local/mobile!download.action", false, Color.RED), 0, msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		diBarcodeHelpText.setText(msp);
		diBarcodeHelpText.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView imageView = (ImageView) findViewById(R.id.iv_anim_execute);
		imageView.setBackgroundResource(R.drawable.anim_mytest);
		// The drawable is read back from the background after the resource is set;
		// setOneShot(false) makes it loop until showBeforeTestState stops it.
		animation = (AnimationDrawable) imageView.getBackground();
		animation.setOneShot(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_title_back:
			finish();
			break;
		case R.id.ib_title_right:
			Intent intent = new Intent(this, MytestHistoryActivity.class);
			startActivityForResult(intent, REQUEST_HISTORY);
			break;
		// 点击，转到二维码扫描界面
		case R.id.tv_dbarcode:
			Intent intent1 = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent1, REQUEST_CAPTURE);
			break;
		case R.id.btn_begin:
			startTest();
			break;
		case R.id.btn_stop:
			showStopDialog();
			break;
		}
	}

	private void startTest() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			showShortToastById(R.string.network_disconnect);

		} else {
			String id = taskIdEdit.getText().toString();
			// The id must be exactly 10 characters and pass CommonUtils.isNumeric; for example,
			// the 9-character "123456789" is rejected.
			if (id.length() != 10 || !CommonUtils.isNumeric(id)) {
				showShortToastById(R.string.mytest_id_error);
			} else {
				inputMethodManager.hideSoftInputFromWindow(
						taskIdEdit.getWindowToken(), 0);
				new ConfigTask().execute(id);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backButton is disabled only by showTestingState, so the system back key is swallowed
		// exactly while a test is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK && !MytestActivity.this.backButton.isEnabled())	{// 测试时防止点击系统返回键
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	class TestRunTask extends AsyncTask<Void, Void, Void> {
		MytestHelper reporter;

		@Override
		protected Void doInBackground(Void... params) {
			return runTest(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onTestFinished(result);
		}

		/**
		 * The upload, local records and footprint all run here, off the UI thread. When the upload
		 * returns null, the result URL is left unset.
		 */
		protected Void runTest(Void... params) {
			// 上报数据
			MyTestRequest service = new MyTestRequest();
			ApiResult<String> response = service.uploadReport(result);
			// With a null response no result URL is set, but the records below are still saved and
			// the report still opens.
			if (null != response) {
				result.setResultUrl(response.data);
			}
			reporter = new MytestHelper();
			reporter.saveRecord(result.getTaskId(), result.getTimestamp(),
					result.getSiteName());
			reporter.insertResult(result);
			FootprintHelper footprintService = new FootprintHelper();
			FootprintRecord record = footprintService.saveFootprint(result);
			// The footprint is queued for the app only when saveFootprint returns a record.
			if (record != null)
				globalApp.footprintQueue.offer(record);
			return null;
		}

		protected void onTestFinished(Void result) {
			super.onPostExecute(result);
			// Closes the stop dialog in case it was still open when the test finished.
			dismissStopDialog();
			Intent intent = new Intent(MytestActivity.this,
					MytestReportActivity.class);
			intent.putExtra("test_results", MytestActivity.this.result);

			startActivity(intent);
			// Resets this screen after the report screen starts, so coming back shows the entry
			// form.
			showBeforeTestState();
		}
	}

	private void showTestingState() {
		beforeTestLayout.setVisibility(View.GONE);
		testingLayout.setVisibility(View.VISIBLE);
		historyButton.setEnabled(false);
		backButton.setEnabled(false);
		animation.start();
	}

	private void showBeforeTestState() {
		beforeTestLayout.setVisibility(View.VISIBLE);
		testingLayout.setVisibility(View.GONE);
		historyButton.setEnabled(true);
		backButton.setEnabled(true);
		animation.stop();

	}

	/**
	 * Normalizes config.url in place, so the caller's config is changed. It then requires a
	 * non-empty URL and a start time that parses to a non-zero value strictly before now. For
	 * example, a start time one hour ahead fails, and so does an unparsable time, which is treated
	 * as 0.
	 */
	private boolean isConfigValid(MytestConfig config) {
		boolean valid = false;
		if (config != null) {
			config.url = UrlUtils.normalizeUrl(config.url);
			if (config.url != null && !config.url.equals("")) {
				long currtime = System.currentTimeMillis();
				long beginTime = CommonUtils.parseDate(config.startTime,
						"yyyy-MM-dd HH:mm:ss");
				if (beginTime != 0 && currtime > beginTime) {
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * Stops the job and resets the UI at once, without waiting for any callback from the listener.
	 */
	private void cancelTest() {
		if (testRunner != null) {
			testRunner.stop();
		}
		showBeforeTestState();
	}

	class ConfigTask extends AsyncTask<String, Void, ApiResult<MytestConfig>> {
		Dialog progressDialog;

		@Override
		protected ApiResult<MytestConfig> doInBackground(String... params) {
			return fetchConfig(params);
		}

		@Override
		protected void onPostExecute(ApiResult<MytestConfig> result) {
			handleConfig(result);
		}

		protected ApiResult<MytestConfig> fetchConfig(String... params) {
			MyTestRequest service = new MyTestRequest();
			return service.fetchConfig(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				String msg = getResources().getString(R.string.get_config);
				progressDialog = createLoadingDialog(MytestActivity.this, msg);
			}

			progressDialog.show();
		}

		/**
		 * Code 1 means the config was fetched; any other code shows the server's message and does
		 * not start a test.
		 */
		protected void handleConfig(ApiResult<MytestConfig> result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result.code == 1) {
				if (!isConfigValid(result.data)) {
					showShortToast("参数不合法！");
				} else {
					if (testRunner == null) {
						testRunner = new MyTestJob(MytestActivity.this, testListener);
					}
					// The testing view is shown before start, so the screen changes even before
					// the listener's onStart runs.
					showTestingState();
					testRunner.start(result.data);
				}
			} else {
				showShortToast(result.message);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CAPTURE == requestCode
				&& RESULT_OK == resultCode) {
			taskIdEdit.setText(data.getStringExtra("taskId"));
		} else if (REQUEST_HISTORY == requestCode
				&& RESULT_OK == resultCode) {
			// Unlike a scan, which only fills the field, a history pick starts the test straight
			// away, going through the same checks in startTest.
			String taskId = data.getStringExtra("taskId");
			taskIdEdit.setText(taskId);
			startTest();
		}
	}
	
	private void showStopDialog() {
		// The dialog is built once and then reused: the left button only closes it, and the right
		// button stops the test through cancelTest.
		if (null == stopDialog) {
			// 友好提示
			String title = null;
			String contentStr = getStringById(R.string.mytest_stop_note);
			String continueText = getResources().getString(R.string.continue_testing);
			String confirmText = getResources().getString(R.string.mytest_stop);
			DialogInterface.OnClickListener leftListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener rightListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelTest();
					dialog.dismiss();
				}
			};

			stopDialog = new ConfirmDialog(this, title, contentStr,
					continueText, confirmText, leftListener,
					rightListener);
		}

		// Prevents showing the same dialog twice when stop is tapped again.
		if (!stopDialog.isShowing()) {
			stopDialog.show();
		}
	}
	
	private void dismissStopDialog() {
		if (stopDialog != null && stopDialog.isShowing()) {
			stopDialog.dismiss();
		}
	}
}
