/*
 * Loads the native library "cadcom" when the class is first used, trying again once if the first
 * load throws, and exposes its functions as static native methods.
 */
package cnc.cad.netmaster.utils;

public class NmUtil {
	static {
		try {
			System.loadLibrary("cadcom");
		} catch (Throwable e) {
			System.loadLibrary("cadcom");
		}
	}

	public static native String postKey();
	
	public static native String postValue();

	public static native String dataKey();

	public static native String encodeStr(String input);
	
	public static native String callEncrypt(String data);
	
	public static native String callDecrypt(String data);
}
