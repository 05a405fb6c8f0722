/*
 * Gathers one single-file test for the report. The measuring code fills the timing, ping, header
 * and location fields through setters, and complete() then stamps a new test id, the owner, the
 * current time and the device and network details. writeToParcel and the Parcel constructor move
 * the inherited id, name, timestamp and summary first and then all 38 own fields in declaration
 * order, so a record nested in a FullPageloadTestResult arrives field for field. fullpageId links
 * a file test to its full-page test and stays null for a single-file run.
 */
package cnc.cad.netmaster.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.NetworkUtils;

/**
 * Result of one single-file website test: the timings of fetching the page's main file, the ping
 * to its host and the tester's device and network. It travels to the report as "test_results",
 * alone or inside a FullPageloadTestResult.
 */
public class SingleFileTestResult extends TimedRecord implements Parcelable {

	/** Report id the server returned for the upload. */
	private String reportId;

	/** Test id of the full-page test this file test belongs to, null for a single-file test. */
	private String fullpageId;

	/** The tester's public IP. */
	private String outIp;

	/** ISP name. */
	private String isp;

	/** The ISP's city. */
	private String ispCity;

	/** Province of the tester, sent as "prov". */
	private String uploadUrl;

	/** ISP code, sent as "ispCode". */
	private String extraInfo;

	/** Province code, sent as "provCode". */
	private String pingHost;

	/**
	 * Set to "Android" by complete(); setOs can replace it afterwards.
	 */
	private String os;

	/** OS version. */
	private String osRelease;

	/**
	 * Build.MODEL after complete(); setDeviceModel can overwrite it.
	 */
	private String deviceModel;

	/** App version, sent as "appVersion". */
	private String userAgent;

	/** "wifi", "4g", ... */
	private String accessType;

	/** The tester's location text. */
	private String address;

	/**
	 * 0 until setLatitude is called; complete() does not fill the location fields.
	 */
	private double latitude;

	private double longitude;

	/** The tested URL. */
	private String url;

	/** Times in ms, as the single file took them. */
	private long firstByteTime;

	/**
	 * Like the other times below, a long parcelled with writeLong, so its read must be readLong at
	 * the same position.
	 */
	private long connectTime;

	private long dnsTime;

	private long downloadTime;

	/**
	 * Stored as given; nothing here derives it from the part times.
	 */
	private long totalTime;

	private long loadTime;

	/** Bytes. */
	private int fileSize;

	/** KB/s. */
	private double downloadSpeed;

	/** The DNS server the device uses. */
	private String dnsServer;

	/** The public DNS address seen by the server. */
	private String accountName;

	/** The IP the tested host resolved to. */
	private String sourceIp;

	/** Ping loss in percent. */
	private int packetLoss;

	/** Ping round-trip time in ms. */
	private int pingRtt;

	/** HTTP status. */
	private int responseCode;

	/** Base64 request headers. */
	private String requestHeaders;

	/** Base64 response headers. */
	private String responseHeaders;

	/** Send time, sent as "sendTime"; nothing measures it. */
	private int threadCount;

	/** Redirect time, sent as "redirectTime"; nothing measures it. */
	private int retryCount;

	/** Target DNS, target city and province codes; nothing fills them. */
	private String remark;

	private String extraData;

	private String extraLog;

	public SingleFileTestResult() {
		super();
	}

