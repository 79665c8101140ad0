/*
 * Forwards each call to android.util.Log at the matching level only while the static
 * showConsoleLogs flag is true; otherwise the call is dropped. The flag starts false and is
 * changed only by loadLogsPrefs. That method reads the boolean preference "consoleLogs" (default
 * false) from the default shared preferences inside a background SimpleTask. Messages logged
 * before that task has set the flag are not printed.
 */
package com.prirero.android.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;

/**
 *
 * Wrapper around Log that only prints when console logs are enabled in the preferences.
 *
 */
public class PrireRoLog {
    /**
     * Written by the task in loadLogsPrefs and read by every logging method. A later call to
     * loadLogsPrefs refreshes it from the preference.
     */
    private static boolean showConsoleLogs = false;

    public static boolean isShowConsoleLogs() {
        return showConsoleLogs;
    }

    /**
     * The catch writes through Log.e directly, because this class's own e() would stay silent
     * while the flag is still false.
     */
    public static void loadLogsPrefs() {
        try {
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    showConsoleLogs = PreferenceManager
                            .getDefaultSharedPreferences(PrireRoApplication.getInstance().getApplicationContext()).getBoolean("consoleLogs", false);
                }
            }.execute();
        } catch (Exception e) {
            Log.e("PrireRoLog", "Unable to get shared preferences");
        }
    }


    public static void v(String tag, String msg) {
        if (showConsoleLogs) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Exception ex) {
        if (showConsoleLogs) {
            Log.v(tag, msg, ex);
        }
    }

    public static void v(String tag, String msg, Throwable ex) {
        if (showConsoleLogs) {
            Log.v(tag, msg, ex);
        }
    }

    public static void d(String tag, String msg) {
        if (showConsoleLogs) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Exception ex) {
        if (showConsoleLogs) {
            Log.d(tag, msg, ex);
        }
    }

    public static void d(String tag, String msg, Throwable ex) {
        if (showConsoleLogs) {
            Log.d(tag, msg, ex);
        }
    }

    public static void i(String tag, String msg) {
        if (showConsoleLogs) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Exception ex) {
        if (showConsoleLogs) {
            Log.i(tag, msg, ex);
        }
    }

    public static void i(String tag, String msg, Throwable ex) {
        if (showConsoleLogs) {
            Log.i(tag, msg, ex);
        }
    }

    /**
     * The only overload without a message, matching Log.w(String, Throwable), which logs just the
     * throwable.
     */
    public static void w(String tag, Throwable thw) {
        if (showConsoleLogs) {
            Log.w(tag, thw);
        }
    }

    public static void w(String tag, String msg) {
        if (showConsoleLogs) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Exception ex) {
        if (showConsoleLogs) {
            Log.w(tag, msg, ex);
        }
    }

    public static void w(String tag, String msg, Throwable ex) {
        if (showConsoleLogs) {
            Log.w(tag, msg, ex);
        }
    }

    /**
     * Errors are suppressed as well when the flag is off, just like the lower levels.
     */
    public static void e(String tag, String msg) {
        if (showConsoleLogs) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Exception ex) {
        if (showConsoleLogs) {
            Log.e(tag, msg, ex);
        }
    }

    public static void e(String tag, String msg, Throwable ex) {
        if (showConsoleLogs) {
            Log.e(tag, msg, ex);
        }
    }
}
