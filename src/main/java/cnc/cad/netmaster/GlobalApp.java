/*
 * Holds process-wide state for the app: the current user, session key, ISP info and DNS server, a
 * cached device location, and request keys read once at startup. onCreate runs a chain of startup
 * checks that end the process on any failure. Only when all of them pass does it set up crash
 * reporting, zero the JVM DNS cache lifetimes, configure the location client, start a local
 * recording proxy on a background thread, load a certificate from assets and open the login
 * preferences. Other code reaches this object through getInstance(). The session fields are
 * written to a file on a complete memory trim and read back once by restoreSession.
 */
package cnc.cad.netmaster;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.support.multidex.MultiDex;

import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.request.HttpClientHelper;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NmUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.proxy.CaptureType;

public class GlobalApp extends Application {
	private static final String TAG = "GlobalApp";
	public static final String DEBUG_TAG = "GlobalApp DEBUG";

	/**
	 * Set in onCreate, so getInstance returns null before the application object has been created.
	 */
	private static GlobalApp instance;

	/**
	 * Cleared by the first restoreSession call before the file is even opened, so later calls
	 * return at once even when that first read failed.
	 */
	private boolean needRestore = true;

	private boolean needSave = true;

	private int pageIndex = 0;

	private String sessionKey = null;

	private String downloadUrl;

	private User user = null;

	private IspInfo ispInfo = new IspInfo();

	private LocationClient locationClient = null;

	private LocationMode locationMode = LocationMode.Battery_Saving;

	public boolean enabled = true;

	// One version check per process: MainActivity clears it on the first check.
	public boolean firstLaunch = true;

	/**
	 * Cached last location: the listener updates it in place, and requestLocation hands it out
	 * while it is younger than CACHE_WINDOW_MS. Coordinates stay 0.0 until a GPS or network fix
	 * arrives.
	 */
	private LocationInfo location = new LocationInfo();
	/**
	 * Holds only the latest requester, so a second requestLocation before the fix arrives replaces
	 * the first callback, and the earlier caller is never answered.
	 */
	private LocationCallback locationCallback = null;

	private String dnsServer;

	private BDLocationListener locationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			// Only GPS and network fixes update the cache; a null result or any other type just
			// logs its code and leaves the old values. The address from an earlier fix is kept
			// when the new fix has none.
			if(bdLocation != null && (bdLocation.getLocType() == BDLocation.TypeGpsLocation
					|| bdLocation.getLocType() == BDLocation.TypeNetWorkLocation)) {
				location.latitude = bdLocation.getLatitude();
				location.longitude = bdLocation.getLongitude();
				if(bdLocation.getAddrStr() != null) {
					location.address = bdLocation.getAddrStr();
				}
				
				LogUtil.logInfo(TAG, String.format("location: %.2f,%.2f,%s",
						location.latitude, location.longitude, location.address));
			} else {
				LogUtil.logVerbose(TAG, "Location error code:"
						+ (null!=bdLocation?bdLocation.getLocType():""));
			}

			// The client is stopped after every result, so each request yields a single fix, and
			// the callback runs even after an error, receiving the old cached values.
			stopLocation();

