/*
 * Measures how a page loads in a WebView and gathers per-request details from a proxy HAR log into
 * one FullPageloadTestResult. startLoad resets per-run state, turns off caching and loads the URL;
 * PageLoadWebViewClient.onPageStarted then records the start time and the app's received-byte
 * count and posts a token-tagged 60-second timeout to timeoutHandler. The chrome client's first
 * progress-100 event stamps the finish time and calls onLoadComplete, which stores load time and
 * traffic, optionally saves a screenshot and fills testResult through recordResults.
 * HarCollectTask, run separately, turns the HAR entries into items and hands the result to the
 * PageloadListener once per run, guarded by resultPending.
 */
package cnc.cad.netmaster.job;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.callback.PageloadListener;
import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.jsbridge.BridgeWebView;
import cnc.cad.netmaster.request.HttpClientHelper;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarTimings;

import org.apache.http.client.HttpClient;

public class FullPageLoadTest {

	private static final String logTag = "FullPageLoadTestWebview";
	/**
	 * A page still below 100% progress this long after its onPageStarted is stopped by
	 * timeoutHandler.
	 */
	private static final int LOAD_TIMEOUT_MS = 60 * 1000;
	private static final int MSG_LOAD_TIMEOUT = 128;

	public static int proxyPort = 8888;

	// browser mob http proxy
	public BrowserMobProxy proxy;

	private final int defaultWidth = 480;
	private final int defaultHeight = 800;

	/**
	 * CLEAR mode erases whatever it paints over; captureScreenshot uses it on the bitmap's
	 * one-pixel edges.
	 */
	private static Paint clearPaint = new Paint();

	static {
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setColor(Color.TRANSPARENT);
	}

	/**
	 * When false, captureScreenshot writes nothing and returns an empty path; prepareScreenshotDir
	 * sets it to false if external storage is unavailable.
	 */
	private boolean saveScreenshot = false;

	private String startUrl = null;
	private String runId = null;

	private String screenshotPath = null;
	private String imageDir = null;
	private String imageFilePath = null;

	// milliseconds
	private long navStartTime = 0L;
	private long pageFinishTime = 0L;
	private long startRxBytes = 0L;
	private long endRxBytes = 0L;

	private long screenshotStartTime = 0L;
	private long screenshotEndTime = 0L;

	private FullPageloadTestResult testResult;

	private List<FullPageItemResult> pageItems;

	private BridgeWebView webView = null;

	private PageloadListener callback = null;

	private WebViewListener listener;

	private File screenshotFile = null;

	/**
	 * Handed unchanged to the result by recordResults.
	 */
	private Map<String, WebResourceRequest> requestsByUrl = new HashMap<String, WebResourceRequest>();
	private Map<String, Integer> responseCodes = new HashMap<String, Integer>();

	private Map<String, WebResourceRequest> pendingRequests = new LinkedHashMap<String, WebResourceRequest>();

	private ExecutorService executor = null;

	/**
	 * Ensures that only the first progress-100 event of a load calls onLoadComplete; resetState
	 * sets it back to false for the next run.
	 */
	private boolean loadFinished = false;

	private List<Long> loadTimes, trafficBytes;

	private List<String> urlList;

	/**
	 * Clock value taken at the latest onPageStarted; timeout messages carrying an older token are
	 * ignored.
	 */
	private String loadToken;

	private int loadIndex;

	/**
	 * Set by startLoad and cleared once HarCollectTask delivers a result, so each run reports its
	 * result at most once.
	 */
	private boolean resultPending;

	private String lastUrl;

	/**
	 * Filled by HarCollectTask from the proxy's HAR log and emptied at the start of each
	 * collection.
	 */
	List<HarEntry> harEntries = new ArrayList<HarEntry>();
	List<FullPageItemResult> itemResults = null;
	List<FutureTask<FullPageItemResult>> itemTasks = null;

	/**
	 * Null and empty both map to ""; any other string is returned unchanged.
	 */
	private String nullToEmpty(String s) {
		if (s == null || s.isEmpty()) {
			return "";
		}
		return s;
	}

