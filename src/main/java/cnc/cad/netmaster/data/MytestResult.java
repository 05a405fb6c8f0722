package cnc.cad.netmaster.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.lang.reflect.Field;

/**
 * mytestResult 我的测试结果表
 */
public class MytestResult extends TimedRecord implements Parcelable {

	/**
	 * Test status codes. The RESULT_ and CONFIG_ codes below sit in separate ranges grouped by
	 * tens: 10s DNS, 20s MTR, 30s POLL, 40s CDN, 50s config.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_TIMEOUT = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SKIPPED = 5;

	public static final int RESULT_DNS_OK = 10;
	public static final int RESULT_DNS_FAIL = 11;
	public static final int RESULT_MTR_START = 20;
	public static final int RESULT_MTR_HOP = 21;
	public static final int RESULT_MTR_PING = 22;
	public static final int RESULT_MTR_LOSS = 23;
	public static final int RESULT_MTR_DONE = 24;
	public static final int RESULT_MTR_ERROR = 25;
	public static final int RESULT_MTR_TIMEOUT = 26;
	public static final int RESULT_MTR_CANCEL = 27;
	public static final int RESULT_POLL_OK = 30;
	public static final int RESULT_POLL_FAIL = 31;
	public static final int RESULT_CDN_OK = 40;
	public static final int RESULT_CDN_FAIL = 41;
	public static final int CONFIG_FETCH = 50;
	public static final int RESULT_CONFIG_ERROR = 51;

	/**
	 * Most strings start as "" but deviceModel and osName start as null. After a parcel round trip
	 * any field that was null stays null.
	 */
	private String region = "";

	private String province = "";

	private String isp = "";

	private int testType;

	private String publicIp = "";

	private String localIp = "";

	private String serverIp = "";

	private String targetHost = "";

	private String appVersion = "";

	private String deviceModel;

	private String osName;

	private MytestConfig config;

	private ResultDNS dnsResult;

	private ResultMTR mtrResult;

	private ResultPOLL pollResult;

	private ResultCDN cdnResult;

	private String sessionId = "";

	public MytestResult() {
	}

	public static final Parcelable.Creator<MytestResult> CREATOR = new Creator<MytestResult>() {

		@Override
		public MytestResult createFromParcel(final Parcel x) {
			return new MytestResult(x);
		}

		@Override
		public MytestResult[] newArray(final int x) {
			return new MytestResult[x];
		}
	};

	/**
	 * id is neither written nor read, so it is always 0 on an unparcelled copy.
	 */
	protected MytestResult(final Parcel x) {
		name = x.readString();
		timestamp = x.readLong();
		summary = x.readString();
		region = x.readString();
		province = x.readString();
		isp = x.readString();
		testType = x.readInt();
		publicIp = x.readString();
		localIp = x.readString();
		
		// Each nested result may be null; writeParcelable writes a null marker and readParcelable
		// returns null for it.
		config = x.readParcelable(MytestConfig.class.getClassLoader());
		dnsResult = x.readParcelable(ResultDNS.class.getClassLoader());
		mtrResult = x.readParcelable(ResultMTR.class.getClassLoader());
		pollResult = x.readParcelable(ResultPOLL.class.getClassLoader());
		cdnResult = x.readParcelable(ResultCDN.class.getClassLoader());


		// These strings come after the nested results in both writer and reader; moving one side
		// alone shifts every later read.
		serverIp = x.readString();
		targetHost = x.readString();
		sessionId = x.readString();

		osName = x.readString();
		deviceModel = x.readString();
		appVersion = x.readString();
	}

	/**
	 * Fills in the record id, user, time, ISP, local IP and device details.
	 */
	public void collectDeviceInfo() {

		// Each call sets summary to a newly generated UUID, replacing any earlier value.
		summary = CommonUtils.generateUuid();

		final GlobalApp netmaster = GlobalApp.getInstance();

		name = netmaster.getUserIdOrSession();
		timestamp = System.currentTimeMillis();
		// The values are stored across differently named fields: province gets the ISP name and
		// isp gets the province. Readers of these fields must go by this mapping.
		publicIp = netmaster.getIspInfo().ip;
		province = netmaster.getIspInfo().ispCn;
		isp = netmaster.getIspInfo().provinceCn;

		// region, serverIp, targetHost and appVersion are not touched here.
		localIp = NetworkUtils.getLocalIpAddress();
		osName = "Android";
		deviceModel = Build.MODEL;
	}

	@Override
	public String toString() {
		// Unlike the other result classes, a null field prints as an empty value ("name: || ")
		// rather than "null".
		final Field[] fields = this.getClass().getDeclaredFields();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName() + ":");
				if (fields[i].get(this) == null)
					sb.append(" || ");
				else {
					sb.append(fields[i].get(this).toString() + " || ");
				}
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(final String publicIp) {
		this.publicIp = publicIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(final String serverIp) {
		this.serverIp = serverIp;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(final String region) {
		this.region = region;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(final String province) {
		this.province = province;
	}

	public String getIsp() {
		return isp;
	}

	public void setIsp(final String isp) {
		this.isp = isp;
	}

	public int getTestType() {
		return testType;
	}

	public void setTestType(final int testType) {
		this.testType = testType;
	}

	public ResultDNS getDnsResult() {
		return dnsResult;
	}

	public void setDnsResult(final ResultDNS dnsResult) {
		this.dnsResult = dnsResult;
	}

	public ResultMTR getMtrResult() {
		return mtrResult;
	}

	public void setMtrResult(final ResultMTR mtrResult) {
		this.mtrResult = mtrResult;
	}

	public ResultPOLL getPollResult() {
		return pollResult;
	}

	public void setPollResult(final ResultPOLL pollResult) {
		this.pollResult = pollResult;
	}

	public ResultCDN getCdnResult() {
		return cdnResult;
	}

	public void setCdnResult(final ResultCDN cdnResult) {
		this.cdnResult = cdnResult;
	}

	public MytestConfig getConfig() {
		return config;
	}

	public void setConfig(final MytestConfig config) {
		this.config = config;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(final String localIp) {
		this.localIp = localIp;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(final String targetHost) {
		this.targetHost = targetHost;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(final String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(final String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(final String osName) {
		this.osName = osName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Order must match the Parcel constructor field for field. id is left out on both sides.
		out.writeString(name);
		out.writeLong(timestamp);
		out.writeString(summary);
		out.writeString(region);
		out.writeString(province);
		out.writeString(isp);
		out.writeInt(testType);
		out.writeString(publicIp);
		out.writeString(localIp);

		out.writeParcelable(config, 0);
		out.writeParcelable(dnsResult, 0);
		out.writeParcelable(mtrResult, 0);
		out.writeParcelable(pollResult, 0);
		out.writeParcelable(cdnResult, 0);

		out.writeString(serverIp);
		out.writeString(targetHost);
		out.writeString(sessionId);

		out.writeString(osName);
		out.writeString(deviceModel);
		out.writeString(appVersion);
	}

}
