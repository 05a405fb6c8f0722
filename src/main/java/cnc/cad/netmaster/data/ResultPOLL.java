/*
 * Holds the website-poll part of a my test as a status plus a list of per-URL items, and moves
 * both through a Parcel. The outer writeToParcel writes the inherited id and then the item list
 * with writeTypedList. The Parcel constructor reads them back in that order using
 * PoolItem.CREATOR, so PoolItem's own write and read sequences must match field for field. A null
 * list is written as a null marker and comes back as null, while an empty list comes back as an
 * empty ArrayList.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Result of the website (HTTP poll) part of a my test: the status and the probed items. The item
 * with id "-1" is the summary item for the task's own URL.
 */
public class ResultPOLL extends IdHolder implements Parcelable {

	/**
	 * Null until setPoolItems is called; the list is stored as given, not copied.
	 */
	private List<PoolItem> poolItems;

	public ResultPOLL() {
		super();
	}

	/**
	 * Returns the stored list itself, so changes made through it change this result.
	 */
	public List<PoolItem> getPoolItems() {
		return poolItems;
	}

	public void setPoolItems(final List<PoolItem> poolItems) {
		this.poolItems = poolItems;
	}

	/**
	 * Rebuilds a result through the protected Parcel constructor, which also rebuilds every item.
	 */
	public static final Parcelable.Creator<ResultPOLL> CREATOR = new Creator<ResultPOLL>() {

		@Override
		public ResultPOLL createFromParcel(final Parcel in) {
			return new ResultPOLL(in);
		}

		@Override
		public ResultPOLL[] newArray(final int size) {
			return new ResultPOLL[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Status first and list second: the constructor reads an int before the list, so this
		// order is fixed.
		out.writeInt(id);
		out.writeTypedList(poolItems);
	}

	protected ResultPOLL(final Parcel in) {
		// Writes the protected IdHolder field directly, as the superclass has no Parcel
		// constructor.
		id = in.readInt();
		// Builds a fresh ArrayList of items, or null if a null list was written.
		poolItems = in.createTypedArrayList(PoolItem.CREATOR);
	}

	/**
	 * One probed URL. Times are in ms, loss in percent, rate in KB/s, fileSize in bytes; header
	 * holds the response headers in Base64, responseCode the HTTP status and status the item's
	 * status code (0 ok).
	 */
	public static class PoolItem implements Parcelable {

		/**
		 * Kept as a string, so the summary item carries the text "-1", not a number.
		 */
		private String id;

		private String url;

		private String domain;

		private String siteName;

		private String ip;

		private String destIp;

		private int loss;

		private int delay;

		private int dnsTime;

		private int connectTime;

		private int responseTime;

		private int redirectTime;

		private int downloadTime;

		/**
		 * Stored as given; nothing here sums it from the dns, connect, response, redirect and
		 * download times.
		 */
		private int allTime;

		private int fileSize;

		/**
		 * The only fractional value of an item, hence the writeDouble and readDouble pair in the
		 * Parcel code.
		 */
		private double rate;

		private String header;

		private int tryTimes;

		private int responseCode;

		/**
		 * Status of this one item, separate from the outer ResultPOLL status held in IdHolder.id;
		 * an item can fail while the part is ok, or the other way round.
		 */
		private int status;

		public PoolItem() {
		}

		public String getId() {
			return id;
		}

		public void setId(final String id) {
			this.id = id;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(final String url) {
			this.url = url;
		}

		public String getDomain() {
			return domain;
		}

		public void setDomain(final String domain) {
			this.domain = domain;
		}

		public String getSiteName() {
			return siteName;
		}

		public void setSiteName(final String siteName) {
			this.siteName = siteName;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(final String ip) {
			this.ip = ip;
		}

		public String getDestIp() {
			return destIp;
		}

		public void setDestIp(final String destIp) {
			this.destIp = destIp;
		}

		public int getLoss() {
			return loss;
		}

		public void setLoss(final int loss) {
			this.loss = loss;
		}

		public int getDelay() {
			return delay;
		}

		public void setDelay(final int delay) {
			this.delay = delay;
		}

		public int getDnsTime() {
			return dnsTime;
		}

		public void setDnsTime(final int dnsTime) {
			this.dnsTime = dnsTime;
		}

		public int getConnectTime() {
			return connectTime;
		}

		public void setConnectTime(final int connectTime) {
			this.connectTime = connectTime;
		}

		public int getResponseTime() {
			return responseTime;
		}

		public void setResponseTime(final int responseTime) {
			this.responseTime = responseTime;
		}

		public int getRedirectTime() {
			return redirectTime;
		}

		public void setRedirectTime(final int redirectTime) {
			this.redirectTime = redirectTime;
		}

		public int getDownloadTime() {
			return downloadTime;
		}

		public void setDownloadTime(final int downloadTime) {
			this.downloadTime = downloadTime;
		}

		public int getAllTime() {
			return allTime;
		}

		public void setAllTime(final int allTime) {
			this.allTime = allTime;
		}

		public int getFileSize() {
			return fileSize;
		}

		public void setFileSize(final int fileSize) {
			this.fileSize = fileSize;
		}

		public double getRate() {
			return rate;
		}

		public void setRate(final double rate) {
			this.rate = rate;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(final String header) {
			this.header = header;
		}

		public int getTryTimes() {
			return tryTimes;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(final int responseCode) {
			this.responseCode = responseCode;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(final int status) {
			this.status = status;
		}

		/**
		 * ResultPOLL's Parcel constructor uses this through createTypedArrayList to rebuild each
		 * item in list order.
		 */
		public static final Parcelable.Creator<PoolItem> CREATOR = new Creator<PoolItem>() {

			@Override
			public PoolItem createFromParcel(final Parcel in) {
				return new PoolItem(in);
			}

			@Override
			public PoolItem[] newArray(final int size) {
				return new PoolItem[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Twenty values: six strings, nine ints, the rate double, the header string, then three
		 * ints; the constructor below reads this exact sequence.
		 */
		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeString(id);
			out.writeString(url);
			out.writeString(domain);
			out.writeString(siteName);
			out.writeString(ip);
			out.writeString(destIp);
			out.writeInt(loss);
			out.writeInt(delay);
			out.writeInt(dnsTime);
			out.writeInt(connectTime);
			out.writeInt(responseTime);
			out.writeInt(redirectTime);
			out.writeInt(downloadTime);
			out.writeInt(allTime);
			out.writeInt(fileSize);
			out.writeDouble(rate);
			out.writeString(header);
			out.writeInt(tryTimes);
			out.writeInt(responseCode);
			out.writeInt(status);
		}

		/**
		 * Mirror of writeToParcel; a type or position that differs shifts every later field, for
		 * example reading rate as an int would misplace header and all after it.
		 */
		protected PoolItem(final Parcel in) {
			id = in.readString();
			url = in.readString();
			domain = in.readString();
			siteName = in.readString();
			ip = in.readString();
			destIp = in.readString();
			loss = in.readInt();
			delay = in.readInt();
			dnsTime = in.readInt();
			connectTime = in.readInt();
			responseTime = in.readInt();
			redirectTime = in.readInt();
			downloadTime = in.readInt();
			allTime = in.readInt();
			fileSize = in.readInt();
			rate = in.readDouble();
			header = in.readString();
			tryTimes = in.readInt();
			responseCode = in.readInt();
			status = in.readInt();
		}
	}
}