	/**
	 * context is cast to Activity and webView to BridgeWebView, so other types fail here with
	 * ClassCastException; the visible frame of the activity's content view is read into
	 * contentFrame.
	 */
	public FullPageLoadTest(Context context, WebView webView, ExecutorService executor,
			PageloadListener callback) {
		this.executor = executor;

		this.webView = (BridgeWebView) webView;
		this.context = context;
		this.callback = callback;

		httpClient = HttpClientHelper.getDefaultClient();

		contentFrame = new Rect();
		Activity act = (Activity) context;
		View content = act.getWindow().findViewById(android.R.id.content);
		content.getWindowVisibleDisplayFrame(contentFrame);

		prepareScreenshotDir();

		this.configureWebView();
		// all results must use synchronized collection
		itemResults = Collections.synchronizedList(new LinkedList<FullPageItemResult>());
		itemTasks = new ArrayList<FutureTask<FullPageItemResult>>();
	}

	/**
	 * Resets per-run state and starts an uncached load; callback.onFinish is called right after
	 * the load is issued, not when the page finishes, and the HAR item lists are emptied after
	 * that.
	 */
	public void startLoad(String url) {
		loadIndex = 0;
		resultPending = true;
		this.startUrl = url;

		this.resetState();
		this.webView.loadUrl(startUrl);
		if (this.callback != null) {
			this.callback.onFinish();
		}
		if (itemResults != null) {
			itemResults.clear();
		}
		if (itemTasks != null) {
			itemTasks.clear();
		}
	}

	/**
	 * A new runId is taken from the clock and fresh sample lists are made, so statistics cover
	 * only this run; clearing the cache and setting LOAD_NO_CACHE make every load fetch over the
	 * network, so time and traffic reflect an uncached page.
	 */
	private void resetState() {
		runId = String.valueOf(System.currentTimeMillis());

		testResult = new FullPageloadTestResult();
		pageItems = new LinkedList<FullPageItemResult>();

		loadTimes = new ArrayList<Long>();
		trafficBytes = new ArrayList<Long>();
		urlList = new ArrayList<String>();
		loadTimes.clear();
		// clear contents and cache from webview
		this.webView.clearView();
		this.webView.clearCache(true);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		LogUtil.logVerbose(logTag, "init");
		loadFinished = false;

	}

	/**
	 * Builds the image directory under external storage as
	 * <package>/FullPageResults/<runId>/image/ and creates it if absent.
	 */
	private void prepareScreenshotDir() {
		if (!NetworkUtils.isExternalStorageAvailable()) {
			saveScreenshot = false;
		} else {

			String path = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ context.getPackageName()
					+ "/FullPageResults/";
			imageDir = path + this.runId + "/image/";
			File dir = new File(imageDir);
			if (!dir.exists()) {
				dir.mkdirs();

			}

		}
	}

	public void setListener(WebViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Traffic is the change in bytes received by the whole app UID since onPageStarted, so any
	 * other traffic of the app in that span is counted too. Load time example: a navStartTime of
	 * 1,000 and a pageFinishTime of 3,500 give 2,500 ms.
	 */
	private void onLoadComplete() {
		endRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		LogUtil.logInfo(logTag, "traffic=" + (endRxBytes - startRxBytes));
		// compute download time
		long elapsedTime = pageFinishTime - navStartTime;
		LogUtil.logVerbose(logTag, "time: " + elapsedTime);
		loadTimes.add(elapsedTime);
		testResult.setPageLoadTime((int) elapsedTime);

		long traffic = endRxBytes - startRxBytes;
		trafficBytes.add(traffic);
		LogUtil.logInfo(logTag, "website load time " + elapsedTime);
		// With screenshots off the path is empty, a File for it does not exist, and so the 500 ms
		// wait below always runs.
		this.screenshotPath = imageFilePath = captureScreenshot();
		screenshotFile = new File(imageFilePath);

		// retry once if the image file is missing or empty
		if (screenshotFile == null || !screenshotFile.exists()
				|| screenshotFile.length() == 0) {
			sleepQuietly(500);
			screenshotFile = new File(imageFilePath);
		}

		this.webView.clearCache(true);
		this.webView.stopLoading();
		// recordResults reads loadTimes, trafficBytes and screenshotPath as set above, so it has
		// to stay last.
		this.recordResults();

	}

	/**
	 * Installs both clients, turns on DOM storage and JavaScript, and sets up a wide,
	 * overview-mode viewport; the touch listener returns true, so every touch is consumed and the
	 * user can't scroll or click the page.
	 */
	private void configureWebView() {
		this.webView.setWebViewClient(new PageLoadWebViewClient());
		this.webView.setWebChromeClient(this.chromeClient);

		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.setFocusable(false);
		this.webView.setClickable(false);
		this.webView.setScrollbarFadingEnabled(true);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setInitialScale(1);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);

		// get current device density of screen in DPI
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		// set zoom
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		// Higher screen density zooms further out: high maps to FAR, low to CLOSE, and medium or
		// any other density to MEDIUM.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		default:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		}
		this.webView.getSettings().setDefaultZoom(zoomDensity);

	}

