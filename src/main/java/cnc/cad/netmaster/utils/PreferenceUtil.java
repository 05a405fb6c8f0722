/*
 * Reads and writes boolean flags in the app's default shared preferences, fetching that preference
 * file from the given context on every call.
 */
package cnc.cad.netmaster.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags kept in the app's default shared preferences.
 */
public class PreferenceUtil {

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() changes the value in memory at once and writes the file in the background, so a
        // getBoolean that follows already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Gives defValue when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
