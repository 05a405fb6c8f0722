package cnc.cad.netmaster.config;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Resolves a DNS server address in the background and passes it to GlobalApp.setDnsServer. A
 * non-blank result from getPublicDns takes precedence over the local value.
 */
public class DnsLookupThread extends Thread {
	private String dnsServer;
	private static final String DEFAULT_DNS = "223.5.5.5";
	private static final String TAG = "GetDNSTask";

	@Override
	public void run() {
		dnsServer = readLocalDns();
		NetApi netApi = new NetApi();
		String pubDns = netApi.getPublicDns();
		if (pubDns != null && !pubDns.trim().equals(""))
			dnsServer = pubDns;

		GlobalApp.getInstance().setDnsServer(dnsServer);
	}

	/**
	 * Returns the first line printed by getprop net.dns1. It falls back to DEFAULT_DNS only when
	 * there is no output or an IOException occurs.
	 */
	private String readLocalDns() {
		Process proc;
		try {
			proc = Runtime.getRuntime().exec("getprop net.dns1");
			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(proc.getInputStream()));
			String dns = buffReader.readLine();
			if (dns != null) {
				LogUtil.logInfo(TAG, "Local DNS:" + dns);
				return dns;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return DEFAULT_DNS;
	}
}
