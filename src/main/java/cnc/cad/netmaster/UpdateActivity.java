/*
 * Lets the user check for a newer release, download its APK through the system DownloadManager,
 * and hand it to the package installer once its package name and signing certificates match the
 * running app. onCreate either shows a version passed in by the launching intent or starts
 * CheckUpdateTask. A newer result calls showNewVersion, which arms the bottom button and stores
 * the URL; startDownload then registers a completion receiver and enqueues the request. The
 * receiver, downloadId and the downloading flag are shared state: checkDownloadStatus installs on
 * success or logs the failure, and releaseDownload unregisters the receiver, also from onDestroy.
 * VersionDetailTask fetches release notes for the stored version and opens them in
 * VersionInfoActivity or an external viewer.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.FileUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class UpdateActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = "UpdateActivity";
    /**
     * Assigned in startDownload; checkDownloadStatus, installDownloadedApk and the other download
     * helpers dereference it, so they must only run after a download was started.
     */
    private DownloadManager downloadManager;
    private String downloadUrl;
    private LocalBroadcastManager broadcastManager;
    /**
     * Id returned by enqueue; it filters the completion broadcasts as well as the status, path and
     * file queries.
     */
    private long downloadId;
    /**
     * Set by showNewVersion or by an up-to-date check, then sent with the version detail request
     * and built into the saved file name; it stays null until one of those runs.
     */
    private String version;
    /**
     * Once true, the bottom button starts the download instead of checking again.
     */
    private boolean updateAvailable = false;
    /**
     * Blocks a second enqueue and tells releaseDownload whether the receiver is currently
     * registered.
     */
    private boolean downloading = false;

    /** 下载服务广播 */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // With a default of 0 and the equality test, completion broadcasts for any other
            // download are ignored.
            long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId == completeDownLoadId)
            {
                checkDownloadStatus();
            }
        }
    };
    private TextView versionText;
    private TextView bottomText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        // A bundle from the launching intent already carries the new version and URL, so the
        // network check is skipped and the screen goes straight to the update state.
        Bundle bundleToShow = getIntent().getBundleExtra("version_mesg");
        initViews();
        if (bundleToShow == null)
        {
            // The empty Void array reaches doInBackground unchanged, which keeps the cast there
            // valid.
            new CheckUpdateTask().execute(new Void[0]);
        }
        else
        {
            showNewVersion(bundleToShow.getString("Version"),
                    bundleToShow.getString("DownloadURL"));
        }
    }

    protected void initViews()
    {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title))
                .setText(getResources().getString(R.string.version_update));
        versionText = ((TextView) findViewById(R.id.tv_update_version));
        versionText.setText("v" + NetworkUtils.getVersionName(this));
        ((LinearLayout) findViewById(R.id.ll_version_detial)).setOnClickListener(this);
        LinearLayout bottomBtn = (LinearLayout) findViewById(R.id.view_bottom_btn);
        bottomBtn.setClickable(true);
        bottomBtn.setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_bottom)).setImageDrawable(getResources().getDrawable(
                R.drawable.sl_test_again));
        bottomText = (TextView) findViewById(R.id.tv_bottom);
        bottomText.setText(getResources().getString(R.string.check_update));
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_version_detial:
                new VersionDetailTask().execute(new String[]{version});
                break;
            case R.id.ib_title_back:
                finish();
                break;
            // The same button checks for updates until showNewVersion sets updateAvailable, and
            // from then on starts the download.
            case R.id.view_bottom_btn:
                if (updateAvailable)
                {
                    startDownload(downloadUrl);
                }
                else
                {
                    new CheckUpdateTask().execute(new Void[0]);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Switches the screen from the installed version to the offered one and stores URL and version
     * for startDownload and VersionDetailTask.
     */
    private void showNewVersion(String version, String downloadUrl)
    {
        ((TextView) findViewById(R.id.tv_update)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_lable_current_version)).setText(R.string.new_version);
        versionText.setText("v" + version);
        bottomText.setText(getResources().getString(R.string.update_now));
        this.downloadUrl = downloadUrl;
        this.version = version;
        this.updateAvailable = true;
    }

    /**
     * Shown right after a newer version is found; confirming downloads from the stored URL,
     * cancelling only closes the dialog.
     */
    private void showUpdateDialog()
    {
        new ConfirmDialog(UpdateActivity.this, null, getResources().getString(
                R.string.find_update), getResources().getString(R.string.sure), getResources()
                .getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                startDownload(downloadUrl);
                dialog.dismiss();
            }

        }, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }

        }).show();
    }

    /**
     * 注册下载服务，开始下载apk版本
     */
    private void startDownload(String url)
    {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Trimmed so whitespace around the server value does not fail the prefix and suffix checks
        // in isValidUrl; a null URL stays null and is rejected there.
        String downloadUrl = url == null ? null : url.trim();
        // While a download is pending, a second tap does not enqueue again; it shows a toast and
        // reports the current status instead.
        if (!downloading)
        {
            if (isValidUrl(downloadUrl))
            {
                // Registered before enqueue so the completion broadcast cannot arrive before the
                // receiver exists; releaseDownload unregisters it after success or failure.
                registerReceiver(downloadReceiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                Uri uri = Uri.parse(downloadUrl);
                LogUtil.logInfo(TAG, "download from " + downloadUrl);
                DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                // Allowed over mobile data or Wi-Fi but not while roaming, with a notification
                // that stays after completion.
                downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                downloadRequest.setAllowedOverRoaming(false);
                downloadRequest.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The MIME type is looked up from the extension found in the URL.
                String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
                        .getFileExtensionFromUrl(downloadUrl));
                downloadRequest.setMimeType(mimeString);
                downloadRequest.setVisibleInDownloadsUi(true);
                // Without external storage no destination is set and DownloadManager picks the
                // location; installDownloadedApk then copies the file into private storage before
                // installing.
                if (NetworkUtils.isExternalStorageAvailable())
                {
                    FileUtils.makeDirs(FileUtils.rootPath + "Download");
                    // For version "2.1" the file is saved in the public Downloads directory as
                    // FileUtils.appFolderName followed by "NetMaster_2.1.apk".
                    downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            FileUtils.appFolderName + "NetMaster_" + version + ".apk");
                }
                downloadRequest.setTitle(getResources().getString(R.string.app_name));
                downloadRequest.setDescription(getResources().getString(R.string.share_content_main));
                downloadRequest.allowScanningByMediaScanner();// 设置可以被检测
                downloadId = downloadManager.enqueue(downloadRequest);
                // Set only after a successful enqueue, so a rejected URL leaves the activity free
                // to try again.
                downloading = true;
            }
            else
            {
                LogUtil.logVerbose(TAG, "download url fomat error " + downloadUrl);
            }
        }
        else
        {
            showShortToastById(R.string.downloading_please_wait);
            checkDownloadStatus();
        }
    }

    /** 顽健性检查*/
    private boolean isValidUrl(String downloadUrl)
    {
        // Accepts only non-empty http or https URLs whose text ends in "apk"; an ftp URL or one
        // with a query string after the file name fails.
        return (downloadUrl != null)
                && !downloadUrl.equals("")
                && (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://"))
                && downloadUrl.endsWith("apk");
    }

    /** 检查下载的状态并将状态显示给用户*/
    private void checkDownloadStatus()
    {
        // Reads the single row for downloadId; an empty cursor, for instance after the download
        // was removed, reports nothing.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);// 筛选下载任务，传入任务ID，可变参数
        Cursor cursor = downloadManager.query(query);
        String message = null;
        if (cursor.moveToFirst())
        {
            int stateInt = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (stateInt)
            {
                // Paused and pending have no break, so they fall through to the running branch:
                // each logs its own warning plus the later ones, and all three show the same
                // in-progress toast.
                case DownloadManager.STATUS_PAUSED:
                    LogUtil.logWarning(TAG, "DOWNLOAD STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    LogUtil.logWarning(TAG, "DOWNLOAD STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:
                    message = "正在下载！";
                    LogUtil.logWarning(TAG, "DOWNLOAD STATUS_RUNNING");
                    showShortToast(message);
                    // 正在下载
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    LogUtil.logWarning(TAG, "DOWNLOAD STATUS_SUCCESSFUL");
                    // Installing happens before releaseDownload clears the flag and unregisters
                    // the receiver.
                    installDownloadedApk();
                    releaseDownload();
                    // 下载完成
                    break;
                case DownloadManager.STATUS_FAILED:
                    // 下载失败
                    logDownloadReason(DownloadManager.STATUS_FAILED);
                    releaseDownload();
                    LogUtil.logWarning(TAG, "DOWNLOAD STATUS_FAILED");
                    break;
            }
        }
    }

    /** 对下载错误做统计*/
    private void logDownloadReason(int type)
    {
        // Filtering by status rather than by id means every failed download the manager returns is
        // logged, not only the current one.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(type);
        Cursor cursor = downloadManager.query(query);
        int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int fileSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        int bytesDLIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        // A fresh cursor is positioned before the first row, so moveToNext visits every row
        // starting with the first.
        while (cursor.moveToNext())
        {
            String title = cursor.getString(titleIdx);
            int fileSize = cursor.getInt(fileSizeIdx);
            int bytesDL = cursor.getInt(bytesDLIdx);
            String errorMsg = " ";
            // Translate the pause reason to friendly text.
            int reason = cursor.getInt(reasonIdx);
            // The reason column holds an error code for failed downloads and a pause code for
            // paused ones; any other value leaves a blank message.
            switch (reason)
            {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    errorMsg = "ERROR_CANNOT_RESUME";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    errorMsg = "ERROR_DEVICE_NOT_FOUND";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    errorMsg = "ERROR_FILE_ALREADY_EXISTS";
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    errorMsg = "ERROR_FILE_ERROR";
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    errorMsg = "ERROR_HTTP_DATA_ERROR";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    errorMsg = "ERROR_INSUFFICIENT_SPACE";
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    errorMsg = "ERROR_TOO_MANY_REDIRECTS";
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    errorMsg = "ERROR_UNHANDLED_HTTP_CODE";
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                    errorMsg = "ERROR_UNKNOWN";
                    break;
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    errorMsg = "Waiting for WiFi";
                    break;
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    errorMsg = "Waiting for connectivity";
                    break;
                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                    errorMsg = "Waiting to retry";
                    break;

                default:
                    errorMsg = " ";
            }
            StringBuilder sb = new StringBuilder();
            // For title "NetMaster", reason ERROR_FILE_ERROR and 100 of 500 bytes, the line reads
            // "NetMaster[ reason]ERROR_FILE_ERROR  [Downloaded]100 /500".
            sb.append(title).append("[ reason]").append(errorMsg).append("  ");
            sb.append("[Downloaded]").append(bytesDL).append(" /").append(fileSize);
            LogUtil.logVerbose(TAG, sb.toString());
        }
    }

    /** 安装下载好的apk*/
    private void installDownloadedApk()
    {
        Uri downloadFileUri = null;
        String apkPath = null;
        // With external storage the APK is checked and installed in place from its DownloadManager
        // path; otherwise it is first copied into the app's files directory and the installer
        // receives a file URI for that copy.
        if (NetworkUtils.isExternalStorageAvailable())
        {
            downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
            apkPath = getDownloadedFilePath();
        }
        else
        {
            downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
            String desirePath = getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/NetMaster.apk";
            copyDownloadedFile(desirePath);
            downloadFileUri = Uri.fromFile(new File(desirePath));
            apkPath = desirePath;
        }
        // The install intent is sent only when the archive's package name and signing certificates
        // equal the running app's; a mismatch or an unreadable file stops here with a log entry.
        if (!hasMatchingSignature(apkPath))
        {
            LogUtil.logWarning(TAG, "downloaded apk signature does not match installed app");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /** 获取下载文件的本地路径*/
    private String getDownloadedFilePath()
    {
        // Resolves the local path from COLUMN_LOCAL_URI; it returns null when the row or the URI
        // is missing, which hasMatchingSignature treats as a mismatch.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                String localUri = cursor.getString(
                        cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null)
                {
                    return Uri.parse(localUri).getPath();
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /** 校验apk包名与签名是否与当前应用一致*/
    private boolean hasMatchingSignature(String apkPath)
    {
        if (apkPath == null)
        {
            return false;
        }
        try
        {
            PackageManager pm = getPackageManager();
            // Reads package name and certificates from the APK file without installing it; a null
            // result means the file could not be parsed.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !getPackageName().equals(archiveInfo.packageName))
            {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the certificate arrays element by element, so a different
            // order or an extra certificate counts as a mismatch.
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Failing to look up the app's own package also refuses the install.
            return false;
        }
    }

    
    /**
     * Runs the version detail request off the main thread behind a loading dialog; as a raw
     * AsyncTask its params and result travel as Object and are cast back.
     */
    private class VersionDetailTask extends AsyncTask
    {
        Dialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The String array given to execute arrives here as the same array, so the cast holds.
            return fetchVersionInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showVersionDetail((Map<String, String>) result);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = createLoadingDialog(UpdateActivity.this, getResources().getString(
                    R.string.getting_version_info));
            progressDialog.show();
        }

        protected void showVersionDetail(Map<String, String> result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null map means the request produced no data, which is reported as a failure toast.
            if (result != null)
            {
                String url = result.get("url");
                // A missing or empty url keeps the notes in-app through VersionInfoActivity;
                // otherwise the normalized URL goes to whatever app handles ACTION_VIEW.
                if ((url == null) || url.equals(""))
                {
                    Intent intent = new Intent(UpdateActivity.this, VersionInfoActivity.class);
                    intent.putExtra("modifyLog", result.get("modifyLog"));
                    intent.putExtra("modifyTime", result.get("modifyTime"));
                    // Passes the activity's stored version rather than one from the response, so a
                    // refresh in VersionInfoActivity asks for the same version.
                    intent.putExtra("version", version);
                    startActivity(intent);
                }
                else
                {
                        Uri uri = Uri.parse(UrlUtils.normalizeUrl(url));
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(in);
                }
            }
            else
            {
                showShortToastById(R.string.get_version_info_failed);
            }
        }

        protected Map<String, String> fetchVersionInfo(String... params)
        {
            NetApi netApi = new NetApi();
            // The status code and message are not examined here; showVersionDetail only ever sees
            // the data map.
            ApiResult<Map<String, String>> result = netApi.getVersionDetail(params[0]);
            return result.data;
        }
    }

    /** 将下载好的apk复制到指定路径*/
    private void copyDownloadedFile(String desireFilePath)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // Opening through DownloadManager lets the copy work wherever the manager chose to
            // store the file.
            ParcelFileDescriptor pfd = downloadManager.openDownloadedFile(downloadId);
            in = new FileInputStream(pfd.getFileDescriptor());
            out = new FileOutputStream(desireFilePath);
            // Copies in 1444-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1444];
            int bytesTransfered = 0;
            while ((bytesTransfered = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesTransfered);
            }
            // Mode 644 adds read permission for other users, which the package installer, running
            // in its own process, needs to read a file in the private files directory.
            Runtime.getRuntime().exec("chmod 644 " + desireFilePath);

        }
        catch (Exception e)
        {
            // Errors are only logged; installDownloadedApk carries on and relies on the signature
            // check to reject a missing or unreadable copy.
            LogUtil.logVerbose(TAG, "复制文件出错!");
            e.printStackTrace();
        }
        finally
        {
            // Each stream is closed in its own try, so a failure closing the output does not leave
            // the input open.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 释放广播接收者和下载对象*/
    private void releaseDownload()
    {
        // Only a started download registered the receiver, and unregistering one that is not
        // registered throws IllegalArgumentException; clearing the flag makes repeated calls
        // harmless.
        if (downloading)
        {
            unregisterReceiver(downloadReceiver);
        }
        downloading = false;
    }


    /**
     * Fetches the latest release from the server behind a loading dialog and compares it with the
     * installed version.
     */
    class CheckUpdateTask extends AsyncTask
    {
        Dialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchUpdateInfo((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleUpdateResult((ApiResult<Map<String, String>>) result);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = createLoadingDialog(UpdateActivity.this, getResources().getString(
                    R.string.checking_update));
            progressDialog.show();
        }

        protected ApiResult<Map<String, String>> fetchUpdateInfo(Void... params)
        {
            NetApi netApi = new NetApi();
            return netApi.getLatestVersion();
        }

        protected void handleUpdateResult(ApiResult<Map<String, String>> result)
        {
            super.onPostExecute(result);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Code 1 means success; any other code shows the server's own message.
            if (result.code != 1)
            {
                showShortToast(result.message);
            }
            else
            {
                Map<String, String> updateMap = result.data;
                NetworkUtils.getVersionName(UpdateActivity.this);
                // Even after a successful response, a disconnected network yields the
                // network-unavailable toast instead of evaluating the data.
                if (!NetworkUtils.isNetworkConnected(UpdateActivity.this))
                {
                    showShortToastById(R.string.check_update_failed_network_unavailable);
                }
                else if (updateMap == null || updateMap.size() == 0)
                {
                    showShortToastById(R.string.check_update_error);
                }
                else if (updateMap.get("version") != null)
                {
                    // Both version strings go through NetworkUtils.versionToInt and only a
                    // strictly larger remote number counts as an update; equal numbers take the
                    // up-to-date branch, and a map without "version" shows no message at all.
                    int localVerCode = NetworkUtils.versionToInt(NetworkUtils
                            .getVersionName(UpdateActivity.this));
                    int newVerCode = NetworkUtils.versionToInt(updateMap.get("version"));
                    if (newVerCode > localVerCode)
                    {
                        showNewVersion(updateMap.get("version"), updateMap.get("url"));
                        showUpdateDialog();
                    }
                    else
                    {
                        showShortToastById(R.string.already_newest);
                        // Storing the installed version lets the detail link request notes for the
                        // running release.
                        UpdateActivity.this.version = NetworkUtils.getVersionName(UpdateActivity.this);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver if a download is still pending; the DownloadManager job itself
        // is left running.
        releaseDownload();
    }
}
