/*
 * Runs ping, dig and traceroute against a host that is typed in or picked from a shortcut grid,
 * and streams each output line into a scrolling text view. startTest normalizes the input, shows a
 * progress dialog and creates a fresh ToolTestRecord. The chosen job then reports back through the
 * shared LifecycleListener, and its finish and error paths call finishRecord to label, save and
 * queue the record. After an error or a bad result, a background connectivity check chooses
 * between a short notice and a dialog that offers NetCheckActivity. The DNS server and hop limit
 * come from the "command_option" preferences and are replaced by whatever CommandOptionActivity
 * returns.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.adapter.UrlListAdapter;
import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.ToolTestRecord;
import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.helper.CommandTestHelper;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.job.DigTestJob;
import cnc.cad.netmaster.job.PingTestJob;
import cnc.cad.netmaster.job.ShellPinger;
import cnc.cad.netmaster.job.TcpPinger;
import cnc.cad.netmaster.job.TracerouteJob;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.UrlUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 命令行测试 ping,dig,traceroute
 */
public class CommandTestActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	/**
	 * These request codes tell apart the two results handled in onActivityResult.
	 */
	public static final int REQUEST_OPTION = 32, REQUEST_URL_MANAGER = 16;
	private InputMethodManager inputManager;
	private TextView resultView, testTypeView;
	private EditText urlInput;
	private ScrollView resultScroll;
	private UrlListAdapter urlAdapter;
	private ImageButton clearButton;
	private Dialog progressDialog, failDialog;
	/**
	 * Each accepted startTest replaces this record, and the callback and finishRecord always act
	 * on the latest one.
	 */
	private ToolTestRecord currentRecord;
	private String targetUrl;
	private PingTestJob pingRunner;
	private DigTestJob digRunner;
	private TracerouteJob tracerouteRunner;
	private CommandTestHelper resultSaver;
	// 是否通过长按粘贴进入URL输入框
	private boolean urlLongPressed = false;
	private SharedPreferences prefs;
	/**
	 * These defaults match CommandOptionActivity: 30 hops and an empty DNS.
	 */
	private int maxHops = 30;
	private String dnsServer = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_command_test);
		initViews();
		resultSaver = new CommandTestHelper();
		// All three jobs share one callback, so parseResult relies on the record's target to know
		// which tool produced the output.
		pingRunner = new PingTestJob(callback);
		digRunner = new DigTestJob(this, callback);
		tracerouteRunner = new TracerouteJob(this, callback);
		prefs = getSharedPreferences("command_option", Context.MODE_PRIVATE);
		dnsServer = prefs.getString("dns", "");
		// These are read once here, and later changes arrive through onActivityResult.
		maxHops = prefs.getInt("hops", 30);
		inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void initViews() {
		initTitleBar();
		clearButton = (ImageButton) findViewById(R.id.im_url_clear);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(this);
		TextView pingTestBtn = (TextView) findViewById(R.id.tv_ping_test);
		pingTestBtn.setOnClickListener(this);
		TextView digTestBtn = (TextView) findViewById(R.id.tv_dig_test);
		digTestBtn.setOnClickListener(this);
		TextView tracerouteTestBtn = (TextView) findViewById(R.id.tv_traceroute_test);
		tracerouteTestBtn.setOnClickListener(this);
		resultView = (TextView) findViewById(R.id.tv_command_result);
		resultScroll = (ScrollView) findViewById(R.id.sv_command_result);
		urlInput = (EditText) findViewById(R.id.et_website);
		testTypeView = (TextView) findViewById(R.id.tv_command_type);
		GridView gridView = (GridView) findViewById(R.id.gv_collect);
		urlAdapter = new UrlListAdapter(this);
		gridView.setAdapter(urlAdapter);
		gridView.setOnItemClickListener(this);
		// 地址输入框监听
		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 显示文字编辑状态显示一键清理按钮
				if (null != s && !s.toString().equals("")) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		urlInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 长按复制拷贝到URL框
				urlLongPressed = true;
				return false;
			}
		});
		urlInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					MobclickAgent.c(CommandTestActivity.this,
							"CommandTestUrl");
					if (urlInput.getText().toString().equals("")
							&& !urlLongPressed) {
						urlInput.setText("http://");
					} else
						urlLongPressed = false;
				}
			}
		});
		urlInput.setOnClickListener(this);
	}

	private void initTitleBar() {
		ImageButton backButton = (ImageButton) findViewById(R.id.ib_title_back);
		backButton.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.command_test);
		Button rightButton = (Button) findViewById(R.id.btn_title_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.custom);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ping_test:
			// 统计两份，一份是PING/DIG/TRACEROUTE功能，一份是总动用次数
			MobclickAgent.c(CommandTestActivity.this, "PingTest");
			MobclickAgent.c(CommandTestActivity.this,
					"DoCommandTest");
			// Each tool runs only if startTest accepts the host. The target is set before the job
			// starts so that parseResult can later choose the parser.
			if (startTest("ping")) {
				currentRecord.setTarget("ping");
				pingRunner.pingUrl(targetUrl);
			}
			break;
		case R.id.tv_dig_test:
			MobclickAgent.c(CommandTestActivity.this, "DigTest");
			MobclickAgent.c(CommandTestActivity.this,
					"DoCommandTest");
			if (startTest("dig")) {
				currentRecord.setTarget("dig");
				// dig receives the configured DNS server, which is an empty string in default
				// mode.
				digRunner.start(targetUrl, dnsServer);
			}
			break;
		case R.id.tv_traceroute_test:
			MobclickAgent.c(CommandTestActivity.this,
					"TracerouteTest");
			MobclickAgent.c(CommandTestActivity.this,
					"DoCommandTest");
			if (startTest("traceroute")) {
				currentRecord.setTarget("traceroute");
				// traceroute receives maxHops, which CommandOptionActivity limits to 1 to 60.
				tracerouteRunner.start(targetUrl, maxHops);
			}
			break;
		// 点击右侧叉号，删除地址栏内容
		case R.id.im_url_clear:
			urlInput.setText("");
			break;
		case R.id.ib_title_back:
			finish();
			break;
		case R.id.et_website:
			// A tap on an already focused empty field also gets the prefix, with the cursor placed
			// after it.
			if (urlInput.getText().toString().equals("")) {
				urlInput.setText("http://");
				urlInput.setSelection("http://".length());
			}
			MobclickAgent
					.c(CommandTestActivity.this, "CommandTestUrl");
			break;
		case R.id.btn_title_right:
			MobclickAgent
			.c(CommandTestActivity.this, "UserDefinedSetting");
			// The options come back through onActivityResult under REQUEST_OPTION.
			startActivityForResult(new Intent(this,
					CommandOptionActivity.class), REQUEST_OPTION);
			break;
		}
	}

	/**
	 * Returns true only when a network is connected and UrlUtils.normalizeUrl gives a non-empty
	 * host. In that case the progress dialog is showing, targetUrl and a new currentRecord are
	 * set, and the old output is cleared. Otherwise only a toast is shown.
	 */
	private boolean startTest(String testType){
		boolean isSuccess = false;
		// 没有网络提示
		if (!NetworkUtils.isNetworkConnected(this)) {
			Toast.makeText(this,
					getResources().getString(R.string.network_disconnect),
					Toast.LENGTH_LONG).show();
		} else {
			// 格式化地址
			String host = UrlUtils.normalizeUrl(urlInput.getText().toString());
			if (host == null || host.equals("")) {
				Toast.makeText(this,
						getResources().getString(R.string.show_when_url_error),
						Toast.LENGTH_LONG).show();
			} else {
				// The testing message gets the upper-cased tool name, for example "PING".
				showProgress(true,String.format(getResources().getString(R.string.testing),testType.toUpperCase()));
				targetUrl = host;
				currentRecord = new ToolTestRecord();
				currentRecord.setName(globalApp.getUserIdOrSession());
				// setResult holds the target host, and setOutput receives the test text later.
				currentRecord.setResult(targetUrl);
				// 收起键盘
				inputManager.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
				resultView.setText("");
				testTypeView.setText(testType.toUpperCase());
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 打开URL管理器界面
	 */
	public void openUrlManager() {
		startActivityForResult(new Intent(this, URLManagerActivity.class),
				REQUEST_URL_MANAGER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_URL_MANAGER == requestCode && URLManagerActivity.RESULT_EDITED == resultCode) {
			urlAdapter.refresh();
		} else if (REQUEST_OPTION == requestCode
				&& CommandOptionActivity.RESULT_OPTION == resultCode) {
			// CommandOptionActivity sets both extras together with RESULT_OPTION, and "hops"
			// already arrives one more than the progress.
			dnsServer = data.getStringExtra("dns");
			maxHops = data.getIntExtra("hops", 30);
		}
	}

	/**
	 * Labels the record from the collected output, saves it and also queues it as a footprint. It
	 * runs once per test, on both success and failure.
	 */
	private void finishRecord(boolean finished) {
		String toolTestResult = resultView.getText().toString();
		currentRecord.setFinished(finished);
		currentRecord.setOutput(toolTestResult);
		// parseResult depends on the target set when the test started, and a target outside its
		// switch leaves the label unset.
		parseResult(toolTestResult);
		resultSaver.saveCommandTest(currentRecord);
		FootprintRecord footprintRecord = new FootprintHelper()
				.saveFootprint(currentRecord);
		// The record is queued only when saveFootprint returns one.
		if (footprintRecord != null)
			globalApp.footprintQueue.offer(footprintRecord);
	}

	private void parseResult(String output) {
		switch (currentRecord.getTarget()) {
		case "ping":
			currentRecord.setLabel(parsePingOutput(output));
			break;
		case "dig":
			currentRecord.setLabel(parseDigOutput(output));
			break;
		case "traceroute":
			currentRecord.setLabel(parseTracerouteOutput(output));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		List<UrlBean> urls = urlAdapter.getUrls();
		// Only positions inside the URL list fill the field.
		if (position < urls.size()) {
			// 统计快捷地址的使用
			MobclickAgent
					.c(CommandTestActivity.this, "CommandTestLabel");
			String host = urls.get(position).url;
			urlInput.setText(host);
			urlInput.setSelection(host.length());
		}
	}

	/**
	 * All three jobs share this listener. The progress dialog closes on cancel, on a good finish,
	 * or in NetCheckTask after a failure.
	 */
	LifecycleListener callback = new LifecycleListener() {

		@Override
		public void onCancel() {
			// 测试被中途终止
			showProgress(false, null);
		}

		@Override
		public void onStart() {
			// startTest has already shown the progress dialog.
		}

		@Override
		public void onWarning(String line) {
			// The accumulated text is what isResultOk and finishRecord read.
			resultView.append(line + "\n");
			resultScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}

		@Override
		public void onFinish() {
			// On a bad result the dialog stays open until NetCheckTask finishes, and finishRecord
			// runs before that.
			if (!isResultOk()) {
				new NetCheckTask().execute();
				finishRecord(false);
			} else {
				finishRecord(true);
				showProgress(false, null);
			}
		}

		@Override
		public void onError(String msg) {
			new NetCheckTask().execute();
			finishRecord(false);
		}
	};

	/**
	 * Empty output fails. Output that contains "status", as dig's header does, fails unless it
	 * also contains "NOERROR". Any other non-empty output passes, including ping output with 100%
	 * loss.
	 */
	private boolean isResultOk() {
		boolean result = true;
		String resultStr = resultView.getText().toString();
		if (resultStr == null || resultStr.equals("")) {
			result = false;
		} else if (resultStr.contains("status")) {
			if (!resultStr.contains("NOERROR")) {
				result = false;
			}
		}
		return result;
	}

	private class NetCheckTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Checks whether the network itself is reachable, so that the failure can be put down
			// to the target or to the connection.
			boolean result = false;
			if (NetworkUtils.canUseShell()) {
				ShellPinger pinger = new ShellPinger();
				result = pinger.pingDefault();
			} else {
				TcpPinger pinger = new TcpPinger();
				// When no shell is usable, a TCP-based check replaces the shell ping.
				pinger.ping(UrlUtils.normalizeUrl("www.baidu.com"), 4);
				// A run that completes with every connect lost reached nothing.
				result = pinger.isFinished() && pinger.getPacketLoss() < 100;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showProgress(false, null);
			// If the network is reachable, only a short notice is shown; otherwise the dialog
			// offers a network check.
			if (result) {
				showShortToastById(R.string.net_block);
			} else {
				showFailDialog();
			}
		}

	}

	/**
	 * Each show builds and stores a new dialog, and hiding acts only on the stored one.
	 */
	private void showProgress(boolean show, String loadingText) {
		if (show) {
			progressDialog = createLoadingDialog(this, loadingText);
			progressDialog.show();
		} else if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showFailDialog() {
		// Built once and reused. The first button opens NetCheckActivity with check_now set and
		// closes this screen. The second button only dismisses. A screen the user has left shows
		// none.
		if (isFinishing()) {
			return;
		}
		if (null == failDialog) {
			failDialog = new ConfirmDialog(this, null, getResources()
					.getString(R.string.test_failed_check), getResources()
					.getString(R.string.network_check), getResources()
					.getString(R.string.retest),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent checkIntent = new Intent();
							checkIntent.setClass(CommandTestActivity.this,
									NetCheckActivity.class);
							checkIntent.putExtra("check_now", true);
							CommandTestActivity.this.startActivity(checkIntent);
							CommandTestActivity.this.finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		// This stops the dialog from being shown twice when failures repeat.
		if (!failDialog.isShowing()) {
			failDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A test still running stops with the screen, and its dialog closes now, not on a dead
		// window later.
		pingRunner.cancel();
		digRunner.stop();
		tracerouteRunner.stop();
		showProgress(false, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		inputManager.hideSoftInputFromWindow(
				urlInput.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}

	/**
	 * Both a loss percentage and an rtt line are needed, otherwise the result is "测试失败". For
	 * example, "3 packets transmitted, 3 received, 0% packet loss" with an average of 12.3 gives
	 * "时延12ms 丢包0%".
	 */
	private String parsePingOutput(String output) {
		String[] parts = output.split("\n");
		int dropRate = -1;
		double rtt = -1;
		for (String part : parts) {
			if (part.contains("packet loss")) {
				// For " 0% packet loss", the text before "%" trims to "0".
				String[] subParts = part.split(",");
				for (int i = 0; i < subParts.length; i++) {
					if (subParts[i].contains("packet loss")) {
						// ping writes a partial loss with decimals, e.g. "33.3333%", rounded to 33.
						dropRate = (int) Math.round(Double.parseDouble(subParts[i].split("%")[0]
								.trim()));
						break;
					}
				}
			}
			if (part.startsWith("rtt")) {
				// "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" split on '/' puts the average
				// 12.3 at index 4. Other lines may hold "rtt" inside a host name.
				rtt = Double.parseDouble(part.split("/")[4]);
			}
		}
		return (dropRate != -1 && rtt != -1) ? String.format("时延%.0fms 丢包%s",
				rtt, dropRate + "%") : "测试失败";
	}

	private String parseDigOutput(String output) {
		DigTestJob.parseAnswerIps(output);
		// Success depends only on the text NOERROR, the same rule isResultOk uses.
		if ((null != output) && !output.equals("")
				&& output.contains("NOERROR")) {
			return "测试成功";
		} else
			return "测试失败";
	}

	private String parseTracerouteOutput(String output) {
		String[] parts = output.split("\n");
		// Output without the "traceroute to host (ip)" line, as from a failed run, reached nothing.
		if (parts[0].indexOf('(') < 0 || parts[0].indexOf(')') < parts[0].indexOf('('))
			return "无法到达";
		String ip = parts[0].substring(parts[0].indexOf('(') + 1,
				parts[0].indexOf(')'));
		String lastLine = parts[parts.length - 1];
		// The destination counts as reached only when the last line contains the IP taken from the
		// header.
		if (lastLine.contains(ip)) {
			return String.format("hops %d", parts.length - 2);
		} else
			return "无法到达";
	}
}
