/*
 * Records one full-page load test: the page URL and load time, a linked single-file result, phase
 * and load time maps, a screenshot path, header maps and the list of per-resource
 * FullPageItemResult entries, with id, name, timestamp and summary inherited from TimedRecord.
 * setFileResult copies the file result's timestamp, name and test id into the inherited fields,
 * but the five-argument constructor stores the file result without doing so. writeToParcel and
 * CREATOR must agree field for field, and items travel as a typed list through
 * FullPageItemResult.CREATOR. clone and copy both go through super.clone.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Result of one full-page load test, with its per-resource items. Parcelling covers only some
 * fields: sizeStatistics and requests are never written, so they are null on any unparcelled copy.
 */
public class FullPageloadTestResult extends TimedRecord implements Parcelable, Cloneable {
	
	private String sessionId;
	private SingleFileTestResult fileResult;
	private Map<String, Long> phaseTimes;
	private Map<String, Long> loadTimes;
	private String screenshotPath;
	private List<Map<String, String>> headers;
	private String pageUrl;
	/** Time the page took to load, in ms. */
	private int pageLoadTime;

	private List<FullPageItemResult> items;
	/** Max, Avg and Min of the bytes the page load received. */
	private Map<String, Long> sizeStatistics;
	private Map<String, WebResourceRequest> requests;
	
	
	public static final String[] TIMING_KEYS = {"TIME",  "VIA_PROXY", "METHOD",  "URL", "CONTENT_TYPE", "RETURN_CODE", "DNS", "CONNECT", "SEND", "WAITING", "RECEVING", "PROCESS", "BLOCK", "FETCHING", "ORIGINAL", "OPTIMIZED", "Expires", "Last-Modified", "APP_NAME", "DEST_HOST", "BYPASS_REASON", "NEW_FETCHING_TIME", "WSP", "SIGNAL", "X_ERROR_FROM", "MAA_HOST", "NETWORK_TYPE", "POST_LENGTH", "ACTION_EVENT_BYPASS", "ACTION_EVENT_PROXY", "GENERIC_DOMAIN_PREFIX"};
	
