/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent). No registry serves the
 * old Umeng SDK whose obfuscated member names the app calls, and an analytics service is not rebuilt
 * here: every call records nothing and sends nothing off the machine. It holds only the members the
 * app calls, with the argument types its callers pass.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    /** Called right before the app kills its process, and on low memory. */
    public static void c(Context context) {
    }

    /** Counts a named event. */
    public static void c(Context context, String eventId) {
    }

    /** Counts a named event. */
    public static void onEvent(Context context, String eventId) {
    }

    /** A configuration switch, set once at start. */
    public static void e(boolean enabled) {
    }

    /** A configuration switch, set once at start. */
    public static void a(boolean enabled) {
    }

    /** Marks a screen as shown. */
    public static void onResume(Context context) {
    }

    /** Marks a screen as left. */
    public static void onPause(Context context) {
    }
}
