/*
 * Describes one speed-test server, with its string fields reused under the meanings the class
 * comment lists. Every setter passes its value through CommonUtils.nullToEmpty and the fields
 * start as "", so the strings stay non-null for comparison and sorting. getAddress joins two of
 * them for display, and copy gives an independent object, so changing enabled on the copy leaves
 * the original as it was.
 */
package cnc.cad.netmaster.data;

import cnc.cad.netmaster.utils.CommonUtils;

/**
 * One speed-test server as the server list and t_servers give it: serverName is the server id,
 * city the download file URL, country the upload URL, region the server IP, domain the ISP code,
 * host the ISP name, port the partition and protocol the area. Strings start as "" so the
 * comparisons and sorting never meet null.
 */
public class ServerInfo {

	private String serverName = "";

	private String city = "";

	private String country = "";

	private String region = "";

	private String domain = "";

	private String host = "";

	private String port = "";

	private String protocol = "";

	/** Selected for the test. */
	public boolean enabled;

	public ServerInfo() {
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(final String serverName) {
		this.serverName = CommonUtils.nullToEmpty(serverName);
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = CommonUtils.nullToEmpty(city);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = CommonUtils.nullToEmpty(country);
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(final String region) {
		this.region = CommonUtils.nullToEmpty(region);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = CommonUtils.nullToEmpty(domain);
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = CommonUtils.nullToEmpty(host);
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = CommonUtils.nullToEmpty(port);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(final String protocol) {
		this.protocol = CommonUtils.nullToEmpty(protocol);
	}

	/**
	 * Display name of the server, its area and ISP name as the server list rows show them, e.g.
	 * "北京电信".
	 */
	public String getAddress() {
		// Area first, then ISP name, with no separator: protocol "A" and host "B" give "AB"; with
		// both empty the result is "" and never contains "null".
		return protocol + host;
	}

	/**
	 * A copy that keeps every field, enabled included.
	 */
	public ServerInfo copy() {
		// Assigns the fields directly, skipping the setters; strings are immutable and enabled is
		// a primitive, so the copy shares nothing that can change.
		final ServerInfo info = new ServerInfo();
		info.serverName = serverName;
		info.city = city;
		info.country = country;
		info.region = region;
		info.domain = domain;
		info.host = host;
		info.port = port;
		info.protocol = protocol;
		info.enabled = enabled;
		return info;
	}
}
