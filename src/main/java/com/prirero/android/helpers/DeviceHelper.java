/*
 * Small device utilities: SDK level checks, soft keyboard control, dp-to-pixel scaling, a readable
 * device name, a camera check and a partial wake lock wrapper. Pixel scaling reads the density
 * from the application instance's resources, so it needs PrireRoApplication to be running.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

public final class DeviceHelper {

    private static final String TAG = DeviceHelper.class.getSimpleName();

    private DeviceHelper() {
    }

    /**
     * Each check is inclusive: true on the named release and on every later one.
     */
    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void showKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        // Focus comes first so the input method has a view to attach to.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed through the view's window token; flag 0 closes it however it was
        // opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Density-independent units to pixels, e.g. 4 gives 8 on an xhdpi screen.
     */
    public static float fromDensity(float dp) {
        return dp * getDensity();
    }

    /**
     * Scales a size in density-independent units to the screen, in pixels.
     */
    public static float toDensity(float dp) {
        // Gives the same value as fromDensity: the size is multiplied by the density.
        return dp * getDensity();
    }

    /**
     * Model with its manufacturer, e.g. "Google Pixel 7"; a model name that already starts with
     * the manufacturer is not repeated.
     */
    public static String getDeviceLongName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Compared case-insensitively. Manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B", while "Google" with "google Pixel" gives "Google Pixel".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Acquires a partial wake lock so the CPU keeps running while data loads with the screen off.
     */
    public static DataLoadingLock getLock(Context context, String name) {
        return new DataLoadingLock(context, name);
    }

    private static float getDensity() {
        return PrireRoApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character is upper-cased; the rest is kept as it is.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A held partial wake lock, created by {@link DeviceHelper#getLock(Context, String)}.
     */
    public static class DataLoadingLock {
        private final PowerManager.WakeLock mWakeLock;

        DataLoadingLock(Context context, String name) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrireRo:" + name);
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            mWakeLock.setReferenceCounted(false);
            // Acquired without a timeout, so the lock stays held until releaseIfHeld is called.
            mWakeLock.acquire();
            PrireRoLog.v(TAG, "Wake lock acquired: " + name);
        }

        public void releaseIfHeld() {
            // The isHeld check makes repeated calls harmless.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                PrireRoLog.v(TAG, "Wake lock released");
            }
        }
    }
}
