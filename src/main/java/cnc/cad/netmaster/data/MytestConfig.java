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

	public static final Parcelable.Creator<MytestConfig> CREATOR = new Creator<MytestConfig>() {

		@Override
		public MytestConfig createFromParcel(final Parcel x) {
			return new MytestConfig(x);
		}

		@Override
		public MytestConfig[] newArray(final int x) {
			return new MytestConfig[x];
		}
	};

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

	protected MytestConfig(final Parcel x) {
		taskId = x.readString();
		url = x.readString();
		siteName = x.readString();
		industry = x.readString();
		startTime = x.readString();
		isTestDns = x.readInt();
		isTestMtr = x.readInt();
		isTestPoll = x.readInt();
		isTestCdn = x.readInt();
		dnsLoss = x.readInt();
		dnsDelay = x.readInt();
		mtrPkgCount = x.readInt();
		mtrTimeOut = x.readInt();
		mtrPeriod = x.readInt();
		httpCount = x.readInt();
		httpTimeOut = x.readInt();
		httpMaxSize = x.readInt();
		httpRate = x.readInt();
		cdnHost = x.readString();
	}
}
