/*
 * Holds the outcome of one DNS lookup against one server: the server's address, location, loss and
 * delay, the CNAME and answer text, and the response time, plus an inherited id. Values are set
 * through setters and copied across processes via writeToParcel and the Parcel constructor, which
 * CREATOR calls.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DNS lookup result. Everything but domain crosses the parcel, so domain is null after
 * unparcelling.
 */
public class ResultDNS extends IdHolder implements Parcelable {

	private String dnsServerIp;

	private String dnsServerLocation;

	/**
	 * Loss, delay and response time are plain ints; no unit or range is enforced here, and a
	 * parcelled copy keeps them exactly.
	 */
	private int dnsServerLoss;

	private int dnsServerDelay;

	private String cname;

	private String answer;

	private int responseTime;

	/**
	 * Not written to the parcel.
	 */
	private String domain;

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public String getDnsServerIp() {
		return dnsServerIp;
	}

	public void setDnsServerIp(final String dnsServerIp) {
		this.dnsServerIp = dnsServerIp;
	}

	public int getDnsServerLoss() {
		return dnsServerLoss;
	}

	public void setDnsServerLoss(final int dnsServerLoss) {
		this.dnsServerLoss = dnsServerLoss;
	}

	public int getDnsServerDelay() {
		return dnsServerDelay;
	}

	public void setDnsServerDelay(final int dnsServerDelay) {
		this.dnsServerDelay = dnsServerDelay;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(final String cname) {
		this.cname = cname;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(final String answer) {
		this.answer = answer;
	}

	public int getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(final int responseTime) {
		this.responseTime = responseTime;
	}

	public ResultDNS() {
		super();
	}

	/**
	 * Must stay public, static and named CREATOR so that Parcel.readParcelable, as used by
	 * MytestResult, can rebuild this type.
	 */
	public static final Parcelable.Creator<ResultDNS> CREATOR = new Creator<ResultDNS>() {

		@Override
		public ResultDNS createFromParcel(final Parcel in) {
			return new ResultDNS(in);
		}

		@Override
		public ResultDNS[] newArray(final int size) {
			return new ResultDNS[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDnsServerLocation() {
		return dnsServerLocation;
	}

	public void setDnsServerLocation(final String dnsServerLocation) {
		this.dnsServerLocation = dnsServerLocation;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Ints and strings alternate in a fixed order; reading one in the wrong place shifts every
		// later value, so keep this and the Parcel constructor in step.
		out.writeInt(id);
		out.writeString(dnsServerIp);
		out.writeString(dnsServerLocation);
		out.writeInt(dnsServerLoss);
		out.writeInt(dnsServerDelay);
		out.writeString(cname);
		out.writeString(answer);
		out.writeInt(responseTime);
	}

	/**
	 * Reads back in writeToParcel's order. dnsServerIp, dnsServerLocation, cname and answer may
	 * come back null.
	 */
	protected ResultDNS(final Parcel in) {
		id = in.readInt();
		dnsServerIp = in.readString();
		dnsServerLocation = in.readString();
		dnsServerLoss = in.readInt();
		dnsServerDelay = in.readInt();
		cname = in.readString();
		answer = in.readString();
		responseTime = in.readInt();
	}
}
