/*
 * Runs website speed tests on a URL that the user types or picks from a grid of saved URLs, and
 * shows each finished report. A single-file test runs SingleFileTestJob. A full-page test runs
 * that same job first, then its result callback starts FullPageLoadTester on a WebView that is
 * routed through a local proxy, and the two results are merged. The int testState is shared by the
 * click handler, the back key and both tester listeners; it chooses which branch follows a
 * single-file result. ReportUploadTask uploads each finished result off the main thread, saves it,
 * queues a footprint and opens WebsiteTestReportActivity. Tester errors start a background
 * reachability check.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.adapter.UrlListAdapter;
import cnc.cad.netmaster.callback.PageloadListener;
import cnc.cad.netmaster.callback.SingleFileListener;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.data.TimedRecord;
import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.WebsiteTestHelper;
import cnc.cad.netmaster.job.FullPageLoadTest;
import cnc.cad.netmaster.job.FullPageLoadTester;
import cnc.cad.netmaster.job.ShellPinger;
import cnc.cad.netmaster.job.SingleFileTestJob;
import cnc.cad.netmaster.job.TcpPinger;
import cnc.cad.netmaster.request.WebsiteTestRequest;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.PreferenceUtil;
import cnc.cad.netmaster.utils.ProxySetter;
import cnc.cad.netmaster.utils.UrlUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WebsiteTestActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private static final String tag = "WebsiteTestActivity";
	private ImageButton clearButton;
	private EditText urlInputField;
	private WebView webView;
	private TextView singleFileTestButton;
	private TextView fullPageTestButton;
	private FullPageLoadTester fullPageTester;
    private FullPageLoadTest proxyHelper;
	private WebsiteTestHelper resultRecorder;
	private SingleFileTestJob singleFileTester;
	private SingleFileTestResult singleResult;
	private FullPageloadTestResult fullPageResult;
	private InputMethodManager imm;
	private boolean isLongClick = false;
	private String testUrl;
	/**
	 * testState holds exactly one of the four distinct int constants declared here (17 to 20). The
	 * two public status values also tell WebsiteTestReportActivity which kind of result it
	 * receives.
	 */
	private static final int STATE_IDLE = 19;
	private static final int STATE_TESTING = 20;
	public static final int SINGLE_FILE_TEST_STATUS = 18;
	public static final int FULL_PAGE_TEST_STATUS = 17;
	/**
	 * While testState is one of the two test statuses, the back key is swallowed and further test
	 * clicks are ignored. The tester onStart callbacks return it to STATE_IDLE, and tester errors
	 * set STATE_TESTING, which lets a new test start.
	 */
	private int testState = STATE_IDLE;
	public static final int REQUEST_COLLECT = 16;
	private UrlListAdapter labelAdapter;
	private Dialog waitDialog;
	private Dialog netErrorDialog;
	/**
	 * One cached pool, created in initTesters, is shared by FullPageLoadTester and fetchPageItems;
	 * onDestroy shuts it down.
	 */
	private ExecutorService executor = null;
	/**
	 * Set once the WebView is routed through the local proxy. Full-page tests are refused until
	 * then.
	 */
	private boolean proxySet = false;
	private BroadcastReceiver receiver;
	/**
	 * Latest answer from the asynchronous location request. It is never cleared, so a test may
	 * pick up an earlier location.
	 */
	private GlobalApp.LocationInfo locationInfo;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_website_test);
		resultRecorder = new WebsiteTestHelper();
		initViews();
		// Routes the WebView through the local proxy on GlobalApp.proxyPort once the proxy has
		// started there (GlobalApp starts it on a background thread); proxySet keeps this from being
		// repeated.
		if(!proxySet && globalApp.proxy != null && globalApp.proxy.isStarted()){
            ProxySetter.setProxy(webView, "127.0.0.1", GlobalApp.proxyPort);
            proxySet = true;
		}
		initTesters();
		// Posted to the main looper so installCertificate runs after onCreate has returned rather
		// than during it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				installCertificate();
			}
		},100);
	}

	private void initViews(){
		ImageButton backImageButton = (ImageButton) findViewById(R.id.ib_title_back);
		backImageButton.setOnClickListener(this);
		clearButton = (ImageButton) findViewById(R.id.im_url_clear);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(this);	
		((TextView)findViewById(R.id.tv_title)).setText(R.string.website_test);
		GridView collectGrid = (GridView) findViewById(R.id.gv_collect);
		labelAdapter = new UrlListAdapter(this);
		collectGrid.setAdapter(labelAdapter);
		collectGrid.setOnItemClickListener(this);
		urlInputField = (EditText) findViewById(R.id.et_website);
		singleFileTestButton = (TextView) findViewById(R.id.tv_single_file_test);
		singleFileTestButton.setOnClickListener(this);
		fullPageTestButton = (TextView) findViewById(R.id.tv_fullpageload_test);		
		fullPageTestButton.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.wv_content);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		urlInputField.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(s==null || s.toString().equals("") ){
					clearButton.setVisibility(View.INVISIBLE);
				}else{
					clearButton.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		urlInputField.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				isLongClick = true;
				return false;
			}
		});
		urlInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					MobclickAgent.onEvent(WebsiteTestActivity.this,"WebsiteTestUrl");
					// Pre-fills the scheme when the field gains focus while empty, unless a long
					// press caused the focus. In that case the flag is consumed here so the next
					// focus behaves normally.
					if(urlInputField.getText().toString().equals("") && !isLongClick){
						urlInputField.setText("http://");
					}else{
						isLongClick = false;
					}
				}
			}
		});
		urlInputField.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// The back key is ignored only while a test status is set, which lasts until the
			// tester's onStart resets the state.
			if(FULL_PAGE_TEST_STATUS == testState || SINGLE_FILE_TEST_STATUS == testState){
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.ib_title_back:
				this.finish();
				break;
			case R.id.im_url_clear:
				urlInputField.setText("");
				break;
			case R.id.et_website:
				if (urlInputField.getText().toString().equals("")) {
					urlInputField.setText("http://");
					// Places the cursor after the pre-filled scheme so typing continues from
					// there.
					urlInputField.setSelection("http://".length());
				}
				MobclickAgent.onEvent(this, "WebsiteTestUrl");
				break;
			case R.id.tv_single_file_test:
				MobclickAgent.onEvent(this,"SingleFileTest");
				MobclickAgent.onEvent(this,"DoWebsiteTest");
				if(checkAndStartTest()){
					// The state guard keeps a second click from restarting a test that is already
					// under way. A state left at STATE_TESTING by an earlier error still counts as
					// free.
					if (STATE_IDLE == testState || STATE_TESTING == testState) {
						testState = SINGLE_FILE_TEST_STATUS;
						singleFileTester.startTest(testUrl);
					}
				}
				break;
			case R.id.tv_fullpageload_test:
				MobclickAgent.onEvent(this,"FullPageTest");
				MobclickAgent.onEvent(this,"DoWebsiteTest");
				// checkAndStartTest runs before proxySet is read, so its network check, location
				// request and result reset happen even when the proxy is missing. Both kinds of
				// test begin with the single-file job; the FULL_PAGE state makes its result
				// callback go on to the page load.
				if(checkAndStartTest() && proxySet){
					if(STATE_IDLE == testState || STATE_TESTING == testState) {
						testState = FULL_PAGE_TEST_STATUS;
						singleFileTester.startTest(testUrl);
					}
				}else{
					// With no proxy yet, the user is told to retry, and the proxy is attached now
					// if it has started since onCreate.
					if(!proxySet){
						Toast.makeText(this,"代理没注册，请稍后再试 !",Toast.LENGTH_SHORT).show();
						if(globalApp.proxy != null && globalApp.proxy.isStarted()){
							ProxySetter.setProxy(webView, "127.0.0.1", GlobalApp.proxyPort);
							proxySet = true;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/************************************************************************************
	// description:
	// 启动测试
	// 1、检查网络 2、获取正确格式的url
	*************************************************************************************/
	private boolean checkAndStartTest(){
		if (NetworkUtils.isNetworkConnected(this)){



			// Previous results are cleared and a fresh location request is made only after the URL
			// passes normalisation.
			String urlstr = UrlUtils.normalizeUrl(urlInputField.getText().toString());
			// A null or empty host from normalizeUrl rejects the input with a toast.
			if(urlstr == null || urlstr.equals("")){
				Toast.makeText(
						this,
						getResources().getString(R.string.show_when_url_error),
						Toast.LENGTH_LONG).show();
				return false;
			}else{
				loadLocation();
				testUrl = urlstr;
				fullPageResult = null;
				singleResult = null;
				imm.hideSoftInputFromWindow(urlInputField.getWindowToken(), 0);
				return true;
			}
		}else{
			Toast.makeText(this,
					getResources().getString(R.string.network_disconnect),
					Toast.LENGTH_LONG).show();
			return false;
		}


	}

	private void initTesters() {
		executor = Executors.newCachedThreadPool();
		// The single-file listener shows the wait dialog in onFinish and hides it in onStart or
		// when the result hands over to the page load.
		singleFileTester = new SingleFileTestJob(new SingleFileListener() {
			@Override
			public void onSingleFileResult(SingleFileTestResult result) {
				LogUtil.logInfo(tag, "SingleFileTestResult Success " + result.toString());
				singleResult = result;
				// locationInfo comes from an asynchronous request in loadLocation, so it may
				// still be null or hold the previous answer. Its address replaces the result's only
				// when non-blank; latitude and longitude are always taken.
				if(locationInfo != null) {
					if(locationInfo.address != null && !locationInfo.address.trim().equals("")){
						singleResult.setAddress(locationInfo.address);
					}
					singleResult.setLatitude(locationInfo.latitude);
					singleResult.setLongitude(locationInfo.longitude);
				}
				//如果是全页面测试
				if(FULL_PAGE_TEST_STATUS == testState){
					setWaitDialog(false);
					fullPageTester.startLoad(testUrl);
				}else{
					new ReportUploadTask().execute(singleResult);	// upload report
				}
			}
			@Override
			public void onStart() {
				if(SINGLE_FILE_TEST_STATUS == testState){
					testState = STATE_IDLE;
					setWaitDialog(false);
				}
			}
			@Override
			public void onFinish() {
				setWaitDialog(true);
			}
			@Override
			public void onError(String errMsg) {
				// STATE_TESTING lets the user start again. CheckNetworkTask hides the wait dialog
				// and reports whether the network itself is reachable.
				testState = STATE_TESTING;
				new CheckNetworkTask().execute();
			}
		});
		fullPageTester = new FullPageLoadTester(this,webView,executor,new PageloadListener() {
			@Override
			public void onPageloadResult(FullPageloadTestResult result) {
				fullPageResult = result;
				// Merges the page load into the earlier single-file result. The size statistics
				// map must hold a Long under "Avg". Example: total 300 plus page 1200 gives time
				// 1500; Avg 50000 plus file 10000 gives 60000; speed is 60000 / (1500 * 1.024) =
				// 39.0625. A time of 0 yields infinity, because the division is done in double.
				long time = singleResult.getTotalTime()+result.getPageLoadTime();
				long loadTime = singleResult.getLoadTime()+result.getPageLoadTime();
				int fileSize = (int)((Long)result.getSizeStatistics().get("Avg")+singleResult.getFileSize());
				singleResult.setTotalTime(time);
				singleResult.setLoadTime(loadTime);
				singleResult.setFileSize(fileSize);
				singleResult.setDownloadSpeed(fileSize / (time * 1.024));
				// The merged single-file result gets a new UUID as test id and becomes the file
				// part of the full-page result, sharing its timestamp.
				singleResult.setTestId(CommonUtils.generateUuid());
				fullPageResult.setFileResult(singleResult);
				fullPageResult.setTimestamp(singleResult.getTimestamp());
				LogUtil.logInfo(tag,"FullPageloadTest Success "+fullPageResult.toString());
				new ReportUploadTask().execute(fullPageResult);	// upload report
			}
			@Override
			public void onStart() {
				// The WebView is hidden while the page loads and shown again in onFinish.
				testState = STATE_IDLE;
				webView.setVisibility(View.GONE);
				setWaitDialog(false);
			}

			@Override
			public void onFinish() {
				webView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onError(String errMsg) {
				testState = STATE_TESTING;
				webView.setVisibility(View.GONE);
				new CheckNetworkTask().execute();
			}
		});
        // Removes the JavaScript interface registered under that name from the WebView, if one
        // exists.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
	}

	/**
	 * Creates the loading dialog lazily on first show and reuses it. Hiding is a no-op when it is
	 * absent or not showing.
	 */
	private void setWaitDialog(boolean setVisible){
		if(setVisible){
			if(waitDialog == null){
				waitDialog = createLoadingDialog(this, getResources().getString(R.string.testing_page));
			}
			waitDialog.show();
		}else{
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_EDITED from the URL manager triggers a reload of the saved-URL grid; other
		// result codes are ignored.
		if (REQUEST_COLLECT == requestCode) {
			switch (resultCode) {
				case URLManagerActivity.RESULT_EDITED:
					labelAdapter.refresh();
					break;
			}
		}
		// Request code 3 matches startActivityForResult in installCertificate. Only success is
		// stored, so the install prompt returns on every launch until it succeeds.
		if(requestCode==3){
			if(resultCode==RESULT_OK){
				PreferenceUtil.putBoolean(this, "isInstallCert", true);
				Toast.makeText(this, "安装成功", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, "安装失败", Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		List<UrlBean> beans = labelAdapter.getUrls();
		// Positions at or beyond the adapter's URL list are ignored. Requesting focus afterwards
		// finds the field non-empty, so no scheme is pre-filled.
		if(position<beans.size()){
			String urlstr = beans.get(position).url;
			urlInputField.setText(urlstr);
			urlInputField.setSelection(urlstr.length());
			urlInputField.requestFocus();
			MobclickAgent.onEvent(this,"WebsiteTestLabel");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fullPageTester != null) {
		}
		if (executor != null) {
			// shutdown lets tasks already submitted finish but accepts no new ones.
			executor.shutdown();
		}
	}

	/**
	 * Runs after a tester error. It pings with a shell command when one can be used, otherwise it
	 * makes four TCP pings to a fixed host and returns whether the pinger finished.
	 */
	private class CheckNetworkTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if(NetworkUtils.canUseShell()){
				ShellPinger pinger = new ShellPinger();
				return pinger.pingDefault();
			}else {
				TcpPinger pinger = new TcpPinger();
				pinger.ping(UrlUtils.normalizeUrl("www.baidu.com"), 4);
				return pinger.isFinished();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setWaitDialog(false);
			// A reachable network yields the net_block toast; an unreachable one yields the dialog
			// that offers a network check.
			if(result){
				showShortToastById(R.string.net_block);
			}else{
				showNetErrorDialog();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private void showNetErrorDialog() {
		// The dialog is built once and reused. Its first listener opens NetCheckActivity with
		// check_now set and closes this activity; the second only dismisses the dialog.
		if (netErrorDialog == null) {
			netErrorDialog = new ConfirmDialog(this, null,
					getResources().getString(R.string.test_failed_check),
					getResources().getString(R.string.network_check),
					getResources().getString(R.string.retest),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(WebsiteTestActivity.this,NetCheckActivity.class);
							intent.putExtra("check_now", true);
							startActivity(intent);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		if (!netErrorDialog.isShowing()) {
			netErrorDialog.show();
		}
	}

	/**
	 * Activity.onTouchEvent receives only touches that no view consumed, so tapping empty space
	 * hides the keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		imm.hideSoftInputFromWindow(urlInputField.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}

	private void loadLocation(){
		// The callback may fire after the test result arrives, in which case that result keeps its
		// own location data.
		globalApp.requestLocation(new GlobalApp.LocationCallback(){

			@Override
			public void onLocation(GlobalApp.LocationInfo result) {
				locationInfo = result;
			}
		});
	}

	// requests every captured resource of the page again and stores the item results
	private void fetchPageItems(FullPageloadTestResult result){
		// Each captured request runs as its own FutureTask on the shared pool, numbered from 1 in
		// map iteration order. The waits are sequential, up to 1000 ms each, on the calling
		// thread. Items that time out, fail or are interrupted are left out, so the list can be
		// shorter than the request map.
		if(executor != null){
			List<FullPageItemResult> itemResults = Collections.synchronizedList(new LinkedList<FullPageItemResult>());
			List<FutureTask<FullPageItemResult>> tasks = new ArrayList<FutureTask<FullPageItemResult>>();
			int index = 0;
			for(Object o : Collections.synchronizedMap(result.getRequests()).entrySet()){
				Map.Entry entry = (Map.Entry)o;
				index++;
				FutureTask<FullPageItemResult> task = new FutureTask<FullPageItemResult>(
						new PageItemFetcher((WebResourceRequest) entry.getValue(), index));
				executor.execute(task);
				tasks.add(task);
			}
			for(FutureTask<FullPageItemResult> task : tasks){
				try {
					itemResults.add(task.get(1000, TimeUnit.MILLISECONDS));
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
			result.setItems(itemResults);
		}
	}

	/**
	 * Upload, local save and footprint queueing run in doInBackground. Showing the report runs on
	 * the main thread in onPostExecute.
	 */
	class ReportUploadTask extends AsyncTask<TimedRecord,Void,TimedRecord> {
		WebsiteTestHelper resultStore;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(TimedRecord result) {
			openReport(result);
		}

		@Override
		protected TimedRecord doInBackground(TimedRecord... objs) {
			return uploadReport(objs);
		}

		protected TimedRecord uploadReport(TimedRecord...objs){
			resultStore = new WebsiteTestHelper();
			WebsiteTestRequest request = new WebsiteTestRequest();
			// A null record or an unknown type returns null, so openReport only resets the state
			// and hides the dialog.
			if(objs[0] != null){
				TimedRecord timedRecord;
				if(objs[0] instanceof SingleFileTestResult) {
					timedRecord = objs[0];
					ApiResult uploadResult = request.uploadSingleFileTest((SingleFileTestResult)timedRecord);
					LogUtil.logVerbose(tag, "reportid:" + uploadResult.data);
					// The report id is stored only when the upload returns code 1, but the result
					// is saved locally either way.
					if(uploadResult.code == 1){
						((SingleFileTestResult) timedRecord).setReportId((String) uploadResult.data);
					}

					// Single-file results are saved through the activity's own helper, while
					// full-page results use the task's resultStore.
					resultRecorder.saveSingleFileTestResult((SingleFileTestResult) timedRecord);
					FootprintHelper footprintHelper = new FootprintHelper();
					FootprintRecord footprintRecord = footprintHelper.saveFootprint(timedRecord);
					if (footprintRecord != null)
						globalApp.footprintQueue.offer(footprintRecord);
				}else if(objs[0] instanceof FullPageloadTestResult){
					timedRecord = objs[0];
					FullPageloadTestResult fullPageloadTestResult = (FullPageloadTestResult) objs[0];
					ApiResult uploadResult = request.uploadFullPageTest(fullPageloadTestResult);
					LogUtil.logVerbose(tag, "full page reportid:" + uploadResult.data);
					// For full-page uploads, the returned data becomes the page URL, session id
					// and file report id without any check of the response code.
					fullPageloadTestResult.setPageUrl((String) uploadResult.data);
					fullPageloadTestResult.setSessionId((String) uploadResult.data);
					fullPageloadTestResult.getFileResult().setReportId((String) uploadResult.data);

					resultStore.saveFullPageloadTestResult(fullPageloadTestResult);
					FootprintHelper footprintHelper = new FootprintHelper();
					FootprintRecord footprintRecord = footprintHelper.saveFootprint(timedRecord);
					if (footprintRecord != null)
						globalApp.footprintQueue.offer(footprintRecord);
					// Delays the report by one second after saving. An interrupt only cuts the
					// wait short.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					return null;
				}
				return timedRecord;
			}else{
				return null;
			}
		}

		protected void openReport(TimedRecord result){
			super.onPostExecute(result);
			testState = STATE_IDLE;
			setWaitDialog(false);


			// The intent receives a copy with its items removed, so the per-item results stay out
			// of the Parcelable extras while the original result keeps them.
			if(result instanceof FullPageloadTestResult){
				FullPageloadTestResult fullPageTestResult = ((FullPageloadTestResult)result).copy();
				fullPageTestResult.setItems(null);
				Intent intent = new Intent();
				intent.setClass(WebsiteTestActivity.this, WebsiteTestReportActivity.class);
				Bundle b = new Bundle();
				b.putInt("test_status", FULL_PAGE_TEST_STATUS);
				b.putParcelable("test_results", fullPageTestResult);
				intent.putExtras(b);
				startActivity(intent);
				webView.setVisibility(View.GONE);
			}

			if(result instanceof SingleFileTestResult){
				setWaitDialog(false);
				SingleFileTestResult singleFileTestResult = (SingleFileTestResult)result;
				Intent intent = new Intent();
				intent.setClass(WebsiteTestActivity.this, WebsiteTestReportActivity.class);
				Bundle b = new Bundle();
				b.putInt("test_status", SINGLE_FILE_TEST_STATUS);
				b.putParcelable("test_results", singleFileTestResult);
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	/**
	 * Replays one captured WebView request with its method and headers, and records the status,
	 * size and headers of the response.
	 */
	class PageItemFetcher implements Callable<FullPageItemResult>{
		private WebResourceRequest req;
		private int index;

		@Override
		public FullPageItemResult call() throws Exception {
			return fetchItem();
		}

		public PageItemFetcher(WebResourceRequest req,int index) {
			super();
			this.req = req;
			this.index = index;
		}

		public FullPageItemResult fetchItem() throws Exception {
			FullPageItemResult result = new FullPageItemResult();
			// WebResourceRequest getters exist only from API 21, so on older devices an empty
			// result is returned.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) new URL(req.getUrl().toString())
							.openConnection();
					urlConnection.setRequestMethod(req.getMethod());
					urlConnection.setConnectTimeout(1000);
					urlConnection.setReadTimeout(2000);


					// Request headers are concatenated as key:value pairs and stored
					// Base64-encoded.
					StringBuilder headerBuilder = new StringBuilder();
					for(Map.Entry<String,String> entry:req.getRequestHeaders().entrySet()){
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
						headerBuilder.append(entry.getKey()).append(":").append(entry.getValue());
					}

					urlConnection.connect();
					String contentEncoding = urlConnection.getContentEncoding() != null ? urlConnection.getContentEncoding()
							: Charset.defaultCharset().displayName();
					String contentType = urlConnection.getContentType();
					InputStream is = urlConnection.getInputStream();
					// HttpURLConnection reports -1 here when the response has no Content-Length.
					int contentLength = urlConnection.getContentLength();
					result.setUrl(req.getUrl().toString());
					result.setIndex(index);
					result.setRequestHeaders(CommonUtils.encodeBase64(headerBuilder.toString()));
					result.setBodySize(contentLength);
					result.setMethod(req.getMethod());
					result.setContentType(contentType);




					Map map = urlConnection.getHeaderFields();
					Map responseHeaders = new HashMap();
					StringBuilder b = new StringBuilder();
					int statusCode = urlConnection.getResponseCode();
					LogUtil.logVerbose(tag,"statuCode:"+statusCode);
					// getHeaderFields lists the status line under a null key, so it appears in
					// both the map and the encoded text; each value is the string form of its
					// value list.
					for(Object o:map.entrySet()){
						Map.Entry entry = (Map.Entry)o;
						responseHeaders.put(entry.getKey(),entry.getValue().toString());
						b.append((String)entry.getKey()).append(entry.getValue()).append("\n");

					}

					result.setStatusCode(String.valueOf(statusCode));
					result.setResponseHeaders(CommonUtils.encodeBase64(b.toString()));

				} catch (IOException e) {
					// On an I/O failure only the URL and method are filled, leaving status, size
					// and headers unset.
					result.setUrl(req.getUrl().toString());
					result.setMethod(req.getMethod());
					e.printStackTrace();
				} finally {

					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
            return result;
		}
	}

	public void installCertificate() {
		Boolean isInstallCert = PreferenceUtil.getBoolean(this, "isInstallCert", false);
		InputStream is = null;
		// Runs on every launch until an install has succeeded. The bundled CA certificate is read
		// into a buffer sized by available(), and the bytes are handed to the system KeyChain
		// installer under request code 3.
		if(!isInstallCert){
			Toast.makeText(this,"全页面检测必须安装证书才可实现HTTPS抓包", Toast.LENGTH_LONG).show();
			try{
				is = MainActivity.class.getResourceAsStream("/sslSupport/ca-certificate-rsa.cer");
				byte[] buffer = new byte[is.available()];
				is.read(buffer);

				Intent intent = KeyChain.createInstallIntent();

				intent.putExtra(KeyChain.EXTRA_CERTIFICATE, buffer);
				intent.putExtra(KeyChain.EXTRA_NAME, "Netmaster CA Certificate");
				startActivityForResult(intent, 3);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	private class NetworkChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Attaches the proxy on the WebView's thread the first time a broadcast arrives while
			// no proxy is set.
			if(webView != null && !proxySet){
				webView.post(new Runnable() {
					@Override
					public void run() {
						ProxySetter.setProxy(webView,"127.0.0.1",GlobalApp.proxyPort);
						proxySet = true;
					}
				});
			}
		}
	}

}
