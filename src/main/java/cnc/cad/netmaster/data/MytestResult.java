/*
 * Holds one record of a user's test run: task id, ISP and province names, public and local IPs,
 * duration, site and result URLs, the JSON to upload, device details, a config and up to four
 * result objects for DNS, MTR, POLL and CDN tests. collectDeviceInfo fills the identity, time and
 * network fields from GlobalApp and NetworkUtils, and the rest comes through setters. The record
 * crosses process boundaries as a Parcel, written by writeToParcel and read back in the same order
 * by the Parcel constructor that CREATOR calls.
 */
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
	 * Run states; only STATUS_FAILED is negative.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_TIMEOUT = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SKIPPED = 5;

	/**
	 * Result codes are grouped by tens by test kind, as the names show: 10s DNS, 20s MTR, 30s
	 * POLL, 40s CDN and 50s config, so code / 10 gives 1 for DNS through 5 for config, e.g. 25 /
	 * 10 = 2 for MTR.
	 */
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
	 * String fields start as empty strings, not null, so a new record's getters return "" until
	 * set; deviceModel, osName and the nested objects start null.
	 */
	private String taskId = "";

	private String ispName = "";

	private String provinceName = "";

	private int takeTime;

	private String publicIp = "";

	private String localIp = "";

	private String resultUrl = "";

	private String siteName = "";

	private String uploadJson = "";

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
		public MytestResult createFromParcel(final Parcel in) {
			return new MytestResult(in);
		}

		@Override
		public MytestResult[] newArray(final int size) {
			return new MytestResult[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel writes them. id is neither written nor read, so a
	 * restored record keeps the id a new TimedRecord gets, not the sender's.
	 */
	protected MytestResult(final Parcel in) {
		name = in.readString();
		timestamp = in.readLong();
		summary = in.readString();
		taskId = in.readString();
		ispName = in.readString();
		provinceName = in.readString();
		takeTime = in.readInt();
		publicIp = in.readString();
		localIp = in.readString();
		
		// Each nested result is read with its own class's loader to find its CREATOR; a null
		// written by writeParcelable comes back null. The restored ResultMTR lacks hops, taskId,
		// domain and targetIp, and ResultDNS lacks domain, since their parcels omit them.
		config = in.readParcelable(MytestConfig.class.getClassLoader());
		dnsResult = in.readParcelable(ResultDNS.class.getClassLoader());
		mtrResult = in.readParcelable(ResultMTR.class.getClassLoader());
		pollResult = in.readParcelable(ResultPOLL.class.getClassLoader());
		cdnResult = in.readParcelable(ResultCDN.class.getClassLoader());


		resultUrl = in.readString();
		siteName = in.readString();
		sessionId = in.readString();

		osName = in.readString();
		deviceModel = in.readString();
		uploadJson = in.readString();
	}

	/**
	 * Fills in the record id, user, time, ISP, local IP and device details.
	 */
	public void collectDeviceInfo() {

		// A fresh UUID per call, so calling this twice gives the record a new summary each time.
		summary = CommonUtils.generateUuid();

		final GlobalApp netmaster = GlobalApp.getInstance();

		name = netmaster.getUserIdOrSession();
		timestamp = System.currentTimeMillis();
		// Copies the IP, ISP name and province name from GlobalApp's IspInfo as they are at this
		// moment; later reassignments of those IspInfo fields do not reach this record.
		publicIp = netmaster.getIspInfo().ip;
		ispName = netmaster.getIspInfo().ispCn;
		provinceName = netmaster.getIspInfo().provinceCn;

		// taskId, resultUrl, siteName and uploadJson are not touched here.
		localIp = NetworkUtils.getLocalIpAddress();
		// Fixed value; deviceModel takes the device's Build.MODEL string.
		osName = "Android";
		deviceModel = Build.MODEL;
	}

	@Override
	public String toString() {
		// Lists only fields declared in this class, which includes every STATUS_ and RESULT_
		// constant and CREATOR, but not the inherited id, name, timestamp or summary. Unlike the
		// other result classes, a null value prints nothing, so a null config shows as "config: ||
		// ".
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

	public String getResultUrl() {
		return resultUrl;
	}

	public void setResultUrl(final String resultUrl) {
		this.resultUrl = resultUrl;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(final String taskId) {
		this.taskId = taskId;
	}

	public String getIspName() {
		return ispName;
	}

	public void setIspName(final String ispName) {
		this.ispName = ispName;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(final String provinceName) {
		this.provinceName = provinceName;
	}

	public int getTakeTime() {
		return takeTime;
	}

	public void setTakeTime(final int takeTime) {
		this.takeTime = takeTime;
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

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(final String siteName) {
		this.siteName = siteName;
	}

	public String getUploadJson() {
		return uploadJson;
	}

	public void setUploadJson(final String uploadJson) {
		this.uploadJson = uploadJson;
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
		// Strings and primitives first, then the five nested parcelables, then the remaining
		// strings; the Parcel constructor reads exactly this sequence, so any change must be made
		// in both.
		out.writeString(name);
		out.writeLong(timestamp);
		out.writeString(summary);
		out.writeString(taskId);
		out.writeString(ispName);
		out.writeString(provinceName);
		out.writeInt(takeTime);
		out.writeString(publicIp);
		out.writeString(localIp);

		// writeParcelable records each object's class name before its fields, so the reader finds
		// the right CREATOR for each nested object.
		out.writeParcelable(config, 0);
		out.writeParcelable(dnsResult, 0);
		out.writeParcelable(mtrResult, 0);
		out.writeParcelable(pollResult, 0);
		out.writeParcelable(cdnResult, 0);

		out.writeString(resultUrl);
		out.writeString(siteName);
		out.writeString(sessionId);

		out.writeString(osName);
		out.writeString(deviceModel);
		out.writeString(uploadJson);
	}

}
