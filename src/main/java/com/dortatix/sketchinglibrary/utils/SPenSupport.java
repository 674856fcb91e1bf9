package com.dortatix.sketchinglibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.Utils;

/**
 * Stylus handling. The touch mode is kept in the preferences as a string:
 * 0 not decided yet (the first stylus touch confirms the stylus), 2 stylus (the pen draws,
 * fingers pan and zoom).
 */
public final class SPenSupport {
    private static final String KEY_TOUCH_MODE = "TouchMode";
    private static final int TOUCH_MODE_STYLUS = 2;

    // Samsung's actions for the pen with its side button pressed
    private static final int SPEN_ACTION_DOWN = 211;
    private static final int SPEN_ACTION_UP = 212;
    private static final int SPEN_ACTION_MOVE = 213;

    public static int getTouchMode(SharedPreferences prefs) {
        // Stored as a string and read as an int, with 0 when nothing is saved.
        return Utils.readStrInt(KEY_TOUCH_MODE, 0, prefs);
    }

    public static void confirmStylusSupport(SharedPreferences prefs) {
        // Written as a string to match how getTouchMode reads it. apply() saves in the background.
        prefs.edit().putString(KEY_TOUCH_MODE, String.valueOf(TOUCH_MODE_STYLUS)).apply();
    }

    public static boolean stylusActive(int touchMode) {
        return touchMode == TOUCH_MODE_STYLUS;
    }

    public static boolean isSPenSupported(Context context) {
        // Decided by the manufacturer name alone, compared case-insensitively.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int convertSPenEventAction(int action) {
        switch (action) {
            case SPEN_ACTION_DOWN:
                return MotionEvent.ACTION_DOWN;
            case SPEN_ACTION_UP:
                return MotionEvent.ACTION_UP;
            case SPEN_ACTION_MOVE:
                return MotionEvent.ACTION_MOVE;
            default:
                // Any other action, including the standard ones, passes through unchanged.
                return action;
        }
    }

    // The device is used with a pen: the stylus was confirmed in the preferences
    public static boolean penFriendly(Context context) {
        // Reads the default shared preferences, so the touch mode must be stored there to be seen.
        return stylusActive(getTouchMode(PreferenceManager.getDefaultSharedPreferences(context)));
    }
}
