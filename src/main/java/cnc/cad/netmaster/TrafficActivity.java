/*
 * Shows wifi and mobile data usage as two histogram bars, with a heading that carries the current
 * time. TrafficLoadTask reads the counters through TrafficHelper on a background thread into the
 * two float fields. It then sizes and labels both bars from those fields on the UI thread.
 */
package cnc.cad.netmaster;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.helper.TrafficHelper;
import cnc.cad.netmaster.ui.HistogramView;
import cnc.cad.netmaster.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrafficActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "TrafficActivity";
	/**
	 * Megabytes as computed in readTrafficData. Written on the background thread and read in
	 * onPostExecute.
	 */
	private float wifiTraffic; // wifi流量（兆byte）
	private float mobileTraffic; // 手机流量（兆byte）
	private TrafficHelper trafficHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_traffic);

		// title
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(getResources().getString(R.string.flow));

		ImageButton ibtn = (ImageButton) findViewById(R.id.ib_title_back);
		ibtn.setOnClickListener(this);
		// 获取流量帮助对象
		trafficHelper = TrafficHelper.getInstance(globalApp);

		TextView timeView = (TextView) findViewById(R.id.tv_traffic_time);
		// The date pattern itself comes from the traffic_time string resource and is applied to
		// the current time.
		String timeText = new SimpleDateFormat(getResources().getString(
				R.string.traffic_time)).format(new Date());
		timeView.setText(timeText);

		// Using the thread pool executor lets the read run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		new TrafficLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ib_title_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void readTrafficData() {
		// 更新流量对象中的当前流量
		trafficHelper.updateCurrentTraffic();

		// Divides bytes by 1024 * 1024 = 1048576 in float arithmetic, so 5242880 bytes becomes
		// 5.0.
		mobileTraffic = trafficHelper.getMobileTraffic() / (1024 * 1024f);
		wifiTraffic = trafficHelper.getWifiTraffic() / (1024 * 1024f);
		LogUtil.logInfo(TAG, "wifi:" + wifiTraffic + "  mobile:"
				+ mobileTraffic);
	}

	class TrafficLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return loadTraffic(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			updateHistograms(result);
		}

		protected Void loadTraffic(Void... params) {
			readTrafficData();
			return null;
		}

		protected void updateHistograms(Void result) {
			super.onPostExecute(result);

			HistogramView wifiHistogram = (HistogramView) findViewById(R.id.hv_wifi_traffic);
			HistogramView mobileHistogram = (HistogramView) findViewById(R.id.hv_mobile_traffic);
			float max = wifiTraffic > mobileTraffic ? wifiTraffic
					: mobileTraffic;
			// Dividing by 0.7 makes the larger bar fill 70%. For example, wifi 140 and mobile 35
			// give a max of 200, so the bars are 70% and 17%.
			max = (float) (max / 0.7);
			// A floor of 50 keeps small values short: wifi 7 alone gives 10, which is raised to
			// 50, so the bar is 14%.
			max = max > 50 ? max : 50;

			if (max == 0) {
				wifiHistogram.setPercentage(0);
				mobileHistogram.setPercentage(0);
			} else {
				wifiHistogram.setPercentage((int) (wifiTraffic * 100 / max));
				mobileHistogram.setPercentage((int) (mobileTraffic * 100 / max));
			}
			// Two decimals plus " M", so 12.345 is shown as "12.35 M".
			wifiHistogram.setText(String.format("%.2f", wifiTraffic) + " M");
			mobileHistogram.setText(String.format("%.2f", mobileTraffic) + " M");
		}
	}
}
