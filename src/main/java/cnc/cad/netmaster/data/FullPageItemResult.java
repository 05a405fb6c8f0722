package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * Timing and header record for one fetched resource. It crosses process boundaries only as the
 * flat field sequence in writeToParcel, which the Parcel constructor reads back in the same order.
 */
public class FullPageItemResult implements Parcelable {
	private long timestamp;
	private String url;
	private String method;
	private String contentType;
	private int returnCode;
	private double fetchTime;
	private int dnsTime;
	private int connectTime;
	private int sendTime;
	private int waitTime;
	private int receiveTime;
	private int processTime;
	private int blockTime;
	private int optimizedTime;
	private String expires;
	private String lastModified;
	private String appName;
	private String destHost;
	private String bypassReason;
	private String signal;
	private String errorFrom;
	private String maaHost;
	
	
	public static final Parcelable.Creator<FullPageItemResult> CREATOR = new Creator<FullPageItemResult>() {
		
		@Override
		public FullPageItemResult createFromParcel(final Parcel x) {
			return new FullPageItemResult(x);
		}
		
		@Override
		public FullPageItemResult[] newArray(final int x) {
			return new FullPageItemResult[x];
		}
	};
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(final String url) {
		this.url = url;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(final String method) {
		this.method = method;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}
	
	public int getReturnCode() {
		return returnCode;
	}
	
	public void setReturnCode(final int returnCode) {
		this.returnCode = returnCode;
	}
	
	public double getFetchTime() {
		return fetchTime;
	}
	
	public void setFetchTime(final double fetchTime) {
		this.fetchTime = fetchTime;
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
	
	public int getSendTime() {
		return sendTime;
	}
	
	public void setSendTime(final int sendTime) {
		this.sendTime = sendTime;
	}
	
	public int getWaitTime() {
		return waitTime;
	}
	
	public void setWaitTime(final int waitTime) {
		this.waitTime = waitTime;
	}
	
	public int getReceiveTime() {
		return receiveTime;
	}
	
	public void setReceiveTime(final int receiveTime) {
		this.receiveTime = receiveTime;
	}
	
	public int getProcessTime() {
		return processTime;
	}
	
	public void setProcessTime(final int processTime) {
		this.processTime = processTime;
	}
	
	public int getBlockTime() {
		return blockTime;
	}
	
	public void setBlockTime(final int blockTime) {
		this.blockTime = blockTime;
	}
	
	public int getOptimizedTime() {
		return optimizedTime;
	}
	
	public void setOptimizedTime(final int optimizedTime) {
		this.optimizedTime = optimizedTime;
	}
	
	public String getExpires() {
		return expires;
	}
	
	public void setExpires(final String expires) {
		this.expires = expires;
	}
	
	public String getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(final String lastModified) {
		this.lastModified = lastModified;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(final String appName) {
		this.appName = appName;
	}
	
	public String getDestHost() {
		return destHost;
	}
	
	public void setDestHost(final String destHost) {
		this.destHost = destHost;
	}
	
	public String getBypassReason() {
		return bypassReason;
	}
	
	public void setBypassReason(final String bypassReason) {
		this.bypassReason = bypassReason;
	}
	
	public String getSignal() {
		return signal;
	}
	
	public void setSignal(final String signal) {
		this.signal = signal;
	}
	
	public String getErrorFrom() {
		return errorFrom;
	}
	
	public void setErrorFrom(final String errorFrom) {
		this.errorFrom = errorFrom;
	}
	
	public String getMaaHost() {
		return maaHost;
	}
	
	public void setMaaHost(final String maaHost) {
		this.maaHost = maaHost;
	}
	
	@Override
	public String toString() {
		// getDeclaredFields returns only this class's fields, including the static CREATOR, in no
		// guaranteed order. Reflection needs no setAccessible here because the private fields
		// belong to the calling class.
		final Field[] fields = this.getClass().getDeclaredFields();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {			
			// Exceptions are caught per field, so a field that fails to read leaves just "name:"
			// in the output and the loop goes on.
			try {
				sb.append(fields[i].getName() + ":");
				if(fields[i].get(this) == null)sb.append("null" + " || "); 
				else{
					sb.append(fields[i].get(this).toString() + " || ");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	
		// Write order and types must match the Parcel constructor exactly. A new field goes into
		// both at the same position, or every later field is read from the wrong bytes.
		out.writeLong(timestamp);
		out.writeString(url);
		out.writeString(method);
		out.writeString(contentType);
		out.writeInt(returnCode);
		// fetchTime is the only double; it must be read back with readDouble, not readInt.
		out.writeDouble(fetchTime);
		out.writeInt(dnsTime);
		out.writeInt(connectTime);
		out.writeInt(sendTime);
		out.writeInt(waitTime);
		out.writeInt(receiveTime);
		out.writeInt(processTime);
		out.writeInt(blockTime);
		out.writeInt(optimizedTime);
		out.writeString(expires);
		out.writeString(lastModified); 
		out.writeString(appName);
		out.writeString(destHost);
		out.writeString(bypassReason);
		out.writeString(signal);
		out.writeString(errorFrom);
		out.writeString(maaHost);
	}
	
	/**
	 * Leaves every String null and every number 0 until the setters run.
	 */
	public FullPageItemResult() {
		
	}
	
	/**
	 * Reads in the order writeToParcel writes. Nulls written by writeString come back as null.
	 */
	protected FullPageItemResult(final Parcel x) {
		timestamp = x.readLong();
		url = x.readString();
		method = x.readString();
		contentType = x.readString();
		returnCode = x.readInt();
		fetchTime = x.readDouble();
		dnsTime = x.readInt();
		connectTime = x.readInt();
		sendTime = x.readInt();
		waitTime = x.readInt();
		receiveTime = x.readInt();
		processTime = x.readInt();
		blockTime = x.readInt();
		optimizedTime = x.readInt();
		expires = x.readString();
		lastModified = x.readString();
		appName = x.readString();
		destHost = x.readString();
		bypassReason = x.readString();
		signal = x.readString();
		errorFrom = x.readString();
		maaHost = x.readString();
	}
}
