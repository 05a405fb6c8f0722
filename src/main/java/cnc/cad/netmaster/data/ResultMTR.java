/*
 * Summarizes a route trace to a target: task id, domain, target IP, a list of per-hop Hop records,
 * a hop count, and average and maximum latency. hopCount is stored separately, and nothing here
 * keeps it equal to hops.size(). Only the id and the summary numbers survive parcelling, so code
 * that needs hops must read them from the object that was built. Hop is a plain static class with
 * its own int latencies, a loss value and an IP that starts as an empty string.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ResultMTR extends IdHolder implements Parcelable {

	private String taskId;

	private String domain;

	private String targetIp;

	private List<Hop> hops;

	/**
	 * Independent of hops: setHops does not update it, and a parcelled copy has this count but
	 * null hops.
	 */
	private int hopCount;

	/**
	 * Latencies here are floats while a hop's are ints, so a value copied from a hop loses
	 * nothing, but one copied back to a hop is truncated.
	 */
	private float avgLatency;

	private float maxLatency;

	public int getHopCount() {
		return hopCount;
	}

	public void setHopCount(final int hopCount) {
		this.hopCount = hopCount;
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

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(final String taskId) {
		this.taskId = taskId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public String getTargetIp() {
		return targetIp;
	}

	public void setTargetIp(final String targetIp) {
		this.targetIp = targetIp;
	}

	public ResultMTR() {
		super();
	}

	public static final Parcelable.Creator<ResultMTR> CREATOR = new Creator<ResultMTR>() {

		@Override
		public ResultMTR createFromParcel(final Parcel in) {
			return new ResultMTR(in);
		}

		@Override
		public ResultMTR[] newArray(final int size) {
			return new ResultMTR[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// Only the id and the summary numbers are parcelled; taskId, domain, targetIp and hops are not.
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeInt(hopCount);
		out.writeFloat(avgLatency);
		out.writeFloat(maxLatency);
	}

	/**
	 * taskId, domain, targetIp and hops are not read, so they are null on an unparcelled copy.
	 */
	protected ResultMTR(final Parcel in) {
		// Reads two ints and two floats in the order writeToParcel writes them; swapping an int
		// and a float position would misread the bits without any error.
		id = in.readInt();
		hopCount = in.readInt();
		avgLatency = in.readFloat();
		maxLatency = in.readFloat();
	}

	/**
	 * Implements neither Parcelable nor Serializable, and needs no outer ResultMTR instance to be
	 * created.
	 */
	public static class Hop {

		private int hopIndex;

		private int avgLatency;

		private int minLatency;

		private int maxLatency;
		/**
		 * loss is an int like the latencies; no range is checked.
		 */
		private int loss;

		private String ip = "";

		public int getHopIndex() {
			return hopIndex;
		}

		public void setHopIndex(final int hopIndex) {
			this.hopIndex = hopIndex;
		}

		public int getAvgLatency() {
			return avgLatency;
		}

		public void setAvgLatency(final int avgLatency) {
			this.avgLatency = avgLatency;
		}

		public int getMinLatency() {
			return minLatency;
		}

		public void setMinLatency(final int minLatency) {
			this.minLatency = minLatency;
		}

		public int getMaxLatency() {
			return maxLatency;
		}

		public void setMaxLatency(final int maxLatency) {
			this.maxLatency = maxLatency;
		}

		public int getLoss() {
			return loss;
		}

		public void setLoss(final int loss) {
			this.loss = loss;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(final String ip) {
			this.ip = ip;
		}
	}

}
