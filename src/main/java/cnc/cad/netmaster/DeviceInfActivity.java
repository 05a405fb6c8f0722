/*
 * Shows the device's network type, local IP address, city and ISP label, model and OS release,
 * plus a location-based address. Each load runs LoadDeviceInfoTask. Its onPreExecute shows a
 * progress dialog and requests the location, doInBackground fills deviceInfo from Build, a NetApi
 * lookup and ConnectivityManager, and onPostExecute copies the map into the text views and sends
 * the IP in a local broadcast. The location arrives separately through GlobalApp's callback and
 * reaches the screen through the static messageHandler, which writes to the static addressView.
 * The refresh button starts another load that writes into the same map.
 */
package cnc.cad.netmaster;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.request.NetApi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfActivity extends BaseActivity implements View.OnClickListener{
	private final static String TAG = "DeviceInfActivity";
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	/**
	 * Holds the keys "model", "version_release", "ip", "isp" and "net_type". It is filled on the
	 * background thread and read in onPostExecute, and each refresh overwrites the values in
	 * place.
	 */
	private Map<String, String> deviceInfo;
	private NetworkInfo activeNetworkInfo;
	private GlobalApp.LocationInfo locationInfo;
	private final static int MSG_UPDATE_ADDRESS = 1;
	private final static int MSG_SHOW_UNKNOWN = 2;
	/**
	 * Set in onCreate, and it must be set before messageHandler receives any message, because both
	 * handler cases write to it.
	 */
	private static TextView addressView;

	/**
	 * Static, so it outlives any one activity and writes to whichever view the last onCreate
	 * stored in addressView. MSG_UPDATE_ADDRESS must carry a String in obj.
	 */
	static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_ADDRESS :
					addressView.setText((String) msg.obj);
					break;
				case MSG_SHOW_UNKNOWN :
					addressView.setText(R.string.unknown);
				default :
					break;
			}
		}
	};

	@SuppressLint("WifiManagerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_inf);
		deviceInfo = new HashMap<String, String>();
		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Captured once here, but doInBackground reads it again so that a refresh reports the
		// network as it is at that moment.
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.device_mesg));
		((ImageButton)findViewById(R.id.ib_title_refresh)).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.ib_title_refresh)).setOnClickListener(this);
		addressView = (TextView)findViewById(R.id.tv_msg_address);
		new LoadDeviceInfoTask().execute();
		
	}

	private class LoadDeviceInfoTask extends AsyncTask<Void, Void, Void> {
		Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = createLoadingDialog(DeviceInfActivity.this, getResources().getString(R.string.getting));
			progressDialog.show();
			// Clears the previous result so that an earlier load's location is not kept while the
			// new request is pending.
			locationInfo = null;
			loadLocation();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			deviceInfo.put("model", android.os.Build.MODEL);
			deviceInfo.put("version_release", android.os.Build.VERSION.RELEASE);
			NetApi api = new NetApi();
			ApiResult<IspInfo> res = api.getMyIpDetail();
			// Stores the lookup result even when its data is null; the null check below then
			// leaves addr as the unknown label and ip empty.
			globalApp.setIspInfo(res.data);
			String addr = getResources().getString(R.string.unknown);
			String ip = "";
			if (globalApp.getIspInfo() != null) {
				// City and ISP name are joined with no separator. The unknown label is used only
				// when both are empty strings.
				addr = globalApp.getIspInfo().cityCn + globalApp.getIspInfo().ispCn;
				if (addr == null || addr.equals("")) {
					addr = getResources().getString(R.string.unknown);
				}
				// The "ip" entry holds this device's local address.
				ip = getLocalIpAddress();
			}
			// When the ISP lookup returned no data, ip stays "" and the IP view and the broadcast
			// both get an empty string.
			deviceInfo.put("ip", ip);
			deviceInfo.put("isp", addr);

			// Maps the active network to a label: none gives no_network, Wi-Fi and mobile get
			// their own labels, and any other type, such as Ethernet, gives "other".
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo == null){
				deviceInfo.put("net_type", getResources().getString(R.string.no_network));
			}else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				deviceInfo.put("net_type", getResources().getString(R.string.netcheck_switch_wifi));
			}else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				deviceInfo.put("net_type", getResources().getString(R.string.mobile_network));
			}else{
				deviceInfo.put("net_type", getResources().getString(R.string.other));
			}
			try {
				// Holds the task for one second after the work is done, so the progress dialog
				// stays up at least that long.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			TextView v = (TextView) findViewById(R.id.tv_msg_net_type);
			v.setText(deviceInfo.get("net_type"));
			v = (TextView) findViewById(R.id.tv_msg_ip_address);
			v.setText(deviceInfo.get("ip"));
			v = (TextView) findViewById(R.id.tv_msg_isp);
			v.setText(deviceInfo.get("isp"));
			v = (TextView) findViewById(R.id.tv_msg_device_type);
			v.setText(deviceInfo.get("model"));
			v = (TextView) findViewById(R.id.tv_msg_os_version);
			v.setText(deviceInfo.get("version_release"));
			// Dismissed only after every view is filled, so the dialog covers the whole update.
			progressDialog.dismiss();
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DeviceInfActivity.this);
			// Local broadcast carrying the IP string in the "ip" extra; the value may be empty, as
			// noted above.
			Intent intent = new Intent("cnc.cad.netmaster.UPDATE_IP");
			intent.putExtra("ip", deviceInfo.get("ip"));
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The result is not written to the view directly; it is posted through messageHandler. A null
	 * location, or an address that is null or blank after trimming, shows the unknown label.
	 */
	private void loadLocation() {
		globalApp.requestLocation(new GlobalApp.LocationCallback() {
			@Override
			public void onLocation(GlobalApp.LocationInfo location) {
				locationInfo = location;
				if (location != null && location.address != null
						&& !location.address.trim().equals("")) {
					Message msg = messageHandler
							.obtainMessage(MSG_UPDATE_ADDRESS, location.address);
					messageHandler.sendMessage(msg);
				} else {
					messageHandler.sendEmptyMessage(MSG_SHOW_UNKNOWN);
				}
			}
		}, true);
	}
	
	// Wi-Fi address when Wi-Fi is on, otherwise the first non-loopback IPv4 address
	private String getLocalIpAddress() {
		String ip = "";
		if (wifiManager.isWifiEnabled()) {
			int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
			ip = formatIpAddress(ipAddress);
		} else {
			try {
				// Walks the interfaces in enumeration order and returns the first IPv4 address
				// that is not loopback, so IPv6 addresses are skipped. If none is found or
				// enumeration throws, it falls through and returns "".
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress().toString();
						}
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ip;
	}

	private String formatIpAddress(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_title_back :
				finish();
				break;
				
			case R.id.ib_title_refresh:
				// Reruns the whole load, including a new location request and a new progress
				// dialog.
				new LoadDeviceInfoTask().execute();
				break;
			default:
				break;
		}
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageHandler.removeCallbacks(null);
	}
	
}
