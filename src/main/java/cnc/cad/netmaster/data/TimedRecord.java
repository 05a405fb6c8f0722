/*
 * Shared base for the test records: it holds the id, owner, time and test id, which subclasses
 * parcel and copy directly through the protected fields. getTestId and setTestId read and write
 * summary, so summary and the test id are one value.
 */
package cnc.cad.netmaster.data;

/**
 * Base of every test record. name is the user id or session key the record belongs to, summary
 * the test id that footprints and history look it up by, timestamp the test time in ms.
 */
public class TimedRecord implements Cloneable {

	/**
	 * Record id as an int, separate from the string test id kept in summary.
	 */
	protected int id;

	protected String name;

	protected long timestamp;

	protected String summary;

	public TimedRecord() {
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public String getTestId() {
		return summary;
	}

	public void setTestId(final String testId) {
		this.summary = testId;
	}
}
