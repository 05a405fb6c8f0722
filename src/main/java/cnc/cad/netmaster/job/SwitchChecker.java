/*
 * Tells whether any network path is switched on, for the first stage of the network check. check()
 * reads wifi and mobile state from the system services, stores both flags and returns their OR;
 * the getters then report what that last call saw.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络开关检测: the first stage of the network check. The switches allow a connection when wifi
 * or mobile data is on.
 */
public class SwitchChecker {
	private final Context context;
	private boolean wifiOn;
	private boolean mobileOn;

	public SwitchChecker(Context context) {
		// Keeps the application context, so holding a checker does not keep an Activity alive.
		this.context = context.getApplicationContext();
	}

	public boolean check() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Counts wifi as on when the radio is enabled, whether or not it is connected to a
		// network.
		wifiOn = wifi != null && wifi.isWifiEnabled();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile counts only when it is connected or connecting, not merely switched on; a missing
		// service counts as off.
		NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mobileOn = mobile != null && mobile.isConnectedOrConnecting();
		return wifiOn || mobileOn;
	}

	/**
	 * Both getters report the last check() and are false before the first call.
	 */
	public boolean isWifiOn() {
		return wifiOn;
	}

	public boolean isMobileOn() {
		return mobileOn;
	}
}
