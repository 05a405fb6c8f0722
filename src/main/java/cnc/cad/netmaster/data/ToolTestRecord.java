/*
 * Carries one tool run for the history: the tool, the tested URL, the raw output, a short label
 * and a finished flag, on top of the summary and timestamp inherited from TimedRecord.
 */
package cnc.cad.netmaster.data;

import cnc.cad.netmaster.utils.CommonUtils;

/**
 * One ping, dig or traceroute run. A new record gets its test id and time at once, as the
 * footprint and history need both; records read back from the database overwrite them.
 */
public class ToolTestRecord extends TimedRecord {

	/** "ping", "dig" or "traceroute". */
	private String target;

	/** The tested URL. */
	private String result;

	/** The tool's raw output. */
	private String output;

	/** Short result text shown in the history. */
	private String label;

	/**
	 * Starts false; only setFinished changes it.
	 */
	private boolean finished;

	public ToolTestRecord() {
		super();
		// The inherited summary field holds the generated id, so every new record has a distinct
		// one before it is saved.
		summary = CommonUtils.generateUuid();
		// Wall-clock milliseconds since the epoch, taken at construction rather than when the run
		// ends.
		timestamp = System.currentTimeMillis();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(final String target) {
		this.target = target;
	}

	public String getResult() {
		return result;
	}

	public void setResult(final String result) {
		this.result = result;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(final String output) {
		this.output = output;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(final boolean finished) {
		this.finished = finished;
	}
}