	/**
	 * Each list holds the samples onLoadComplete appended since the last resetState, one per run,
	 * so Max, Avg and Min come out equal.
	 */
	public void recordResults() {

		testResult.setPhaseTimes(computeStats(loadTimes));
		testResult.setScreenshotPath(this.screenshotPath);
		testResult.setSizeStatistics(computeStats(trafficBytes));
		testResult.setRequests(requestsByUrl);
	}

	/**
	 * Returns null for null or empty input, otherwise Max, Min and an Avg found by integer
	 * division: [300, 100, 200] gives 300, 100 and 200, while [1, 2] gives an Avg of 1.
	 */
	public Map<String, Long> computeStats(List<Long> samples) {
		Map<String, Long> stats = new HashMap<String, Long>();
		if (null == samples || samples.size() == 0) {
			stats = null;
		} else {
			int i = 0;
			long sum = samples.get(i);
			long min = sum;
			long max = sum;

			if (samples.size() > 0) {
				for (i = 1; i < samples.size(); i++) {
					if (samples.get(i) > max) {
						max = samples.get(i);
					}
					if (samples.get(i) < min) {
						min = samples.get(i);
					}

					sum += samples.get(i);

				}
			}

			long avg = sum / samples.size();

			stats.put("Max", max);
			stats.put("Avg", avg);
			stats.put("Min", min);

		}

		return stats;
	}