			if(locationCallback != null) {
				locationCallback.onLocation(location);
			}
		}
	};
	private String loginName;

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sesionKey) {
		this.sessionKey = sesionKey;
	}

	public IspInfo getIspInfo() {
		return ispInfo;
	}

	public String getLoginName() {
		// LoginActivity writes login_name on each login, so it is read again here.
		return prefs.getString("login_name", loginName);
	}

	public void setIspInfo(IspInfo ispInfo) {
		if(ispInfo == null) {
			this.ispInfo = new IspInfo();
		} else {
			this.ispInfo = ispInfo;
		}
		// A null argument is replaced by a fresh IspInfo, so getIspInfo never returns null, and
		// normalize runs on whichever object is kept.
		this.ispInfo.normalize();
	}

	/**
	 * Blocks the caller for one second when no URL is cached: it starts a fetch on a new thread,
	 * sleeps, then returns what the fetch stored by then or a fixed fallback. Only a non-blank
	 * result is stored, so a late fetch still fills the field for the next call, while a failed
	 * one leaves it blank and the next call fetches again.
	 */
	public String getDownloadUrl() {
		if(CommonUtils.isBlank(downloadUrl)) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					NetApi api = new NetApi();
					String downloadUrl = api.getDownloadUrl();
					if(!CommonUtils.isBlank(downloadUrl)) {
						GlobalApp.this.downloadUrl = downloadUrl;
					}
				}
			}.start();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (CommonUtils.isBlank(downloadUrl)) {
				return "http://portal.example/app/local/mobile!download.action";
			}
		}
		return downloadUrl;
	}

	/**
	 * The app's share text with its download link. Like getDownloadUrl, call it off the main thread.
	 */
	public String getShareContent() {
		return getString(R.string.share_content_main) + " " + getDownloadUrl();
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.logDebug(DEBUG_TAG, "application create "+toString());

		instance = this;

		// Read once here; the getters at the end of the class return null before onCreate runs.
		postKey = NmUtil.postKey();
		postValue = NmUtil.postValue();
		dataKey = NmUtil.dataKey();

		// Any failing check kills the process, so locationClient, footprintQueue, certificate and
		// prefs are only set when every check in this chain passes.
		if (!DensityUtils.checkApkSign(this)) {
			LogUtil.logInfo(TAG,"apksign");
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			MobclickAgent.c(this);
		}else  if(DensityUtils.isRiskyEnvironment(this)){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			MobclickAgent.c(this);
		}else if(DensityUtils.isDexSignChanged(this)){
			LogUtil.logInfo(TAG,"dexsign");
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			MobclickAgent.c(this);
		}else if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			MobclickAgent.c(this);
		} else if(Debug.isDebuggerConnected()){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			MobclickAgent.c(this);
		}else {
			MobclickAgent.e(false);
			MobclickAgent.a(true);
			CrashReport.initCrashReport(this.getApplicationContext());
			// disable dns cache
			Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
			// Failed lookups are not cached either, so a lookup that failed is tried again on the
			// next request instead of failing from the cache.
			Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));

			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(locationListener);

			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(locationMode);
			option.setCoorType("gcj02");
			option.setOpenGps(true);
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
			footprintQueue = new LinkedList<>();
			LogUtil.logVerbose(TAG,"sign"+ DensityUtils.checkApkSign(this));
            // The proxy starts on its own thread, so just after onCreate the proxy field may still
            // be null and proxyPort may not yet hold its final value.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo(TAG, "proxy start!");
                    startProxy();
                }
            }).start();

            // If the asset cannot be read or parsed, the error is only printed and certificate
            // stays null.
            try {
                BufferedInputStream bis = new BufferedInputStream(getAssets().open("chinanetcenter.cer"));
                CertificateFactory cf = CertificateFactory.getInstance("x.509");
                certificate =(X509Certificate) cf.generateCertificate(bis);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            prefs = getSharedPreferences("login", MODE_PRIVATE);
            loginName = prefs.getString("login_name","");
        }
    }
    private SharedPreferences prefs;
    public BrowserMobProxy proxy;
    public X509Certificate certificate;
    public Queue<FootprintRecord> footprintQueue;
	/**
	 * Static, and overwritten by startProxy when the default port fails, so the real port can only
	 * be read after the proxy has started.
	 */
	public static int proxyPort = 8888;
	private String postKey;
	private String postValue;
	private String dataKey;

    public interface LocationCallback {
		public void onLocation(LocationInfo location);
	}

	/**
	 * A fresh fix is requested when cacheEnable is true or when the last attempt is at least
	 * CACHE_WINDOW_MS old; otherwise the cached location goes back at once. The timestamp marks
	 * the attempt, not a successful fix. With cacheEnable false, a call 4 minutes after the last
	 * attempt gets the cache; at 10 minutes it asks the client again, and the result arrives later
	 * through the listener.
	 */
	public void requestLocation(LocationCallback callback, boolean cacheEnable) {
		// Before onCreate has set up the client the request is dropped and the callback is never
		// called.
		if(locationClient == null) {
			LogUtil.logVerbose(TAG, "location faile, LocationClient is null");
			return;
		}

		if(location == null) {
			location = new LocationInfo();
		}

		if(cacheEnable || System.currentTimeMillis() - location.lastLocateTime >= LocationInfo.CACHE_WINDOW_MS) {
			location.lastLocateTime = System.currentTimeMillis();
			locationCallback = callback;
			if(locationClient != null) {
				if(!locationClient.isStarted()) {
					locationClient.start();
				}
				locationClient.requestLocation();
			}
		} else {
			if(callback != null) {
				callback.onLocation(location);
			}
		}
	}

	public void requestLocation(LocationCallback callback) {
		requestLocation(callback, false);
	}

	public void stopLocation() {
		if(locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public static class LocationInfo {
		/**
		 * 1000 * 60 * 10 = 600000 ms, ten minutes.
		 */
		public final static long CACHE_WINDOW_MS = 1000*60*10;

		public long lastLocateTime = 0;
		public double latitude = 0.0;
		public double longitude = 0.0;
		public String address = "";
	}

	public static GlobalApp getInstance() {
		return instance;
	}

	public String getCurrentUserId() {
		return (null != user)?user.getUserId():"";
	}

	public String getUserIdOrSession() {
		return (null != user)?user.getUserId():sessionKey;
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Writes sessionKey, ispInfo, user and dnsServer in that order; restoreSession reads and casts
	 * them in the same order, so the two must change together. Nothing is written without a
	 * session key, and each save overwrites the file.
	 */
	private void saveSession() {
		if (!needSave) {
			return;
		}
		if (sessionKey == null || sessionKey.equals("")) {
			return;
		}
		String path = getFilesDir().getAbsolutePath() + "/application.ser";
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(sessionKey);
			out.writeObject(ispInfo);
			out.writeObject(user);
			out.writeObject(dnsServer);
			out.flush();
			LogUtil.logDebug(DEBUG_TAG, "serialize data in " + path);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogUtil.logDebug(DEBUG_TAG, "gl onLowMemory");
		MobclickAgent.c(this);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		LogUtil.logDebug(DEBUG_TAG, "gl onTrimMemory" + level);
		// Only the highest trim level resets the HTTP client and saves the session; lower levels
		// just log.
		if (TRIM_MEMORY_COMPLETE == level) {
			LogUtil.logDebug(DEBUG_TAG, "gl TRIM_MEMORY_COMPLETE " + this.getClass().getName());
			HttpClientHelper.resetClient();
			saveSession();
		}
	}

	/**
	 * A missing file leaves every field as it was. If a read fails partway, the fields read before
	 * the failure keep their new values and the file is kept.
	 */
	public void restoreSession() {
		if (!needRestore) {
			return;
		}

		LogUtil.logDebug(DEBUG_TAG, "unSerialize");

		needRestore = false;
		ObjectInputStream in = null;
		File file = null;
		try {
			String path = getFilesDir().getAbsolutePath() + "/application.ser";
			file = new File(path);
			if (!file.exists()) {
				return;
			}

			in = new ObjectInputStream(new FileInputStream(file));

			sessionKey = (String) in.readObject();
			ispInfo = (IspInfo) in.readObject();
			user = (User) in.readObject();
			dnsServer = (String) in.readObject();
			// delete ser only readobject success
			file.delete();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Tries port 8888 first. On any failure it picks one port from 8000 to 8999 and tries once
	 * more, and a second failure is thrown out of the caller's thread. It then enables recording
	 * of headers, cookies and bodies and opens a new HAR named after the current local time.
	 */
	public void startProxy(){
        try{
            proxy = new BrowserMobProxyServer();
            proxy.start(proxyPort);
        }catch (Exception e){
            // default port taken: retry on a random port in 8000..8999
            proxyPort = 8000+new Random().nextInt(1000);
            proxy = new BrowserMobProxyServer();
            proxy.start(proxyPort);
        }
        proxy.enableHarCaptureTypes(CaptureType.REQUEST_HEADERS,CaptureType.REQUEST_COOKIES,CaptureType.REQUEST_CONTENT,CaptureType.RESPONSE_HEADERS,CaptureType.REQUEST_COOKIES,CaptureType.RESPONSE_CONTENT);
        String harName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis())
        );
        proxy.newHar(harName);
    }

	@Override
	public void onTerminate() {
        super.onTerminate();
        // Stops the proxy on a separate thread rather than on the thread running onTerminate.
        new Thread(new Runnable() {
            @Override
            public void run() {
				LogUtil.logVerbose(TAG,"onTerminate");
                proxy.stop();
            }
        }).start();
    }

	public String getPostKey() {
		return postKey;
	}

	public String getPostValue() {
		return postValue;
	}

	public String getDataKey() {
		return dataKey;
	}
}
