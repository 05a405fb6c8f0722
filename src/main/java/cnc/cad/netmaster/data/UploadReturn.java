/*
 * Plain holder that the upload reply is copied into; unset ints stay 0 and the message stays null.
 */
package cnc.cad.netmaster.data;

/**
 * Reply of the speed upload: uploadSpeed holds the area average (avgArea), downloadSpeed the ISP
 * average (avgIsp), progress the rank in percent (rate) and message the share URL.
 */
public class UploadReturn {

	public int uploadSpeed;

	public int downloadSpeed;

	public int progress;

	public String message;

	public UploadReturn() {
	}
}
