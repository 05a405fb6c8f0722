/*
 * Stores CDN hit and miss counts with the inherited id and sends all three ints through a Parcel.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultCDN extends IdHolder implements Parcelable {
	
	private int hitCount;
	private int missCount;
	
	
	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public int getMissCount() {
		return missCount;
	}

	public void setMissCount(int missCount) {
		this.missCount = missCount;
	}
	
	public ResultCDN() {
		super();
	}
	
	public static final Parcelable.Creator<ResultCDN> CREATOR = new Creator<ResultCDN>() {

		@Override
		public ResultCDN createFromParcel(final Parcel in) {
			return new ResultCDN(in);
		}
		@Override
		public ResultCDN[] newArray(final int size) {
			return new ResultCDN[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The order id, hitCount, missCount is the format; the Parcel constructor reads the same
		// three ints back, so a new field must go in the same place in both.
		out.writeInt(id);
		out.writeInt(hitCount);
		out.writeInt(missCount);
	}

	protected ResultCDN(final Parcel in) {
		id = in.readInt();
		hitCount = in.readInt();
		missCount = in.readInt();
	}

}
