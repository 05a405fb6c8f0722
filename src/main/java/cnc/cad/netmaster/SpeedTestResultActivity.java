/*
 * Shows the outcome of a speed test passed in the launching intent, or a network-check prompt when
 * there is none. onCreate binds the views and listeners first and then fills either the result
 * panel or the empty state. From the result the user can open the report, start a PK, open the
 * server list or a network check, each in its own activity. Back and retest both finish this
 * activity with a result code (RESULT_FINISH or RESULT_RETEST) defined in SpeedTestActivity.
 */
package cnc.cad.netmaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.CommonUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SpeedTestResultActivity extends BaseActivity implements View.OnClickListener{

	private TextView speedResultText;
	private TextView downLevelText;
	private TextView upLevelText;
	private TextView rttText;
	private TextView rateText;
	private TextView speedText;
	private ImageButton showReportButton;
	private ImageButton speedPkButton;
	private LinearLayout descriptionLayout;
	private LinearLayout networkCheckLayout;
	private LinearLayout retestLayout;
	private SpeedTestResult testResult;
	private SpeedTestHelper speedTestHelper;
	private List<SpeedTestResult> resultHistory;
	private Button testPointButton;
	private ImageView honourIcon;
	private ImageButton retestButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_speed_test_result);
		speedTestHelper = SpeedTestHelper.getInstance();
		// Views must be bound before either show method runs, because both use the fields set
		// here.
		initViews();
		Intent intent = getIntent();
		testResult = intent.getParcelableExtra("test_results");
		// A missing result switches to the empty state and hides the report and PK button
		// container, so those handlers are not reachable from the views shown.
		if(testResult != null){
			showSpeedResult(honourIcon);
		}else{
			showNoResult();
		}
	}

	private void initViews() {
		showReportButton = ((ImageButton)findViewById(R.id.ib_show_report));
		showReportButton.setOnClickListener(this);
		speedPkButton = (ImageButton)findViewById(R.id.ib_speed_pk);
		speedPkButton.setOnClickListener(this);
		descriptionLayout = (LinearLayout) findViewById(R.id.layout_speed_description);
		networkCheckLayout = (LinearLayout) findViewById(R.id.layout_network_check);
		testPointButton = (Button) findViewById(R.id.btn_test_point);
		testPointButton.setOnClickListener(this);
		retestButton = (ImageButton) findViewById(R.id.ib_speed_test_retest);
		retestButton.setOnClickListener(this);
		retestLayout = (LinearLayout) findViewById(R.id.ll_speed_test_result_retest);
		retestLayout.setOnClickListener(this);
		// bind views to field
		honourIcon = (ImageView)findViewById(R.id.iv_honour_ico);
		speedResultText = ((TextView)findViewById(R.id.tv_speed_result));
		downLevelText = ((TextView)findViewById(R.id.tv_speed_down_level));
		upLevelText = ((TextView)findViewById(R.id.tv_speed_up_level));
		rttText = ((TextView)findViewById(R.id.tv_speed_rtt));
		rateText = ((TextView)findViewById(R.id.tv_speed_test_rate));
		speedText =((TextView)findViewById(R.id.tv_speed_test_spd));
		ImageButton buttonReturn = (ImageButton)findViewById(R.id.btn_speed_title_back);
		buttonReturn.setOnClickListener(this);
		ImageButton buttonCheck = ((ImageButton)findViewById(R.id.ib_net_check));
		buttonCheck.setOnClickListener(this);
		
	}

	private void showSpeedResult(ImageView honourIcon) {
		networkCheckLayout.setVisibility(View.INVISIBLE);
		descriptionLayout.setVisibility(View.VISIBLE);
		// A rank of -1 is displayed as 0%.
		int rate = testResult.getRank();
		if(rate == -1)
			rate = 0;
		rateText.setText(String.format("%d%%", rate));
		speedResultText.setText(String.format("%.0f KB/s", testResult.getSpeed()));
		downLevelText.setText(String.format("%.0f KB/s", testResult.getSpeed()));
		upLevelText.setText(String.format("%.0f KB/s", testResult.getJitter()));;
		rttText.setText(String.format("%.0f ms", testResult.getPacketLoss()));
		rateText.setText(String.format("%d%%", rate));
		// Converts KB/s to megabits: times 8 for bits, divided by 1024. For example, 640 KB/s
		// gives 5120 / 1024 = 5, shown as "5M"; Math.round on a double yields a long, hence %d.
		long speed = Math.round((testResult.getSpeed() * 8) / 1024);
		// Any negative result is shown as 0M.
		if(speed < 0){
			speed = 0;
		}
		speedText.setText(String.format("%dM", speed));
		
		double currentSpeed = testResult.getSpeed();
		// Same half-open tiers as the report screen, but with this screen's own icon drawables.
		if(currentSpeed < 50.0){
			honourIcon.setImageResource(R.drawable.icon_snail);
		}else if(currentSpeed < 300.0){
			honourIcon.setImageResource(R.drawable.icon_car);
		}else if(currentSpeed < 1024.0){
			honourIcon.setImageResource(R.drawable.icon_rocket);
		}else{
			honourIcon.setImageResource(R.drawable.icon_ufo);
		}
	}

	private void showNoResult() {
		networkCheckLayout.setVisibility(View.VISIBLE);
		descriptionLayout.setVisibility(View.INVISIBLE);
		findViewById(R.id.llyt_report_pk_buttons).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ib_show_report:
			MobclickAgent.c(this, "SpeedReportOnResult");
			Intent intentShow = new Intent();
			intentShow.setClass(SpeedTestResultActivity.this, SpeedTestReportActivity.class);
			intentShow.putExtra("test_results", testResult);
			startActivity(intentShow);
			break;
		case R.id.ib_speed_pk:
			// The PK screen opens only when CommonUtils.isFastClick returns false.
			if(!CommonUtils.isFastClick()){
				MobclickAgent.c(this, "PKOnResult");
				openSpeedPk();
			}
			break;
		case R.id.ib_speed_test_retest:
		case R.id.ll_speed_test_result_retest:
			retestSpeed();
			break;
		case R.id.ib_net_check:
			Intent intent = new Intent();
			intent.setClass(SpeedTestResultActivity.this, NetCheckActivity.class);
			// Sends check_now set to true in the extras to NetCheckActivity.
			intent.putExtra("check_now", true);
			startActivity(intent);
			break;
		case R.id.btn_speed_title_back:
			backToCaller();
			break;
		case R.id.btn_test_point:
			MobclickAgent.c(this, "ToServerListOnResult");
			Intent svrListIntent = new Intent(this, ServerListActivity.class);
			startActivity(svrListIntent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reports RESULT_FINISH so the calling SpeedTestActivity can tell a plain exit apart from
	 * RESULT_RETEST.
	 */
	protected void backToCaller(){
		setResult(SpeedTestActivity.RESULT_FINISH);
		finish();
	}
	
	protected void retestSpeed(){
		MobclickAgent.c(this, "DoReSpeedTest");
		setResult(SpeedTestActivity.RESULT_RETEST);
		finish();
	};
	
	private void openSpeedPk(){
		// With no logged-in user, a confirm dialog is shown instead of the PK screen. Confirming
		// only opens LoginActivity, so the PK button must be pressed again after logging in.
		if(globalApp.getCurrentUser() == null){
			ConfirmDialog dialog = new ConfirmDialog(this, null, 
					getStringById(R.string.pk_request_login),
					getStringById(R.string.sure), getStringById(R.string.cancel), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(SpeedTestResultActivity.this, LoginActivity.class);
							startActivity(intent);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}else{
			Intent intent = new Intent();
			intent.setClass(SpeedTestResultActivity.this, SpeedPKActivity.class);
			// SpeedPKActivity receives the same result under the same "test_results" key.
			intent.putExtra("test_results", testResult);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through backToCaller so the caller always receives RESULT_FINISH.
		// super.onKeyDown is never called, and every key returns false.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			backToCaller();
		}
		return false;
	}
	
}