	/**
	 * Called when a run has succeeded: gives the result its test id, user, time and the device
	 * and network details, as MytestResult.collectDeviceInfo does.
	 */
	public void complete() {
		// Reads the app singleton once; its ISP info may be null, hence the check below.
		final GlobalApp app = GlobalApp.getInstance();
		// A fresh UUID on every call, so calling complete() twice gives a new test id and any
		// record saved under the earlier id no longer matches this result.
		summary = CommonUtils.generateUuid();
		// User id when there is one, otherwise the session key, matching what TimedRecord.name
		// holds.
		name = app.getUserIdOrSession();
		// Wall-clock ms at completion, not at the start of the test.
		timestamp = System.currentTimeMillis();
		final IspInfo info = app.getIspInfo();
		// Without ISP info the six network fields keep what they held, which is null for a new
		// result.
		if (info != null) {
			// The display names go to isp, ispCity and uploadUrl; info.isp and info.province are
			// the codes and go to extraInfo and pingHost.
			outIp = info.ip;
			isp = info.ispCn;
			ispCity = info.cityCn;
			uploadUrl = info.provinceCn;
			extraInfo = info.isp;
			pingHost = info.province;
		}
		// These device fields are set on every call, even when the ISP info was missing.
		os = "Android";
		osRelease = Build.VERSION.RELEASE;
		deviceModel = Build.MODEL;
		userAgent = NetworkUtils.getVersionName(app);
		// Read at completion, so a network switch during the test reports the later network type.
		accessType = NetworkUtils.getNetworkType();
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(final String reportId) {
		this.reportId = reportId;
	}

	public String getFullpageId() {
		return fullpageId;
	}

	public void setFullpageId(final String fullpageId) {
		this.fullpageId = fullpageId;
	}

	public String getOutIp() {
		return outIp;
	}

	public void setOutIp(final String outIp) {
		this.outIp = outIp;
	}

	public String getIsp() {
		return isp;
	}

	public void setIsp(final String isp) {
		this.isp = isp;
	}

	public String getIspCity() {
		return ispCity;
	}

	public void setIspCity(final String ispCity) {
		this.ispCity = ispCity;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getPingHost() {
		return pingHost;
	}

	public String getOs() {
		return os;
	}

	public void setOs(final String os) {
		this.os = os;
	}

	public String getOsRelease() {
		return osRelease;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(final String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(final String accessType) {
		this.accessType = accessType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public long getFirstByteTime() {
		return firstByteTime;
	}

	public void setFirstByteTime(final long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(final long connectTime) {
		this.connectTime = connectTime;
	}

	public long getDnsTime() {
		return dnsTime;
	}

	public void setDnsTime(final long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(final long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(final long totalTime) {
		this.totalTime = totalTime;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(final long loadTime) {
		this.loadTime = loadTime;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(final int fileSize) {
		this.fileSize = fileSize;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(final double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(final String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public void setAccountName(final String accountName) {
		this.accountName = accountName;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(final String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public int getPacketLoss() {
		return packetLoss;
	}

	public void setPacketLoss(final int packetLoss) {
		this.packetLoss = packetLoss;
	}

	public int getPingRtt() {
		return pingRtt;
	}

	public void setPingRtt(final int pingRtt) {
		this.pingRtt = pingRtt;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(final int responseCode) {
		this.responseCode = responseCode;
	}

	public String getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(final String requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public String getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(final String responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getRemark() {
		return remark;
	}

	public String getExtraData() {
		return extraData;
	}

	public String getExtraLog() {
		return extraLog;
	}

	/**
	 * Rebuilds results that writeToParcel wrote, alone or inside a full-page result, through the
	 * protected Parcel constructor.
	 */
	public static final Parcelable.Creator<SingleFileTestResult> CREATOR = new Creator<SingleFileTestResult>() {

		@Override
		public SingleFileTestResult createFromParcel(final Parcel in) {
			return new SingleFileTestResult(in);
		}

		@Override
		public SingleFileTestResult[] newArray(final int size) {
			return new SingleFileTestResult[size];
		}
	};

	/**
	 * 0 because nothing written holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The protected TimedRecord fields go first, then the own fields in declaration order; the
		// constructor reads the same order.
		out.writeInt(id);
		out.writeString(name);
		out.writeLong(timestamp);
		out.writeString(summary);
		out.writeString(reportId);
		out.writeString(fullpageId);
		out.writeString(outIp);
		out.writeString(isp);
		out.writeString(ispCity);
		out.writeString(uploadUrl);
		out.writeString(extraInfo);
		out.writeString(pingHost);
		out.writeString(os);
		out.writeString(osRelease);
		out.writeString(deviceModel);
		out.writeString(userAgent);
		out.writeString(accessType);
		out.writeString(address);
		// Two doubles here and downloadSpeed below must be read with readDouble; changing one
		// write type shifts every later value.
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(url);
		out.writeLong(firstByteTime);
		out.writeLong(connectTime);
		out.writeLong(dnsTime);
		out.writeLong(downloadTime);
		out.writeLong(totalTime);
		out.writeLong(loadTime);
		// fileSize is the one int between the longs and downloadSpeed, so its read must stay
		// readInt at this position.
		out.writeInt(fileSize);
		out.writeDouble(downloadSpeed);
		out.writeString(dnsServer);
		out.writeString(accountName);
		out.writeString(sourceIp);
		out.writeInt(packetLoss);
		out.writeInt(pingRtt);
		out.writeInt(responseCode);
		out.writeString(requestHeaders);
		out.writeString(responseHeaders);
		out.writeInt(threadCount);
		out.writeInt(retryCount);
		out.writeString(remark);
		out.writeString(extraData);
		out.writeString(extraLog);
	}

	/**
	 * Reads exactly what writeToParcel wrote; a field added to one and not the other corrupts
	 * every field after it.
	 */
	protected SingleFileTestResult(final Parcel in) {
		// Assigns the inherited fields directly, since the superclass constructor takes no Parcel.
		id = in.readInt();
		name = in.readString();
		timestamp = in.readLong();
		summary = in.readString();
		reportId = in.readString();
		fullpageId = in.readString();
		outIp = in.readString();
		isp = in.readString();
		ispCity = in.readString();
		uploadUrl = in.readString();
		extraInfo = in.readString();
		pingHost = in.readString();
		os = in.readString();
		osRelease = in.readString();
		deviceModel = in.readString();
		userAgent = in.readString();
		accessType = in.readString();
		address = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		url = in.readString();
		firstByteTime = in.readLong();
		connectTime = in.readLong();
		dnsTime = in.readLong();
		downloadTime = in.readLong();
		totalTime = in.readLong();
		loadTime = in.readLong();
		fileSize = in.readInt();
		downloadSpeed = in.readDouble();
		dnsServer = in.readString();
		accountName = in.readString();
		sourceIp = in.readString();
		packetLoss = in.readInt();
		pingRtt = in.readInt();
		responseCode = in.readInt();
		requestHeaders = in.readString();
		responseHeaders = in.readString();
		threadCount = in.readInt();
		retryCount = in.readInt();
		remark = in.readString();
		extraData = in.readString();
		extraLog = in.readString();
	}
}
