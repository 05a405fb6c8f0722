/*
 * Offers logging entry points at the verbose, debug, info, warning and error levels, each with and
 * without a Throwable. Every method body is empty, so calls such as those in ApnUtils and
 * BitmapUtils produce no output.
 */
package cnc.cad.netmaster.utils;

/**
 * 日志输出的工具类, 各方法均为空实现, 不输出任何日志
 */
public class LogUtil {

    public static final String TAG = "WST";
    // 调试开关
    public static final boolean DEBUG_ENABLED = false;

    /**
     * No method reads its arguments, so any tag or message, null included, is accepted.
     */
    public static void logVerbose(final String tag, final String msg) {
    }

    public static void logVerbose(final String tag, final String msg, Throwable ex) {
    }

    public static void logDebug(final String tag, final String msg) {
    }

    public static void logDebug(final String tag, final String msg, Throwable ex) {
    }

    public static void logInfo(final String tag, final String msg) {
    }

    public static void logInfo(final String tag, final String msg, Throwable ex) {
    }

    public static void logWarning(final String tag, final String msg) {
    }

    public static void logWarning(final String tag, final String msg, Throwable ex) {
    }

    public static void logError(final String tag, final String msg) {
    }

    public static void logError(final String tag, final String msg, Throwable ex) {
    }

}
