/*
 * Loads a native library during class initialization and exposes one method implemented in it.
 */
package com.albetor.android.matoid.service.mtunnel;

import android.util.Log;

public class CrashTest {
    private static final String TAG = "CrashTest";
    static {
        try {
            System.loadLibrary("crash");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Nativie library not found! Please copy libcrash.so into your project");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load library libcrash.so : " + t.getMessage());
        }
    }

    public native int doCrash();
}
