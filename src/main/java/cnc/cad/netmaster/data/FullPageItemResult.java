/*
 * Carries the measurements for one resource fetched during a page load: its URL, method and
 * content type, a start offset, body size, per-phase times, headers, status, server address and a
 * few text tags. Values are filled in through setters after the no-argument constructor, or
 * restored from a Parcel by CREATOR, which calls the Parcel constructor. That constructor reads
 * fields in exactly the order writeToParcel writes them. toString dumps every field declared in
 * this class by reflection for logging.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class FullPageItemResult implements Parcelable {
	private long timestamp;
	private String url;
	private String contentType;
	private String method;
	private int index;
	private double relativeStartTime;
	private int bodySize;
	/**
	 * Total time for the item; nothing here derives it from, or checks it against, the phase times
	 * that follow, so each is set on its own.
	 */
	private int allTime;
	private int dnsTime;
	private int connectTime;
	private int sendTime;
	private int waitTime;
	private int downloadTime;
	private int redirectTime;
	private String requestHeaders;
	private String responseHeaders;
	private String statusCode;
	private String serverIp;
	private String bypassReason;
	private String signal;
	private String errorFrom;
	private String maaHost;
	
	
	/**
	 * Android finds this by reflection through the name CREATOR, so it must stay public, static
	 * and named exactly this; newArray only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<FullPageItemResult> CREATOR = new Creator<FullPageItemResult>() {
		
		@Override
		public FullPageItemResult createFromParcel(final Parcel in) {
			return new FullPageItemResult(in);
		}
		
		@Override
		public FullPageItemResult[] newArray(final int size) {
			return new FullPageItemResult[size];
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
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(final String method) {
		this.method = method;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(final int index) {
		this.index = index;
	}
	
	public double getRelativeStartTime() {
		return relativeStartTime;
	}
	
	public void setRelativeStartTime(final double relativeStartTime) {
		this.relativeStartTime = relativeStartTime;
	}
	
	public int getBodySize() {
		return bodySize;
	}
	
	public void setBodySize(final int bodySize) {
		this.bodySize = bodySize;
	}
	
	public int getAllTime() {
		return allTime;
	}
	
	public void setAllTime(final int allTime) {
		this.allTime = allTime;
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
	
	public int getDownloadTime() {
		return downloadTime;
	}
	
	public void setDownloadTime(final int downloadTime) {
		this.downloadTime = downloadTime;
	}
	
	public int getRedirectTime() {
		return redirectTime;
	}
	
	public void setRedirectTime(final int redirectTime) {
		this.redirectTime = redirectTime;
	}
	
	public String getRequestHeaders() {
		return requestHeaders;
	}
	
	public void setRequestHeaders(final String requestHeaders) {
		this.requestHeaders = requestHeaders;
	}
	
	public String getResponseHeaders() {
		return responseHeaders;
	}
	
	public void setResponseHeaders(final String responseHeaders) {
		this.responseHeaders = responseHeaders;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(final String statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getServerIp() {
		return serverIp;
	}
	
	public void setServerIp(final String serverIp) {
		this.serverIp = serverIp;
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
		// guaranteed order, so the output's field order can vary and should not be parsed.
		final Field[] fields = this.getClass().getDeclaredFields();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {			
			// If get throws, the name and colon are already appended, so that entry ends without
			// the " || " separator and runs into the next one.
			try {
				sb.append(fields[i].getName() + ":");
				// Because the caller is this class, reading its private fields needs no
				// setAccessible call. A null value prints as the word null, so a missing url gives
				// "url:null || ".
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
		// Zero says the parcelled data holds no file descriptors; every field is a primitive or a
		// string.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	
		// Write order is the parcel format: the Parcel constructor reads the same 22 fields in
		// this same sequence, so a field added, removed or moved must change both places together.
		out.writeLong(timestamp);
		out.writeString(url);
		out.writeString(contentType);
		out.writeString(method);
		out.writeInt(index);
		// relativeStartTime is the only double; it must be read back with readDouble, not readInt.
		out.writeDouble(relativeStartTime);
		out.writeInt(bodySize);
		out.writeInt(allTime);
		out.writeInt(dnsTime);
		out.writeInt(connectTime);
		out.writeInt(sendTime);
		out.writeInt(waitTime);
		out.writeInt(downloadTime);
		out.writeInt(redirectTime);
		out.writeString(requestHeaders);
		out.writeString(responseHeaders); 
		out.writeString(statusCode);
		out.writeString(serverIp);
		out.writeString(bypassReason);
		out.writeString(signal);
		out.writeString(errorFrom);
		out.writeString(maaHost);
	}
	
	/**
	 * Leaves strings null and numbers zero until the setters fill them in.
	 */
	public FullPageItemResult() {
		
	}
	
	/**
	 * Called only through CREATOR here. Strings written as null come back as null, so getters such
	 * as getUrl may return null on a restored item.
	 */
	protected FullPageItemResult(final Parcel in) {
		timestamp = in.readLong();
		url = in.readString();
		contentType = in.readString();
		method = in.readString();
		index = in.readInt();
		relativeStartTime = in.readDouble();
		bodySize = in.readInt();
		allTime = in.readInt();
		dnsTime = in.readInt();
		connectTime = in.readInt();
		sendTime = in.readInt();
		waitTime = in.readInt();
		downloadTime = in.readInt();
		redirectTime = in.readInt();
		requestHeaders = in.readString();
		responseHeaders = in.readString();
		statusCode = in.readString();
		serverIp = in.readString();
		bypassReason = in.readString();
		signal = in.readString();
		errorFrom = in.readString();
		maaHost = in.readString();
	}
}
