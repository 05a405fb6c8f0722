/*
 * Runs one page-load measurement in a supplied WebView and reports the result to a
 * PageloadListener. startLoad resets the per-run state, starts a new HAR capture on the app's
 * shared proxy and loads the url. The WebViewClient arms a 60-second timeout and records the start
 * time and received bytes. When progress first reaches 100, the chrome client ends the HAR and
 * calls onLoadFinished, which derives the time and traffic figures, can draw a screenshot, reads a
 * tab-separated access log and fills the result. HarParseTask then turns the HAR entries into
 * per-resource items off the main thread and reports the result once per run, guarded by
 * reportPending; the other task classes re-request resources over HttpURLConnection and feed back
 * into onLoadFinished.
 */
package cnc.cad.netmaster.job;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.callback.PageloadListener;
import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.request.HttpClientHelper;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.JsonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarTimings;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a page in a WebView and collects its load time, traffic, screenshot and per-resource HAR data.
 */

public class FullPageLoadTester
{

    private final static String TAG = "FullPageLoadTestJob";
    /**
     * Load durations in milliseconds, one per onLoadFinished call. resetState recreates the list
     * and collectResult summarizes it into Max/Avg/Min.
     */
    private List<Long> loadTimes;
    /**
     * Bytes received between page start and finish, one entry per onLoadFinished call, summarized
     * the same way as loadTimes.
     */
    private List<Long> trafficSamples;
    /**
     * Per-resource items set by ResourceFetchTask. NavTimingTask only parses timing data while
     * this is non-null.
     */
    private List<FullPageItemResult> itemResults;
    /**
     * Accumulates everything measured in a run and is handed to the callback. resetState replaces
     * it, so a result object that was already reported is not changed by the next run.
     */
    private FullPageloadTestResult result;
    /**
     * Used in place of the WebView's width, and the next field in place of its height, when the
     * view reports zero (for example before it has been laid out).
     */
    private final int defaultWidth = 480;
    private final int defaultHeight = 800;
    /**
     * Off by default. When false, captureScreenshot returns an empty path without drawing.
     * prepareStorage also forces it off when external storage is missing, but setSaveScreenshot
     * can turn it back on.
     */
    private boolean saveScreenshot = false;
    /**
     * Also used as part of the screenshot directory path that prepareStorage builds.
     */
    private String runId = null;// 执行id,即当前时间戳
    private List<String> urls;
    /**
     * Set anew on every page start and attached to the timeout message. The handler only acts when
     * the message carries the current token, so a timeout armed by an earlier start is ignored.
     */
    private String timeoutToken;
    private String currentUrl;
    private static final int MSG_LOAD_TIMEOUT = 128;
    /**
     * 60,000 ms, i.e. 60 seconds between page start and the timeout check.
     */
    private static final int TIMEOUT_MS = 60000;
    /**
     * With the CLEAR transfer mode, anything drawn with this paint overwrites pixels instead of
     * blending with them, whatever the color. captureScreenshot uses it to wipe the bitmap's outer
     * border.
     */
    private static Paint clearPaint = new Paint();
    /**
     * Index given to the items that ItemFetcher completes. startLoad resets it to 0 and the use is
     * a post-increment, so the first fetched item gets index 0.
     */
    private int requestIndex;
    static
    {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(Color.TRANSPARENT);
    }

    private String pageUrl = null;// 执行测试的url
    /**
     * True from startLoad until the run has been reported. applyParsed reports only while it is
     * true and then clears it, and the timeout path clears it too, so a run produces at most one
     * onPageloadResult, and none after a timeout error.
     */
    private boolean reportPending;

    private Context context;
    private HttpClient httpClient;
    private String screenshotPath = null;
    private String screenshotDir = null;
    private String accessLogPath = null;
    private long startTime = 0;
    private long endTime = 0;
    private long startTraffic = 0;
    private long endTraffic = 0;
    private long drawStart = 0;
    private long drawEnd = 0;
    private WebView webView = null;
    private LoadListener listener = null;
    private PageloadListener callback = null;
    private Handler handler;
    /**
     * The main looper, so the timeout message is handled on the UI thread, where the WebView may
     * be stopped and queried.
     */
    private Looper looper = Looper.getMainLooper();
    /**
     * Filled in the constructor with the window's visible display area.
     */
    private Rect visibleFrame;
    private File accessLogFile = null;
    /**
     * Passed unchanged into the result by collectResult.
     */
    private Map<String, WebResourceRequest> requests = new HashMap<String, WebResourceRequest>();
    private Map<String, Integer> requestCounts = new HashMap<String, Integer>();
    /**
     * Replaced by a fresh cached thread pool in every resetState, so the service passed to the
     * constructor is used only until the first startLoad.
     */
    private ExecutorService executor = null;
    /**
     * Ensures the 100%-progress branch (endHar, onLoadFinished, cancelling the timeout) runs once
     * per run, even though the chrome client can report 100 more than once.
     */
    private boolean loadCompleted = false;
    /**
     * Copy of the current HAR log entries, refilled by HarParseTask and dumpHarLog. Work happens
     * on this copy and not on the live log.
     */
    List<HarEntry> harEntries = new ArrayList<HarEntry>();
    /**
     * Items built from HAR entries by HarParseTask. A new list is created per run, and applyParsed
     * stores it in the result.
     */
    List<FullPageItemResult> entryResults = null;
    /**
     * FutureTasks started by NavTimingTask for resources whose url is known. startLoad clears the
     * list.
     */
    List<FutureTask<FullPageItemResult>> pendingTasks = null;
    /**
     * Insertion-ordered map from url to the WebView request. NavTimingTask looks up each timing
     * entry's trimmed name here to decide whether to re-fetch it.
     */
    private Map<String, WebResourceRequest> urlRequests = new LinkedHashMap<String, WebResourceRequest>();

