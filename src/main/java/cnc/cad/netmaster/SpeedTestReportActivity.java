/*
 * Shows a finished speed test, passed in the launching intent, as a scrollable report that the
 * user can close or share to four social targets. onCreate fills the report views from the
 * SpeedTestResult and then starts CaptureTask, which snapshots the report ScrollView into
 * shareBitmap after a one second delay. A share button runs ShareTask, which reuses that snapshot
 * or captures one itself, then hands it on the UI thread to a ShareUtil that is created on first
 * use. shareBitmap and shareHelper are shared by the activity and both tasks, and onDestroy
 * releases both.
 */
package cnc.cad.netmaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.ShareUtil;
import cnc.cad.netmaster.utils.ViewBitmapUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SpeedTestReportActivity extends BaseActivity implements View.OnClickListener {

	private SpeedTestHelper speedTestHelper;
	private SpeedTestResult testResult;
	/**
	 * Snapshot of the report. CaptureTask always writes it, and ShareTask writes it only while it
	 * is still null. Later shares reuse it, and onDestroy recycles it.
	 */
	private Bitmap shareBitmap;
	/**
	 * Stays null until the first share creates it, which is why onActivityResult and onDestroy
	 * both check it before use.
	 */
	private ShareUtil shareHelper;
	private static final String TAG = "SpeedTestReportActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay above the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_speed_test_report);
		speedTestHelper = SpeedTestHelper.getInstance();
		Intent intent = getIntent();
		// fillReport dereferences testResult straight away, so the launching intent must carry a
		// non-null result under this key; SpeedTestResultActivity puts it there.
		testResult = intent.getParcelableExtra("test_results");
		fillReport();
		ScrollView scrollView = (ScrollView) findViewById(R.id.sv_report);
		// Started only after fillReport, so the snapshot holds the filled-in values and a later
		// share can reuse it instead of capturing again.
		new CaptureTask().execute(scrollView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The capture may not have run yet, or may have found no view, so the bitmap can still be
		// null here. Clearing the field after recycle keeps a recycled bitmap from being reused.
		if(shareBitmap != null){
			shareBitmap.recycle();
			shareBitmap = null;
		}
		if(shareHelper != null){
			shareHelper.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only once a share has created the helper; before that nothing is
		// waiting on them.
		if(shareHelper != null){
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Used where text is concatenated, so a missing city or isp adds nothing to the label instead
	 * of the text "null".
	 */
	private String nullToEmpty(String in){
		if(in == null)
			return "";
		else
			return in;
	}

	private void fillReport() {
		((ImageButton) findViewById(R.id.ib_close_report)).setOnClickListener(this);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm");
		// Date(long) takes milliseconds since the epoch, so getTimestamp must be in milliseconds;
		// the pattern prints it in the device's default time zone.
		String dateString = simpleDateFormat
				.format(new Date(testResult.getTimestamp()));
		((TextView) findViewById(R.id.tv_speed_test_report_date))
				.setText(dateString);

		String model = testResult.getPhoneModel();
		// An absent or empty stored model falls back to the current device's model.
		if(model == null || model.equals("")){
			model = Build.MODEL;
		}
		((TextView) findViewById(R.id.tv_speed_test_report_phone_type))
				.setText(getStringById(R.string.device_model) + model);

		String ip = testResult.getIp();
		((TextView) findViewById(R.id.tv_speed_test_report_ip))
				.setText("IP：" + ip);

		((TextView) findViewById(R.id.tv_speed_test_report_isp))
				.setText(getStringById(R.string.isp)
						+nullToEmpty(testResult.getCity())
						+nullToEmpty(testResult.getIsp()));
		
		String address = testResult.getAddress();
		// Trimming first means a whitespace-only address also shows the unknown string.
		if(address == null || address.trim().equals("")){
			address = getStringById(R.string.unknown);
		}
		((TextView) findViewById(R.id.tv_speed_test_report_location))
				.setText(getStringById(R.string.address) + address);

		// honour-icon
		setSpeedIcon((ImageView)findViewById(R.id.iv_honour_ico));

		// %.0f rounds half up, so a speed of 123.6 is shown as "124" with no unit.
		String speed = String.format("%.0f", testResult.getSpeed());
		((TextView) findViewById(R.id.tv_speed_test_report_myspeed))
				.setText(speed);

		int rate = testResult.getRank();
		// A rank of -1 is displayed as 0%.
		if(rate == -1)
			rate = 0;
		((TextView) findViewById(R.id.tv_speed_test_report_rate_percent))
			.setText(rate + "%");

		((TextView)findViewById(R.id.tv_speed_test_report_areaspeed))
		.setText(testResult.getAvgArea() + "KB/s");
		
		((TextView)findViewById(R.id.tv_speed_test_report_ispspeed))
		.setText(testResult.getAvgIsp() + "KB/s");
		
		// set usage performance rating
		TextView videoStatusView = (TextView) findViewById(R.id.tv_whach_video_desc);
		// All five usage ratings are judged from the same overall speed; only the thresholds in
		// setRating differ by use type.
		setRating(videoStatusView, testResult.getSpeed(), USE_TYPE.VIDEO);
		TextView musicStatusView = (TextView)findViewById(R.id.tv_online_music_desc);
		setRating(musicStatusView, testResult.getSpeed(),  USE_TYPE.MUSIC);
		TextView playGameView = (TextView) findViewById(R.id.tv_play_game_desc);
		setRating(playGameView, testResult.getSpeed(), USE_TYPE.GAME);
		TextView downloadView = (TextView)findViewById(R.id.tv_download_app);
		setRating(downloadView, testResult.getSpeed(),  USE_TYPE.DOWNLOAD);
		TextView readView = (TextView) findViewById(R.id.tv_read_novel_desc);
		setRating(readView, testResult.getSpeed(),  USE_TYPE.READ);
		// download, upload and rtt levels
		TextView downLevel = (TextView) findViewById(R.id.tv_speed_down_level);
		int textColor = getResources().getColor(R.color.report_gray);
		downLevel.setTextColor(textColor);
		downLevel.setText(String.format("%.0fKB/s", testResult.getSpeed()));
		
		TextView upLevel = (TextView) findViewById(R.id.tv_speed_up_level);
		upLevel.setTextColor(textColor);
		upLevel.setText(String.format("%.0fKB/s", testResult.getJitter()));
		
		TextView rttLevel = (TextView) findViewById(R.id.tv_speed_rtt);
		rttLevel.setTextColor(textColor);
		rttLevel.setText(String.format("%.0fms", testResult.getPacketLoss()));
		
		// 绑定事件
		((ImageButton)findViewById(R.id.ib_share_qq)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.ib_share_wchat_circle)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.ib_share_sina)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.ib_share_weixin)).setOnClickListener(this);
		
		// Detail rows are added to the table after the summary fields are filled.
		fillDetailList();
		
	}
	
	/**
	 * The tiers are half-open: 49.9 gives the snail, 300.0 the rocket, and 1024.0 or more the ufo.
	 * buildShareText uses the same cut-offs.
	 */
	private void setSpeedIcon(ImageView honourIcon){
		double speed = testResult.getSpeed();
		if(speed < 50.0){
			honourIcon.setImageResource(R.drawable.icon_report_snail);
		}else if(speed < 300.0){
			honourIcon.setImageResource(R.drawable.icon_report_car);
		}else if(speed < 1024.0){
			honourIcon.setImageResource(R.drawable.icon_report_rocket);
		}else{
			honourIcon.setImageResource(R.drawable.icon_report_ufo);
		}
	}
	
	/**
	 * Appends one table row per detail entry, with five columns in this order: name, down speed,
	 * up speed, loss rate and rtt. Each cell is a new 16sp black TextView.
	 */
	private void fillDetailList(){
		TableLayout detailList =  (TableLayout) findViewById(R.id.tl_speed_test_report_detail_list);
		// Stretching all columns makes the five cells share the table width instead of packing to
		// the left.
		detailList.setStretchAllColumns(true);
		for (SpeedTestResult.Detail detail : testResult.getDetails()) {
			TableRow row = new TableRow(this);
			// 10dp of vertical padding is converted to pixels for the current screen density.
			row.setPadding(0, DensityUtils.dpToPx(10, this), 0, DensityUtils.dpToPx(10, this));
			TextView tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(16);
			tv.setText(detail.name);
			row.addView(tv);
			
			tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(16);
			tv.setText(String.format("%.0f", detail.downSpeed));
			row.addView(tv);
			
			tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(16);
			tv.setText(String.format("%.0f", detail.upSpeed));
			row.addView(tv);
			
			tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(16);
			// Keeps the text before the last '%', so "12.5%" becomes "12.5". lossRate must be
			// non-null and contain '%', because lastIndexOf returns -1 otherwise and substring(0,
			// -1) throws.
			tv.setText(detail.lossRate.substring(0, detail.lossRate.lastIndexOf('%')));
			row.addView(tv);
			
			tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(16);
			tv.setText(String.format("%.0f", detail.rtt));
			row.addView(tv);
			detailList.addView(row,  new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Colours and labels one usage row as slow, generic or fluent. The three outcomes are red,
	 * orange and green, and the thresholds depend on the use type.
	 */
	private    void setRating(TextView desView, double speed, USE_TYPE useType){
		switch (useType) {
		case VIDEO:
		case MUSIC:
			// For video and music, 150 KB/s falls in neither outer branch and is shown as generic.
			// Both 100 and 200 themselves also count as generic.
			if(speed < 100.0){
				desView.setBackgroundColor(getResources().getColor(R.color.report_red));
				desView.setText(getString(R.string.slow));
			}else if(speed > 200.0){
				desView.setBackgroundColor(getResources().getColor(R.color.report_green));
				desView.setText(getString(R.string.fluency));
			}else{
				desView.setBackgroundColor(getResources().getColor(R.color.report_orange));
				desView.setText(getString(R.string.generic));
			}
			break;
		case GAME:
		case READ:
		case DOWNLOAD:
			// Game, read and download use lower bounds: 40 is slow, 150 is still generic, and 151
			// is fluent.
			if(speed < 50.0){
				desView.setBackgroundColor(getResources().getColor(R.color.report_red));
				desView.setText(getString(R.string.slow));
			}else if(speed > 150.0){
				desView.setBackgroundColor(getResources().getColor(R.color.report_green));
				desView.setText(getString(R.string.fluency));
			}else{
				desView.setBackgroundColor(getResources().getColor(R.color.report_orange));
				desView.setText(getString(R.string.generic));
			}
			break;
		}
	}
	
	/**
	 * Each click starts a new ShareTask on the same ScrollView that CaptureTask snapshots.
	 */
	private void shareReport(SHARE_MEDIA shareMedia){
		ScrollView content = (ScrollView) findViewById(R.id.sv_report);
		new ShareTask(shareMedia).execute(content);
	}
	
	@Override
	public void onClick(View v) {
		// The four share buttons differ only in the SHARE_MEDIA target they pass on, and the close
		// button simply finishes.
		switch (v.getId()) {
		case R.id.ib_share_wchat_circle:
			shareReport(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.ib_share_weixin:
			shareReport(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.ib_share_sina:
			shareReport(SHARE_MEDIA.SINA);
			break;
		case R.id.ib_share_qq:
			shareReport(SHARE_MEDIA.QQ);
			break;
		case R.id.ib_close_report:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the same tiers as setSpeedIcon. The format string receives the access type, the speed and
	 * the tier text, in that order.
	 */
	private String buildShareText(){
		double testSpeed = testResult.getSpeed();
		String accessType = testResult.getAccessType();
		// For example, 512.0 fails the first two checks and gets the rocket text.
		if(testSpeed < 50.0){
			return String.format(getResources().getString(R.string.speed_share_content),
						accessType, testSpeed, getResources().getString(R.string.share_content_snail));
		}
		if(testSpeed < 300.0){
			return String.format(getResources().getString(R.string.speed_share_content),
						accessType, testSpeed, getResources().getString(R.string.share_content_car));
		}
		if(testSpeed < 1024.0){
			return String.format(getResources().getString(R.string.speed_share_content),
						accessType, testSpeed, getResources().getString(R.string.share_content_rocket));
		}else{
			return String.format(getResources().getString(R.string.speed_share_content),
						accessType, testSpeed, getResources().getString(R.string.share_content_ufo));
		}
	}
	
	/**
	 * Runs one share. onPreExecute shows progress on the UI thread, doInBackground gets the bitmap
	 * off it, and onPostExecute passes the bitmap and text to ShareUtil back on the UI thread.
	 */
	class ShareTask extends AsyncTask<ScrollView,Void,Bitmap>{
		private ProgressBar progressBar;
		private SHARE_MEDIA shareMedia;
		/**
		 * Written in captureReport on the background thread and read in shareWithBitmap. AsyncTask
		 * runs doInBackground before onPostExecute, so the value is set before it is read.
		 */
		String shareContent;
		
		public ShareTask(SHARE_MEDIA shareMedia) {
			super();
			this.shareMedia = shareMedia;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown before capturing and hidden at the end of shareWithBitmap.
			progressBar = (ProgressBar) findViewById(R.id.pb_report_share);
			progressBar.setVisibility(View.VISIBLE);			
			Toast.makeText(SpeedTestReportActivity.this, "请稍后!", Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected Bitmap doInBackground(ScrollView... params) {
			return captureReport(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			shareWithBitmap(result);
		}

		protected void shareWithBitmap(Bitmap result) {
			super.onPostExecute(result);
			if(shareHelper == null){
				shareHelper = new ShareUtil(SpeedTestReportActivity.this);
			}
			// Only the SINA target also gets the tiered text from buildShareText; the other
			// targets share the title, shareContent and image.
			if(shareMedia == SHARE_MEDIA.SINA){
				String shareText = buildShareText();
				shareHelper.share(getString(R.string.share_title), shareText, shareContent, result, shareMedia);
			}else{
				shareHelper.shareImage(getString(R.string.share_title), shareContent, result, shareMedia);
			}
			progressBar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Returns the cached snapshot when CaptureTask has produced one, and otherwise captures
		 * the ScrollView and caches the result for later shares.
		 */
		protected Bitmap captureReport(ScrollView... params) {
			shareContent = globalApp.getShareContent();
			Bitmap shareBmp = null;
			if(shareBitmap != null){
				shareBmp = shareBitmap;
			}else{

				// With no view, shareBmp stays null and that null is what onPostExecute passes to
				// the share call.
				if(params[0] != null){
					shareBitmap = ViewBitmapUtil.captureScrollView(params[0]);
					shareBmp = shareBitmap;
				}
			}
			return shareBmp;
		}
		
	};
	
	private enum USE_TYPE{
		VIDEO,
		MUSIC,
		GAME,
		READ,
		DOWNLOAD
	}

	/**
	 * Pre-captures the report so a later share can use shareBitmap without capturing again. It
	 * returns nothing and has no onPostExecute.
	 */
	class CaptureTask extends AsyncTask<ScrollView,Void,Void>{

		@Override
		protected Void doInBackground(ScrollView... params) {
			return captureBitmap(params);
		}

		protected Void captureBitmap(ScrollView... params) {
			try {
				// Waits one second after onCreate before capturing. An interrupt only prints the
				// trace, and the capture still runs.
				Thread.sleep(1000l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LogUtil.logDebug(TAG, "begin get share bitmap!");
			if(params[0] != null){
				shareBitmap = ViewBitmapUtil.captureScrollView(params[0]);
			}
			LogUtil.logDebug(TAG, "end get share bitmap!");
			return null;
		}

	}

}
