package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * MTR run summary with optional per-hop detail. Only the parcelled numbers survive a parcel round
 * trip.
 */
public class ResultMTR extends IdHolder implements Parcelable {

	private String target;

	private String ip;

	private String location;

	private List<Hop> hops;

	private int packetCount;

	/**
	 * Latencies here are floats while Hop.latency is an int, so a value copied from a hop loses
	 * nothing, but one copied back to a hop is truncated.
	 */
	private float avgLatency;

	private float maxLatency;

	public int getPacketCount() {
		return packetCount;
	}

	public void setPacketCount(final int packetCount) {
		this.packetCount = packetCount;
	}

	public float getAvgLatency() {
		return avgLatency;
	}

	public void setAvgLatency(final float avgLatency) {
		this.avgLatency = avgLatency;
	}

	public float getMaxLatency() {
		return maxLatency;
	}

	public void setMaxLatency(final float maxLatency) {
		this.maxLatency = maxLatency;
	}

	public List<Hop> getHops() {
		return hops;
	}

	public void setHops(final List<Hop> hops) {
		this.hops = hops;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(final String target) {
		this.target = target;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}

	public ResultMTR() {
		super();
	}

	public static final Parcelable.Creator<ResultMTR> CREATOR = new Creator<ResultMTR>() {

		@Override
		public ResultMTR createFromParcel(final Parcel x) {
			return new ResultMTR(x);
		}

		@Override
		public ResultMTR[] newArray(final int x) {
			return new ResultMTR[x];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// Only the id and the summary numbers are parcelled; target, ip, location and hops are not.
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeInt(packetCount);
		out.writeFloat(avgLatency);
		out.writeFloat(maxLatency);
	}

	/**
	 * target, ip, location and hops are not read, so they are null on an unparcelled copy.
	 */
	protected ResultMTR(final Parcel x) {
		id = x.readInt();
		packetCount = x.readInt();
		avgLatency = x.readFloat();
		maxLatency = x.readFloat();
	}

	/**
	 * Hop implements neither Parcelable nor Serializable, so a hop list cannot be passed to
	 * writeTypedList or writeSerializable as is.
	 */
	public static class Hop {

		private int hopIndex;

		private int sent;

		private int received;

		/**
		 * lost is stored as given. Nothing here keeps it equal to sent minus received, so sent 10
		 * and received 8 do not set lost to 2.
		 */
		private int lost;
		private int latency;

		/**
		 * ip starts as "" while the numeric fields start at 0.
		 */
		private String ip = "";

		public int getHopIndex() {
			return hopIndex;
		}

		public void setHopIndex(final int hopIndex) {
			this.hopIndex = hopIndex;
		}

		public int getSent() {
			return sent;
		}

		public void setSent(final int sent) {
			this.sent = sent;
		}

		public int getReceived() {
			return received;
		}

		public void setReceived(final int received) {
			this.received = received;
		}

		public int getLost() {
			return lost;
		}

		public void setLost(final int lost) {
			this.lost = lost;
		}

		public int getLatency() {
			return latency;
		}

		public void setLatency(final int latency) {
			this.latency = latency;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(final String ip) {
			this.ip = ip;
		}
	}

}
