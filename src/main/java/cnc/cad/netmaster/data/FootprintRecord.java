/*
 * Holds one footprint timeline row as plain fields. The five-argument constructor fills every
 * field at once, while the empty constructor plus setters serve code that builds a row step by
 * step. userId and timestamp have setters but no getters here, so outside code reads only the
 * type, content and test id.
 */
package cnc.cad.netmaster.data;

/**
 * One timeline row of t_footprint: the report type (1 speed test, 2 single file, 3 full page, 4
 * ping, 5 dig, 6 traceroute, 7 PK, 8 my test), the JSON content shown in the row, and the test id
 * its report is opened by.
 */
public class FootprintRecord {

	private int reportType;

	private String content;

	private String userId;

	private long timestamp;

	/**
	 * Test id that opens the report; it matches the summary a TimedRecord exposes through
	 * getTestId.
	 */
	private String testId;

	public FootprintRecord() {
	}

	public FootprintRecord(final int reportType, final String content, final String userId,
			final long timestamp, final String testId) {
		this.reportType = reportType;
		this.content = content;
		this.userId = userId;
		this.timestamp = timestamp;
		this.testId = testId;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(final int reportType) {
		this.reportType = reportType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(final String testId) {
		this.testId = testId;
	}
}