	/**
	 * @return filepath
	 */
	private String captureScreenshot() {
		String filePath = null;
		if (!this.saveScreenshot) {
			filePath = "";
			return filePath;
		} else {
			String fileDir = imageDir;
			String fileName = System.currentTimeMillis() + ".jpeg";

			int width = (webView.getWidth() == 0 ? defaultWidth : webView
					.getWidth());
			int height = (webView.getHeight() == 0 ? defaultHeight : webView
					.getHeight());

			if (webView.getWidth() == 0 || webView.getHeight() == 0) {
				LogUtil.logVerbose(logTag, "webview height or width is 0, use default config!");
			}

			LogUtil.logDebug(logTag, "webview width and height " + width + "   "
					+ height);

			Bitmap bitmap = null;
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				// white background
				bitmap.eraseColor(Color.WHITE);
			}

			if (this.webView != null && bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				int saveCount = canvas.save();
				// For a laid-out view, width equals webView.getWidth(), so the scale is 1.
				float ratio = width / ((float) webView.getWidth());
				canvas.scale(ratio, ratio);
				this.webView.draw(canvas);
				canvas.restoreToCount(saveCount);

				// Erases a one-pixel strip along each of the four edges.
				canvas.drawRect(0, 0, 1, bitmap.getHeight(), clearPaint);
				canvas.drawRect(bitmap.getWidth() - 1, 0, bitmap.getWidth(),
						bitmap.getHeight(), clearPaint);
				canvas.drawRect(0, 0, bitmap.getWidth(), 1, clearPaint);
				canvas.drawRect(0, bitmap.getHeight() - 1, bitmap.getWidth(),
						bitmap.getHeight(), clearPaint);
				screenshotStartTime = System.currentTimeMillis();
				saveBitmap(bitmap, fileDir, fileName);
				screenshotEndTime = System.currentTimeMillis();
				LogUtil.logDebug(logTag, "write bitmap to file time: "
						+ (screenshotEndTime - screenshotStartTime));
				// Frees the pixel memory, so the bitmap can't be drawn or saved after this line.
				bitmap.recycle();
				filePath = fileDir + fileName;
			}
		}
		return filePath;
	}

	private void sleepQuietly(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 20 through an 8 KB buffer, creating the directory if
	 * needed. Returns null for any null argument or when the file can't be opened; after any other
	 * IOException it still returns the joined path.
	 */
	private String saveBitmap(Bitmap bitmap, String fileDir, String fileName) {

		String filepath = null;
		if (bitmap == null || fileDir == null || fileName == null) {
			return filepath;
		}
		FileOutputStream fos;
		try {

			File dir = new File(fileDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			LogUtil.logDebug(logTag, "dir path " + fileDir);
			File file = new File(fileDir + fileName);
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);
			bos.flush();
			bos.close();
			fos.flush();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return filepath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		filepath = fileDir + fileName;
		return filepath;
	}

	/**
	 * Forwards progress events to the listener; the first 100 of a load stamps pageFinishTime and
	 * runs onLoadComplete.
	 */
	private final WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			LogUtil.logInfo(logTag, "WebView load progress:" + newProgress);
			if (listener != null) {
				listener.onProgress(view, newProgress);
			}

			if (newProgress == 100) {
				LogUtil.logVerbose(logTag, "onProcessChanged 100");
				if (!loadFinished) {
					pageFinishTime = System.currentTimeMillis();
					onLoadComplete();
					loadFinished = true;

				}
			}
		}
	};


	
	/**
	 * Forwards resource, start and finish events to the listener; the page start is where timing,
	 * the traffic baseline and the timeout begin.
	 */
	class PageLoadWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (listener != null) {
				listener.onResourceLoaded(view, url);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// Defers to the default handling, which cancels the load on a certificate error.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Each page start arms its own timeout and replaces loadToken, so only the newest
			// message can stop a load.
			Message timeoutMsg = timeoutHandler.obtainMessage(MSG_LOAD_TIMEOUT);
			loadToken = String.valueOf(System.currentTimeMillis());
			timeoutMsg.obj = loadToken;
			timeoutHandler.sendMessageDelayed(timeoutMsg, LOAD_TIMEOUT_MS);

			navStartTime = System.currentTimeMillis();
			// Baseline for the traffic difference taken in onLoadComplete.
			startRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			if (listener != null) {
				listener.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtil.logInfo(logTag, "onPageFinished.");
			if (listener != null) {
				listener.onPageFinished(view, url);
			}
		}
	}

	/**
	 * cancel the test
	 */
	public void cancel() {
		webView.stopLoading();
		webView.clearCache(true);
		if (callback != null) {
			callback.onError("canceled !");
		}
	}

	/**
	 * read stream content
	 * 
	 * @param entityStream
	 * @return
	 */
	public String readStream(InputStream entityStream) {
		// Decodes as UTF-8 line by line and ends every line with a newline, so "a\r\nb" becomes
		// "a\nb\n"; after an IOException whatever was read so far is returned. entityStream must
		// be non-null, since the finally block closes it directly.
		StringBuilder sb = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					entityStream, "UTF-8"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line + "\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				entityStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the proxy's HAR into one item per entry. Items are numbered from 1, and the relative
	 * start time is the offset in ms from the first entry (starts at 1,000 and 1,350 ms give 0 and
	 * 350). Times are in ms, the status is kept as text, and the URL and both header sets are
	 * Base64-encoded.
	 */
	public class HarCollectTask extends AsyncTask<Void, HarEntry, Void> {

		/**
		 * An AsyncTask instance runs only once, so the numbering restarts only with a new task.
		 */
		private int itemCounter;

		protected Void doInBackground(Void... arg0) {
			// The HAR is taken from the proxy held by GlobalApp, not from this object's proxy
			// field.
			harLog = GlobalApp.getInstance().proxy.getHar().getLog();
			// Both lists are emptied first so that items from an earlier collection don't remain.
			harEntries.clear();
			itemResults.clear();

			harEntries.addAll(harLog.getEntries());

			// With no entries, onPostExecute still runs and delivers the result with an empty item
			// list.
			if (harEntries.size() == 0) {
				return null;
			}
			long first = harEntries.get(0).getStartedDateTime().getTime();
			for (HarEntry entry : harEntries) {
				FullPageItemResult item = new FullPageItemResult();
				String url = entry.getRequest().getUrl();
				long timestamp = entry.getStartedDateTime().getTime();
				String method = entry.getRequest().getMethod();
				double relativeStartTime = entry.getStartedDateTime().getTime() - first;
				long bodySize = entry.getResponse().getBodySize();
				long allTime = entry.getTime();
				HarTimings timings = entry.getTimings();
				long dnsTime = timings.getDns(TimeUnit.MILLISECONDS);
				long connectTime = timings.getConnect(TimeUnit.MILLISECONDS);
				long sendTime = timings.getSend(TimeUnit.MILLISECONDS);
				long waitTime = timings.getWait(TimeUnit.MILLISECONDS);
				long receiveTime = timings.getReceive(TimeUnit.MILLISECONDS);
				String statusCode = String.valueOf(entry.getResponse().getStatus());
				String serverIp = entry.getServerIPAddress();
				StringBuilder requestHeader = new StringBuilder();
				StringBuilder  responseHeader = new StringBuilder();
				for (HarNameValuePair pair : entry.getRequest().getHeaders()) {
					requestHeader.append(pair.getName());
					requestHeader.append(":");
					requestHeader.append(pair.getValue());
					requestHeader.append("\n");
					
				}
				
				for (HarNameValuePair pair : entry.getResponse().getHeaders()) {
					responseHeader.append(pair.getName());
					responseHeader.append(":");
					responseHeader.append(pair.getValue());
					responseHeader.append("\n");
					
				}
				
				item.setTimestamp(timestamp);
				item.setUrl(CommonUtils.encodeBase64(url));
				item.setMethod(method);
				item.setIndex(++itemCounter);
				item.setRelativeStartTime(relativeStartTime);
				item.setBodySize((int) bodySize);
				item.setAllTime((int) allTime);
				// The int casts wrap for values above Integer.MAX_VALUE, which for milliseconds is
				// about 24.8 days.
				item.setDnsTime((int) dnsTime);
				item.setSendTime((int) sendTime);
				item.setConnectTime((int) connectTime);
				item.setWaitTime((int) waitTime);
				item.setDownloadTime((int) receiveTime);
				item.setResponseHeaders(CommonUtils.encodeBase64(responseHeader.toString()));
				item.setRequestHeaders(CommonUtils.encodeBase64(requestHeader.toString()));
				item.setStatusCode(statusCode);
				item.setServerIp(serverIp);

				itemResults.add(item);
			}

			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground; the result is delivered only while
		 * resultPending is set, and the flag is then cleared.
		 */
		protected void onPostExecute(Void result) {

			testResult.setItems(itemResults);
			webView.clearCache(true);
			if (callback != null && resultPending) {
				callback.onPageloadResult(testResult);
				resultPending = false;
			}
		}
	}

	/**
	 * Optional observer set by setListener; it receives progress from the chrome client and
	 * resource, start and finish events from PageLoadWebViewClient.
	 */
	public interface WebViewListener {
		void onProgress(WebView view, int progress);

		void onResourceLoaded(WebView view, String url);

		void onPageFinished(WebView view, String url);

		void onPageStarted(WebView view, String requestUrl, Bitmap bitmap);

	}

	private Rect contentFrame;

	private HttpClient httpClient;

	private HarLog harLog;

	private Context context;

	Looper mainLooper = Looper.getMainLooper();
	/**
	 * Runs on the main thread. A timeout acts only when callback is set, the message carries the
	 * current loadToken and progress is still below 100; loading is then stopped. Example: if one
	 * page starts with token 5,000 and another with 9,000, the first message is ignored when it
	 * fires.
	 */
	Handler timeoutHandler = new Handler(mainLooper) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null != callback) {
				switch (msg.what) {
				case MSG_LOAD_TIMEOUT:
					if (webView != null) {
						if (loadToken.equals(msg.obj)
								&& webView.getProgress() < 100) {
							LogUtil.logVerbose(logTag, "webview load timeout!");
							webView.stopLoading();
						}
					}
					break;

				}
			}

		}
	};

}
