/*
 * Runs a network speed test screen: a start click, an auto-start extra or a retest result leads to
 * startSpeedTest, which takes the servers from SpeedTestHelper, switches the views into their
 * testing state and hands the list to SpeedTestJob. The job reports back through the
 * MultiProgressListener, which fills the download, upload and latency fields and, once results
 * arrive, launches SpeedTestTask to complete, upload and store the result off the UI thread. The
 * task's completion opens SpeedTestResultActivity, whose result code either restarts the test or
 * closes this screen. The shared testing flag rejects a second run from the moment a test starts
 * until the task finishes or the job cancels or fails.
 */
package cnc.cad.netmaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.callback.MultiProgressListener;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.UploadReturn;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.job.SpeedTestJob;
import cnc.cad.netmaster.request.SpeedTestRequest;
import cnc.cad.netmaster.service.SpeedTestDao;
import cnc.cad.netmaster.ui.CircleProgressBar;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SpeedTestActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();
    /**
     * Request code and result codes exchanged with SpeedTestResultActivity and checked in
     * onActivityResult.
     */
    public static final int REQUEST_SPEED_RESULT = 17;
    public static final int RESULT_RETEST = 18;
    public static final int RESULT_FINISH = 19;
    private List<ServerInfo> serverList;
    private TextView downLevelText;
    private TextView upLevelText;
    private TextView rttText;
    private TextView welcomeText;
    private TextView lastSpeedText;
    private TextView unitText;

    /**
     * Created fresh on each run in startSpeedTest, filled by SpeedTestTask on a worker thread,
     * then passed to the result screen as the "test_results" extra.
     */
    private SpeedTestResult result;
    private SpeedTestJob testController;

    private CircleProgressBar progressBar;
    private LinearLayout startButtonLayout;
    private RelativeLayout speedListLayout;
    private LinearLayout progressLayout;
    /**
     * Last known speed from the launching intent; the -1 default means no earlier test, which
     * makes showLastSpeed show the welcome text instead of a number.
     */
    private double newestSpeed;
    private Button testButton;
    private SpeedTestHelper speedTestHelper;
    private AnimationDrawable runAnimation;
    /**
     * True from a successful start until onCancel, onError or the upload task's onPostExecute;
     * startSpeedTest refuses to run while it is set.
     */
    private boolean testing;
    /**
     * Read from the "is_first_speed_test" preference (default true) and cleared the first time the
     * mobile-data prompt is shown.
     */
    private boolean firstTest;
    /**
     * Filled asynchronously by the location callback, so it can still be null when SpeedTestTask
     * reads it; the task then leaves the coordinates and address unset.
     */
    private GlobalApp.LocationInfo locationInfo;
    /**
     * Detail list from the latest onResults; SpeedTestTask reads it from its worker thread.
     */
    private List<SpeedTestResult.Detail> testDetails;

    /**
     * Receives SpeedTestJob's callbacks and turns them into view updates, the upload task or a
     * return to the idle state.
     */
    private MultiProgressListener testListener = new MultiProgressListener() {
        @Override
        public void onCount(int progress) {
            LogUtil.logInfo(tag, "onTestProgressChanged: " + progress);
           progressBar.setProgress(progress);
        }

        @Override
        public void onScore(double rtt) {
        }

        @Override
        public void onProgress(int type, double speed) {
            // Type 1 is download, 2 upload and 3 round-trip time; for example a download speed of
            // 512.6 shows as "513 KB/s", and an rtt of 23.46 shows as "23.5 ms". Each field turns
            // green once it has a value.
            if (type == 1) {
                downLevelText.setText(String.format("%.0f KB/s", speed));
                downLevelText.setTextColor(getResources().getColor(R.color.speed_test_rate_green));
            } else if (type == 2) {
                upLevelText.setText(String.format("%.0f KB/s", speed));
                upLevelText.setTextColor(getResources().getColor(R.color.speed_test_rate_green));
            } else if (type == 3) {
                rttText.setText(String.format("%.1f ms", speed));
                rttText.setTextColor(getResources().getColor(R.color.speed_test_rate_green));
            }
        }

        @Override
        public void onResults(List<SpeedTestResult.Detail> testDetails) {
            LogUtil.logInfo(tag, "onTestSuccess");
            // Only a non-empty detail list moves on to the upload; anything else is just logged.
            if (null != testDetails && testDetails.size() > 0) {
                SpeedTestActivity.this.testDetails = testDetails;
                // 1. stop animation
                stopAnimation();
                // 2. tell the user the result is being prepared
                if (!isFinishing()) {
                    showLongToastById(R.string.prepare_test_result);
                }
                // 3. upload test result
                new SpeedTestTask().execute();
            } else {
                LogUtil.logVerbose(tag, "SpeedTestResult is null");
            }
        }

        @Override
        public void onStart() {
            LogUtil.logInfo(tag, "onTestStart");
        }

        @Override
        public void onCancel() {
            LogUtil.logInfo(tag, "onTestStop");
            // Clears the flag before resetToIdle so the start button works again straight away.
            testing = false;
            resetToIdle();
            Toast.makeText(getApplicationContext(),
                    "测速中断，请重试",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String serverAddress) {
            LogUtil.logInfo(tag, "onTestFailed");
            // A failure still opens the result screen, but without the "test_results" extra; a
            // retest or finish chosen there is handled in onActivityResult.
            resetToIdle();
            Intent intent = new Intent();
            intent.setClass(SpeedTestActivity.this, SpeedTestResultActivity.class);
            startActivityForResult(intent, REQUEST_SPEED_RESULT);
            testing = false;
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_speed_test);

        newestSpeed = getIntent().getDoubleExtra("newestSpeed", -1);

        // Shared helper instance that supplies the server list and the speed aggregates and stores
        // the latest speed.
        speedTestHelper = SpeedTestHelper.getInstance();
        firstTest = getSharedPreferences("SP_AppInfo", MODE_PRIVATE).getBoolean("is_first_speed_test", true);
        testController = new SpeedTestJob(this, testListener);

        initViews();
        // Has to run after initViews, because it clicks startButtonLayout, which is assigned
        // there.
        autoStartIfRequested();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A retest replays the start-button click, so it takes the same onClick path as a tap,
        // including the first-test prompt check.
        if (REQUEST_SPEED_RESULT == requestCode && RESULT_RETEST == resultCode) {
            startButtonLayout.setClickable(true);
            startButtonLayout.performClick();
        } else if (REQUEST_SPEED_RESULT == requestCode && RESULT_FINISH == resultCode) {
            finish();
        }
    }

    private void autoStartIfRequested() {
        Intent intent = getIntent();
        if (intent != null) {
            // The "first_test" extra asks the screen to start a test as soon as it opens.
            boolean autoStart = intent.getBooleanExtra("first_test", false);
            if (autoStart) {
                startButtonLayout.setClickable(true);
                startButtonLayout.performClick();
            }
        }
    }

    private void initViews() {
        testButton = (Button) findViewById(R.id.btn_test_point);
        ImageView iv_anim = (ImageView) findViewById(R.id.iv_anim_run);
        iv_anim.setBackgroundResource(R.drawable.run);
        // The run animation is the ImageView's background; setOneShot(false) makes it loop until
        // stopAnimation or resetToIdle stops it.
        runAnimation = (AnimationDrawable) iv_anim.getBackground();
        runAnimation.setOneShot(false);
        welcomeText = (TextView) findViewById(R.id.tv_nettest_welcome);
        lastSpeedText = (TextView) findViewById(R.id.tv_speed_test_last_speed);
        unitText = (TextView) findViewById(R.id.tv_speed_test_unit);
        progressLayout = (LinearLayout) findViewById(R.id.layout_speed_test_progress);
        progressBar = (CircleProgressBar) findViewById(R.id.pb_speed_test);
        progressBar.setProgress(0);
        progressBar.setmCenterString("0");
        testButton.setOnClickListener(this);

        speedListLayout = (RelativeLayout) findViewById(R.id.rl_speed_list);
        downLevelText = (TextView) findViewById(R.id.tv_speed_down_level);
        upLevelText = (TextView) findViewById(R.id.tv_speed_up_level);
        rttText = (TextView) findViewById(R.id.tv_speed_rtt);

        startButtonLayout = (LinearLayout) findViewById(R.id.ll_speed_test_btn);
        startButtonLayout.setOnClickListener(this);

        ImageButton exitBtn = (ImageButton) findViewById(R.id.btn_speed_title_back);
        exitBtn.setOnClickListener(this);

        // showIdleState shows the welcome text, then showLastSpeed hides it again when an earlier
        // speed is known, so this order matters.
        showIdleState();
        showLastSpeed();
    }

    private void showIdleState() {
        showStartButton();
        speedListLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        welcomeText.setVisibility(View.VISIBLE);
    }

    private void showTestingState() {
        // Placeholders until onProgress writes each measured value.
        downLevelText.setText("...");
        upLevelText.setText("...");
        rttText.setText("...");

        hideStartButton();
        welcomeText.setVisibility(View.INVISIBLE);
        speedListLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setIsShowText(false);
        lastSpeedText.setVisibility(View.INVISIBLE);
        unitText.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        runAnimation.start();
        // Fields start orange and are turned green one by one by onProgress.
        setRateColor(getResources().getColor(R.color.orange));
    }

    private void stopAnimation() {
        runAnimation.stop();
    }

    /**
     * Shared return path for cancel, failure and a refused start: stops the animation, restores
     * the server-list button and brings back the idle views with the last speed.
     */
    private void resetToIdle() {
        runAnimation.stop();
        // The server-list button hidden for the run is back once it is over.
        testButton.setVisibility(View.VISIBLE);
        showIdleState();
        showLastSpeed();
    }

    private void showLastSpeed() {
        // A negative value (the -1 default) means no earlier test; otherwise it is shown rounded,
        // e.g. 1234.6 shows as "1235".
        if (newestSpeed < 0) {
            welcomeText.setText("欢迎加入，快来了解您的网速吧！");
            welcomeText.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
        } else {
            String progressString = String.format("%.0f", newestSpeed);
            lastSpeedText.setVisibility(View.VISIBLE);
            unitText.setVisibility(View.VISIBLE);
            progressBar.setTextInfo(progressString);
            progressBar.setIsShowText(true);
            progressLayout.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.INVISIBLE);
        }
    }

    private void setRateColor(int color) {
        downLevelText.setTextColor(color);
        upLevelText.setTextColor(color);
        rttText.setTextColor(color);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    private void registerLocationListener() {
        // Asks GlobalApp for a location; the answer arrives later through the callback and only
        // overwrites locationInfo.
        globalApp.requestLocation(new GlobalApp.LocationCallback() {
            @Override
            public void onLocation(GlobalApp.LocationInfo info) {
                locationInfo = info;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_test_point:
                MobclickAgent.onEvent(this, "ToServerList");
                Intent intent = new Intent(this, ServerListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_speed_title_back:
                exitActivity();
                break;
            case R.id.ll_speed_test_btn:
                // On the first test over a mobile connection the test waits for the user to
                // confirm in a dialog; otherwise it starts straight away.
                if(firstTest && isMobileNetwork()){
                    new ConfirmDialog(this, null, getResources().getString(R.string.show_net_test),
                            getResources().getString(R.string.do_net_test), getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startSpeedTest();
                                }
                            }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    // The preference is cleared as soon as the prompt is shown, whether the user
                    // confirms or cancels, so it appears at most once.
                    SharedPreferences sp = getSharedPreferences("SP_AppInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("is_first_speed_test", false);
                    editor.apply();
                    firstTest = false;
                }else{
                    startSpeedTest();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through exitActivity so that a running test is stopped before the
        // screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
        }
        return false;
    }

    protected void exitActivity() {
        // Stops the job first so it does not keep reporting to the listener after finish.
        if (testController != null) {
            testController.stop();
        }
        finish();
    }

    public void startSpeedTest() {
        MobclickAgent.onEvent(this, "DoSpeedTest");
        // Guard against a second run; the flag is cleared only by the paths noted at its field.
        if (testing) {
            Toast.makeText(getApplicationContext(),
                    "正在测速中...",
                    Toast.LENGTH_SHORT).show();

            return;
        }

        serverList = speedTestHelper.getServersForTest();
        // A null or empty server list leaves the screen idle with a toast and no state change.
        if (null == serverList || serverList.size() <= 0) {
            Toast.makeText(getApplicationContext(),
                    "服务器列表为空，请稍候再试",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Location is requested per run, so the coordinates can arrive while the test is still
        // running.
        registerLocationListener();

        // Timestamp is taken at start, not when the result is uploaded.
        result = new SpeedTestResult();
        result.setTimestamp(System.currentTimeMillis());
        testing = true;
        // The server-list button is hidden for the run and restored by resetToIdle or
        // onPostExecute.
        testButton.setVisibility(View.GONE);
        showTestingState();
        int listSize = serverList.size();
        LogUtil.logInfo(tag, String.format("Start test.. List size:%d", listSize));
        // If the job refuses to start, every change made above is rolled back to the idle state.
        if (!testController.start(serverList)) {
            testing = false;
            testButton.setVisibility(View.VISIBLE);
            resetToIdle();
        }
    }

    private void showStartButton() {
        // clearAnimation drops any slide still playing so the new one starts cleanly.
        Animation slideAnimation = AnimationUtils.loadAnimation(SpeedTestActivity.this, R.anim.anim_bottom_btn_in);
        startButtonLayout.clearAnimation();
        startButtonLayout.startAnimation(slideAnimation);
        startButtonLayout.setVisibility(View.VISIBLE);
    }

    private void hideStartButton() {
        Animation slideAnimation = AnimationUtils.loadAnimation(SpeedTestActivity.this, R.anim.anim_bottom_btn_out);
        startButtonLayout.clearAnimation();
        startButtonLayout.startAnimation(slideAnimation);
        startButtonLayout.setVisibility(View.GONE);
    }

    private boolean isMobileNetwork() {
        String netType = NetworkUtils.getNetworkType();
        // Counts as mobile for any network type that is neither of the two excluded labels.
        return !"未知".equals(netType) && !"wifi".equals(netType);
    }

    /**
     * Completes, uploads and stores the result off the UI thread, then opens the result screen on
     * the UI thread.
     */
    class SpeedTestTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The do-while(false) lets the empty-detail check break out to the return while
            // skipping every step below.
            Boolean flag = false;
            do {
                if (testDetails == null || testDetails.size() <= 0) {
                    break;
                }

                // Each upload gets a new id and identifies the user by id or session from
                // GlobalApp.
                result.setTestId(CommonUtils.generateUuid());
                result.setName(globalApp.getUserIdOrSession());
                result.setPhoneModel(android.os.Build.MODEL);
                result.setOs("Android");
                result.setAccessType(NetworkUtils.getNetworkType());
                IspInfo ispInfo = globalApp.getIspInfo();
                // ISP fields and location fields are each filled only when their source is
                // present.
                if(ispInfo != null){
                    result.setIp(ispInfo.ip);
                    result.setIsp(ispInfo.ispCn);
                    result.setCity(ispInfo.cityCn);
                }
                if(locationInfo != null){
                    result.setLatitude(locationInfo.latitude);
                    result.setLongitude(locationInfo.longitude);
                    result.setAddress(locationInfo.address);
                }
                // The three summary figures come from SpeedTestHelper, calculated over the whole
                // detail list.
                result.setSpeed(speedTestHelper.maxDownloadSpeed(testDetails));
                result.setJitter(speedTestHelper.maxUploadSpeed(testDetails));
                result.setPacketLoss(speedTestHelper.averagePing(testDetails));
                result.setDetails(testDetails);

                SpeedTestRequest request = new SpeedTestRequest();
                ApiResult apiResult = request.uploadSpeed(result);
                // Server figures are copied into the result only when the API answers with code 1,
                // with its data cast to UploadReturn.
                if (apiResult != null && apiResult.code == 1) {
                    UploadReturn uploadReturn = (UploadReturn) apiResult.data;
                    result.setAvgArea(uploadReturn.uploadSpeed);
                    result.setAvgIsp(uploadReturn.downloadSpeed);
                    result.setRank(uploadReturn.progress);
                }
                // The local record and the saved speed are written whether or not the upload
                // succeeded.
                SpeedTestDao dao = new SpeedTestDao();
                dao.insertTestResult(result);
                speedTestHelper.saveSpeed(globalApp, result.getSpeed(), result.getName(), result.getTimestamp());
                //新增足迹记录
                FootprintHelper footprintHelper = new FootprintHelper();
                // A footprint that is saved is also queued on GlobalApp for later processing.
                FootprintRecord footprintRecord = footprintHelper.saveFootprint(result);
                if (footprintRecord != null)
                    globalApp.footprintQueue.offer(footprintRecord);
                flag = null;
            } while (false);
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whatever doInBackground returned, and passes the activity's result, not this
            // method's Boolean parameter.
            Intent intent = new Intent();
            intent.setClass(SpeedTestActivity.this, SpeedTestResultActivity.class);
            intent.putExtra("test_results", SpeedTestActivity.this.result);
            startActivityForResult(intent, REQUEST_SPEED_RESULT);
            // Only here, after the result screen is launched, can a new test start.
            testing = false;
            testButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the most recent location it is given, starting with the one passed to the constructor.
     */
    static class LocationInfoHolder implements GlobalApp.LocationCallback {
        private GlobalApp.LocationInfo info;

        public LocationInfoHolder(GlobalApp.LocationInfo locationInfo) {
            this.info = locationInfo;
        }

        @Override
        public void onLocation(GlobalApp.LocationInfo info) {
            this.info = info;
        }
    }
}
