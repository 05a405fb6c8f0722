/*
 * Carries one speed test's summary and its per-server details between the speed screens. The
 * measuring code fills the summary fields and adds one Detail per server to the list, which exists
 * from construction. copyFrom lets another result overwrite the summary while the details already
 * gathered stay. writeToParcel sends the inherited fields, the summary and then the details with
 * writeTypedList, and the Parcel constructor reads back in the same order using Detail.CREATOR.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one speed test over one or more servers. Speeds are in KB/s and times in ms; rank is
 * the server's "beats N%" value, -1 while unknown. It travels between the speed screens as the
 * "test_results" extra, details included.
 */
public class SpeedTestResult extends TimedRecord implements Parcelable {

	/** The tester's public IP. */
	private String ip;

	private String phoneModel;

	private String os;

	/** "wifi", "4g", ... */
	private String accessType;

	private String isp;

	/** The ISP's city. */
	private String city;

	/** The tester's location text. */
	private String address;

	private double latitude;

	private double longitude;

	/** Download speed, the best over the servers. */
	private double speed;

	/** Upload speed, the best over the servers. */
	private double jitter;

	/** Average round-trip time. */
	private double packetLoss;

	/** Average speed of the tester's area, as the server reports it. */
	private int avgArea;

	/** Average speed of the tester's ISP, as the server reports it. */
	private int avgIsp;

	/**
	 * -1 on a new object and after parcelling unless set; 0 is a real "beats 0%" value, so a check
	 * for unknown must test -1.
	 */
	private int rank = -1;

	/**
	 * Starts as an empty list so details can be added at once; setDetails can replace it with
	 * another list or null.
	 */
	private List<Detail> details = new ArrayList<Detail>();

	public SpeedTestResult() {
		super();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(final String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public String getOs() {
		return os;
	}

	public void setOs(final String os) {
		this.os = os;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(final String accessType) {
		this.accessType = accessType;
	}

	public String getIsp() {
		return isp;
	}

	public void setIsp(final String isp) {
		this.isp = isp;
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = city;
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

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(final double speed) {
		this.speed = speed;
	}

	public double getJitter() {
		return jitter;
	}

	public void setJitter(final double jitter) {
		this.jitter = jitter;
	}

	public double getPacketLoss() {
		return packetLoss;
	}

	public void setPacketLoss(final double packetLoss) {
		this.packetLoss = packetLoss;
	}

	public int getAvgArea() {
		return avgArea;
	}

	public void setAvgArea(final int avgArea) {
		this.avgArea = avgArea;
	}

	public int getAvgIsp() {
		return avgIsp;
	}

	public void setAvgIsp(final int avgIsp) {
		this.avgIsp = avgIsp;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(final int rank) {
		this.rank = rank;
	}

	/**
	 * Returns the live list, so adding to it changes this result.
	 */
	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(final List<Detail> details) {
		this.details = details;
	}

	/**
	 * Copies every result-level field of r; the details are left as they are.
	 */
	public void copyFrom(final SpeedTestResult r) {
		// Assigns field by field and leaves details untouched; if r has rank 80 and this result
		// holds two details, afterwards rank is 80 and the two details remain. r must not be null.
		id = r.id;
		name = r.name;
		timestamp = r.timestamp;
		summary = r.summary;
		ip = r.ip;
		phoneModel = r.phoneModel;
		os = r.os;
		accessType = r.accessType;
		isp = r.isp;
		city = r.city;
		address = r.address;
		latitude = r.latitude;
		longitude = r.longitude;
		speed = r.speed;
		jitter = r.jitter;
		packetLoss = r.packetLoss;
		avgArea = r.avgArea;
		avgIsp = r.avgIsp;
		rank = r.rank;
	}

	public static final Parcelable.Creator<SpeedTestResult> CREATOR = new Creator<SpeedTestResult>() {

		@Override
		public SpeedTestResult createFromParcel(final Parcel in) {
			return new SpeedTestResult(in);
		}

		@Override
		public SpeedTestResult[] newArray(final int size) {
			return new SpeedTestResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Inherited fields first, then the summary, then the details list last; the constructor
		// reads the same order.
		out.writeInt(id);
		out.writeString(name);
		out.writeLong(timestamp);
		out.writeString(summary);
		out.writeString(ip);
		out.writeString(phoneModel);
		out.writeString(os);
		out.writeString(accessType);
		out.writeString(isp);
		out.writeString(city);
		out.writeString(address);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(speed);
		out.writeDouble(jitter);
		out.writeDouble(packetLoss);
		out.writeInt(avgArea);
		out.writeInt(avgIsp);
		out.writeInt(rank);
		out.writeTypedList(details);
	}

	protected SpeedTestResult(final Parcel in) {
		id = in.readInt();
		name = in.readString();
		timestamp = in.readLong();
		summary = in.readString();
		ip = in.readString();
		phoneModel = in.readString();
		os = in.readString();
		accessType = in.readString();
		isp = in.readString();
		city = in.readString();
		address = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		speed = in.readDouble();
		jitter = in.readDouble();
		packetLoss = in.readDouble();
		avgArea = in.readInt();
		avgIsp = in.readInt();
		rank = in.readInt();
		// A new ArrayList built from the parcel, or null if a null list was written; it shares
		// nothing with the sender's list.
		details = in.createTypedArrayList(Detail.CREATOR);
	}

	/**
	 * What one server measured: name is the server IP (the key results are merged by), address
	 * its display name, lossRate the ping loss as "N%".
	 */
	public static class Detail implements Parcelable {

		public String name;

		public String address;

		/**
		 * KB/s, the same unit as the result's speed.
		 */
		public double downSpeed;

		public double upSpeed;

		/**
		 * Round-trip time in ms for this server.
		 */
		public double rtt;

		/**
		 * Kept as text such as "5%", not a number, so it must be parsed before any arithmetic.
		 */
		public String lossRate;

		public Detail() {
		}

		/**
		 * Builds each Detail through the empty constructor, reading in the order writeToParcel
		 * writes, as Detail has no Parcel constructor.
		 */
		public static final Parcelable.Creator<Detail> CREATOR = new Creator<Detail>() {

			@Override
			public Detail createFromParcel(final Parcel in) {
				final Detail d = new Detail();
				d.name = in.readString();
				d.address = in.readString();
				d.downSpeed = in.readDouble();
				d.upSpeed = in.readDouble();
				d.rtt = in.readDouble();
				d.lossRate = in.readString();
				return d;
			}

			@Override
			public Detail[] newArray(final int size) {
				return new Detail[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeString(name);
			out.writeString(address);
			out.writeDouble(downSpeed);
			out.writeDouble(upSpeed);
			out.writeDouble(rtt);
			out.writeString(lossRate);
		}
	}
}
