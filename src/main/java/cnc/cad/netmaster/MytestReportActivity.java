/*
 * Shows one test result, passed in the intent extra "test_results", as a report page and lets the
 * user share a screenshot of it. onCreate binds the link bar, the basic info and each optional
 * section that the result's config turns on: DNS, website poll and traceroute. It then starts
 * CaptureTask, which waits one second and snapshots the report's scroll view into the screenshot
 * field. ShareTask reuses that bitmap if it is present, otherwise captures it itself, and then
 * hands it to ShareUtil on the main thread. onDestroy recycles the bitmap and releases the share
 * helper, and onActivityResult forwards results to that helper.
 */
package cnc.cad.netmaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.ResultDNS;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.ShareUtil;
import cnc.cad.netmaster.utils.UrlUtils;
import cnc.cad.netmaster.utils.ViewBitmapUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MytestReportActivity extends BaseActivity implements View.OnClickListener {


	private static final String TAG = "MytestReportActivity";
	/**
	 * Set once in onCreate. Every fill method reads it without a null check, which holds because
	 * onCreate finishes the screen when it is null.
	 */
	private MytestResult report;

	/**
	 * Created on first use by ShareTask.onPostExecute. It is then kept for onActivityResult and
	 * onDestroy.
	 */
	private ShareUtil shareHelper;

	/**
	 * Not null once bindSections runs: a missing config is replaced by a default MytestConfig. Its
	 * isTest flags decide which sections are inflated.
	 */
	private MytestConfig config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mytest_report);
		report = getIntent().getParcelableExtra("test_results");
		// Without the extra, the screen shows a toast and finishes before any view is bound.
		if (report != null) {
			bindLinkButton();
			bindSections();
			ScrollView sv = (ScrollView) findViewById(R.id.sv_report);
			// Capture starts right after binding. CaptureTask sleeps first, so the freshly bound
			// report is drawn about a second later.
			new CaptureTask().execute(sv);
		} else {
			showShortToast("data error");
			finish();
		}
	}

	private void bindLinkButton() {
		// With no result URL, the whole bottom bar is hidden and the link gets no click listener.
		// The link click in onClick therefore always has a URL.
		if (report.getResultUrl() == null || "".equals(report.getResultUrl())) {

			LinearLayout ll = (LinearLayout) findViewById(R.id.llyt_mytest_bottom);
			ll.setVisibility(View.GONE);
		} else {
			TextView link = (TextView) findViewById(R.id.tv_mytest_link);
			link.setOnClickListener(this);
		}
	}

	private void bindSections() {
		//close button
		ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close_report);
		closeButton.setOnClickListener(this);
		//startTime,url,ip,ping time
		config = report.getConfig();
		if (config == null) {

			config = new MytestConfig();
		}
		fillBasicInfo();

		//DNS node
		if (config.isTestDns == 1) {

			// Each section sits in a ViewStub and is inflated only when its flag equals 1. Its
			// fill method must come after inflate, because the section's views are not in the
			// hierarchy before that.
			ViewStub dnsVs = (ViewStub) findViewById(R.id.view_mytest_report_dns);
			dnsVs.inflate();
			fillDnsSection();
		}

		//Poll node
		if (config.isTestPoll == 1) {

			ViewStub pollVs = (ViewStub) findViewById(R.id.view_mytest_report_website);
			pollVs.inflate();
			fillWebsiteSection();
		}

		//Mtr node
		if (config.isTestMtr == 1) {

			ViewStub mtrVs = (ViewStub) findViewById(R.id.view_mytest_report_traceroute);
			mtrVs.inflate();
			fillTracerouteSection();
		}

		bindShareButtons();
	}

	private void fillBasicInfo() {

		TextView idView = (TextView) findViewById(R.id.tv_mytest_report_id);
		idView.setText(getStringById(R.string.mytest_report_id) + CommonUtils.nullToEmpty(report.getTaskId()));

		TextView startTimeView = (TextView) findViewById(R.id.tv_mytest_report_date);
		// Formats in the device's default time zone and locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		String date = format.format(new Date(report.getTimestamp()));
		startTimeView.setText(date);


		TextView urlView = (TextView) findViewById(R.id.tv_mytest_report_url);
		urlView.setText(CommonUtils.nullToEmpty(config.url));

		TextView ipView = (TextView) findViewById(R.id.tv_mytest_report_ip);
		ipView.setText(CommonUtils.nullToEmpty(report.getPublicIp()));

		TextView pingTimeView = (TextView) findViewById(R.id.tv_mytest_report_time_consuming);
		// getTakeTime is shown with a seconds suffix, for example 3 becomes "3s".
		pingTimeView.setText("" + report.getTakeTime() + "s");
		//bind Local network
		TextView networkView = (TextView) findViewById(R.id.tv_mytest_report_network);
		networkView.setText(CommonUtils.nullToEmpty(report.getLocalIp()));
	}

	private void fillDnsSection() {
		ResultDNS dnsResult = report.getDnsResult();
		if (dnsResult == null) {
			dnsResult = new ResultDNS();
		}

		TextView dnsExitView = (TextView) findViewById(R.id.tv_mytest_report_dns_exit);
		String remote = dnsResult.getDnsServerIp();
		// The location is appended in parentheses only when it is non-empty. Server S with
		// location L shows as "S (L)", and with no location just "S".
		if (dnsResult.getDnsServerLocation() != null && !dnsResult.getDnsServerLocation().equals("")) {

			remote += " (" + dnsResult.getDnsServerLocation() + ")";
		}
		dnsExitView.setText(CommonUtils.nullToEmpty(remote));

		TextView dnsView = (TextView) findViewById(R.id.tv_mytest_report_analysis_ip);
		dnsView.setText(CommonUtils.nullToEmpty(dnsResult.getAnswer()));
	}

	private void fillWebsiteSection() {
		// findPollItem never returns null, so the getters below need no null check.
		ResultPOLL.PoolItem currentPollResult = findPollItem();
		//access speed
		TextView speedView = (TextView) findViewById(R.id.tv_mytest_report_access_speed);
		// The rate is cut to an int, so 19.9 shows as "19".
		speedView.setText("" + (int) currentPollResult.getRate());

		//pack
		TextView packetView = (TextView) findViewById(R.id.tv_mytest_report_packet_loss);
		// getLoss is shown as a percentage: 5 becomes "5%".
		packetView.setText(String.format("%1$d%%", currentPollResult.getLoss()));

		TextView avgDelay = (TextView) findViewById(R.id.tv_mytest_report_avg_delay);
		// Delay is shown in milliseconds, for example 45 becomes "45ms".
		avgDelay.setText(String.format("%dms", currentPollResult.getDelay()));

		//Response status
		TextView pingView = (TextView) findViewById(R.id.tv_mytest_report_ping);
		View timeScaleView = findViewById(R.id.rl_time_scale);

		TextView noteView = (TextView) findViewById(R.id.tv_mytest_report_ping_note);
		// A loss of 100 or more counts as unreachable. Speed and average delay show "--", the
		// unit and the timing bars are hidden, and bindTimingBars is never called.
		if (currentPollResult.getLoss() >= 100) {
			//unreachable
			noteView.setVisibility(View.VISIBLE);
			pingView.setText(R.string.footprint_traceroute_fail);
			pingView.setTextColor(getResources().getColor(R.color.pink_mytest_error));
			noteView.setText(R.string.mytest_ping_error);
			//access speed view
			speedView.setText("--");
			speedView.setTextColor(getResources().getColor(R.color.pink_mytest_error));
			findViewById(R.id.tv_mytest_report_access_speed_unit).setVisibility(View.GONE);
			//time bar
			timeScaleView.setVisibility(View.GONE);
			//avg time
			avgDelay.setText("--");
		} else {
			// A reachable result with a rate under 20 also shows the slow-access note.
			if (currentPollResult.getRate() < 20) {
				noteView.setVisibility(View.VISIBLE);
				noteView.setText(R.string.mytest_ping_slow);
			}
			pingView.setText(R.string.footprint_normal);
			bindTimingBars(currentPollResult);
		}
	}

	/**
	 * Returns the first non-null item with id "-1". Otherwise it returns a new default PoolItem, so
	 * callers never get null.
	 */
	private ResultPOLL.PoolItem findPollItem() {
		ResultPOLL.PoolItem item = new ResultPOLL.PoolItem();
		ResultPOLL model = report.getPollResult();
		if (model == null) {
			return item;
		} else {
			List<ResultPOLL.PoolItem> items = model.getPoolItems();
			if (items == null || items.size() == 0) {
				return item;
			} else {
				for (ResultPOLL.PoolItem i : items) {
					if (i != null && "-1".equals(i.getId())) {
						return i;
					}
				}
			}

		}
		return item;
	}

	private void bindTimingBars(ResultPOLL.PoolItem model) {

		ProgressBar firstPacketTimebar = (ProgressBar) findViewById(R.id.pb_mytest_first_packet_time);
		ProgressBar dnsTimebar = (ProgressBar) findViewById(R.id.pb_mytest_dns_time);
		ProgressBar connectTimebar = (ProgressBar) findViewById(R.id.pb_mytest_connect_time);
		ProgressBar downloadTimebar = (ProgressBar) findViewById(R.id.pb_mytest_download_time);

		// Each phase is shown as an integer percentage of getAllTime: 30 of 200 gives 15. The zero
		// check keeps int division from throwing ArithmeticException.
		if (model.getAllTime() != 0) {
			int dnsTime = model.getDnsTime() * 100 / model.getAllTime();
			int connectTime = model.getConnectTime() * 100 / model.getAllTime();
			int downloadTime = model.getDownloadTime() * 100 / model.getAllTime();
			firstPacketTimebar.setProgress(model.getResponseTime() * 100 / model.getAllTime());
			dnsTimebar.setProgress(dnsTime);
			connectTimebar.setProgress(connectTime);
			downloadTimebar.setProgress(downloadTime);
		}


		View dnsTimeView = findViewById(R.id.view_dns_time);
		View connectTimeview = findViewById(R.id.view_connect_time);
		View downloadTimeView = findViewById(R.id.view_download_time);
		View firstPacketTimeView = findViewById(R.id.view_first_packet_time);

		// Each segment's weight is its raw time, so it takes space in proportion to its time among
		// the weighted siblings. Times of 20, 30, 50 and 100 give shares of 10%, 15%, 25% and 50%.
		if (model.getAllTime() != 0) {
			setWeight(dnsTimeView, model.getDnsTime());
			setWeight(connectTimeview, model.getConnectTime());
			setWeight(downloadTimeView, model.getDownloadTime());
			setWeight(firstPacketTimeView, model.getResponseTime());
		}

		TextView responseView = (TextView) findViewById(R.id.tv_mytest_response_time);
		TextView firstPacketView = (TextView) findViewById(R.id.tv_mytest_first_packet_time);
		TextView dnsView = (TextView) findViewById(R.id.tv_mytest_dns_time);
		TextView connectView = (TextView) findViewById(R.id.tv_mytest_connect_time);
		TextView downloadView = (TextView) findViewById(R.id.tv_mytest_download_time);

		// The millisecond labels are set even when the total time is 0 and the bars are left alone.
		responseView.setText(model.getAllTime() + "ms");
		firstPacketView.setText(model.getResponseTime() + "ms");
		dnsView.setText(model.getDnsTime() + "ms");
		connectView.setText(model.getConnectTime() + "ms");
		downloadView.setText(model.getDownloadTime() + "ms");
	}

	/**
	 * The view's layout params must be LinearLayout.LayoutParams, or the cast throws
	 * ClassCastException. setLayoutParams is called again so that the changed weight is applied on
	 * the next layout.
	 */
	private void setWeight(View view, float weight) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
				view.getLayoutParams();
		layoutParams.weight = weight;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Maps the hop count to a star rating from 0 to 5, with fewer hops giving more stars. For
	 * example, 12 hops falls in 11–15 and gives 3. Zero, negative or more than 30 hops gives 0.
	 */
	private int computeHopsLevel(ResultMTR model) {

		if (model.getHopCount() > 0 && model.getHopCount() <= 5) {
			return 5;
		} else if (model.getHopCount() > 5 && model.getHopCount() <= 10) {
			return 4;
		} else if (model.getHopCount() > 10 && model.getHopCount() <= 15) {
			return 3;
		} else if (model.getHopCount() > 15 && model.getHopCount() <= 20) {
			return 2;
		} else if (model.getHopCount() > 20 && model.getHopCount() <= 30) {
			return 1;
		} else {
			return 0;
		}
	}

	private void fillTracerouteSection() {
		ResultMTR model = report.getMtrResult();

		if (model == null) {
			model = new ResultMTR();
		}

		RatingBar reachableView = (RatingBar) findViewById(R.id.rb_hops_level);
		reachableView.setRating(computeHopsLevel(model));

		TextView reachableNotice = (TextView) findViewById(R.id.tv_mytest_report_reach_hops);

		// This uses the same 1–30 range as computeHopsLevel, so any result outside it has a rating
		// of 0. In that case the separator lines and the response-time block are hidden.
		if (model.getHopCount() > 0 && model.getHopCount() <= 30) {

			// The count is prefixed to the reachable text, so 7 hops becomes "7" followed by that
			// string.
			reachableNotice.setText(model.getHopCount() + getStringById(R.string.traceroute_reachable));
		} else {
			findViewById(R.id.view_top_line).setVisibility(View.GONE);
			findViewById(R.id.view_bottom_line).setVisibility(View.GONE);
			findViewById(R.id.ll_mytest_report_response_time).setVisibility(View.GONE);

			// A traceroute that ran (status 0) but gave no hops shows the "without root" message
			// instead of "unreachable".
			if (report.getMtrResult() != null && report.getMtrResult().getStatus() == 0) {

				reachableNotice.setText(R.string.traceroute_without_root);
			} else {
				reachableNotice.setText(R.string.traceroute_unreachable);
			}
		}

		TextView avgResponseTimeView = (TextView) findViewById(R.id.tv_mytest_report_avg_response_time);
		// %.0f rounds to a whole number with no decimals, so 12.6 shows as "13".
		avgResponseTimeView.setText(String.format("%.0f", model.getAvgLatency()));

		TextView maxResponseTimeView = (TextView) findViewById(R.id.tv_mytest_report_max_response_time);
		maxResponseTimeView.setText(String.format("%.0f", model.getMaxLatency()));
	}


	private void bindShareButtons() {
		findViewById(R.id.ib_share_qq).setOnClickListener(this);
		findViewById(R.id.ib_share_wchat_circle).setOnClickListener(this);
		findViewById(R.id.ib_share_sina).setOnClickListener(this);
		findViewById(R.id.ib_share_weixin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each share button maps to one SHARE_MEDIA target. The close button finishes, and the
		// link opens the result URL in a viewer.
		switch (v.getId()) {
			case R.id.ib_share_qq:
				shareReport(SHARE_MEDIA.QQ);
				break;
			case R.id.ib_share_wchat_circle:
				shareReport(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case R.id.ib_share_sina:
				shareReport(SHARE_MEDIA.SINA);
				break;
			case R.id.ib_share_weixin:
				shareReport(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.ib_close_report:
				finish();
				break;
			case R.id.tv_mytest_link:
				// normalizeUrl makes the result URL one that ACTION_VIEW can open.
				String url = UrlUtils.normalizeUrl(report.getResultUrl());
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			default:
				break;
		}
	}

	/**
	 * Each tap starts a new ShareTask on the same scroll view.
	 */
	private void shareReport(SHARE_MEDIA media) {
		ScrollView sv = (ScrollView) findViewById(R.id.sv_report);
		new ShareTask(media).execute(sv);
	}

	private String getShareContent() {
		return getStringById(R.string.mytest_share_content);
	}

	class ShareTask extends AsyncTask<ScrollView, Void, Bitmap> {
		/**
		 * Filled in doInBackground and read in onPostExecute.
		 */
		String shareUrl;
		private SHARE_MEDIA shareMedia;
		private ProgressBar progressBar;

		public ShareTask(SHARE_MEDIA media) {
			this.shareMedia = media;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar = (ProgressBar) findViewById(R.id.pb_report_share);
			progressBar.setVisibility(View.VISIBLE);
			Toast.makeText(MytestReportActivity.this, "请稍后!", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Bitmap doInBackground(ScrollView... params) {
			shareUrl = globalApp.getDownloadUrl();
			Bitmap shareImage = null;
			// The bitmap from CaptureTask is reused. Only when it is still null is the scroll view
			// captured here, and the capture is stored for later shares.
			if (screenshot != null) {
				shareImage = screenshot;
			} else {
				if (params[0] != null) {
					screenshot = ViewBitmapUtil.captureScrollView(params[0]);
					shareImage = screenshot;
				}
			}
			return shareImage;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (shareHelper == null) {
				shareHelper = new ShareUtil(MytestReportActivity.this);
			}
			// The SINA target also gets the text from getShareContent. The others get only the
			// title, download link and image.
			if (shareMedia == SHARE_MEDIA.SINA) {
				shareHelper.share(getString(R.string.share_title), getShareContent(), shareUrl, bitmap, shareMedia);
			} else {
				shareHelper.shareImage(getString(R.string.share_title), shareUrl, bitmap, shareMedia);
			}
			// The spinner shown in onPreExecute is hidden once the share call has been made.
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shared by CaptureTask, ShareTask and onDestroy. It is written on background threads and
	 * recycled when the screen is destroyed.
	 */
	private Bitmap screenshot;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// recycle frees the bitmap's pixel memory. The field is nulled afterwards so the recycled
		// bitmap is not handed on.
		if (screenshot != null) {
			screenshot.recycle();
			screenshot = null;
		}
		if (shareHelper != null) {
			shareHelper.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to ShareUtil only when a share has already created it.
		if (shareHelper != null) {
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	class CaptureTask extends AsyncTask<ScrollView, Void, Void> {


		protected Void captureBitmap(ScrollView... params) {
			try {
				// Waits one second before capturing. An interrupt only prints the stack trace, and
				// the capture still proceeds.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LogUtil.logWarning(TAG, "begin get share bitmap!");
			if (params[0] != null) {
				screenshot = ViewBitmapUtil.captureScrollView(params[0]);
			}
			LogUtil.logWarning(TAG, "end get share bitmap!");
			return null;
		}

		@Override
		protected Void doInBackground(ScrollView... params) {
			// The capture runs off the main thread. The task returns nothing, and its only output
			// is the screenshot field.
			return captureBitmap(params);
		}
	}
}
