/*
 * Plain PK result built on TimedRecord, so besides its own fields it carries the inherited id,
 * owner name, timestamp and test id. The competitor fields describe the server's match and
 * ownerSpeed the owner's own result, set one by one through setters. ownerLocation has a setter
 * but no getter in this class.
 */
package cnc.cad.netmaster.data;

/**
 * Result of one speed PK: the competitor the server matched and the owner's own speed. name holds
 * the owner's user id and timestamp the PK time.
 */
public class LocationRecord extends TimedRecord {

	/**
	 * Id of the matched competitor as a string, separate from the display name below.
	 */
	private String competitorId;

	private String competitorName;

	private double competitorSpeed;

	private double ownerSpeed;

	private String ownerLocation;

	public LocationRecord() {
		super();
	}

	public String getCompetitorId() {
		return competitorId;
	}

	public void setCompetitorId(final String competitorId) {
		this.competitorId = competitorId;
	}

	public String getCompetitorName() {
		return competitorName;
	}

	public void setCompetitorName(final String competitorName) {
		this.competitorName = competitorName;
	}

	public double getCompetitorSpeed() {
		return competitorSpeed;
	}

	public void setCompetitorSpeed(final double competitorSpeed) {
		this.competitorSpeed = competitorSpeed;
	}

	public double getOwnerSpeed() {
		return ownerSpeed;
	}

	public void setOwnerSpeed(final double ownerSpeed) {
		this.ownerSpeed = ownerSpeed;
	}

	public void setOwnerLocation(final String ownerLocation) {
		this.ownerLocation = ownerLocation;
	}
}