	/**
	 * Builds the object with the no-argument constructor and assigns fields directly instead of
	 * going through a Parcel constructor, so setFileResult's side effects do not run on restore.
	 */
	public static final Parcelable.Creator<FullPageloadTestResult> CREATOR = new Creator<FullPageloadTestResult>() {

		@Override
		public FullPageloadTestResult createFromParcel(final Parcel in) {
			// Reads must mirror writeToParcel's order: id, name, timestamp, summary, fileResult,
			// the two maps, screenshotPath, headers, pageUrl, items, sessionId, pageLoadTime.
			final FullPageloadTestResult result = new FullPageloadTestResult();
			result.id = in.readInt();
			result.name = in.readString();
			result.timestamp = in.readLong();
			result.summary = in.readString();
			// Paired with writeParcelable(fileResult, PARCELABLE_WRITE_RETURN_VALUE). A null
			// fileResult is written as a null marker and read back as null.
			result.fileResult = in.readParcelable(SingleFileTestResult.class.getClassLoader());
			// The loader argument only matters for custom Parcelable values; these maps hold
			// String keys and Long values, which Parcel stores by built-in type tags. A null map
			// was written as a null marker and comes back null.
			result.phaseTimes = in.readHashMap(Map.class.getClassLoader());
			result.loadTimes = in.readHashMap(Map.class.getClassLoader());
			result.screenshotPath = in.readString();
			result.headers = in.readArrayList(Map.class.getClassLoader());
			result.pageUrl = in.readString();
			// Pairs with writeTypedList; a null items list is written as a negative count and
			// comes back as null, not as an empty list.
			result.items = in.createTypedArrayList(FullPageItemResult.CREATOR);
			result.sessionId = in.readString();
			result.pageLoadTime = in.readInt();
			return result;
		}

		@Override
		public FullPageloadTestResult[] newArray(final int size) {
			return new FullPageloadTestResult[size];
		}
	};

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy, so a failed super.clone yields null here instead of throwing
		// CloneNotSupportedException.
		return this.copy();
	}
	
	public FullPageloadTestResult() {
		super();
	}

	/**
	 * Assigns fileResult directly, so unlike setFileResult it leaves timestamp, name and summary
	 * at TimedRecord's defaults.
	 */
	public FullPageloadTestResult(final int id, final SingleFileTestResult fileResult,
			final Map<String, Long> phaseTimes, final Map<String, Long> loadTimes,
			final String screenshotPath) {
		super();
		this.id = id;
		this.fileResult = fileResult;
		this.phaseTimes = phaseTimes;
		this.loadTimes = loadTimes;
		this.screenshotPath = screenshotPath;
	}

	public Map<String, WebResourceRequest> getRequests() {
		return requests;
	}

	public void setRequests(Map<String, WebResourceRequest> requests) {
		this.requests = requests;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(final int id) {
		this.id = id;
	}

	public SingleFileTestResult getFileResult() {
		return fileResult;
	}

	public int getPageLoadTime() {
		return pageLoadTime;
	}

	public void setPageLoadTime(int pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}

	/**
	 * Also overwrites timestamp, name and summary from the file result, and summary takes its test
	 * id. A null argument throws NullPointerException before fileResult is assigned.
	 */
	public void setFileResult(final SingleFileTestResult fileResult) {
		timestamp = fileResult.getTimestamp();
		name = fileResult.getName();
		summary = fileResult.getTestId();
		this.fileResult = fileResult;
	}

	public Map<String, Long> getPhaseTimes() {
		return phaseTimes;
	}

	public void setPhaseTimes(final Map<String, Long> phaseTimes) {
		this.phaseTimes = phaseTimes;
	}

	public Map<String, Long> getLoadTimes() {
		return loadTimes;
	}

	public void setLoadTimes(final Map<String, Long> loadTimes) {
		this.loadTimes = loadTimes;
	}

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(final String screenshotPath) {
		this.screenshotPath = screenshotPath;
	}

	public List<Map<String, String>> getHeaders() {
		return headers;
	}

	public void setHeaders(final List<Map<String, String>> headers) {
		this.headers = headers;
	}

	public String getPageUrl() {
		return pageUrl;
	}
	
	public void setPageUrl(final String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public List<FullPageItemResult> getItems() {
		return items;
	}

	public void setItems(final List<FullPageItemResult> items) {
		this.items = items;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		
		// Only fields declared in this class are listed, including the static TIMING_KEYS and
		// CREATOR; inherited id, name, timestamp and summary do not appear. TIMING_KEYS prints as
		// an array reference, not its contents, and maps and lists print through their own
		// toString.
		final Field[] fields = this.getClass().getDeclaredFields();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			
			try {
				sb.append(fields[i].getName() + ":");
				if (fields[i].get(this) == null)
					sb.append("null" + " || ");
				else {
					sb.append(fields[i].get(this).toString() + " || ");
				}
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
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
		// Inherited TimedRecord fields go first, then this class's own. items go through
		// writeTypedList, which writes each element's fields without a class name, so the reader
		// must be given FullPageItemResult.CREATOR.
		out.writeInt(id);
		out.writeString(name);
		out.writeLong(timestamp);
		out.writeString(summary);
		// The flag is passed on to fileResult's own writeToParcel.
		out.writeParcelable(fileResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		out.writeMap(phaseTimes);
		out.writeMap(loadTimes);
		out.writeString(screenshotPath);
		// headers is written as a generic list whose elements are maps, each tagged by type; it is
		// read back with readArrayList into a new list.
		out.writeList(headers);
		out.writeString(pageUrl);
		out.writeTypedList(items);
		out.writeString(sessionId);
		out.writeInt(pageLoadTime);
	}


	public Map<String, Long> getSizeStatistics() {
		return sizeStatistics;
	}

	public void setSizeStatistics(Map<String, Long> sizeStatistics) {
		this.sizeStatistics = sizeStatistics;
	}

	public FullPageloadTestResult copy() {
		
		FullPageloadTestResult fr = null;
		try {
			// If this throws CloneNotSupportedException, the trace is printed and copy returns
			// null, so callers must handle null.
			fr = (FullPageloadTestResult) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
    	
    	
    	return fr;
	}
	

}
