/*
 * Static helpers for the pen toolbar: number formatting in a fixed English locale, millimetre and
 * point to pixel conversion, parsing of numbers kept as strings in SharedPreferences, color
 * inversions and a long-click vibration. printFloat uses getPrecision to count integer digits, so
 * the total of shown digits stays near the requested count.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public final class Utils {
    /**
     * English formatting always writes a dot as decimal separator, which Float.parseFloat in
     * StrToFloat reads back.
     */
    public static final Locale LCLFMT = Locale.ENGLISH;

    public static String printFloat2(double f) {
        // Values below 1 get one place, others two; e.g. 3.0 formats as 3.0 and is trimmed to 3,
        // while 12.34 becomes 12.
        String str = printFloat(f, f < 1 ? 1 : 2);
        if (str.endsWith(".0"))
            str = str.substring(0, str.length() - 2);
        return str;
    }

    public static String printFloat(double f, int decimals) {
        int precision = getPrecision(f);
        String fmt;
        // Places after the point are decimals minus the integer digits; e.g. printFloat(12.345, 6)
        // has precision 2 and uses %.4f, giving 12.3450.
        if (f == 0 || f == 1)
            fmt = "%.0f";
        else if (precision <= decimals)
            fmt = "%." + (decimals - precision) + "f";
        else
            fmt = "%.0f";
        return String.format(LCLFMT, fmt, f);
    }

    public static double convertMmToPixel(Context context, double mm) {
        // 25.4 mm per inch; e.g. 1 mm at 320 dpi gives about 12.6 px.
        return mm * context.getResources().getDisplayMetrics().densityDpi / 25.4;
    }

    static float StrToFloat(String s, float defValue) {
        float f;
        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            f = defValue;
        }
        return f;
    }

    public static String androidColorToHTML(int androidColor) {
        // Apply mask to ignore alpha channel.
        androidColor &= 0x00FFFFFF;

        // Format the integer as 6-digits hexadecimal.
        return String.format("#%06X", androidColor);
    }

    public interface ColorSelectedListener {
        void colorAdded(int color);
        void colorRemoved();
        void colorSelected(int color);
    }

    public static void pickColor(Context context, int initialColor,
                                  ColorSelectedListener selectedListener, boolean deletable) {
    }

    static int getOppositeHighContrastColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Low-saturation colors get white or black by brightness; others get the RGB complement
        // with full alpha, e.g. opaque red 0xFFFF0000 becomes 0xFF00FFFF.
        if (hsv[1] < 0.25)
            return hsv[2] < 0.5 ? 0xFFFFFFFF : 0xFF000000;
        int c = (0x00FFFFFF - color);
        return c | 0xFF000000;
    }

    public static float convertPtToPixel(Context context, float pt) {
        // 72 points per inch.
        return pt * context.getResources().getDisplayMetrics().densityDpi / 72;
    }

    public static void vibrate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // No vibration in silent mode or when the VibrationOnLongClick preference (default true)
        // is off.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            if (prefs.getBoolean("VibrationOnLongClick", true))
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    static int getColor(int color, boolean applyDarkTheme) {
        // XOR with 0xFFFFFF inverts the RGB bits and keeps alpha, e.g. 0xFF000000 becomes
        // 0xFFFFFFFF.
        return applyDarkTheme ? color ^ 0xFFFFFF : color;
    }

    public static float readStrFloat(String key, float defValue, SharedPreferences prefs) {
        // For values stored as strings; a missing key or an unparsable value yields defValue.
        return StrToFloat(prefs.getString(key, String.valueOf(defValue)), defValue);
    }

    public static int readStrInt(String key, int defValue, SharedPreferences prefs) {
         return Utils.strToInt(prefs.getString(key, String.valueOf(defValue)), defValue);
    }

    public static int strToInt(String s, int defValue) {
        int c;
        try {
            c = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e("MyApp", "Error: " + e.getMessage());
            c = defValue;
        }
        return c;
    }

    static int getPrecision(final double f) {
        int precision = 0;
        // Above 1 it counts powers of ten until reaching f: 2.5 gives 1, 12 gives 2, 10 gives 1.
        // For 0 < f <= 1 it gives 1 minus the number of divisions: 1 gives 1, 0.5 gives 0, 0.05
        // gives -1. Zero and negatives give 0.
        if (f > 1) {
            double decimal = 1d;
            while (f - decimal > 0d) {
                decimal *= 10d;
                precision++;
            }
        } else if (f > 0) {
            double decimal2 = 1d;
            while (f - decimal2 < 0d) {
                decimal2 /= 10d;
                precision--;
            }
            precision = 1 + precision;
        }
        return precision;
    }
}
