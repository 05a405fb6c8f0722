/*
 * Shows the result of a website test passed in the launching intent, either full-page or
 * single-file according to the "test_status" extra, and lets the user share a screenshot of it or
 * copy its id. onCreate reads the result, fills the title and detail views from singleFileResult,
 * which the full-page case takes from the full-page result, then starts ScreenshotTask to capture
 * the report into reportBitmap after about a second. Each share button runs ShareTask, which
 * reuses that bitmap or captures one itself, reads the download URL, and passes both to ShareUtil.
 * onDestroy recycles the bitmap and releases the share helper.
 */
package cnc.cad.netmaster;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.ShareUtil;
import cnc.cad.netmaster.utils.ViewBitmapUtil;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebsiteTestReportActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = "WebsiteTestReportActivity";
  /**
   * Created by the first share and then reused; onActivityResult and onDestroy forward to it only
   * once it exists.
   */
  private ShareUtil shareHelper;
  /**
   * Screenshot of the report scroll view, set by ScreenshotTask or by ShareTask.onPreExecute, and
   * recycled in onDestroy.
   */
  private Bitmap reportBitmap;
  /**
   * Set in both branches of onCreate, directly in the single-file case and through
   * fullPageResult.getFileResult() otherwise, and every detail view reads from it.
   */
  private SingleFileTestResult singleFileResult;
  /**
   * Only set when testStatus is not SINGLE_FILE_STATUS.
   */
  private FullPageloadTestResult fullPageResult;
  /**
   * Values of the "test_status" intent extra; any value other than SINGLE_FILE_STATUS takes the
   * full-page paths.
   */
  private static final int FULL_PAGE_STATUS = 17;
  private static final int SINGLE_FILE_STATUS = 18;
  private int testStatus;
  private TextView displayText;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_website_test_report);
    displayText = (TextView)findViewById(R.id.tv_display);
    // Colours the first two characters of tv_display's layout text, so that text must have at
    // least two characters or setSpan throws.
    SpannableStringBuilder builder = new SpannableStringBuilder(displayText.getText().toString());
    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(
        R.color.netcheck_orange_text_color));
    builder.setSpan(redSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    displayText.setText(builder);
    // A missing extra defaults to FULL_PAGE_STATUS. The same "test_results" key carries either
    // result type, so the sender must match the type to the status.
    testStatus = getIntent().getIntExtra("test_status", FULL_PAGE_STATUS);
    if(SINGLE_FILE_STATUS == testStatus) {
      MobclickAgent.c(WebsiteTestReportActivity.this, "SingleFileTestReport");
      singleFileResult =
          getIntent().getParcelableExtra("test_results");
    } else {
      MobclickAgent.c(WebsiteTestReportActivity.this, "FullPageTestReport");
      fullPageResult =
          getIntent().getParcelableExtra("test_results");
      singleFileResult = fullPageResult.getFileResult();
    }

    // Both calls read singleFileResult, so they must come after it is set above; the title is
    // shown before the details.
    showReportTitle();
    showResultDetails();
    //保存分享内容
    ScrollView scrollView = (ScrollView) findViewById(R.id.sv_report);
    // The capture runs after a delay instead of here. Shares tapped before it finishes render
    // their own screenshot in ShareTask.onPreExecute.
    new ScreenshotTask().execute(scrollView);
  }

  /**
   * Sets the title for the test type and, when there is a report id, puts it in both link views
   * and makes the first one clickable.
   */
  private void showReportTitle(){
    TextView textView = (TextView) findViewById(R.id.tv_website_test_report_title);

    if(testStatus == SINGLE_FILE_STATUS) {
      textView.setText(R.string.single_file_test_report);
      // The report id is shown as the link text. When it is empty, the link views keep their
      // layout text and get no click listener.
      String reportId = singleFileResult.getReportId();
      if(!TextUtils.isEmpty(reportId)) {
        TextView reportIdView = (TextView) findViewById(R.id.tv_website_test_link);
        reportIdView.setText(reportId + "");
        reportIdView.setOnClickListener(this);
        TextView reportIdView2 = (TextView) findViewById(R.id.tv_website_test_link_address);
        reportIdView2.setText(reportId + "");
      }
    } else {
      fullPageResult.getPageUrl();
      String reportId = fullPageResult.getFileResult().getReportId();
      // In the full-page case, a null or empty report id hides the full-page bottom layout that
      // holds the link. Any other id fills both link views, as in the single-file case, so every
      // path sets the title.
      if(fullPageResult != null && (null == reportId || "".equals(reportId))){
        LinearLayout llLayout = (LinearLayout) findViewById(R.id.llyt_website_test_fullpage_bottom);
        llLayout.setVisibility(View.GONE);
        textView.setText(R.string.fullpageload_test_report);
      }else if(!"".equals(reportId)) {
        TextView reportIdView = (TextView) findViewById(R.id.tv_website_test_link);
        reportIdView.setText(reportId + "");
        reportIdView.setOnClickListener(this);

        textView.setText(R.string.fullpageload_test_report);
        TextView reportIdView2 = (TextView) findViewById(R.id.tv_website_test_link_address);
        reportIdView2.setText(reportId + "");
      }
    }

  }
  @Override protected void onDestroy() {
    super.onDestroy();
    // Clearing the field after recycling means later null checks see no bitmap.
    if( reportBitmap != null) {
      reportBitmap.recycle();
      reportBitmap = null;
    }
    if(shareHelper != null) {
      shareHelper.onDestroy();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded only after a share has created the helper.
    if(null != shareHelper) {
      shareHelper.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Fills the metrics panel from singleFileResult, then wires the close button and the share
   * buttons to onClick.
   */
  private void showResultDetails() {

    ImageButton closeBtn = (ImageButton) findViewById(R.id.ib_close_report);
    closeBtn.setOnClickListener(this);
    showTestInfo();
    TextView totalTimeView = (TextView) findViewById(R.id.tv_website_test_total_time);
    // Shown as a bare number, with no unit appended here.
    totalTimeView.setText(singleFileResult.getTotalTime() + "");
    TextView speedView = (TextView) findViewById(R.id.tv_website_test_report_myspeed);
    // Any fraction of the speed is dropped, not rounded.
    speedView.setText((int)singleFileResult.getDownloadSpeed() + "");

    // The down-level, up-level and RTT slots of the layout are relabelled here to show packet
    // loss, time lapse and file size.
    TextView packetLossText = (TextView) findViewById(R.id.tv_speed_down_level_text);
    packetLossText.setText(getResources().getString(R.string.packet_loss_probability));

    TextView timeLapseText = (TextView) findViewById(R.id.tv_speed_up_level_text);
    timeLapseText.setText(getResources().getString(R.string.time_lapse));
    TextView fileSizeText = (TextView) findViewById(R.id.tv_speed_rtt_text);
    fileSizeText.setText(getResources().getString(R.string.file_size));

    int grayColor = getResources().getColor(R.color.report_gray);
    TextView packetLossLevel = (TextView) findViewById(R.id.tv_speed_down_level);
    packetLossLevel.setTextColor(grayColor);
    // "%%" prints a literal percent sign after getPacketLoss(), e.g. 3 shows "3%".
    packetLossLevel.setText(String.format("%1$d%%", singleFileResult.getPacketLoss()));


    TextView timeLapse = (TextView) findViewById(R.id.tv_speed_up_level);
    timeLapse.setTextColor(grayColor);

    // %d needs an integer value from getPingRtt(); a floating-point value would make String.format
    // throw.
    timeLapse.setText(String.format("%dms", singleFileResult.getPingRtt()));

    showFileSize(grayColor);
    showTimings(singleFileResult.getTotalTime());
    setShareClickListeners();
  }

  /**
   * Shows when the test ran, its source IP, DNS server and URL. Each null value shows "--".
   */
  private void showTestInfo() {
    TextView dateTextView = (TextView) findViewById(R.id.tv_website_test_report_date);

    // With no Locale given, SimpleDateFormat uses the device's default locale and time zone, and
    // getTimestamp() is read as milliseconds since the epoch.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    String dateString = sdf.format(new Date(singleFileResult.getTimestamp()));
    dateTextView.setText(dateString);

    TextView testIpTextView = (TextView) findViewById(R.id.tv_website_test_report_ip);

    String sourceIp = singleFileResult.getSourceIp();

    testIpTextView.setText(getResources().getString(R.string.analysis_ip) + " " + valueOrDash(sourceIp));


    TextView testServerTextView = (TextView) findViewById(R.id.tv_website_test_report_server);
    String dnsServer = singleFileResult.getDnsServer();
    testServerTextView.setText(getResources().getString(R.string.dns_server) + " " + valueOrDash(dnsServer));
    TextView urlText = (TextView) findViewById(R.id.tv_website_test_report_url);
    String url = singleFileResult.getUrl();
    urlText.setText(getResources().getString(R.string.url_address) + " " + valueOrDash(url));
  }

  /**
   * Only null becomes "--"; an empty string is returned unchanged and shows as blank.
   */
  public static String valueOrDash(String value) {
    return value == null ? "--" : value;
  }

  private void showFileSize(int grayColor) {
    TextView fileSizeLevel = (TextView) findViewById(R.id.tv_speed_rtt);
    fileSizeLevel.setTextColor(grayColor);

    // Shows getFileSize() in whole kilobytes, rounded down: 5000 / 1024 gives 4, shown as "4KB".
    fileSizeLevel.setText(String.format("%dKB", (int)(singleFileResult.getFileSize() / 1024)));
  }

  /**
   * Sets each phase bar to its share of totalTime and prints the raw millisecond values beside the
   * bars. If the phases add up to more than totalTime, a single bar above 100 is clamped by
   * ProgressBar to its maximum.
   */
  private void showTimings(long totalTime) {
    ProgressBar firstByteTime = (ProgressBar) findViewById(R.id.pb_website_test_first_byte_time);
    ProgressBar dnsTime = (ProgressBar) findViewById(R.id.pb_website_test_dns_time);
    ProgressBar connectTime = (ProgressBar) findViewById(R.id.pb_website_test_connect_time);
    ProgressBar downloadTime = (ProgressBar) findViewById(R.id.pb_website_test_download_time);
    // Skips the bars when totalTime is 0 to avoid dividing by zero. The bars then keep their layout
    // progress.
    if(totalTime != 0){
      // Each bar is the value as a percentage of totalTime, e.g. 250 * 100 / 1000 = 25. Multiplying
      // by 100L first keeps values below totalTime from truncating to 0.
      int dnsPercent = (int) ((singleFileResult.getDnsTime() * 100L) / totalTime);
      int connectPercent = (int) ((singleFileResult.getConnectTime() * 100L) / totalTime);
      int downloadPercent = (int) ((singleFileResult.getDownloadTime() * 100L) / totalTime);
      int firstBytePercent = (int) ((singleFileResult.getFirstByteTime() * 100L) / totalTime);
      firstByteTime.setProgress(firstBytePercent);
      dnsTime.setProgress(dnsPercent);
      connectTime.setProgress(connectPercent);
      downloadTime.setProgress(downloadPercent);
    }
    // The millisecond labels are filled even when totalTime is 0 and the bars were skipped.
    TextView firstByteValue = (TextView) findViewById(R.id.tv_website_test_first_byte_time);
    TextView dnsTimeValue = (TextView) findViewById(R.id.tv_website_test_dns_time);
    TextView connectTimeValue = (TextView) findViewById(R.id.tv_website_test_connect_time);
    TextView downloadTimeValue = (TextView) findViewById(R.id.tv_website_test_download_time);
    firstByteValue.setText(singleFileResult.getFirstByteTime() + "ms");
    dnsTimeValue.setText(singleFileResult.getDnsTime() + "ms");
    connectTimeValue.setText(singleFileResult.getConnectTime() + "ms");
    downloadTimeValue.setText(singleFileResult.getDownloadTime() + "ms");
  }

  /**
   * All four share buttons go to onClick, which maps each button id to a share target.
   */
  private void setShareClickListeners() {
    ImageButton shareToQQ = (ImageButton) findViewById(R.id.ib_share_qq);
    shareToQQ.setOnClickListener(this);
    ImageButton shareToWeChatCircle = (ImageButton) findViewById(R.id.ib_share_wchat_circle);
    shareToWeChatCircle.setOnClickListener(this);
    ImageButton shareToWeibo = (ImageButton) findViewById(R.id.ib_share_sina);
    shareToWeibo.setOnClickListener(this);
    ImageButton shareToWeChat = (ImageButton) findViewById(R.id.ib_share_weixin);
    shareToWeChat.setOnClickListener(this);
  }

  /**
   * Each tap starts a new ShareTask for the chosen target.
   */
  private void shareReport(SHARE_MEDIA share_media) {
    ScrollView scrollView = (ScrollView) findViewById(R.id.sv_report);
    new ShareTask(share_media).execute(scrollView);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ib_share_qq:
        shareReport(SHARE_MEDIA.QQ);
        break;
      case R.id.ib_share_wchat_circle:
        shareReport(SHARE_MEDIA.WEIXIN_CIRCLE);
        break;
      case R.id.ib_share_weixin:
        shareReport(SHARE_MEDIA.WEIXIN);
        break;
      case R.id.ib_share_sina:
        shareReport(SHARE_MEDIA.SINA);
        break;
      case R.id.ib_close_report:
        this.finish();
        break;
      // Both branches put an id on the clipboard under the label "id" and show a centred toast.
      // This case is reached only when showReportTitle attached the listener, which needs a
      // non-empty report id.
      case R.id.tv_website_test_link:
        // The full-page case copies the session ID, not the report id shown in the link.
        if(testStatus == FULL_PAGE_STATUS) {
          MobclickAgent.c(WebsiteTestReportActivity.this, "FullPageMoreDetail");
          ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          cm.setPrimaryClip(ClipData.newPlainText("id", fullPageResult.getSessionId()));
          Toast msg = Toast.makeText(globalApp, "已成功复制报告ID！", Toast.LENGTH_LONG);
          msg.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
          msg.show();
        } else if(testStatus == SINGLE_FILE_STATUS) {
          MobclickAgent.c(WebsiteTestReportActivity.this, "SingleFileMoreDetail");
          ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          cm.setPrimaryClip(ClipData.newPlainText("id", singleFileResult.getReportId()));
          Toast msg = Toast.makeText(globalApp, "已成功复制报告ID！", Toast.LENGTH_LONG);
          msg.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
          msg.show();
        }

        break;
    }
  }

  /**
   * Gets the download URL in the background, then hands it with the screenshot to the share
   * helper on the UI thread.
   */
  class ShareTask extends AsyncTask<ScrollView, Integer, Bitmap> {
    /**
     * Share target chosen in onClick; it decides between share and shareImage in shareBitmap.
     */
    private SHARE_MEDIA media;
    private ProgressBar progressBar;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the value written on
     * the worker thread visible there.
     */
    String downloadUrl;

    public ShareTask(SHARE_MEDIA share_media) {
      super();
      this.media = share_media;
    }

    /**
     * Runs on the UI thread before doInBackground: it shows the spinner and a toast while the
     * share is prepared.
     */
    @Override protected void onPreExecute() {
      super.onPreExecute();
      progressBar = (ProgressBar) findViewById(R.id.pb_report_share);
      progressBar.setVisibility(View.VISIBLE);
      Toast.makeText(WebsiteTestReportActivity.this, "请稍后!", Toast.LENGTH_SHORT).show();
      // Views are drawn on the UI thread only: without ScreenshotTask's bitmap yet, the
      // screenshot is rendered here and cached.
      if (null == reportBitmap) {
        reportBitmap = ViewBitmapUtil.captureScrollView((ScrollView) findViewById(R.id.sv_report));
      }
    }

    @Override
    protected Bitmap doInBackground(ScrollView... scrollViews) {

      return prepareShare(scrollViews);
    }

    @Override protected void onPostExecute(Bitmap bitmap) {
      shareBitmap(bitmap);
    }

    /**
     * Called from onPostExecute on the UI thread. SINA also gets the formatted result text from
     * buildShareContent, while the other targets get only the title, URL and image. The spinner is
     * hidden once the request is handed to ShareUtil.
     */
    protected void shareBitmap(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if(null == shareHelper) {
        shareHelper = new ShareUtil(WebsiteTestReportActivity.this);
      }
      if(media == SHARE_MEDIA.SINA) {
        shareHelper.share(getString(R.string.share_title), buildShareContent(), downloadUrl, bitmap, media);
      } else {
        shareHelper.shareImage(getString(R.string.share_title), downloadUrl, bitmap, media);
      }
      progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the worker thread. It reads the download URL from the application object into
     * downloadUrl for shareBitmap.
     */
    protected Bitmap prepareShare(ScrollView... scrollViews) {
      downloadUrl = globalApp.getDownloadUrl();
      // The bitmap from ScreenshotTask, or the one onPreExecute rendered.
      return reportBitmap;
    }
  }

  /**
   * Waits about a second on a worker thread, then captures the report on the UI thread into
   * reportBitmap.
   */
  class ScreenshotTask extends AsyncTask<ScrollView, Integer, ScrollView[]> {

    @Override
    protected ScrollView[] doInBackground(ScrollView... scrollViews) {
      try {
        // The wait runs off the UI thread so the screen stays responsive. An interruption is
        // logged, and the capture still follows.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return scrollViews;
    }

    // The view is drawn on the UI thread, after the wait.
    @Override protected void onPostExecute(ScrollView[] scrollViews) {
      captureBitmap(scrollViews);
    }

    /**
     * Replaces reportBitmap with a capture of the first view; a null first view leaves the field
     * as it was.
     */
    protected Void captureBitmap(ScrollView... scrollViews) {
      LogUtil.logWarning(TAG, "begin get share bitmap!");
      if(null != scrollViews[0]) {
        reportBitmap = ViewBitmapUtil.captureScrollView(scrollViews[0]);
      }
      LogUtil.logWarning(TAG, "end get share bitmap!");
      return null;
    }
  }

  /**
   * Builds the text sent with the image to the SINA target from the download speed and total time.
   */
  private String buildShareContent() {
    double downSpeed = singleFileResult.getDownloadSpeed();
    long timeLapse = singleFileResult.getTotalTime();

    String shareFormat = getResources().getString(R.string.website_share_content);
    // The format receives getDownloadSpeed() as a double, then getTotalTime() as a long. Its
    // placeholders must accept those types, or String.format throws.
    return String.format(shareFormat, downSpeed,
        timeLapse );
  }
}
