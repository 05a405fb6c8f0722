package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DNS lookup result. Everything but resolvedIp crosses the parcel, so resolvedIp is null after
 * unparcelling.
 */
public class ResultDNS extends IdHolder implements Parcelable {

	private String hostname;

	private String dnsServer;

	private int queryTime;

	private int ttl;

	private String recordType;

	private String answer;

	private int errorCode;

	/**
	 * Not written to the parcel.
	 */
	private String resolvedIp;

	public String getResolvedIp() {
		return resolvedIp;
	}

	public void setResolvedIp(final String resolvedIp) {
		this.resolvedIp = resolvedIp;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	public int getQueryTime() {
		return queryTime;
	}

	public void setQueryTime(final int queryTime) {
		this.queryTime = queryTime;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(final int ttl) {
		this.ttl = ttl;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(final String recordType) {
		this.recordType = recordType;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(final String answer) {
		this.answer = answer;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public ResultDNS() {
		super();
	}

	public static final Parcelable.Creator<ResultDNS> CREATOR = new Creator<ResultDNS>() {

		@Override
		public ResultDNS createFromParcel(final Parcel x) {
			return new ResultDNS(x);
		}

		@Override
		public ResultDNS[] newArray(final int x) {
			return new ResultDNS[x];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(final String dnsServer) {
		this.dnsServer = dnsServer;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Order and types must match the Parcel constructor: int, two strings, two ints, two
		// strings, int. Swapping a string and an int misreads every later field.
		out.writeInt(id);
		out.writeString(hostname);
		out.writeString(dnsServer);
		out.writeInt(queryTime);
		out.writeInt(ttl);
		out.writeString(recordType);
		out.writeString(answer);
		out.writeInt(errorCode);
	}

	/**
	 * Reads back in writeToParcel's order. hostname, dnsServer, recordType and answer may come
	 * back null.
	 */
	protected ResultDNS(final Parcel x) {
		id = x.readInt();
		hostname = x.readString();
		dnsServer = x.readString();
		queryTime = x.readInt();
		ttl = x.readInt();
		recordType = x.readString();
		answer = x.readString();
		errorCode = x.readInt();
	}
}
