package cnc.cad.netmaster.data;

import cnc.cad.netmaster.utils.CommonUtils;

import java.io.Serializable;

public class IspInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Default for every field. normalize restores it only for ispName and city.
	 */
	private static final String UNKNOWN = "未知";

	public String ispName = UNKNOWN;

	public String province = UNKNOWN;

	public String city = UNKNOWN;

	public String district = UNKNOWN;

	public String address = UNKNOWN;

	public String carrier = UNKNOWN;

	public String operatorCode = UNKNOWN;

	/**
	 * Resets a blank ISP name or city to the "unknown" placeholder.
	 */
	public void normalize(){
		
		// Only ispName and city are checked; the other fields are left as they are, even when
		// blank.
		if(CommonUtils.isBlank(this.ispName)){
			
			this.ispName = UNKNOWN;
		}
		
		if(CommonUtils.isBlank(this.city)){
			
			this.city = UNKNOWN;
		}	
	}	
}
