/*
 * Runs a four-stage network diagnosis (radio switches, APN match, reachability, web access) as a
 * chain of AsyncTasks, each started from the previous one's result only when that stage passes.
 * Each task records its stage in checkState before it runs, and showCheckingState,
 * hideCheckDetails and startCheck read that value to decide which rows, spinners and results to
 * show. A failed stage stops the scan animation, shows its detail view and brings back the bottom
 * button, whose next tap re-runs only the failed stage and then continues. While the switch detail
 * is visible, a broadcast receiver keeps the Wi-Fi and mobile check boxes in line with the system
 * state.
 */
package cnc.cad.netmaster;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cnc.cad.netmaster.job.BaiduConnectivityChecker;
import cnc.cad.netmaster.job.SwitchChecker;
import cnc.cad.netmaster.job.TcpPinger;
import cnc.cad.netmaster.job.ShellPinger;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.ApnUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.UrlUtils;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NetCheckActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "NetCheckActivity";
    /**
     * Check stages in the order they run; startCheck switches on these values to decide which
     * stage to start or resume.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SWITCH = 1;
    private static final int STATE_LOCAL_CONFIG = 2;
    private static final int STATE_CONNECTION = 3;
    private static final int STATE_WEB_ACCESS = 4;
    private static final int STATE_FINISHED = 5;
    private final boolean enabled = false;
    /**
     * Written in each task's onPreExecute, so after a failure it still names the failed stage;
     * STATE_FINISHED is set only when the last stage passes, and resetCheck puts it back to
     * STATE_IDLE.
     */
    private int checkState = STATE_IDLE;
    private boolean layoutFlip = true;
    private TextView bottomText;
    private View welcomeView;
    private View switchDetailView;
    private View localConfigDetailView;
    private View connectionDetailView;
    private View webAccessDetailView;
    private TextView checkTipsView;
    private ImageView scanView;
    private CheckBox wifiCheckBox;
    private CheckBox mobileCheckBox;
    private ScrollView scrollView;
    private ProgressBar switchProgress;
    private ProgressBar localConfigProgress;
    private ProgressBar connectionProgress;
    private ProgressBar webAccessProgress;
    private ImageView switchResult;
    private ImageView localConfigResult;
    private ImageView connectionResult;
    private ImageView webAccessResult;
    /**
     * Taken from the scan image's background in initWelcomeView; started by startCheck and stopped
     * either by a failed stage in showCheckResult or by full success in onWebAccessResult.
     */
    private AnimationDrawable scanAnimation;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Null until a check has been started once; initWelcomeView then shows the welcome text
     * instead of the last-check time.
     */
    private String lastCheckTime;
    /**
     * True when Wi-Fi was on during the switch stage, in which case the local config stage does
     * not query the APN at all.
     */
    private boolean skipLocalConfigCheck;
    /**
     * Set when the APN lookup throws SecurityException; the connection stage reads it to choose
     * its help text.
     */
    private boolean localConfigFailed;
    private SharedPreferences preferences;
    /**
     * One editor obtained at load time and reused by every saveLastCheckTime call.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * A single button serves as start, continue and recheck; its current label decides which
     * analytics event a tap records.
     */
    private View bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // build ui
        setContentView(R.layout.activity_net_check);

        // Must run before initViews, because initWelcomeView reads lastCheckTime to pick its text.
        loadPreferences();
        initViews();

        // Paired with unregisterReceiver in onDestroy.
        registerNetworkReceiver();

        Intent intent = getIntent();
        // The check_now extra simulates a user tap, so it goes through the first-run dialog, the
        // analytics event and the saved time exactly like a tap; it has to come after initViews,
        // which assigns bottomButton.
        boolean checkNow = intent.getBooleanExtra("check_now", false);
        if (checkNow) {
            bottomButton.performClick();
        }
    }

    private void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only broadcasts from senders holding the given permission are delivered, and the Handler
        // created here on the main thread makes onReceive run on the UI thread, where it may
        // change the check boxes.
        registerReceiver(networkReceiver, filter, Constants.Permission.BROADCAST_PERMISSION, new Handler());
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check boxes are updated only while the switch detail is shown; that view becomes
            // visible only when the switch stage fails and is hidden again when the stage re-runs.
            if (intent == null || switchDetailView.getVisibility() != View.VISIBLE) return;

            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra gives 0, which is the platform's WIFI_STATE_DISABLING, so the
                // box is unchecked; each transitional state is shown as the state it is moving
                // toward.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:// wifi 关闭
                        LogUtil.logDebug(TAG, "wifi 关闭");
                        wifiCheckBox.setChecked(false);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:// wifi 正在关闭
                        LogUtil.logDebug(TAG, "wifi 正在关闭");
                        wifiCheckBox.setChecked(false);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:// wifi 开启
                        LogUtil.logDebug(TAG, "wifi 开启");
                        wifiCheckBox.setChecked(true);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:// wifi 正在开启
                        LogUtil.logDebug(TAG, "wifi 正在开启");
                        wifiCheckBox.setChecked(true);
                        break;
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only the mobile network is read here; the Wi-Fi box is driven solely by the
                // Wi-Fi state broadcast above.
                NetworkInfo info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null && info.isConnectedOrConnecting()) {
                    LogUtil.logDebug(TAG, "mobile开启");
                    mobileCheckBox.setChecked(true);
                } else {
                    LogUtil.logDebug(TAG, "mobile关闭");
                    mobileCheckBox.setChecked(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_net_check, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        initTitleBar();
        initBottomButton();
        initCheckItems();
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.network_check);
        ImageButton ibTitleBack = (ImageButton) findViewById(R.id.ib_title_back);
        ibTitleBack.setOnClickListener(this);
    }

    private void initBottomButton() {
        bottomButton = findViewById(R.id.view_bottom_btn);
        bottomButton.setOnClickListener(this);
        ImageView ivBottom = (ImageView) findViewById(R.id.iv_bottom);
        ivBottom.setImageResource(R.drawable.sl_network_check);
        bottomText = (TextView) findViewById(R.id.tv_bottom);
        bottomText.setText(R.string.netcheck_start_check);
    }

    private void initCheckItems() {
        initWelcomeView();
        initSwitchItem();
        initLocalConfigItem();
        initConnectionItem();
        initWebAccessItem();
    }

    /**
     * Chooses between the first-time welcome and the last-check time, and keeps the scroll list
     * and tips hidden until a check starts.
     */
    private void initWelcomeView() {
        welcomeView = findViewById(R.id.view_netcheck_normal);
        welcomeView.setVisibility(View.VISIBLE);

        TextView tvDescript = (TextView) welcomeView.findViewById(R.id.tv_descript);
        TextView tvDatetime = (TextView) welcomeView.findViewById(R.id.tv_datetime);
        if (TextUtils.isEmpty(lastCheckTime)) {
            tvDescript.setText(R.string.netcheck_welcome);
            tvDatetime.setVisibility(View.GONE);
        } else {
            tvDescript.setText(R.string.netcheck_last_check);
            tvDatetime.setText(lastCheckTime);
            tvDatetime.setVisibility(View.VISIBLE);
        }

        scrollView = (ScrollView) findViewById(R.id.sv_all_check);
        scrollView.setVisibility(View.GONE);
        checkTipsView = (TextView) findViewById(R.id.tv_check_tips);
        checkTipsView.setVisibility(View.GONE);
        scanView = (ImageView) findViewById(R.id.iv_scan_anim);
        scanView.setBackgroundResource(R.drawable.anim_scan);
        // The cast relies on the background that was set on the line above; getBackground returns
        // that drawable, so the order of these two lines matters.
        scanAnimation = (AnimationDrawable) scanView.getBackground();
    }

    /**
     * Every check row reuses the child ids tv_check_title, iv_check_result and pb_checking, so
     * lookups are scoped to the row view; the detail view has its own id and stays hidden until
     * that stage fails.
     */
    private void initSwitchItem() {
        View switchView = findViewById(R.id.view_netcheck_switch);
        TextView title = (TextView) switchView.findViewById(R.id.tv_check_title);
        title.setText(R.string.netcheck_switch);
        switchResult = (ImageView) switchView.findViewById(R.id.iv_check_result);
        switchProgress = (ProgressBar) switchView.findViewById(R.id.pb_checking);
        switchDetailView = findViewById(R.id.view_netcheck_switch_detail);
        switchDetailView.setVisibility(View.GONE);
        wifiCheckBox = (CheckBox) switchDetailView.findViewById(R.id.cb_netcheck_wifi);
        wifiCheckBox.setOnClickListener(this);
        mobileCheckBox = (CheckBox) switchDetailView.findViewById(R.id.cb_netcheck_mobile);
        mobileCheckBox.setOnClickListener(this);
    }

    private void initLocalConfigItem() {
        View localconfigView = findViewById(R.id.view_netcheck_localconfig);
        TextView title = (TextView) localconfigView.findViewById(R.id.tv_check_title);
        title.setText(R.string.netcheck_local_config);
        localConfigResult = (ImageView) localconfigView.findViewById(R.id.iv_check_result);
        localConfigProgress = (ProgressBar) localconfigView.findViewById(R.id.pb_checking);
        localConfigDetailView = findViewById(R.id.view_netcheck_localconfig_detail);
        localConfigDetailView.setVisibility(View.GONE);
        // The box is not kept in a field; tapping it opens the system APN settings through
        // onClick.
        CheckBox cbDefaultConfig = (CheckBox) localConfigDetailView.findViewById(R.id.cb_netcheck_localconfig_default);
        cbDefaultConfig.setOnClickListener(this);
    }

    private void initConnectionItem() {
        View connectionView = findViewById(R.id.view_netcheck_connection);
        TextView title = (TextView) connectionView.findViewById(R.id.tv_check_title);
        title.setText(R.string.netcheck_connection);
        connectionResult = (ImageView) connectionView.findViewById(R.id.iv_check_result);
        connectionProgress = (ProgressBar) connectionView.findViewById(R.id.pb_checking);
        connectionDetailView = findViewById(R.id.view_netcheck_connection_detail);
        connectionDetailView.setVisibility(View.GONE);
    }

    private void initWebAccessItem() {
        View webAccessView = findViewById(R.id.view_netcheck_webaccess);
        TextView title = (TextView) webAccessView.findViewById(R.id.tv_check_title);
        title.setText(R.string.netcheck_web_access);
        webAccessResult = (ImageView) webAccessView.findViewById(R.id.iv_check_result);
        webAccessProgress = (ProgressBar) webAccessView.findViewById(R.id.pb_checking);
        webAccessDetailView = findViewById(R.id.view_netcheck_webaccess_detail);
        webAccessDetailView.setVisibility(View.GONE);
    }

    private void loadPreferences() {
        // This file is private to this activity and separate from the SP_AppInfo file that holds
        // the first-run flag.
        preferences = getPreferences(Context.MODE_PRIVATE);
        lastCheckTime = preferences.getString("last_check", null);
        preferencesEditor = preferences.edit();
    }

    private void saveLastCheckTime() {
        // apply writes in the background; the value is only read back by the next onCreate.
        preferencesEditor.putString("last_check", currentTimeString());
        preferencesEditor.apply();
    }

    private void setBottomText(int strId) {
        bottomText.setText(strId);
    }

    private void hideBottomButton() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_btn_out);
        // Clears any running animation so the in and out animations do not overlap on repeated
        // taps.
        bottomButton.clearAnimation();
        bottomButton.startAnimation(anim);
        bottomButton.setVisibility(View.GONE);
    }

    private void showBottomButton() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_btn_in);
        bottomButton.clearAnimation();
        bottomButton.startAnimation(anim);
        bottomButton.setVisibility(View.VISIBLE);
    }


    /**
     * 显示 检测过程
     */
    private void showCheckingState() {
        layoutFlip = !layoutFlip;

        bottomButton.setVisibility(View.GONE);

        switch (checkState) {
            // On the first run this swaps the welcome view for the check list and reveals only the
            // switch row; its spinner is set up when SwitchTask's onPreExecute calls back in with
            // STATE_SWITCH.
            case STATE_IDLE:
                welcomeView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_switch).setVisibility(View.VISIBLE);
                break;
            // Each stage shows its own row with a spinner and hides every later row, while earlier
            // rows keep their results; for example, re-running from STATE_LOCAL_CONFIG keeps the
            // switch tick but hides the connection and web rows.
            case STATE_SWITCH:
                switchResult.setVisibility(View.GONE);
                switchProgress.setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_switch).setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_localconfig).setVisibility(View.GONE);
                findViewById(R.id.view_netcheck_connection).setVisibility(View.GONE);
                findViewById(R.id.view_netcheck_webaccess).setVisibility(View.GONE);
                break;
            case STATE_LOCAL_CONFIG:
                localConfigResult.setVisibility(View.GONE);
                localConfigProgress.setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_localconfig).setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_connection).setVisibility(View.GONE);
                findViewById(R.id.view_netcheck_webaccess).setVisibility(View.GONE);
                break;
            case STATE_CONNECTION:
                connectionResult.setVisibility(View.GONE);
                connectionProgress.setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_connection).setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_webaccess).setVisibility(View.GONE);
                break;
            case STATE_WEB_ACCESS:
                webAccessResult.setVisibility(View.GONE);
                webAccessProgress.setVisibility(View.VISIBLE);
                findViewById(R.id.view_netcheck_webaccess).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏指定状态的 result和detail 消息
     */
    private void hideCheckDetails() {
        // Used only before re-running the failed stage: it puts that row back into its spinning
        // state and hides the failure detail; STATE_IDLE and STATE_FINISHED leave the rows
        // untouched.
        bottomButton.setVisibility(View.GONE);

        switch (checkState) {
            case STATE_SWITCH:
                switchResult.setVisibility(View.GONE);
                switchProgress.setVisibility(View.VISIBLE);
                switchDetailView.setVisibility(View.GONE);
                break;
            case STATE_LOCAL_CONFIG:
                localConfigResult.setVisibility(View.GONE);
                localConfigProgress.setVisibility(View.VISIBLE);
                localConfigDetailView.setVisibility(View.GONE);
                break;
            case STATE_CONNECTION:
                connectionResult.setVisibility(View.GONE);
                connectionProgress.setVisibility(View.VISIBLE);
                connectionDetailView.setVisibility(View.GONE);
                break;
            case STATE_WEB_ACCESS:
                webAccessResult.setVisibility(View.GONE);
                webAccessProgress.setVisibility(View.VISIBLE);
                webAccessDetailView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 显示 检测项的结果
     *
     * @param success 是否正常 状态
     * @param result  结果状态图标
     * @param progress 正在检测进度条
     * @param detail  检测项的描述文案
     */
    private void showCheckResult(boolean success, ImageView result, ProgressBar progress, View detail) {
        // On success the animation and button are left alone because the next task is about to
        // start; on failure the chain ends here until the user taps the bottom button again.
        if (success) {// 正常
            result.setImageResource(R.drawable.icon_netcheck_success);
            result.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
        } else {// 异常
            scanAnimation.stop();
            showBottomButton();

            result.setImageResource(R.drawable.icon_netcheck_fail);
            result.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_title_back:
                finish();
                break;
            case R.id.view_bottom_btn:
                // On a first check over mobile data this tap only opens the dialog; the dialog's
                // confirm button calls startCheck directly, which skips both the analytics event
                // and saveLastCheckTime.
                if (showFirstCheckDialog())
                    break;
                // The label tells which phase this tap belongs to: the start text before any run,
                // the continue text once startCheck has begun a run, and the recheck text after a
                // full pass.
                String btnText = bottomText.getText().toString();
                if (getStringById(R.string.netcheck_start_check).equals(btnText)) {
                    MobclickAgent.c(this, "DoNetworkChcek");
                } else if (getStringById(R.string.netcheck_continue_check).equals(btnText)) {
                    MobclickAgent.c(this, "NetworkContinueCheck");
                } else if (getStringById(R.string.netcheck_recheck).equals(btnText)) {
                    MobclickAgent.c(this, "NetworkRecheck");
                }

                // The time is saved when a check starts, not when it ends, and shows on the
                // welcome view the next time the activity opens.
                saveLastCheckTime();// save last check time
                startCheck();
                break;
            case R.id.cb_netcheck_wifi:
                // By the time onClick runs the CheckBox has already toggled, so checked is the
                // requested state; the box is flipped back to keep showing the real state until
                // the receiver reports a change. For example, with Wi-Fi on a tap reads false, the
                // box is reset to checked, and a disable is requested. A fast repeated tap is
                // simply undone.
                if (!CommonUtils.isFastClick()) {
                    boolean checked = ((CheckBox) v).isChecked();
                    wifiCheckBox.setChecked(!checked);
                    showLongToastById(R.string.please_wait);
                    LogUtil.logInfo(TAG, "WIFI  ENABLE:" + checked);
                    // 打开或者关闭wifi
                    DensityUtils.setWifiEnabled(NetCheckActivity.this, checked);
                } else {
                    // 撤销本次点击
                    wifiCheckBox.setChecked(!((CheckBox) v).isChecked());
                }
                break;
            case R.id.cb_netcheck_mobile:
                // Same pattern as the Wi-Fi box; the real state later comes back through the
                // connectivity broadcast.
                if (!CommonUtils.isFastClick()) {
                    boolean checked = ((CheckBox) v).isChecked();
                    mobileCheckBox.setChecked(!checked);
                    showLongToastById(R.string.please_wait);
                    LogUtil.logInfo(TAG, "MOBILE ENABLE:" + checked);
                    // 打开或者关闭移动网络
                    DensityUtils.setMobileDataEnabled(NetCheckActivity.this, checked);
                } else {
                    // 撤销本次点击
                    mobileCheckBox.setChecked(!((CheckBox) v).isChecked());
                }
                break;
            case R.id.cb_netcheck_localconfig_default:
                openApnSettings();
                break;
            default:
                break;
        }
    }

    private void openApnSettings() {
        try {
            Intent intent;
            // Above API 13 the public APN settings action is used; older releases target the
            // settings app's APN activity by component. Any failure to start it is caught and
            // logged, so the tap cannot crash the activity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                intent = new Intent(Settings.ACTION_APN_SETTINGS);
            } else {
                //try to open destination activity with Intent
                intent = new Intent();
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.ApnSettings");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_VIEW);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新开始或者 继续 检测
     */
    private void startCheck() {
        // The button is hidden and the scan starts before dispatching on checkState, which selects
        // a fresh run, a resume of the failed stage, or a full restart.
        hideBottomButton();
        scanAnimation.start();
        switch (checkState) {
            case STATE_IDLE:
                // From this point the label reads continue, so a later tap after a failure records
                // the continue event; showCheckingState reveals the list before the task's own
                // onPreExecute runs.
                setBottomText(R.string.netcheck_continue_check);
                bottomButton.setVisibility(View.GONE);
                showCheckingState();
                new SwitchTask().execute();
                break;
            case STATE_SWITCH:
                // Re-runs the switch stage after a failure, for example once the user has turned a
                // radio on from the detail view.
                setBottomText(R.string.netcheck_continue_check);
                hideCheckDetails();
                new SwitchTask().execute();
                break;
            case STATE_LOCAL_CONFIG:
                hideCheckDetails();
                new LocalConfigTask().execute();
                break;
            case STATE_CONNECTION:
                hideCheckDetails();
                new ConnectionTask().execute();
                break;
            case STATE_WEB_ACCESS:
                hideCheckDetails();
                new WebAccessTask().execute();
                break;
            case STATE_FINISHED:
                // resetCheck clears the tips and returns to STATE_IDLE; SwitchTask then sets
                // STATE_SWITCH and, through showCheckingState, hides the later rows before the
                // chain runs again.
                resetCheck();// reset
                new SwitchTask().execute();
                break;
            default:
                break;
        }
    }

    private void resetCheck() {
        setBottomText(R.string.netcheck_continue_check);
        checkTipsView.setText("");
        checkState = STATE_IDLE;
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
    }

    private String currentTimeString() {
        // Formatted with the default locale and time zone to minute precision, with the date first
        // and then 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(new Date());
    }

    /**
     * 首次弹框询问是否进行网络检测
     *
     * @return true 首次 且需要添加 dialog      false 则说明 可以 维持原样
     */
    private boolean showFirstCheckDialog() {
        // The flag lives in the shared SP_AppInfo file and is checked only while on mobile data,
        // so a first tap over Wi-Fi leaves it set and the dialog can still appear on a later tap
        // made over mobile data.
        boolean showDialog = false;
        SharedPreferences preference = getSharedPreferences("SP_AppInfo", Context.MODE_PRIVATE);
        boolean isFirst = preference.getBoolean("is_first_net_check", true);
        if (isFirst && NetworkUtils.getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {//获取网络类型
            new ConfirmDialog(this, null, getResources().getString(R.string.show_net_check),
                    getResources().getString(R.string.do_net_check), getResources().getString(R.string.cancel),
                    // DialogInterface.OnClickListener yesOnClick
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCheck();
                            dialog.dismiss();
                        }
                    },
                    // DialogInterface.OnClickListener noOnClick
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

            // 首次 按钮 点击后 保存数据 以后 不再显示dialog框
            SharedPreferences.Editor editor = preference.edit();
            // The flag is cleared as soon as the dialog is shown, before the user answers, so
            // cancelling also keeps the dialog from coming back.
            editor.putBoolean("is_first_net_check", false);
            editor.commit();


            showDialog = true;
        }
        return showDialog;
    }

    // 网络开关检测任务
    private class SwitchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held in a field so onSwitchResult, on the UI thread, can read the Wi-Fi and mobile
         * states that the background check found.
         */
        private SwitchChecker switchChecker;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground runs, so a tap after this stage fails
            // resumes here.
            checkState = STATE_SWITCH;
            showCheckingState();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkSwitch(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSwitchResult(result);
        }

        protected Boolean checkSwitch(Void... params) {
            // 检测网络开关问题
            switchChecker = new SwitchChecker(NetCheckActivity.this);
            // The result is held back for two seconds so the stage's spinner stays on screen; an
            // interruption is logged and the result is still returned.
            boolean result = switchChecker.check();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onSwitchResult(Boolean result) {
            super.onPostExecute(result);
            // The check boxes are synced to what the checker found; on failure they appear in the
            // detail view, where the user can toggle them.
            wifiCheckBox.setChecked(switchChecker.isWifiOn());
            mobileCheckBox.setChecked(switchChecker.isMobileOn());
            showCheckResult(result, switchResult, switchProgress, switchDetailView);
            // Decided here for the next stage: when Wi-Fi is on, the APN comparison is skipped and
            // the stage passes.
            skipLocalConfigCheck = switchChecker.isWifiOn();
            if (result) {
                new LocalConfigTask().execute();
            }
        }
    }

    private class LocalConfigTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkState = STATE_LOCAL_CONFIG;
            showCheckingState();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return checkLocalConfig(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLocalConfigResult(result);
        }

        protected Boolean checkLocalConfig(Boolean... params) {
            // 检测本地配置
            boolean localConfigOk = true;
            // Reset on every run so a failure from an earlier run cannot change the connection
            // help text.
            localConfigFailed = false;
            try {
                if (!skipLocalConfigCheck) {
                    // A SecurityException leaves localConfigOk true, so the stage still passes and
                    // the chain goes on; only localConfigFailed records the problem.
                    localConfigOk = (new ApnUtils(NetCheckActivity.this)).matchesCurrentApn();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                localConfigFailed = true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return localConfigOk;
        }

        protected void onLocalConfigResult(Boolean result) {
            super.onPostExecute(result);
            showCheckResult(result, localConfigResult, localConfigProgress, localConfigDetailView);
            if (result) {
                new ConnectionTask().execute();
            }
        }
    }

    private class ConnectionTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkState = STATE_CONNECTION;
            showCheckingState();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return checkConnection(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectionResult(result);
        }

        protected Boolean checkConnection(Boolean... params) {
            // 检测网络连接能力
            boolean connectionOk = true;
            // Devices whose shell can run ping use ShellPinger. Others use TcpPinger, whose run
            // passes when it completed and at least one connect got through.
            if (NetworkUtils.canUseShell()) {
                connectionOk = (new ShellPinger()).pingDefault();
            } else {
                TcpPinger pinger = new TcpPinger();
                // The fixed host name is normalized by UrlUtils and four connection attempts are
                // made.
                pinger.ping(UrlUtils.normalizeUrl("www.baidu.com"), 4);
                connectionOk = pinger.isFinished() && pinger.getPacketLoss() < 100;
            }
            return connectionOk;
        }

        protected void onConnectionResult(Boolean result) {
            super.onPostExecute(result);
            // The help text is chosen before showCheckResult may reveal the detail, so a failed
            // connection after a SecurityException shows the local-config help instead of the
            // general one.
            TextView helpText = (TextView) findViewById(R.id.tv_conncection_help);
            if (localConfigFailed) {
                helpText.setText(getStringById(R.string.netcheck_connection_local_config_help));
            } else {
                helpText.setText(getStringById(R.string.netcheck_connection_help));
            }
            showCheckResult(result, connectionResult, connectionProgress, connectionDetailView);
            if (result) {
                new WebAccessTask().execute();
            }
        }
    }

    private class WebAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkState = STATE_WEB_ACCESS;
            showCheckingState();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkWebAccess(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onWebAccessResult(result);
        }

        protected Boolean checkWebAccess(Void... params) {
            // 检测网络访问情况
            boolean webResult = (new BaiduConnectivityChecker()).checkConnectivity();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return webResult;
        }

        protected void onWebAccessResult(Boolean result) {
            super.onPostExecute(result);
            showCheckResult(result, webAccessResult, webAccessProgress, webAccessDetailView);
            if (result) {
                // Full success: the state becomes STATE_FINISHED, so the next tap takes the
                // reset-and-restart branch of startCheck, and the label and tips change to the
                // finished texts.
                checkState = STATE_FINISHED;
                scanAnimation.stop();
                setBottomText(R.string.netcheck_recheck);
                showBottomButton();
                checkTipsView.setText(R.string.netcheck_check_finish);
                checkTipsView.setVisibility(View.VISIBLE);
            } else {
                // The scroll is posted so that it runs after layout has made room for the newly
                // visible detail view, which brings that view on screen.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerNetworkReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(networkReceiver);
    }
}
