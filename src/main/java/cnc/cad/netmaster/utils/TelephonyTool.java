/*
 * Builds the device identifier sent at registration. It takes the telephony service's IMEI and
 * falls back to the secure settings' ANDROID_ID. A new StringBuilder is returned on each call,
 * empty when neither value is known.
 */
package cnc.cad.netmaster.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device identity sent when the app registers.
 */
public class TelephonyTool {

    private static final String TAG = "TelephonyTool";

    private final Context context;

    public TelephonyTool(Context context) {
        this.context = context;
    }

    /**
     * The IMEI when the system hands it out; since Android 10 it refuses ordinary apps, and the
     * device's ANDROID_ID is used instead. Empty when neither is known.
     */
    public StringBuilder getImei() {
        StringBuilder imei = new StringBuilder();
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service leaves id null, and the code goes on to the fallback
            // just as it does after a refusal.
            if (tm != null) {
                id = tm.getImei();
            }
        } catch (SecurityException e) {
            // A refusal is logged at info level and not thrown.
            LogUtil.logInfo(TAG, "imei not available: " + e.getMessage());
        }
        // An empty IMEI is treated like none.
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // When ANDROID_ID is null as well, the builder stays empty rather than holding "null".
        if (id != null) {
            imei.append(id);
        }
        return imei;
    }
}
