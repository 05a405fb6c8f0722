/*
 * Drives the app's home screen. It shows the signed-in user and public IP in a header, a paged
 * list of stored test records under a header with the newest speed and a PK button, and a sliding
 * menu that opens the other test and account screens. onCreate loads records and the user with
 * AsyncTasks, registers a connectivity receiver and a local IP receiver, starts the traffic
 * service, and schedules a one-time version check. The background tasks fill the shared records
 * list, and their onPostExecute methods update the adapter and views on the main thread.
 * onActivityResult and onResume pick up login, logout and pending records, and onDestroy
 * unregisters everything and ends the process.
 */
package cnc.cad.netmaster;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.adapter.SpeedTestRecordAdapter;
import cnc.cad.netmaster.config.DnsLookupThread;
import cnc.cad.netmaster.config.VersionCheckTask;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.TimedRecord;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.MytestHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.helper.TrafficHelper;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.helper.WebsiteTestHelper;
import cnc.cad.netmaster.request.HttpClientHelper;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.service.SpeedTestDao;
import cnc.cad.netmaster.service.TrafficFlowService;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.ui.SlidingMenu;
import cnc.cad.netmaster.ui.XListView.XListView;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.ShareUtil;
import cnc.cad.netmaster.utils.PhoneStateHelper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, touch, item-click and load-more listener, so onClick dispatches
 * by view id. That covers layout views, header views added later, and the buttons of the share
 * panel inflated on demand.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, XListView.XListViewListener {
    public static final String TAG = "MainActivity";

    /**
     * Empty-state panel shown instead of the record list when there are no records;
     * onRecordsLoaded and addPendingRecords always toggle it together with recordList.
     */
    private RelativeLayout startTestLayout;
    private RelativeLayout testCenterLayout;
    /**
     * Position 0 of this list is the header added by ensureHeader, so list positions are one ahead
     * of indexes into records.
     */
    private XListView recordList;
    /**
     * Root view of the layout; showSharePanel also uses it as the anchor for the popup.
     */
    private SlidingMenu slidingMenu;
    /**
     * Both live in the list header, so they stay null until ensureHeader has run;
     * updateNewestSpeed checks for that.
     */
    private TextView newestSpeedView;
    private ImageButton pkButton;

    // 头部用户信息
    private ImageButton ibUserPhoto;
    /**
     * Shows either an IP string or a status string resource; updateIpDisplay, IspInfoTask,
     * netReceiver and ipRefreshReceiver all write to it.
     */
    private TextView ipText;
    /**
     * Its text also marks login state: updateUser treats the header_name placeholder as "no user
     * shown yet".
     */
    private TextView usernameTxt;
    /**
     * List backing the adapter. RecordsLoadTask replaces it with the first page, its constructor
     * creates it empty, addPendingRecords inserts at the front, and MoreRecordsTask appends pages
     * at the end.
     */
    private List<FootprintRecord> records;

    /**
     * Records per fetch; the first page is read at offset 0, and later pages at the current list
     * size.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Share panel, built once by showSharePanel and reused afterwards; it is dismissed on resume,
     * when the menu is released, and by the back key.
     */
    private PopupWindow popupWindow;
    /**
     * Created on the first onRecordsLoaded; until then, touch and menu callbacks skip it.
     */
    private SpeedTestRecordAdapter adapter;
    /**
     * Created lazily by the first share button; activity results and onDestroy are forwarded to it
     * only when it exists.
     */
    private ShareUtil mShare;
    /**
     * Traffic helper told about the network type that went down in netReceiver.
     */
    private TrafficHelper mMonitor;

    /**
     * Pairs of request and result codes: REQUEST_LOGIN and REQUEST_ACCOUNT go to
     * startActivityForResult, and onActivityResult compares the returned code with RESULT_LOGIN_OK
     * or RESULT_LOGOUT.
     */
    public static final int RESULT_LOGIN_OK = 0x02;
    public static final int REQUEST_LOGIN = 0x03;
    public static final int REQUEST_ACCOUNT = 0x04;
    public static final int RESULT_LOGOUT = 0x05;
    /**
     * Local broadcast action handled by ipRefreshReceiver, which shows the "ip" string extra.
     */
    public static final String ACTION_UPDATE_IP = "cnc.cad.netmaster.UPDATE_IP";

    /**
     * -1 means no recent speed is known; the value is passed unchanged to SpeedTestActivity as the
     * "newestSpeed" extra.
     */
    private double newestSpeed = -1;

    /**
     * initViews must run before the tasks and updateIpDisplay, because those write to the views it
     * looks up. Records load on the thread-pool executor, so they run beside UserLoadTask, which
     * execute() queues on the default serial executor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        initViews();

        // 加载记录
        new RecordsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // 更新Ip地址
        updateIpDisplay();
        // May load the stored user in the background; on success it starts another records load.
        new UserLoadTask().execute();
        // 广播接收网络状态和本地IP更新通知
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only senders holding the given permission are delivered. The Handler, created here on
        // the main thread, makes onReceive run on the main looper, so it can touch ipText.
        registerReceiver(netReceiver, filter, Constants.Permission.BROADCAST_PERMISSION, new Handler());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter ipFilter = new IntentFilter();
        ipFilter.addAction(ACTION_UPDATE_IP);
        // Unregistered in onDestroy along with netReceiver.
        lbm.registerReceiver(ipRefreshReceiver, ipFilter);

        // 实时流量监控
        mMonitor = TrafficHelper.getInstance(globalApp);

        // Stopped again in onDestroy.
        Intent intent = new Intent(this, TrafficFlowService.class);
        startService(intent);

        /** 检测更新 */
        if (globalApp.firstLaunch) {
            // The flag is cleared at once, so a later onCreate in the same process skips the
            // check; the check itself runs 2000 ms after this call.
            globalApp.firstLaunch = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new VersionCheckTask().execute();
                }
            }, 2000);
        }
    }

    /**
     * Share callbacks are forwarded first, whatever the request code. Then three cases follow: a
     * successful login reloads records and shows the user; an account result with RESULT_LOGOUT
     * resets the header; any other account result refreshes the nickname and the avatar from the
     * returned extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 分享回调
        if (mShare != null) {
            mShare.onActivityResult(requestCode, resultCode, data);
        }

        // 更新用户名和用户头像
        User user = globalApp.getCurrentUser();
        // Assumes a current user is set whenever login returns RESULT_LOGIN_OK; user.getNickname() is
        // called without a null check.
        if (REQUEST_LOGIN == requestCode && RESULT_LOGIN_OK == resultCode) {
            // Records are reloaded because the session may now belong to a different user.
            new RecordsLoadTask().execute();
            usernameTxt.setText(user.getNickname());
            // 加载用户头像
            String filePath = user.getAvatarPath();
            // A null or empty avatar path keeps the current picture.
            if (filePath != null && !filePath.equals("")) {
                Bitmap bitmap = loadBitmap(filePath);
                if (bitmap != null) {
                    ibUserPhoto.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));
                }
            }
        }
        // Every result code other than RESULT_LOGOUT, a cancelled result included, takes the else
        // branch below.
        if (REQUEST_ACCOUNT == requestCode) {
            if (RESULT_LOGOUT == resultCode) {
                // Restores the placeholder text that updateUser later treats as "no user shown".
                usernameTxt.setText(R.string.header_name);
                ibUserPhoto.setImageResource(R.drawable.user);
                new RecordsLoadTask().execute();
            } else {
                usernameTxt.setText(user.getNickname());
                updateAvatar(data);
                LogUtil.logDebug(TAG, "update user on activity result");
            }
        }
    }

    /**
     * Takes the file path from the "avatar" extra. Any exception, such as the one thrown when data
     * is null, is caught and only logged, which leaves the previous picture in place.
     */
    private void updateAvatar(Intent data) {
        try {
            String filePath = data.getStringExtra("avatar");
            Bitmap bitmap = loadBitmap(filePath);
            if (bitmap != null) {
                ibUserPhoto.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));
            }
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "avatar is not updated");
        }
    }

    /**
     * Returns null for a null or missing path, an unreadable file, or data that cannot be decoded,
     * because every exception is caught and printed. The stream is closed in finally on every
     * path.
     */
    private Bitmap loadBitmap(String filePath) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A 100 * 1024 = 102400-byte scratch buffer for the decoder, instead of one it would
            // allocate itself.
            options.inTempStorage = new byte[100 * 1024];
            // Lets the decoded pixels be purged and decoded again under memory pressure on
            // platforms that honour this flag.
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Runs each time the screen returns to the front: it closes a leftover share panel, merges
     * footprints waiting in globalApp.footprintQueue, and shows a user who logged in without
     * passing through onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        addPendingRecords();
        updateUser();
    }

    /**
     * Acts only while the header still shows the placeholder and a current user exists, so a user
     * already on screen is not reloaded on every resume.
     */
    private void updateUser() {
        User user = globalApp.getCurrentUser();
        if (getStringById(R.string.header_name).equals(usernameTxt.getText()) && user != null) {
            LogUtil.logDebug(TAG, "updateUser  " + user);
            new RecordsLoadTask().execute();
            usernameTxt.setText(user.getNickname());
            // 加载用户头像
            String filePath = user.getAvatarPath();
            if (filePath != null && !filePath.equals("")) {
                Bitmap bitmap = loadBitmap(filePath);
                if (bitmap != null) {
                    ibUserPhoto.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));
                }
            }
        }
    }

    /**
     * Looks up views and routes each clickable one to onClick. The start-test panel stays hidden
     * until onRecordsLoaded knows whether any records exist.
     */
    private void initViews() {
        usernameTxt = (TextView) findViewById(R.id.tv_head_username);
        usernameTxt.setText(R.string.header_name);
        LinearLayout mLayoutLogin = (LinearLayout) findViewById(R.id.ll_login);
        mLayoutLogin.setOnClickListener(this);
        ipText = (TextView) findViewById(R.id.tv_head_IP);

        slidingMenu = (SlidingMenu) findViewById(R.id.activity_main);
        // 菜单关闭时回调
        slidingMenu.setCallback(new SlidingMenu.ReleaseCallback() {
            @Override
            public void onRelease() {
                // 关闭分享菜单
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                //删除按钮消失
                if (null != adapter)
                    adapter.clearSelection();
            }
        });
        //菜单打开回调
        slidingMenu.setOpenCallback(new SlidingMenu.OpenCallback() {
            @Override
            public void onOpen() {
                MobclickAgent.c(MainActivity.this, "OpenSlidingMenu");
            }
        });

        startTestLayout = (RelativeLayout) findViewById(R.id.rl_content);
        startTestLayout.setVisibility(View.GONE);
        Button btn_start_test = (Button) startTestLayout.findViewById(R.id.btn_start_test);
        btn_start_test.setOnClickListener(this);

        // Sets up paging and listeners on the record list before any task can fill it.
        initRecordList();

        // 主页打开
        TextView tvNetworkTest = (TextView) findViewById(R.id.ll_network_test);
        tvNetworkTest.setOnClickListener(this);

        TextView ll_mytest = (TextView) findViewById(R.id.ll_mytest);
        ll_mytest.setOnClickListener(this);

        TextView llWebsiteTest = (TextView) findViewById(R.id.ll_website_test);
        llWebsiteTest.setOnClickListener(this);

        TextView llCommandTest = (TextView) findViewById(R.id.ll_command_test);
        llCommandTest.setOnClickListener(this);

        // 侧边栏打开
        testCenterLayout = (RelativeLayout) findViewById(R.id.layout_slidingmenu_testcenter);
        testCenterLayout.setOnClickListener(this);

        ibUserPhoto = (ImageButton) findViewById(R.id.ib_head_photo);
        ibUserPhoto.setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tv_slidingmenu_version);
        // Prefixes the version name with "v"; for example, "2.1" is shown as "v2.1".
        tvVersion.setText("v"+NetworkUtils.getVersionName(this));
        // 流量统计图
        TextView ll_slidemenu_traffic = (TextView) findViewById(R.id.ll_slidemenu_traffic);
        ll_slidemenu_traffic.setOnClickListener(this);
        // 设备详情
        TextView llDeviceInf = (TextView) findViewById(R.id.ll_slidemenu_device_inf);
        llDeviceInf.setOnClickListener(this);
        TextView llAccount = (TextView) findViewById(R.id.ll_slidemenu_walet);
        llAccount.setOnClickListener(this);
        // 一键检测
        findViewById(R.id.ll_slidemenu_network_check).setOnClickListener(this);
        // 意见反馈
        TextView llFeedback = (TextView) findViewById(R.id.ll_slidemenu_feedback);
        llFeedback.setOnClickListener(this);
        // 版本更新
        TextView llUpdate = (TextView) findViewById(R.id.ll_slidemenu_update);
        llUpdate.setOnClickListener(this);
        // 分享
        TextView llShare = (TextView) findViewById(R.id.ll_slidemenu_share);
        llShare.setOnClickListener(this);
        // 注销
        TextView llLogout = (TextView) findViewById(R.id.ll_slidemenu_logout);
        llLogout.setOnClickListener(this);
    }

    /**
     * Pull-to-refresh is off, so onRefresh is never needed, and load-more is on, which calls
     * onLoadMore. onTouch sees every list touch before the list handles it.
     */
    private void initRecordList() {
        recordList = (XListView) findViewById(R.id.lv_speed_test_records);
        recordList.setDividerHeight(-1);
        recordList.setOnItemClickListener(this);
        recordList.setOnTouchListener(this);
        recordList.setPullRefreshEnable(false);
        recordList.setPullLoadEnable(true);
        recordList.setXListViewListener(this);
        // A transparent cache hint keeps the list background from being painted over while it
        // scrolls.
        recordList.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Undoes the registrations made in onCreate and releases the share helper. It stops the proxy
     * on a separate thread and stops the traffic service, then kills the process, so no other part
     * of the app keeps running after this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(ipRefreshReceiver);

        if (null != mShare) {
            mShare.onDestroy();
        }

        //结束流量服务，如果已启动
        new Thread(new Runnable() {
            @Override
            public void run() {
                globalApp.proxy.stop();
            }
        }).start();

        stopService(new Intent(this, TrafficFlowService.class));
        MobclickAgent.c(this);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Three cases: with no network it shows the disconnected text; with no cached ISP info, or an
     * empty IP, it starts IspInfoTask; otherwise it shows the cached IP straight away.
     */
    private void updateIpDisplay() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            ipText.setText(R.string.network_disconnect);
        } else if (globalApp.getIspInfo() == null || "".equals(globalApp.getIspInfo().ip)) {
            IspInfoTask task = new IspInfoTask();
            task.execute();
        } else {
            ipText.setText(globalApp.getIspInfo().ip);
        }

    }

    /**
     * Forwards record-list touches to the adapter, then returns false so the list still handles
     * the same event itself, for example to scroll or fire item clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.lv_speed_test_records && adapter != null) {
            adapter.onTouch(v, event);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.lv_speed_test_records) {
            // Position 0 is the header, and positions past the last record are ignored; for
            // example, position 3 opens records.get(2).
            if (position != 0 && position <= records.size()) {
                FootprintRecord record = records.get(position - 1);
                int recordType = record.getReportType();
                // Type and test id both go as strings; fetchReport parses the type back into an
                // int.
                new ReportOpenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record.getTestId(), String.valueOf(recordType));
            }
        }
    }

    /**
     * Each share case creates ShareUtil on first use and shares the same title, text and download
     * URL; only the target platform differs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_share_qq:
                if (mShare == null) {
                    mShare = new ShareUtil(this);
                }
                mShare.shareText(getString(R.string.share_title), getString(R.string.share_content_main), globalApp.getDownloadUrl(), SHARE_MEDIA.QQ);
                break;
            case R.id.ib_share_wchat_circle:
                if (mShare == null) {
                    mShare = new ShareUtil(this);
                }
                mShare.shareText(getString(R.string.share_title), getString(R.string.share_content_main), globalApp.getDownloadUrl(), SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.ib_share_weixin:
                if (mShare == null) {
                    mShare = new ShareUtil(this);
                }
                mShare.shareText(getString(R.string.share_title), getString(R.string.share_content_main), globalApp.getDownloadUrl(), SHARE_MEDIA.WEIXIN);
                break;
            case R.id.ib_share_sina:
                if (mShare == null) {
                    mShare = new ShareUtil(this);
                }
                mShare.shareText(getString(R.string.share_title), getString(R.string.share_content_main), globalApp.getDownloadUrl(), SHARE_MEDIA.SINA);
                break;
            case R.id.ib_head_photo:
                slidingMenu.toggleMenu();
                break;
            case R.id.ll_login:
                // Opens login only when nobody is signed in; otherwise tapping the header does
                // nothing.
                if (globalApp.getCurrentUser() == null) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivityForResult(loginIntent, REQUEST_LOGIN);
                }
                break;
            case R.id.ll_network_test:
                MobclickAgent.c(this, "SpeedTest");
                Intent intent = new Intent(this, SpeedTestActivity.class);
                // The menu entry passes the latest known speed, which may be -1, unlike
                // startSpeedTest.
                intent.putExtra("newestSpeed", newestSpeed);
                startActivity(intent);
                break;
            case R.id.ll_mytest:
                Intent intent_my = new Intent(this, MytestActivity.class);
                startActivity(intent_my);
                break;
            case R.id.ll_website_test:
                MobclickAgent.c(this, "WebsiteTest");
                Intent intentWebsiteTest = new Intent(this, WebsiteTestActivity.class);
                startActivity(intentWebsiteTest);
                break;
            case R.id.ll_command_test:
                MobclickAgent.c(this, "CommandTest");
                Intent intentCommandTest = new Intent(this, CommandTestActivity.class);
                startActivity(intentCommandTest);
                break;
            case R.id.btn_start_test:
                startSpeedTest();
                break;
            case R.id.layout_slidingmenu_testcenter:
                slidingMenu.toggleMenu();
                break;
            case R.id.ll_slidemenu_feedback:
                //意见反馈
                Intent intentFeedback = new Intent(this, FeedbackActivity.class);
                startActivity(intentFeedback);
                break;
            case R.id.ll_slidemenu_update:
                //版本更新
                Intent intentUpdate = new Intent(this, UpdateActivity.class);
                startActivity(intentUpdate);
                break;
            case R.id.ll_slidemenu_share:
                //分享
                MobclickAgent.c(this, "Share");
                showSharePanel();
                break;
            case R.id.ll_slidemenu_walet:
                // A signed-out user is sent to login; a signed-in user opens the account page,
                // whose result returns under REQUEST_ACCOUNT.
                if (globalApp.getCurrentUser() == null) {
                    Intent account_login = new Intent(this, LoginActivity.class);
                    startActivityForResult(account_login, REQUEST_LOGIN);
                } else {
                    Intent account_info = new Intent(this, AccountActivity.class);
                    startActivityForResult(account_info, REQUEST_ACCOUNT);
                }
                break;
            case R.id.ll_slidemenu_logout:
                // The account page's own logout; it answers RESULT_LOGOUT like its exit button.
                if (globalApp.getCurrentUser() != null) {
                    startActivityForResult(new Intent(this, AccountActivity.class).putExtra("logout", true), REQUEST_ACCOUNT);
                }
                break;
            case R.id.ll_slidemenu_network_check:
                MobclickAgent.c(this, "NetworkChcek");
                Intent netCheckIntent = new Intent(this, NetCheckActivity.class);
                startActivity(netCheckIntent);
                break;
            case R.id.ll_slidemenu_device_inf:
                Intent toDeviceInf = new Intent(this, DeviceInfActivity.class);
                startActivity(toDeviceInf);
                break;
            case R.id.ll_slidemenu_traffic:
                Intent toTraffic = new Intent(this, TrafficActivity.class);
                startActivity(toTraffic);
                break;
            case R.id.ib_pk:
                // The tap is ignored whenever CommonUtils.isFastClick returns true.
                if (!CommonUtils.isFastClick()) {
                    MobclickAgent.c(this, "PKOnMain");
                    startPk();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without a user, a confirmation dialog offers login, and its positive button opens
     * LoginActivity under REQUEST_LOGIN. With a user, PkDataTask looks up the latest stored result
     * in the background.
     */
    private void startPk() {
        if (globalApp.getCurrentUser() == null) {
            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getStringById(R.string.pk_request_login),
                    getStringById(R.string.sure), getStringById(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivityForResult(loginIntent, REQUEST_LOGIN);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            new PkDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the main thread, from PkDataTask's onPostExecute. It reads the result for the test
     * id from SpeedTestDao and passes it to SpeedPKActivity as the "test_results" parcelable.
     */
    private void openSpeedPk(String record_id) {
        Intent pkIntent = new Intent();
        pkIntent.setClass(MainActivity.this, SpeedPKActivity.class);
        Bundle bundle = new Bundle();
        SpeedTestDao speedTestDao = new SpeedTestDao();
        bundle.putParcelable("test_results", speedTestDao.getResultByTestID(record_id));
        pkIntent.putExtras(bundle);
        startActivity(pkIntent);
    }

    /**
     * Reads the latest stored result off the main thread and opens the PK screen with it; if no
     * result is stored, nothing opens.
     */
    class PkDataTask extends AsyncTask<Void, Void, TimedRecord> {
        @Override
        protected TimedRecord doInBackground(Void... params) {
            return fetchPkData(params);
        }

        protected TimedRecord fetchPkData(Void... params) {
            SpeedTestDao speedTestDao = new SpeedTestDao();
            return speedTestDao.getLatestResult();
        }

        @Override
        protected void onPostExecute(TimedRecord result) {
            openPkResult(result);
        }

        protected void openPkResult(TimedRecord result) {
            super.onPostExecute(result);
            if (result != null) {
                // The latest result's test id is what openSpeedPk looks up.
                openSpeedPk(result.getTestId());
            }
        }
    }

    /**
     * Back is handled in order: it closes the share panel if open, else the sliding menu, else it
     * asks to exit. Confirming calls finish, which leads to onDestroy and the end of the process;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuOpen()) {
            slidingMenu.toggleMenu();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfirmDialog dialog = new ConfirmDialog(MainActivity.this,
                    getResources().getString(R.string.prompt),
                    getResources().getString(R.string.out_netmaster),
                    getResources().getString(R.string.yes),
                    getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached from the empty-state button and marks the test with "first_test", instead of passing
     * newestSpeed like the menu entry.
     */
    private void startSpeedTest() {
        Intent intent = new Intent(this, SpeedTestActivity.class);
        intent.putExtra("first_test", true);
        startActivity(intent);
    }


    private void showSharePanel() {
        // An existing panel is reused, and shown unless it already is; otherwise a new one is
        // inflated with its four share buttons wired to onClick.
        if (null != popupWindow) {
            if (!popupWindow.isShowing())
                popupWindow.showAtLocation((View) findViewById(R.id.activity_main), Gravity.BOTTOM, 0, 0);
        } else {
            LayoutInflater lif = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View sharePanel = lif.inflate(R.layout.view_share_panel, null);
            // Full width, and only as tall as the panel's content.
            popupWindow = new PopupWindow(sharePanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);

            ImageButton qq = (ImageButton) sharePanel.findViewById(R.id.ib_share_qq);
            ImageButton qzone = (ImageButton) sharePanel.findViewById(R.id.ib_share_wchat_circle);
            ImageButton sina = (ImageButton) sharePanel.findViewById(R.id.ib_share_sina);
            ImageButton wechat = (ImageButton) sharePanel.findViewById(R.id.ib_share_weixin);
            qq.setOnClickListener(this);
            qzone.setOnClickListener(this);
            sina.setOnClickListener(this);
            wechat.setOnClickListener(this);
            // Anchored to the bottom of the root layout; its buttons route back to onClick.
            popupWindow.showAtLocation((View) findViewById(R.id.activity_main), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 记录刷新
     */
    class RecordsLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created per task, so every load uses its own helper instance.
         */
        FootprintHelper recordRepository = new FootprintHelper();

        @Override
        protected Void doInBackground(Void... params) {
            return fetchRecords(params);
        }

        /**
         * First makes sure a session key exists: if none is stored, it registers the device, and
         * on code 1 saves the returned id both as "uid" in SP_AppInfo and in globalApp. Then it
         * reads the first page, up to PAGE_SIZE records from offset 0. A null page keeps the old
         * list.
         */
        protected Void fetchRecords(Void... params) {

            if (null == globalApp.getSessionKey() || globalApp.getSessionKey().equals("")) {
                ApiResult<String> registered = new NetApi().registerUser(MainActivity.this);
                if (registered.code == 1) {
                    // apply writes the preference asynchronously; globalApp holds the value in
                    // memory straight away.
                    getSharedPreferences("SP_AppInfo", MODE_PRIVATE).edit().putString("uid", registered.data).apply();
                    globalApp.setSessionKey(registered.data);
                }
            }
            List<FootprintRecord> result = recordRepository.getFootprints(PAGE_SIZE, 0);
            if (null != result) {
                // The list is replaced off the main thread; the adapter receives it only in
                // onRecordsLoaded.
                records = result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onRecordsLoaded(result);
        }

        /**
         * Switches between the empty-state panel and the list, adds the header once, creates the
         * adapter on the first load or refreshes it afterwards, and recomputes the newest speed.
         */
        protected void onRecordsLoaded(Void result) {
            super.onPostExecute(result);

            // records is non-null here because the task's constructor created it if needed.
            if (records.isEmpty()) {
                startTestLayout.setVisibility(View.VISIBLE);
                recordList.setVisibility(View.GONE);
            } else {
                startTestLayout.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);
            }
            if (recordList != null) {
                ensureHeader();
                if (null == adapter) {
                    adapter = new SpeedTestRecordAdapter(MainActivity.this);
                    adapter.setRecords(records);
                    recordList.setAdapter(adapter);
                } else {
                    adapter.setRecords(records);
                    adapter.notifyDataSetChanged();
                }
            }

            updateNewestSpeed();
        }

        /**
         * The constructor runs on the thread that creates the task, the main thread here, and
         * guarantees that records exists before onRecordsLoaded, addPendingRecords or onLoadMore
         * read it.
         */
        public RecordsLoadTask() {
            super();
            if(records == null){
              records = new ArrayList<FootprintRecord>();
            }
        }

        /**
         * Adds the header only once. Its height is a third of the visible window minus the
         * title-bar and bottom-bar dimensions; for example, a 1800 px frame with two 150 px bars
         * gives (1800 - 150 - 150) / 3 = 500 px.
         */
        private void ensureHeader() {
            if (recordList.getHeaderViewsCount() == 0) {
                View header = View.inflate(MainActivity.this, R.layout.view_speed_test_records_header, null);
                Rect frame = new Rect();
                MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int height = (int) ((frame.height() - MainActivity.this.getResources().getDimension(R.dimen.titlebar_height)
                        - MainActivity.this.getResources().getDimension(R.dimen.main_bottom_height)) / 3);

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                header.setLayoutParams(layoutParams);
                newestSpeedView = (TextView) header.findViewById(R.id.tv_newest_speed);
                pkButton = (ImageButton) header.findViewById(R.id.ib_pk);
                // A tap on the PK button reaches onClick under R.id.ib_pk; updateNewestSpeed makes
                // the button visible once a speed is known.
                pkButton.setOnClickListener(MainActivity.this);
                header.setVisibility(View.VISIBLE);
                recordList.addHeaderView(header);
            }
        }
    }

    /**
     * 用户刷新
     */
    class UserLoadTask extends AsyncTask<Void, Void, ApiResult<User>> {
        /**
         * Read in onPreExecute on the main thread, before the background work starts.
         */
        private String loginName;
        UserHelper userRepository = new UserHelper();
        /**
         * -1 means not decided, 0 means refreshUser returned code 1, and 1 means it returned code
         * -200.
         */
        private int loginState = -1;

        @Override
        protected ApiResult<User> doInBackground(Void... params) {
            return fetchUser(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loginName = globalApp.getLoginName();
        }

        /**
         * Returns null when no login name is stored or no local user exists for it; otherwise it
         * returns the refreshUser result whatever its code. Code 1 sets loginState to 0, code -200
         * sets it to 1, and other codes leave it at -1.
         */
        protected ApiResult<User> fetchUser(Void... params) {

            if (!TextUtils.isEmpty(loginName)) {
                User user = userRepository.getUserByUsername(loginName);
                if (user != null) {
                    ApiResult<User> result = userRepository.refreshUser(user);
                    if (result.code == 1) {
                        loginState = 0;
                        return result;
                    }
                    if (result.code == -200) {
                        loginState = 1;

                    }
                    return result;
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(ApiResult<User> result) {
            applyUser(result);
        }

        /**
         * A null result, or one without data, changes nothing. With loginState 0 it shows the
         * nickname and avatar and starts a records load on the thread pool; any other state shows
         * the result's message as a toast.
         */
        protected void applyUser(ApiResult<User> result) {
            super.onPostExecute(result);
            if (result != null && result.data != null) {
                User user = result.data;
                if (loginState == 0) {
                    usernameTxt.setText(user.getNickname());
                    // 加载用户头像
                    String filePath = user.getAvatarPath();
                    if (filePath != null && !filePath.equals("")) {
                        Bitmap bitmap = loadBitmap(filePath);
                        if (bitmap != null) {
                            ibUserPhoto.setImageBitmap(BitmapUtils.toRoundedCorners(bitmap));
                        }
                    }
                    new RecordsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showShortToast(result.message);
                }
            }
        }
    }

    /**
     * 运营商刷新
     */
    class IspInfoTask extends AsyncTask<Void, Void, IspInfo> {

        @Override
        protected IspInfo doInBackground(Void... params) {
            return fetchIspInfo(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown while the lookup runs; showIspInfo replaces it with the IP or a failure text.
            ipText.setText(R.string.getting_ip);
        }

        protected IspInfo fetchIspInfo(Void... params) {

            NetApi api = new NetApi();
            ApiResult<IspInfo> ipm = api.getMyIpDetail();
            IspInfo ipdata = ipm.data;
            // The result is cached even when it is null, which clears any older value, so the next
            // updateIpDisplay starts another lookup.
            globalApp.setIspInfo(ipdata);
            return ipdata;
        }

        @Override
        protected void onPostExecute(IspInfo result) {
            showIspInfo(result);
        }

        protected void showIspInfo(IspInfo result) {
            super.onPostExecute(result);
            // A null result or an empty IP both show the failure text.
            if (null != result && !"".equals(result.ip)) {
                ipText.setText(result.ip);
            } else {
                ipText.setText(R.string.get_ip_failed);
            }
        }
    }

    /**
     * 查看报告
     */
    class ReportOpenTask extends AsyncTask<String, Void, TimedRecord> {

        @Override
        protected TimedRecord doInBackground(String... id) {
            return fetchReport(id);
        }

        /**
         * id[0] is the test id and id[1] the report type as a decimal string. Types 1, 2, 3 and 8
         * read a speed, single-file, full-page-load or mytest result from their helpers; any other
         * type returns null, and no report opens.
         */
        protected TimedRecord fetchReport(String... id) {
            int recordType = Integer.parseInt(id[1]);
            TimedRecord result = null;
            switch (recordType) {
                case 1:
                    MobclickAgent.c(MainActivity.this, "SpeedReportOnMain");
                    SpeedTestDao speedTestDao = new SpeedTestDao();
                    result = speedTestDao.getResultByTestID(id[0]);
                    break;
                case 2:
                    WebsiteTestHelper webHelper = new WebsiteTestHelper();
                    result = webHelper.getSingleFileTestResultByTestId(id[0]);
                    break;
                case 3:
                    WebsiteTestHelper webHelperFull = new WebsiteTestHelper();
                    result = webHelperFull.getFullPageloadTestResultByTestId(id[0]);
                    break;
                case 8:
                    MytestHelper helper = new MytestHelper();
                    result = helper.getResultByTestId(id[0]);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(TimedRecord result) {
            showReport(result);
        }

        protected void showReport(TimedRecord result) {
            super.onPostExecute(result);
            // The lookup may finish after the activity started closing; no report screen opens
            // then.
            if (!isFinishing()) {
                openReportActivity(result);
            }
        }

        /**
         * Picks the report screen from the result's runtime class. The two website types share
         * WebsiteTestReportActivity and are told apart by the "test_status" extra.
         */
        private void openReportActivity(TimedRecord result) {
            if (null != result) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                if (result instanceof SpeedTestResult) {
                    SpeedTestResult speedTestResult = (SpeedTestResult) result;
                    resultIntent.setClass(MainActivity.this, SpeedTestReportActivity.class);
                    bundle.putParcelable("test_results", speedTestResult);
                    resultIntent.putExtras(bundle);
                    startActivity(resultIntent);
                } else if (result instanceof SingleFileTestResult) {
                    SingleFileTestResult singleFileTestResult = (SingleFileTestResult) result;
                    resultIntent.setClass(MainActivity.this, WebsiteTestReportActivity.class);
                    bundle.putInt("test_status", WebsiteTestActivity.SINGLE_FILE_TEST_STATUS);
                    bundle.putParcelable("test_results", singleFileTestResult);
                    resultIntent.putExtras(bundle);
                    startActivity(resultIntent);
                } else if (result instanceof FullPageloadTestResult) {
                    FullPageloadTestResult fullPageloadTestResult = (FullPageloadTestResult) result;
                    resultIntent.setClass(MainActivity.this, WebsiteTestReportActivity.class);
                    bundle.putInt("test_status", WebsiteTestActivity.FULL_PAGE_TEST_STATUS);
                    bundle.putParcelable("test_results", fullPageloadTestResult);
                    resultIntent.putExtras(bundle);
                    startActivity(resultIntent);
                } else if (result instanceof MytestResult) {
                    MytestResult mytestResult = (MytestResult) result;
                    resultIntent.setClass(MainActivity.this, MytestReportActivity.class);
                    bundle.putParcelable("test_results", mytestResult);
                    resultIntent.putExtras(bundle);
                    startActivity(resultIntent);
                }
            }
        }
    }

    /**
     * 分页显示历史记录
     */
    class MoreRecordsTask extends AsyncTask<Integer, Void, Boolean> {
        // The page read in the background; the adapter's list takes it on the main thread.
        private List<FootprintRecord> page;

        @Override
        protected Boolean doInBackground(Integer... offsets) {
            return loadRecords(offsets);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showLoadResult(result);
        }

        /**
         * The offset is the current list size; for example, with 20 records loaded, it reads up to
         * 20 more starting at offset 20. Any returned list counts as a page, and only a null
         * result counts as no more records.
         */
        protected Boolean loadRecords(Integer... offsets) {
            boolean hasMore = false;
            FootprintHelper helper = new FootprintHelper();
            List<FootprintRecord> result = helper.getFootprints(PAGE_SIZE, offsets[0]);
            if (null != result) {
                page = result;
                hasMore = true;
            }
            return hasMore;
        }

        /**
         * Appends the page and refreshes the adapter, or shows a toast when there is none. It
         * always stops the list's load-more state, so another load can start.
         */
        protected void showLoadResult(Boolean hasMore) {
            super.onPostExecute(hasMore);
            if (hasMore) {
                records.addAll(page);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(MainActivity.this, "没有更多了！", Toast.LENGTH_LONG).show();
            }
            recordList.stopLoadMore();
        }
    }

    /**
     * Pull refresh is disabled in initRecordList, so this callback has no work.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Passes the number of records already shown as the offset of the next page; the task runs on
     * the default serial executor.
     */
    @Override
    public void onLoadMore() {
        MoreRecordsTask task = new MoreRecordsTask();
        task.execute(records.size());
    }

    /**
     * Resets to -1 and shows "0" first, so a cleared list never shows an old speed. Only with at
     * least one record does it ask SpeedTestHelper. A value other than -1 is shown rounded by
     * "%.0f", for example 12.6 as "13", and makes the PK button visible.
     */
    private void updateNewestSpeed() {
        newestSpeed = -1;
        if (null != newestSpeedView) {
            newestSpeedView.setText(String.format("%.0f", 0f));
        }

        if (records != null && records.size() > 0) {
            SpeedTestHelper speedTestHelper = SpeedTestHelper.getInstance();
            newestSpeed = speedTestHelper.getRecentSpeed(globalApp);
            if (newestSpeed != -1) {
                if (null != newestSpeedView) {
                    newestSpeedView.setText(String.format("%.0f", newestSpeed));
                }
                if (null != pkButton) {
                    pkButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The count is taken once, and each polled record goes to index 0, so a queue [A, B] becomes
     * [B, A, ...older]. A previously empty screen switches from the empty-state panel to the list.
     */
    private void addPendingRecords() { // 本地的
        if (null != globalApp.footprintQueue && globalApp.footprintQueue.size() > 0) {
            int num = globalApp.footprintQueue.size();

            if (0 != num && records.isEmpty()) {
                startTestLayout.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < num; i++) {
                records.add(0, globalApp.footprintQueue.poll());
            }
            if (null != adapter) {
                adapter.setRecords(records);
                adapter.notifyDataSetChanged();
            }
            // The newest speed may have changed with the added records.
            updateNewestSpeed();
        }
    }

    /**
     * 检查状态，刷新ip
     */
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        // Type of the last network handled as connected, or -1 when none is; repeated CONNECTED
        // broadcasts for the same type are ignored.
        int lastConnectedType = -1;
        int retryCount = 0;

        // With no active network, or this network disconnected, it updates traffic for that type,
        // and clears the IP only when no network remains at all. A CONNECTED broadcast for a new
        // type runs onNetConnected only when that type is also the active one; for example, a
        // second Wi-Fi broadcast is ignored, as is a mobile connection while Wi-Fi stays active.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.logInfo(TAG, "network change");
                Bundle extras = intent.getExtras();
                NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State netState = info.getState();
                int type = info.getType();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                LogUtil.logInfo(TAG, "" + netState + type);
                if (activeInfo == null || netState == NetworkInfo.State.DISCONNECTED) {
                    mMonitor.updateTraffic(type);
                    if (!NetworkUtils.isNetworkConnected(MainActivity.this)) {
                        globalApp.setIspInfo(null);
                        ipText.setText(R.string.network_disconnect);
                        // Reset, so the next connection of any type counts as new.
                        lastConnectedType = -1;
                    }

                } else if (lastConnectedType != type && netState == NetworkInfo.State.CONNECTED) {
                    if (activeInfo.getType() == info.getType()) {

                        lastConnectedType = type;
                        onNetConnected();
                    }
                }

            }
        }
    };

    /**
     * Runs once per newly connected network type: it resets the HTTP client, refreshes the IP, and
     * registers a session in the background if none exists, the same way fetchRecords does. It
     * then loads the user if none is signed in, asks SpeedTestHelper to refresh later, and starts
     * a DNS lookup thread.
     */
    private void onNetConnected() {
        LogUtil.logVerbose(TAG, "onNetConnected");
        HttpClientHelper.resetClient();
        //刷新ip
        new IspInfoTask().execute();

        //刷新用户id
        if (globalApp.getSessionKey() == null || globalApp.getSessionKey().equals("")) {
            new Thread() {
                @Override
                public void run() {
                    NetApi api = new NetApi();
                    // The network call runs on this worker thread, off the main thread.
                    ApiResult<String> result = api.registerUser(MainActivity.this);
                    if (result.code == 1) {
                        String uid = result.data;
                        SharedPreferences sp = getSharedPreferences("SP_AppInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("uid", uid);
                        editor.apply();
                        globalApp.setSessionKey(uid);
                    }
                }
            }.start();
        }

        if (globalApp.getCurrentUser() == null) {
            new UserLoadTask().execute();
        }

        SpeedTestHelper.getInstance().refreshLater();

        new DnsLookupThread().start();

    }

    /**
     * 接收本地IP更新通知
     */
    private BroadcastReceiver ipRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any other action; a missing "ip" extra gives null text.
            if (null != intent && ACTION_UPDATE_IP.equals(intent.getAction())) {
                ipText.setText(intent.getStringExtra("ip"));

            }

        }
    };

    /**
     * Closes the screen when the phone-state permission is denied. An empty grantResults, which
     * Android delivers when the request is interrupted, leaves the screen open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PhoneStateHelper.READ_PHONE_STATE_REQUEST_CODE:
                //判断用户是否同意获取此权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    finish();
                }
                break;
            default:
                break;
        }

    }
}
