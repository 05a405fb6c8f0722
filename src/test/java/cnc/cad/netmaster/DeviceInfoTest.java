/*
 * Checks the device details screen while Wi-Fi is off. After waiting for the details to load, it
 * compares the screen with facts gathered independently. The address must be one of this machine's
 * own IPv4 addresses. The ISP text must equal the city and ISP from a fresh NetApi lookup. The
 * network type must read as mobile, and the OS version must match. The main screen's header must
 * show the same address.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.request.NetApi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void showsThisMachinesAddressesAndTellsTheMainScreen() throws Exception {
		// the device reaches the network over its mobile connection (Robolectric's), Wi-Fi is off
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		MainActivity main = main().get();
		DeviceInfActivity device = open(main, R.id.ll_slidemenu_device_inf, DeviceInfActivity.class);
		// The device model appearing is taken as the sign that the screen has filled in its
		// details.
		waitFor("the device's details", () -> Build.MODEL.equals(text(device, R.id.tv_msg_device_type)));

		List<String> own = new ArrayList<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				// Loopback and IPv6 addresses are left out, so the shown address must be a real
				// IPv4 address of this machine.
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
					own.add(a.getHostAddress());
				}
			}
		}
		String ip = text(device, R.id.tv_msg_ip_address);
		assertTrue(ip + " of " + own, own.contains(ip));
		// A fresh lookup gives the expected city and ISP, so the test has no fixed values for
		// them.
		IspInfo seen = new NetApi().getMyIpDetail().data;
		assertEquals(seen.cityCn + seen.ispCn, text(device, R.id.tv_msg_isp));
		assertEquals(string(R.string.mobile_network), text(device, R.id.tv_msg_net_type));
		assertEquals(Build.VERSION.RELEASE, text(device, R.id.tv_msg_os_version));
		// The main screen's header is expected to show the same address that the device screen
		// found.
		assertEquals(ip, text(main, R.id.tv_head_IP));
	}
}
