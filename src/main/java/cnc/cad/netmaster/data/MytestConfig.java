/*
 * Carries one my-test task's settings from the server to the code that runs its parts, and between
 * components as a Parcelable. writeToParcel and the Parcel constructor move the nineteen fields in
 * one fixed order, strings and ints alike. Any field added or moved must change both in step, or
 * every later field is read into the wrong slot. Fields are public and unchecked, so a field never
 * set stays null or 0.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of one "my test" task as the server gives them (V2GetMytestParameter). The isTest
 * flags are 1 when that part of the test runs.
 */
public class MytestConfig implements Parcelable {

	public String taskId;

	/** The website the task tests. */
	public String url;

	public String siteName;

	public String industry;

	/** "yyyy-MM-dd HH:mm:ss"; the task may not run before it. */
	public String startTime;

	public int isTestDns;

	public int isTestMtr;

	public int isTestPoll;

	public int isTestCdn;

	public int dnsLoss;

	public int dnsDelay;

	public int mtrPkgCount;

	/** Seconds. */
	public int mtrTimeOut;

	public int mtrPeriod;

	/** Attempts of the HTTP probe. */
	public int httpCount;

	/** Seconds. */
	public int httpTimeOut;

	/** KB. */
	public int httpMaxSize;

	public int httpRate;

	public String cdnHost;

	public MytestConfig() {
	}

	/**
	 * Rebuilds a config through the protected Parcel constructor; newArray only allocates an empty
	 * array.
	 */
	public static final Parcelable.Creator<MytestConfig> CREATOR = new Creator<MytestConfig>() {

		@Override
		public MytestConfig createFromParcel(final Parcel in) {
			return new MytestConfig(in);
		}

		@Override
		public MytestConfig[] newArray(final int size) {
			return new MytestConfig[size];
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
		out.writeString(taskId);
		out.writeString(url);
		out.writeString(siteName);
		out.writeString(industry);
		out.writeString(startTime);
		out.writeInt(isTestDns);
		out.writeInt(isTestMtr);
		out.writeInt(isTestPoll);
		out.writeInt(isTestCdn);
		out.writeInt(dnsLoss);
		out.writeInt(dnsDelay);
		out.writeInt(mtrPkgCount);
		out.writeInt(mtrTimeOut);
		out.writeInt(mtrPeriod);
		out.writeInt(httpCount);
		out.writeInt(httpTimeOut);
		out.writeInt(httpMaxSize);
		out.writeInt(httpRate);
		out.writeString(cdnHost);
	}

	/**
	 * Reads in the exact order writeToParcel wrote; a Parcel carries no field names, so order is
	 * the only link between write and read.
	 */
	protected MytestConfig(final Parcel in) {
		taskId = in.readString();
		url = in.readString();
		siteName = in.readString();
		industry = in.readString();
		startTime = in.readString();
		isTestDns = in.readInt();
		isTestMtr = in.readInt();
		isTestPoll = in.readInt();
		isTestCdn = in.readInt();
		dnsLoss = in.readInt();
		dnsDelay = in.readInt();
		mtrPkgCount = in.readInt();
		mtrTimeOut = in.readInt();
		mtrPeriod = in.readInt();
		httpCount = in.readInt();
		httpTimeOut = in.readInt();
		httpMaxSize = in.readInt();
		httpRate = in.readInt();
		cdnHost = in.readString();
	}
}
