/*
 * Runs the splash screen, which chooses between the guide and the main screen and starts
 * background setup. If the "version_name" stored in SP_AppInfo differs from the current version
 * name, it plays a GIF, stores the new name, deletes a leftover NetMaster.apk, and opens
 * GuideActivity after 6.1 s; otherwise it shows the logo and opens MainActivity after 2 s.
 * Meanwhile InitTask registers a user only when no uid is stored, loads ISP info into GlobalApp,
 * and then asks SpeedTestHelper to update its server list. A non-zero page index makes the
 * activity finish at once instead.
 */
package cnc.cad.netmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.ui.GifView;
import cnc.cad.netmaster.utils.FileUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.PhoneStateHelper;

import java.io.File;

public class WelcomeActivity extends Activity {
  private final static String TAG = "WelcomeActivity";
  private GlobalApp app;
  /**
   * Splash durations in milliseconds; the longer one covers the GIF shown after a version change.
   */
  private final static int UPDATE_DELAY_MS = 6100;
  private final static int SPLASH_DELAY_MS = 2000;
  private int delayMs;
  /**
   * Set in onCreate before the delayed runnable reads it.
   */
  private boolean showGuide = true;
  private String currentVersion;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    app = (GlobalApp) getApplication();
    // Finishing here means no layout, timer, init task or location request runs.
    if(0 != app.getPageIndex()){
      WelcomeActivity.this.finish();
    }else{
      setContentView(R.layout.activity_welcome);

      SharedPreferences prefs =
          getSharedPreferences("SP_AppInfo", MODE_PRIVATE);
      // The default "0.0.0" makes a first launch count as a version change, so it also goes
      // through the guide path.
      String historyVersionName = prefs.getString("version_name", "0.0.0");
      currentVersion = NetworkUtils.getVersionName(this);
      if (!historyVersionName.equals(currentVersion)) {
        // show a gif animation
        findViewById(R.id.tv_website).setVisibility(View.INVISIBLE);
        findViewById(R.id.tv_chinanetcenter).setVisibility(View.INVISIBLE);
        GifView gifView = (GifView) findViewById(R.id.gif_welcome);
        gifView.setVisibility(View.VISIBLE);
        gifView.setMovieResource(R.raw.welcome);
        // The new version is saved before the guide is shown, so the next launch of the same
        // version takes the short path even if the guide is left early.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("version_name", NetworkUtils.getVersionName(this));
        editor.apply();
        delayMs = UPDATE_DELAY_MS;

        // remove old apk if exist
        File appFileDir = getApplicationContext().getFilesDir();
        if (null != appFileDir) {
          FileUtils.deleteDir(appFileDir.getAbsolutePath() + "/NetMaster.apk");
        }
        showGuide = true;
      } else {
        ImageView welcomeImage = (ImageView) findViewById(R.id.iv_welcome_logo);
        welcomeImage.setVisibility(View.VISIBLE);
        delayMs = SPLASH_DELAY_MS;
        showGuide = false;
      }
      // The Handler is created on the UI thread, so the runnable runs there after delayMs. Both
      // branches finish this activity after starting the next one.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          Intent intent;
          if (showGuide) {
            intent = new Intent(WelcomeActivity.this, GuideActivity.class);
          } else {
            intent = new Intent(WelcomeActivity.this, MainActivity.class);
          }
          startActivity(intent);
          WelcomeActivity.this.finish();
        }
      }, delayMs);
      // Initialisation runs alongside the timer, so the next screen can open before it completes.
      new InitTask().execute();
      app.requestLocation(null);
    }
  }

  /**
   * Only the phone-state request code is handled, with a toast for granted or denied; other codes
   * are ignored.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      // read phone state permission request
      case PhoneStateHelper.READ_PHONE_STATE_REQUEST_CODE:
        LogUtil.logInfo(TAG, "read phone state request permission");
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this,
              "读取手机状态已授权允许" ,
              Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(this, "读取手机状态被拒绝 " , Toast.LENGTH_SHORT).show();
        }
        break;
      default:break;
    }
  }

  class InitTask extends AsyncTask<Void, Integer, Void> {
    @Override protected Void doInBackground(Void... params) {
      return loadAppData(params);
    }

    @Override protected void onPostExecute(Void aVoid) {
      onInitDone(aVoid);
    }

    /**
     * Runs on the worker thread. A uid is requested from the server only when none is stored, and
     * a null reply is stored as "", so the next launch asks again.
     */
    protected Void loadAppData(Void... params) {
      //register user
      SharedPreferences prefs =
          getSharedPreferences("SP_AppInfo", MODE_PRIVATE);
      String sessionKey = prefs.getString("uid", "");
      if (sessionKey.equals("")) {
        NetApi netApi = new NetApi();
        sessionKey = netApi.registerUser(WelcomeActivity.this).data;
        if (sessionKey == null) {
          sessionKey = "";
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", sessionKey);
        editor.apply();
      }
      // The session key is set on the app on every launch, even when it is empty.
      app.setSessionKey(sessionKey);

      // get ISP info
      NetApi netApi = new NetApi();
      // A null reply leaves the app's existing ISP info unchanged.
      IspInfo ispInfo = netApi.getMyIpDetail().data;
      if (ispInfo != null) {
        app.setIspInfo(ispInfo);
      }
      return null;
    }

    /**
     * Runs on the UI thread after loadAppData returns, so the server list update starts only after
     * the session key and any ISP info have been set.
     */
    protected  void onInitDone(Void aVoid) {
      super.onPostExecute(aVoid);
      SpeedTestHelper speedTestHelper = SpeedTestHelper.getInstance();
      speedTestHelper.updateServerList();
    }
  }
}
