/*
 * Checks for a newer app version and offers an update dialog at most once per calendar day.
 * doInBackground asks NetApi for the latest version and keeps the returned map in latestInfo only
 * when the result code is 1. onPostExecute then compares that map's version with the installed
 * version name, both converted by NetworkUtils.versionToInt. Confirming the dialog starts
 * UpdateActivity with the version and download URL in a bundle. latestInfo is written on the
 * worker thread and read afterwards on the UI thread.
 */
package cnc.cad.netmaster.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.R;
import cnc.cad.netmaster.UpdateActivity;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class VersionCheckTask extends AsyncTask<Void, Void, Void> {

	Map<String, String> latestInfo;
	private Context context;
	private static final String TAG = "GetNewVersionTask";

	public VersionCheckTask() {
		super();
		// An application context has no activity window, so showUpdateDialog sets a system-alert
		// window type and the activity start adds FLAG_ACTIVITY_NEW_TASK.
		context = GlobalApp.getInstance();

	}

	@Override
	protected Void doInBackground(Void... params) {
		return fetchVersionInfo(params);
	}

	@Override
	protected void onPostExecute(Void unused) {
		applyVersionCheck(unused);
	}

	protected Void fetchVersionInfo(Void... params) {
		NetApi netApi = new NetApi();
        ApiResult<Map<String, String>> result = netApi.getLatestVersion();
        // Any other code leaves latestInfo null, and applyVersionCheck then returns without a
        // dialog.
        if (result.code == 1) {
           latestInfo = result.data;
        }
		return null;
	}
	
	protected void applyVersionCheck(Void unused) {
		super.onPostExecute(unused);
		int curVer = NetworkUtils.versionToInt(NetworkUtils
				.getVersionName(context));

		// An empty map is treated the same as a failed request.
		if (latestInfo == null || latestInfo.size() == 0) {
			return;
		}

		int remoteVer = NetworkUtils.versionToInt(latestInfo.get("version"));
		// Because && short-circuits, today's date is recorded only when the remote version
		// converts to a larger integer. The first such run of a day shows the dialog, and later
		// runs that day do not.
		if (remoteVer > curVer && shouldCheckToday()) {
			showUpdateDialog();
		}
	}

	/**
	 * Returns true only when the stored date differs from today, and stores today at the same
	 * moment, so later calls on the same day return false. The empty default makes the very first
	 * call return true.
	 */
	private boolean shouldCheckToday() {
		boolean checkToday = false;
		SharedPreferences sp = context.getSharedPreferences(
				"SP_AppInfo", Context.MODE_PRIVATE);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String date = formatter.format(new Date(System.currentTimeMillis()));
		String lastCheckDate = sp.getString("yyyy-MM-dd_date", "");
		if (!date.equals(lastCheckDate)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("yyyy-MM-dd_date", date);
			editor.apply();
			checkToday = true;
		}
		return checkToday;
	}

	/**
	 * 显示版本更新提示的对话框
	 */
	private void showUpdateDialog() {
		ConfirmDialog updateDialog = new ConfirmDialog(
				context,
				null,
				context.getResources().getString(R.string.find_update),
				context.getResources().getString(R.string.sure),
				context.getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						// latestInfo is non-null here, because the dialog is shown only after the
						// null check in applyVersionCheck.
						bundle.putString("Version", latestInfo.get("version"));
						bundle.putString("DownloadURL", latestInfo.get("url"));

						Intent update = new Intent(context,
								UpdateActivity.class);
						update.putExtra("version_mesg", bundle);
						update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(update);
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		updateDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		updateDialog.show();
	}

}
