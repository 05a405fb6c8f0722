/*
 * Keeps one int status for a my-test part. getStatus and setStatus read and write the protected id
 * field, which subclasses such as ResultPOLL also use directly when they parcel.
 */
package cnc.cad.netmaster.data;

/**
 * Base of the my-test part results (DNS, MTR, POLL, CDN). id holds the part's status code, 0
 * meaning ok: the jobs set it, the upload sends it as "code" and the footprint checks it. It is the
 * only value the subclasses parcel for it.
 */
public class IdHolder {

	protected int id;

	public IdHolder() {
	}

	public int getStatus() {
		return id;
	}

	public void setStatus(final int status) {
		this.id = status;
	}
}
