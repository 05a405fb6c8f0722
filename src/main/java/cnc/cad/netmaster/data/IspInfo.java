package cnc.cad.netmaster.data;

import cnc.cad.netmaster.utils.CommonUtils;

import java.io.Serializable;

public class IspInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Default for every field. normalize restores it only for ip and ispCn.
	 */
	private static final String UNKNOWN = "未知";

	/** The device's public IP. */
	public String ip = UNKNOWN;

	/** ISP code. */
	public String isp = UNKNOWN;

	/** ISP name, e.g. "电信". */
	public String ispCn = UNKNOWN;

	public String province = UNKNOWN;

	public String provinceCn = UNKNOWN;

	public String city = UNKNOWN;

	public String cityCn = UNKNOWN;

	public String district = UNKNOWN;

	public String carrier = UNKNOWN;

	/**
	 * Resets a blank IP or ISP name to the "unknown" placeholder.
	 */
	public void normalize(){
		
		// Only ip and ispCn are checked; the other fields are left as they are, even when
		// blank.
		if(CommonUtils.isBlank(this.ip)){
			
			this.ip = UNKNOWN;
		}
		
		if(CommonUtils.isBlank(this.ispCn)){
			
			this.ispCn = UNKNOWN;
		}	
	}	
}
