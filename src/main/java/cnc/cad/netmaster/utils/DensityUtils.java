package cnc.cad.netmaster.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Density conversions, the radio switches and the app's integrity checks.
 */
public class DensityUtils {

    private static final String TAG = "DensityUtils";

    /**
     * dp to pixels at the display's density, rounded.
     */
    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * True when the signatures that the PackageManager reports for the installed package equal
     * those of the APK file it runs from (ApplicationInfo.sourceDir), as UpdateActivity compares an
     * update with the installed app. An unsigned or unreadable side gives false.
     */
    public static boolean checkApkSign(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String apkPath = context.getApplicationInfo().sourceDir;
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archiveInfo = apkPath == null ? null : pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            Signature[] installed = installedInfo.signatures;
            Signature[] archive = archiveInfo.signatures;
            return installed != null && installed.length > 0 && Arrays.equals(installed, archive);
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "apk signature", e);
            return false;
        }
    }

    /**
     * True when this process is being traced (a non-zero TracerPid in /proc/self/status).
     */
    public static boolean isRiskyEnvironment(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtil.logWarning(TAG, "tracer check", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * True when a dex entry of the APK at ApplicationInfo.sourceDir no longer verifies against its
     * signed digest (java.util.jar verification), is unsigned, or the APK can't be read.
     */
    public static boolean isDexSignChanged(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null) {
            return true;
        }
        JarFile apk = null;
        try {
            apk = new JarFile(apkPath, true);
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.endsWith(".dex") || name.contains("/")) {
                    continue;
                }
                // Reading the entry to its end makes JarFile check it against the signed digest;
                // a mismatch throws SecurityException.
                InputStream in = apk.getInputStream(entry);
                try {
                    while (in.read(buffer) != -1) {
                    }
                } finally {
                    in.close();
                }
                if (entry.getCodeSigners() == null) {
                    return true;
                }
            }
            return false;
        } catch (IOException | SecurityException e) {
            LogUtil.logWarning(TAG, "dex signature", e);
            return true;
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks WifiManager to switch wifi; since Android 10 the system ignores it for ordinary apps
     * and the caller sees no change reported.
     */
    @SuppressWarnings("deprecation")
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Asks TelephonyManager to switch mobile data; without the privileged permission the system
     * refuses, which is only logged.
     */
    @SuppressWarnings("deprecation")
    public static void setMobileDataEnabled(Context context, boolean enabled) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (tm != null) {
                tm.setDataEnabled(enabled);
            }
        } catch (RuntimeException e) {
            LogUtil.logWarning(TAG, "mobile data switch", e);
        }
    }
}