    public static int bitmapFormat = 8888;

    /**
     * Optional observer for progress and page events, forwarded from the chrome client and
     * LoadWebViewClient. Any of its calls is skipped while no listener is set.
     */
    public static interface LoadListener
    {
        /**
         * Receives the same 0–100 value the chrome client gets, before the 100% completion
         * handling runs.
         */
        void onProgress(WebView webView, int progress);

        void onPageStarted(WebView webView, String url, Bitmap bitmap);

        void onPageFinished(WebView webView, String url);

        void onResourceLoaded(WebView webView, String url);
    }

    /**
     * The context must be an Activity, because it is cast to read the window's visible display
     * frame. Construction builds the timeout handler, stores the collaborators, prepares storage
     * paths and then installs both web clients and the settings. Installing the clients here means
     * any WebView load after construction is timed, even before startLoad is called.
     */
    public FullPageLoadTester(Context context, WebView webView, ExecutorService service,
            PageloadListener callback)
    {
        // stops a page load that is still running when the timeout message arrives and reports it
        this.handler = new Handler(this.looper)
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // With no callback there is no one to report a timeout to, so the message is
                // ignored and the load continues.
                if (FullPageLoadTester.this.callback != null)
                {

                    switch (msg.what)
                    {
                    case MSG_LOAD_TIMEOUT:
                        // All three conditions must hold: the view still exists, the message
                        // belongs to the latest page start, and loading has not reached 100.
                        // Example: a start stores token A and a redirect start stores token B, so
                        // the message carrying A is dropped and only B's can stop the page.
                        if (FullPageLoadTester.this.webView != null && timeoutToken.equals(msg.obj)
                                && FullPageLoadTester.this.webView.getProgress() < 100)
                        {
                            LogUtil.logVerbose(TAG, "webview load timeout!");
                            FullPageLoadTester.this.webView.stopLoading();
                            // Cleared before reporting the error, so a HarParseTask that finishes
                            // later does not also deliver a success result for this run.
                            reportPending = false;
                            FullPageLoadTester.this.callback.onError("webview load timeout!");
                        }
                        break;

                    default:
                        break;
                    }
                }
            }
        };
        this.executor = service;
        this.webView = webView;
        this.context = context;
        this.callback = callback;
        httpClient = HttpClientHelper.getDefaultClient();
        visibleFrame = new Rect();
        ((Activity) context).getWindow().findViewById(android.R.id.content)
                .getWindowVisibleDisplayFrame(visibleFrame);
        prepareStorage();
        configureWebView();
        pendingTasks = new ArrayList<>();
    }

    /**
     * Starts a run. loadUrl only begins an asynchronous load, so callback.onFinish is reached
     * before the page has loaded. The measured values come later, through the chrome client's 100%
     * progress.
     */
    public void startLoad(String url)
    {
        requestIndex = 0;
        // Must be set before loading, because the only path that delivers the result (applyParsed)
        // checks it.
        reportPending = true;
        pageUrl = url;
        // Runs before loadUrl, so the new HAR capture is already active when the page's first
        // request goes through the proxy.
        resetState();
        webView.loadUrl(pageUrl);
        if (callback != null)
        {
            callback.onFinish(); 
        }
        // resetState has just created a new entryResults list, so this clear acts on that empty
        // list.
        if(entryResults!=null){
            entryResults.clear();
        }
        if(pendingTasks!=null){
            pendingTasks.clear();
        }
    }

    /**
     * Rebuilds every per-run collection and the result, then sets up a cold load. Clearing the
     * cache and using LOAD_NO_CACHE forces every resource to come from the network, so the time,
     * traffic and HAR timings are not shortened by cached copies.
     */
    private void resetState()
    {
        runId = String.valueOf(System.currentTimeMillis());// 作为唯一测试id存储
        result = new FullPageloadTestResult();
        itemResults = new LinkedList<FullPageItemResult>();
        loadTimes = new ArrayList<Long>();
        trafficSamples = new ArrayList<Long>();
        urls = new ArrayList<String>();
        loadTimes.clear();
        webView.clearView();
        webView.clearCache(true);
        WebSettings settings = this.webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A new pool per run. Both NavTimingTask and ResourceFetchTask submit their work to
        // whatever pool is current at the time.
        executor = Executors.newCachedThreadPool();
        LogUtil.logVerbose(TAG, "init");
        loadCompleted = false;
        entryResults = new LinkedList<FullPageItemResult>();
        harEntries.clear();
        // Begins a fresh HAR on the app-wide proxy. From here on, the proxy records the requests
        // that the chrome client later collects with endHar.
        har = GlobalApp.getInstance().proxy.newHar();
    }

    /**
     * Builds the screenshot directory under external storage, or turns screenshots off when
     * external storage is unavailable. The access log path always points into the app's internal
     * files directory.
     */
    private void prepareStorage()
    {
        if (NetworkUtils.isExternalStorageAvailable())
        {
            screenshotDir = Environment.getExternalStorageDirectory()
                    .getPath() + "/" + context.getPackageName() + "/FullPageResults/" + runId
                    + "/image/";
            File dir = new File(screenshotDir);
            if (!dir.exists())
            {
                // The result of mkdirs is not checked. saveBitmap creates the directory again if
                // it is still missing when a screenshot is written.
                dir.mkdirs();

            }
        }
        else
        {
            saveScreenshot = false;
        }
        // Fixed location that readAccessLog parses. onLoadFinished turns this path into
        // accessLogFile before collectResult runs.
        accessLogPath = context.getFilesDir().getPath() + "/com.maa.sdk/access.log";

    }

    /**
     * Decides when a load is complete: reaching 100% progress, not onPageFinished, ends the
     * measurement.
     */
    private final WebChromeClient chromeClient = new WebChromeClient()
    {

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            LogUtil.logInfo(TAG, "WebView load progress:" + newProgress);
            if (listener != null)
            {
                listener.onProgress(view, newProgress);
            }
            if (newProgress == 100)
            {
                LogUtil.logVerbose(TAG, "onProcessChanged 100");
                if (!loadCompleted)
                {
                    // endTime is taken before endHar and the rest of the work, so their cost does
                    // not count toward the page load time.
                    endTime = System.currentTimeMillis();
                    har = GlobalApp.getInstance().proxy.endHar();
                    onLoadFinished();
                    loadCompleted = true;
                    // Removes the pending timeout message, so a load that completed in time cannot
                    // be stopped or reported as an error afterwards.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }
    };

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(LoadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Turns the recorded timestamps and byte counts into one sample each. Example: startTime 1,000
     * and endTime 3,500 give 2,500 ms, and traffic readings of 200,000 and 450,000 give 250,000
     * bytes. It is also called by the applyResults and applyTiming methods of the fetch tasks, and
     * each call adds another sample and starts another HarParseTask.
     */
    private void onLoadFinished()
    {

        long timeUsed = 0;
        long trafficUsed = 0;

        timeUsed = endTime - startTime;
        recordEndTraffic();
        trafficUsed = endTraffic - startTraffic;
        LogUtil.logVerbose(TAG, "time: " + timeUsed);
        loadTimes.add(timeUsed);
        // Cast to int; the value only overflows after about 24 days.
        result.setPageLoadTime((int) timeUsed);
        trafficSamples.add(trafficUsed);
        LogUtil.logInfo(TAG, "website load time " + timeUsed);
        screenshotPath = captureScreenshot();

        // If the access log is missing or empty, the calling thread (normally the UI thread)
        // sleeps once for 500 ms so the log can be written. The File is then rebuilt, whether or
        // not it has appeared.
        accessLogFile = new File(accessLogPath);
        if (accessLogFile == null || !accessLogFile.exists() || accessLogFile.length() == 0)
        {
            sleep(500);
            accessLogFile = new File(accessLogPath);
        }
        // Clearing and stopping after the measurement keeps late resources and cached data from
        // affecting the next run.
        webView.clearCache(true);
        webView.stopLoading();
        // Fills the summary fields first. HarParseTask then adds the item list and delivers the
        // completed result from the main thread.
        collectResult();
        new HarParseTask().execute();
    }

    private void recordEndTraffic()
    {
        // TrafficStats counts bytes received by the whole app uid, so any other traffic of the app
        // during the load is included in the delta.
        endTraffic = TrafficStats.getUidRxBytes(android.os.Process.myUid());// 统计流量
        LogUtil.logInfo(TAG, "traffic=" + (endTraffic - startTraffic));
    }

    /**
     * Reads the getState.js asset in 1,024-byte chunks and runs it in the page through a
     * javascript: url. If the asset cannot be read, js stays null and the string "javascript:null"
     * is loaded.
     */
    private void injectStateScript()
    {
        InputStream in;
        String js = null;
        try
        {
            in = context.getResources().getAssets().open("getState.js");

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len = 0;
            while (true)
            {
                len = in.read(buffer);
                if (len > 0)
                {
                    outStream.write(buffer, 0, len);
                }
                else
                {
                    break;
                }

            }
            // Converts the bytes with the platform default charset.
            js = outStream.toString();
            LogUtil.logInfo(TAG, "js:" + js);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        webView.loadUrl("javascript:" + js);
    }

    /**
     * webview基本配置
     */
    private void configureWebView()
    {
        // Both clients are needed: LoadWebViewClient arms the timeout and records the start
        // values, and chromeClient detects completion.
        webView.setWebViewClient(new LoadWebViewClient());
        webView.setWebChromeClient(chromeClient);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setInitialScale(1);
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Never propagate touches to the WebView
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The added user-agent suffix is what HarParseTask looks for to find the first HAR entry
        // sent by this WebView, which sets the time base for all later entries.
        String userAgent = webView.getSettings().getUserAgentString()
                + " jdhttpmonitor/" + NetworkUtils.getVersionName(context);
        webView.getSettings().setUserAgentString(userAgent);

        // Pick the zoom density of the WebView from the screen density
        int density = context.getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        // Maps screen density to default zoom: high becomes FAR, medium MEDIUM, low CLOSE. Any
        // other density, such as 320 dpi, keeps the MEDIUM set above.
        switch (density)
        {

        case DisplayMetrics.DENSITY_HIGH:
            zoomDensity = WebSettings.ZoomDensity.FAR;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            zoomDensity = WebSettings.ZoomDensity.MEDIUM;
            break;
        case DisplayMetrics.DENSITY_LOW:
            zoomDensity = WebSettings.ZoomDensity.CLOSE;
            break;

        }
        webView.getSettings().setDefaultZoom(zoomDensity);

    }

    /**
     * Copies the summaries and the parsed access log into the result. It must run after
     * onLoadFinished has set screenshotPath and accessLogFile, because readAccessLog reads that
     * file.
     */
    public void collectResult()
    {

        result.setPhaseTimes(summarize(loadTimes));
        result.setScreenshotPath(screenshotPath);
        result.setHeaders(readAccessLog());
        result.setSizeStatistics(summarize(trafficSamples));
        result.setRequests(requests);

    }

    /**
     * Returns Max, Avg and Min for the samples, or null for a null or empty list. Example: [300,
     * 100, 200] gives max 300, min 100 and avg 600 / 3 = 200. The average uses integer division,
     * so [1, 2] gives an average of 1.
     */
    public Map<String, Long> summarize(List<Long> samples)
    {
        Long sample = 0L;
        Long max = 0L;
        Long min = 0L;
        Long avg = 0L;
        Map<String, Long> values = null;

        values = new HashMap<String, Long>();
        if (samples == null || samples.size() == 0)
        {
            values = null;
        }
        else
        {
            // The first sample seeds all three values; the loop then starts at index 1 and adds
            // the remaining samples to the running sum in avg.
            max = samples.get(0);
            min = samples.get(0);
            avg = samples.get(0);
            if (samples.size() > 0)
            {
                for (int i = 1; i < samples.size(); i++)
                {
                    sample = samples.get(i);
                    if (sample > max)
                    {
                        max = sample;
                    }
                    if (sample < min)
                    {
                        min = sample;
                    }
                    avg += samples.get(i);
                }
            }
            avg = avg / samples.size();
            values.put("Max", max);
            values.put("Avg", avg);
            values.put("Min", min);

        }

        return values;
    }

    /**
     * Draws the current WebView into a new bitmap and writes it as a JPEG named after the current
     * millisecond. Returns the file path, or an empty string when screenshots are off.
     */
    private String captureScreenshot()
    {
        String filePath = null;
        if (!saveScreenshot)
        {
            filePath = "";
        }
        else
        {
            String dir = screenshotDir;
            String name = System.currentTimeMillis() + ".jpeg";
            int width = 0;
            int height = 0;
            if (webView.getWidth() == 0)
            {
                width = defaultWidth;
            }
            else
            {
                width = webView.getWidth();
            }

            if (webView.getHeight() == 0)
            {
                height = defaultHeight;
            }
            else
            {
                height = webView.getHeight();
            }

            if (webView.getWidth() == 0 || webView.getHeight() == 0)
            {
                LogUtil.logVerbose(TAG, "webview height or width is 0, use default config!");
            }
            LogUtil.logDebug(TAG, "webview width and height " + width + "   " + height);
            // RGB_565 has no alpha channel. The bitmap is filled white first, so areas the WebView
            // does not paint come out white.
            Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            screenshot.eraseColor(Color.WHITE);

            if (webView != null && screenshot != null)
            {
                Canvas canvas = new Canvas(screenshot);

                // The save and restore limit the scale to the WebView drawing, so the border
                // rectangles below use bitmap pixel coordinates. Whenever width came from the view
                // itself, the scale is 1.
                int saveCount = canvas.save();
                float scale = (float) width / (float) webView.getWidth();
                canvas.scale(scale, scale);

                webView.draw(canvas);

                canvas.restoreToCount(saveCount);

                // Clear a one-pixel border on every edge
                canvas.drawRect(0, 0, 1, screenshot.getHeight(), clearPaint);
                canvas.drawRect(screenshot.getWidth() - 1, 0, screenshot.getWidth(),
                        screenshot.getHeight(), clearPaint);
                canvas.drawRect(0, 0, screenshot.getWidth(), 1, clearPaint);
                canvas.drawRect(0, screenshot.getHeight() - 1, screenshot.getWidth(),
                        screenshot.getHeight(), clearPaint);
                // Only times the file write, for the debug log.
                drawStart = System.currentTimeMillis();
                saveBitmap(screenshot, dir, name);
                drawEnd = System.currentTimeMillis();
                LogUtil.logDebug(TAG, "write bitmap to file time: " + (drawEnd - drawStart));
                // The bitmap's pixels are freed right after the write, so it must not be used once
                // saveBitmap has returned.
                screenshot.recycle();
                filePath = dir + name;
            }

        }

        return filePath;
    }

    /**
     * Blocks the calling thread. An interrupt only ends the wait early and is printed, not passed
     * on.
     */
    private void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 20 through an 8 KB buffer, creating the directory if
     * needed. Returns null when an argument is null or the file cannot be opened. After any other
     * IOException it still returns the path. captureScreenshot ignores the returned value.
     */
    private String saveBitmap(Bitmap screenshot, String dir, String fileName)
    {
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        String filePath = null;
        if (screenshot != null && dir != null && fileName != null)
        {
            try
            {
                File d = new File(dir);
                if (!d.exists())
                {
                    d.mkdirs();
                }
                LogUtil.logDebug(TAG, "dir path " + dir);
                File f = new File(dir + fileName);
                out = new FileOutputStream(f);
                bos = new BufferedOutputStream(out, 8 * 1024);
                screenshot.compress(Bitmap.CompressFormat.JPEG, 20, bos);

                bos.flush();
                bos.close();
                out.flush();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return filePath;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            filePath = dir + fileName;
        }
        return filePath;
    }

    /**
     * Parses the access log into one map per line. Each line is split on tabs, and field i is
     * stored under TIMING_KEYS[i]; fields beyond the key list are dropped. Returns null when the
     * file does not exist. The check uses accessLogFile, which onLoadFinished sets, so this must
     * run after it.
     */
    private List<Map<String, String>> readAccessLog()
    {
        List<Map<String, String>> tlogs = null;
        String dataLine = null;
        if (accessLogPath == null || !accessLogFile.exists())
        {
            LogUtil.logVerbose(TAG, "file access.log no exists");
            return tlogs;
        }

        BufferedReader reader = null;
        tlogs = new ArrayList<Map<String, String>>();
        try
        {
            reader = new BufferedReader(new FileReader(accessLogPath));
            while ((dataLine = reader.readLine()) != null)
            {

                Map<String, String> log = new HashMap<String, String>();
                String[] fields = dataLine.split("\t");
                for (int i = 0; i < fields.length; i++)
                {
                    int index = fields[i].indexOf("\"");
                    if (i < FullPageloadTestResult.TIMING_KEYS.length)
                    {
                        // A field with a quote at its start and another later, such as "abc"
                        // written with quotes, is stored as abc. A field whose only quote sits at
                        // position 0 is stored as it is, quote included.
                        if (index != -1
                                && fields[i].lastIndexOf("\"") > 0)
                        {
                            log.put(
                                    FullPageloadTestResult.TIMING_KEYS[i],
                                    fields[i].substring(index + 1,
                                            fields[i].lastIndexOf("\"")));
                        }
                        else
                        {
                            log.put(FullPageloadTestResult.TIMING_KEYS[i], fields[i]);
                        }
                    }
                }
                if (log.get("URL") != null && !log.get("URL").equals(""))
                {
                    // Every percent sign in a non-empty URL field is turned into a slash before
                    // the line is stored.
                    log.put("URL", log.get("URL").replace('%', '/'));
                }
                tlogs.add(log);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return tlogs;
    }

    /**
     * Overrides the value that prepareStorage may have set. It must be called before the load
     * completes to affect that run's screenshot.
     */
    public void setSaveScreenshot(boolean save)
    {
        this.saveScreenshot = save;

    }

    /**
     * Hooks WebView page events into the measurement: each page start arms the timeout and resets
     * the start values, while completion is left to the chrome client.
     */
    class LoadWebViewClient extends WebViewClient
    {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request)
        {
            if (request != null && request.getUrl() != null)
            {
                String protocol = request.getUrl().getScheme().trim();
                if (protocol.equalsIgnoreCase("http"))
                {

                }
                else if (protocol.equalsIgnoreCase("https"))
                {

                }
            }

            // Always returns the default result, so the WebView fetches every resource itself,
            // through whatever proxy it uses.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
            if (listener != null)
            {
                listener.onResourceLoaded(view, url);

            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The handler parameter here is the SSL error handler and hides the outer Handler
            // field. Cancelling means a page with a certificate error is not loaded.
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Runs on every page start, including redirects. Each start replaces the token, so
            // only the latest timeout can act, and the 60 seconds count from the latest start.
            Message timeout = FullPageLoadTester.this.handler
                    .obtainMessage(MSG_LOAD_TIMEOUT);

            // The token is set before the message is sent, so the message carries the same value
            // the handler will compare against.
            timeoutToken = String.valueOf(System.currentTimeMillis());
            timeout.obj = timeoutToken;
            FullPageLoadTester.this.handler.sendMessageDelayed(timeout,
                    TIMEOUT_MS);
            // Also reset on every start, so the time and traffic figures cover the period from the
            // last page start to 100% progress.
            startTime = System.currentTimeMillis();
            startTraffic = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            if (listener != null)
            {
                listener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Only logs and forwards. Completion is detected by the chrome client at 100%
            // progress, not here.
            super.onPageFinished(view, url);
            LogUtil.logInfo(TAG, "onPageFinished.");
            if (listener != null)
            {
                listener.onPageFinished(view, url);
            }
        }
    }

    /**
     * 取消测试
     */
    public void cancelLoad()
    {
        // Stops the page and clears the cache, then reports "canceled !" through onError. The
        // pending timeout message and reportPending are not changed.
        webView.stopLoading();
        webView.clearCache(true);
        if (callback != null)
        {
            callback.onError(
                    "canceled !");
        }
    }

    /**
     * Formats all response headers as header:{[Name:Value][Name:Value]}. Returns an empty string
     * for a null response or a null header array.
     */
    private String headersToString(HttpResponse response)
    {
        String headerStr = "";
        if (response == null)
        {
            return headerStr;
        }
        StringBuilder sb = new StringBuilder();
        Header[] headers = response.getAllHeaders();

        if (headers != null)
        {
            sb.append("header:{");
            for (int i = 0; i < headers.length; i++)
            {
                sb.append("[" + headers[i].getName() + ":" + headers[i].getValue()
                        + "]");
            }
            sb.append("}");

        }

        return sb.toString();

    }

    /**
     * Returns the whole entity body as UTF-8 text, or an empty string when the entity is null or
     * reading fails.
     */
    private String entityToString(HttpEntity entity)
    {
        String entityStr = "";
        if (entity != null)
        {
            try
            {
                InputStream inputStream = entity.getContent();
                entityStr = readStream(inputStream);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return entityStr;
    }

    /**
     * Joins the stream's lines in UTF-8, adding a newline after each, so the result ends with a
     * newline even when the input did not. On a read error, what was read so far is returned. Both
     * the reader and the stream are closed.
     */
    public String readStream(InputStream is)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }

                is.close();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Re-sends one intercepted request with the same method and headers, and fills the given
     * timing item with the url, headers, size, content type and status. It is wrapped in a
     * FutureTask by NavTimingTask.
     */
    class ItemFetcher implements Callable
    {

        private WebResourceRequest request;
        private int index;
        private FullPageItemResult result;

        public ItemFetcher(WebResourceRequest request, int index, FullPageItemResult result)
        {
            this.request = request;
            this.index = index;
            this.result = result;
        }

        public FullPageItemResult fetch() throws Exception
        {
            HttpURLConnection connection = null;
            // Below Lollipop the item is returned unchanged, because WebResourceRequest exists
            // only from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {

                try
                {
                    connection = (HttpURLConnection) new URL(
                            request.getUrl().toString()).openConnection();

                    connection.setRequestMethod(request.getMethod());
                    // Short limits (1 s to connect, 2 s to read) keep a slow resource from holding
                    // up the pool for long.
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(2000);

                    StringBuilder headers = new StringBuilder();
                    // The header text is joined with no separator between headers, for example
                    // A:1B:2.
                    for (Map.Entry<String, String> header : request.getRequestHeaders()
                            .entrySet())
                    {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                        headers.append(header.getKey()).append(":").append(header.getValue());
                    }
                    connection.connect();

                    String contentEncoding = null;
                    if (connection.getContentEncoding() != null)
                    {
                        contentEncoding = connection.getContentEncoding();

                    }
                    else
                    {
                        contentEncoding = Charset.defaultCharset().displayName();
                    }
                    String contentType = connection.getContentType();

                    InputStream responseStream = connection.getInputStream();
                    // Taken from the Content-Length header, so it is -1 when the server sends
                    // none.
                    int bodySize = connection.getContentLength();

                    // The url is cut to at most 1024 characters
                    String url = request.getUrl().toString();
                    // Example: a 1,500-character url is cut to its first 1,024 characters before
                    // being Base64-encoded.
                    url = (url.length() > 1024 ? url.substring(0, 1024) : url);
                    result.setUrl(CommonUtils.encodeBase64(url));
                    result.setIndex(index);
                    result.setRequestHeaders(CommonUtils.encodeBase64(headers.toString()));
                    result.setBodySize(bodySize);
                    result.setMethod(request.getMethod());
                    result.setContentType(contentType);

                    // response headers
                    Map<String, List<String>> map = connection.getHeaderFields();
                    Map<String, String> responseHeaderMap = new HashMap<>();
                    StringBuilder responseHeader = new StringBuilder();
                    int statusCode = connection.getResponseCode();
                    LogUtil.logVerbose(TAG, "statuCode:" + statusCode);
                    for (Map.Entry<String, List<String>> entry : map.entrySet())
                    {
                        // Each header's value list is stored in its List.toString form, for
                        // example [text/html].
                        responseHeaderMap.put(entry.getKey(), entry.getValue().toString());
                        responseHeader.append(entry.getKey()).append(entry.getValue())
                                .append("\n");

                    }
                    result.setStatusCode(String.valueOf(statusCode));
                    result.setResponseHeaders(CommonUtils.encodeBase64(responseHeader.toString()));

                }
                catch (IOException e)
                {
                    // On a network failure only the truncated url and the method are stored. The
                    // status, headers and index are left as they were.
                    String url = request.getUrl().toString();
                    url = (url.length() > 1024 ? url.substring(0, 1024) : url);
                    result.setUrl(CommonUtils.encodeBase64(url));
                    result.setMethod(request.getMethod());

                    e.printStackTrace();
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }

                }

            }
            return result;
        }

        /**
         * Delegates to fetch, so the FutureTask receives the filled item as its result.
         */
        @Override
        public Object call() throws Exception
        {
            return fetch();
        }
    }

    /**
     * Re-requests every url in the given map at the same time on the executor, waits for all of
     * them, and then, on the main thread, stores the items and calls onLoadFinished again. The
     * list is synchronized because the worker threads add to it concurrently.
     */
    public class ResourceFetchTask extends AsyncTask<Map<String, WebResourceRequest>, Void, Void>
    {

        private List<FullPageItemResult> results = null;

        public ResourceFetchTask()
        {
            results = Collections
                    .synchronizedList(new LinkedList<FullPageItemResult>());
        }

        @Override
        protected Void doInBackground(Map<String, WebResourceRequest>... params)
        {
            return fetchAll(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            applyResults(result);
        }

        protected Void fetchAll(Map<String, WebResourceRequest>[] params)
        {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && executor != null)
            {
                List<Future<?>> fetches = new ArrayList<Future<?>>();

                for (final Map.Entry<String, WebResourceRequest> requestEntry : params[0]
                        .entrySet())
                {

                    fetches.add(executor.submit(new Runnable()
                    {

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run()
                        {
                            try
                            {
                                FullPageItemResult contentResult = new FullPageItemResult();

                                HttpURLConnection connection = (HttpURLConnection) new URL(
                                        requestEntry.getKey()).openConnection();
                                connection.setRequestMethod(requestEntry.getValue().getMethod());
                                // Longer limits than ItemFetcher: 2 s to connect and 20 s to read.
                                connection.setConnectTimeout(2000);
                                connection.setReadTimeout(20000);

                                StringBuilder headers = new StringBuilder();
                                for (Map.Entry<String, String> header : requestEntry
                                        .getValue().getRequestHeaders()
                                        .entrySet())
                                {
                                    connection.setRequestProperty(header.getKey(),
                                            header.getValue());
                                    headers.append(header.getKey()).append(":").append(header.getValue());

                                }
                                connection.connect();
                                String contentEncoding = null;
                                if (connection.getContentEncoding() != null)
                                {
                                    contentEncoding = connection.getContentEncoding();

                                }
                                else
                                {
                                    contentEncoding = Charset.defaultCharset().displayName();
                                }
                                String contentType = connection.getContentType();

                                InputStream responseStream = connection.getInputStream();
                                int bodySize = connection.getContentLength();

                                // Unlike ItemFetcher, this path stores the headers as plain text
                                // and sets no url or index on the item.
                                contentResult.setRequestHeaders(headers.toString());
                                contentResult.setBodySize(bodySize);
                                contentResult.setMethod(requestEntry.getValue()
                                        .getMethod());
                                contentResult.setContentType(contentType);

                                // response headers
                                Map<String, List<String>> map = connection.getHeaderFields();
                                Map<String, String> responseHeaderMap = new HashMap<>();
                                StringBuilder responseHeader = new StringBuilder();
                                int statusCode = connection.getResponseCode();
                                LogUtil.logVerbose(TAG, "statuCode:" + statusCode);
                                for (Map.Entry<String, List<String>> entry : map
                                        .entrySet())
                                {
                                    responseHeaderMap.put(entry.getKey(), entry.getValue().toString());
                                    responseHeader.append(entry.getKey()).append(entry.getValue()).append("\n");

                                }
                                contentResult.setStatusCode(String.valueOf(statusCode));
                                contentResult.setResponseHeaders(responseHeader.toString());
                                // Only completed requests add an item. A request that fails with
                                // an IOException adds nothing, so the list can be shorter than the
                                // map.
                                results.add(contentResult);

                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }));

                }
                // applyResults reads the list, so every fetch ends first
                for (Future<?> fetch : fetches)
                {
                    try
                    {
                        fetch.get();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return null;

        }

        /**
         * Runs on the main thread after all fetches have finished. It replaces itemResults and
         * calls onLoadFinished, which adds another load-time sample and starts another
         * HarParseTask.
         */
        protected void applyResults(Void result)
        {
            itemResults = results;
            FullPageLoadTester.this.result.setItems(itemResults);
            onLoadFinished();
        }
    }

    /**
     * Parses a resource-timing JSON string containing navigationStart and a data array, builds a
     * timing item per entry, and starts an ItemFetcher for each entry whose url is in urlRequests.
     * Completed items are reached only through pendingTasks.
     */
    class NavTimingTask extends AsyncTask<String, Void, Void>
    {
        private List<FullPageItemResult> results;

        @Override
        protected Void doInBackground(String... timingJson)
        {
            parseNavTiming(timingJson);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            applyTiming(result);
        }

        protected Void parseNavTiming(String[] timingJson)
        {

            // Does nothing for an empty string, or while itemResults is null, that is, until
            // ResourceFetchTask has run.
            if (!TextUtils.isEmpty(timingJson[0]) && itemResults != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(timingJson[0]);
                    long navigationStart = Long.parseLong(jsonObj.get("navigationStart")
                            .toString());
                    JSONArray values = jsonObj.getJSONArray("data");
                    for (int i = 0; i < values.length(); i++)
                    {
                        FullPageItemResult item = new FullPageItemResult();

                        double startTime = JsonUtils.getDouble((JSONObject) values.get(i),
                                "startTime", null);
                        int allTime = JsonUtils.getInteger((JSONObject) values.get(i),
                                "allTime", null);

                        int domainLookup = JsonUtils.getInteger((JSONObject) values.get(i),
                                "dnsTime", null);
                        int connect = JsonUtils.getInteger((JSONObject) values.get(i),
                                "connectTime", null);
                        int request = JsonUtils.getInteger((JSONObject) values.get(i),
                                "sendTime", null);
                        int response = JsonUtils.getInteger((JSONObject) values.get(i),
                                "responseStart", null);
                        int contentDownload = JsonUtils.getInteger((JSONObject) values.get(i),
                                "downTime", null);
                        int redirectTime = JsonUtils.getInteger((JSONObject) values.get(i),
                                "redirectTime", null);
                        String url = (String) (((JSONObject) values.get(i)).get("name"));

                        // item starttime=navigationStart+startTime
                        item.setTimestamp((int) startTime + navigationStart);
                        item.setUrl(nullToEmpty(url));
                        // 1-based position in the JSON array. ItemFetcher replaces it with
                        // requestIndex when its fetch succeeds.
                        item.setIndex(i + 1);
                        item.setRelativeStartTime(startTime);
                        item.setAllTime(allTime);
                        item.setDnsTime(domainLookup);
                        item.setConnectTime(connect);
                        item.setSendTime(request);
                        item.setWaitTime(response);
                        item.setDownloadTime(contentDownload);
                        item.setRedirectTime(redirectTime);

                        if (urlRequests != null
                                && urlRequests.keySet().contains(url.trim()))
                        {

                            FutureTask<FullPageItemResult> task = new FutureTask<FullPageItemResult>(
                                    new ItemFetcher(urlRequests.get(url.trim()),
                                            requestIndex++, item));
                            executor.execute(task);
                            pendingTasks.add(task);
                        }

                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            return null;
        }

        /**
         * Calls onLoadFinished on the main thread after parsing, which records another sample and
         * starts HarParseTask.
         */
        protected void applyTiming(Void result)
        {
            onLoadFinished();
        }
    }

    /**
     * Converts the ended HAR into per-resource items on a background thread, then stores them in
     * the result and reports it on the main thread. foundAgent and entryIndex are per instance,
     * and onLoadFinished creates a new task each time, so every parse starts from scratch.
     */
    public class HarParseTask extends AsyncTask<Void, Void, Void>
    {

        private long baseTime;
        private boolean foundAgent = false;
        private int entryIndex = 0;

        @Override
        protected Void doInBackground(Void... params)
        {
            return parseEntries(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            applyParsed(result);
        }

        protected Void parseEntries(Void[] params)
        {
            // Reads har, which the chrome client set from endHar on the main thread before
            // onLoadFinished started this task.
            harLog = har.getLog();

            if (harLog != null)
            {
                harEntries.clear();
                entryResults.clear();
                harEntries.addAll(harLog.getEntries());
                // With no entries, nothing is added, and applyParsed still reports the result with
                // an empty item list.
                if (harEntries.size() == 0)
                {
                    return null;
                }
                for (HarEntry entry : harEntries)
                {
                    // Entries are skipped until the first one whose User-Agent carries the marker
                    // added in configureWebView. That entry's start time becomes the base, and
                    // every later entry is included whatever its user agent.
                    if (!foundAgent)
                    {

                        List<HarNameValuePair> headers = entry.getRequest().getHeaders();
                        for (HarNameValuePair pair : headers)
                        {
                            if (pair.getName().equalsIgnoreCase("User-Agent"))
                            {
                                if (pair.getValue().contains("jdhttpmonitor"))
                                {
                                    foundAgent = true;
                                    baseTime = entry.getStartedDateTime().getTime();// navgationStart
                                    addResult(entry, baseTime);
                                }
                                // Stops at the first User-Agent header of the entry, match or not.
                                // An entry whose agent lacks the marker is skipped, and the search
                                // moves on to the next entry.
                                break;
                            }
                        }
                    }
                    else
                    {
                        addResult(entry, baseTime);
                    }

                }

            }

            return null;
        }

        private void addResult(HarEntry entry, long baseTime)
        {
            FullPageItemResult item = new FullPageItemResult();
            String url = entry.getRequest().getUrl();
            long startTime = entry.getStartedDateTime().getTime();
            String requestMethod = entry.getRequest().getMethod();
            // Example: a base of 1,000 ms and an entry started at 1,250 ms give a relative start
            // of 250 ms. The first matching entry itself gets 0.
            double relativeStartTime = (entry.getStartedDateTime().getTime() - baseTime);// request time relative to the initial time
            long responseSize = entry.getResponse().getBodySize();
            long allTime = entry.getTime();
            HarTimings timings = entry.getTimings();
            // All phase times are read in milliseconds and then cast to int for the item.
            long dnsTime = timings.getDns(TimeUnit.MILLISECONDS);
            long connectTime = timings.getConnect(TimeUnit.MILLISECONDS);
            long sendTime = timings.getSend(TimeUnit.MILLISECONDS);
            long responseStart = timings.getWait(TimeUnit.MILLISECONDS);
            long downTime = timings.getReceive(TimeUnit.MILLISECONDS);

            int statusCode = entry.getResponse().getStatus();
            String serverIP = entry.getServerIPAddress();
            StringBuilder requestHeader = new StringBuilder();
            StringBuilder responseHeader = new StringBuilder();
            for (HarNameValuePair requestPair : entry.getRequest().getHeaders())
            {
                requestHeader.append(requestPair.getName());
                requestHeader.append(":");
                requestHeader.append(requestPair.getValue());
                requestHeader.append("\n");
            }
            for (HarNameValuePair responsePair : entry.getResponse().getHeaders())
            {
                responseHeader.append(responsePair.getName());
                responseHeader.append(":");
                responseHeader.append(responsePair.getValue());
                responseHeader.append("\n");
            }

            item.setTimestamp(startTime);
            item.setUrl(CommonUtils.encodeBase64(url));
            item.setMethod(requestMethod);
            // Pre-increment, so the first item gets index 1.
            item.setIndex(++entryIndex);
            item.setRelativeStartTime(relativeStartTime);
            item.setBodySize((int)responseSize);
            item.setAllTime((int)allTime);
            item.setDnsTime((int)dnsTime);
            item.setSendTime((int)sendTime);
            item.setConnectTime((int)connectTime);
            item.setWaitTime((int)responseStart);
            item.setDownloadTime((int)downTime);
            item.setResponseHeaders(CommonUtils.encodeBase64(responseHeader.toString()));
            item.setRequestHeaders(CommonUtils.encodeBase64(requestHeader.toString()));
            item.setStatusCode(String.valueOf(statusCode));
            item.setServerIp(serverIP);
            // Only called from doInBackground, so the list is filled on the worker thread and read
            // by applyParsed once the task has finished.
            entryResults.add(item);

        }

        /**
         * Runs on the main thread. It also clears the live HAR log's entry list after its entries
         * were copied. The callback receives onStart and then onPageloadResult, and only while
         * reportPending is true, which it then clears so a later parse of the same run reports
         * nothing.
         */
        protected void applyParsed(Void result)
        {
            FullPageLoadTester.this.result.setItems(entryResults);// 说明解析完成
            webView.clearCache(true);
            harLog.getEntries().clear();
            if (callback != null && reportPending)
            {
                callback.onStart();
                callback.onPageloadResult(FullPageLoadTester.this.result);
                reportPending = false;
            }

        }

    }

    /**
     * Returns the value unchanged unless it is null or empty, in which case it returns "".
     */
    private String nullToEmpty(String value)
    {
        return value == null || value.isEmpty() ? "" : value;
    }

    public BrowserMobProxy proxy;

    /**
     * Set by HarParseTask and dumpHarLog; applyParsed empties its entry list after parsing.
     */
    private HarLog harLog;
    /**
     * Created by newHar in resetState and replaced by the endHar result when the load completes.
     */
    private Har har;

    /**
     * Logs every request header, response header and timing (wait, send, DNS, receive) of the
     * proxy's current HAR at verbose level. Unlike HarParseTask, it builds no items and does not
     * skip entries.
     */
    private void dumpHarLog()
    {
        harLog = GlobalApp.getInstance().proxy.getHar().getLog();
        harEntries.clear();
        harEntries.addAll(harLog.getEntries());

        StringBuilder allrequest = new StringBuilder();
        StringBuilder allresponse = new StringBuilder();
        StringBuilder alltimes = new StringBuilder();

        for (HarEntry entry : harEntries)
        {
            List<HarNameValuePair> headers = entry.getRequest().getHeaders();
            StringBuilder sb = new StringBuilder();
            for (HarNameValuePair pair : headers)
            {
                sb.append(pair.getName());
                sb.append(":");
                sb.append(pair.getValue());
                sb.append("\n");
            }

            allrequest.append(sb);
            headers = entry.getResponse().getHeaders();
            sb = new StringBuilder();
            for (HarNameValuePair pair : headers)
            {
                sb.append(pair.getName());
                sb.append(":");
                sb.append(pair.getValue());
                sb.append("\n");
            }
            allresponse.append(sb);
            HarTimings timings = entry.getTimings();
            alltimes.append("startTime:");
            alltimes.append(entry.getStartedDateTime());
            alltimes.append("waitting:");
            alltimes.append(timings.getWait(TimeUnit.MILLISECONDS));
            alltimes.append("Send:");
            alltimes.append(timings.getSend(TimeUnit.MILLISECONDS));
            alltimes.append("dns:");
            alltimes.append(timings.getDns(TimeUnit.MILLISECONDS));
            alltimes.append("receive:");
            alltimes.append(timings.getReceive(TimeUnit.MILLISECONDS));
            alltimes.append("\n");

        }
        LogUtil.logVerbose(TAG, "request:" + allrequest + "\n");
        LogUtil.logVerbose(TAG, "time:" + alltimes + "\n");
        LogUtil.logVerbose(TAG, "response:" + allresponse + "\n");

    }

}
