package com.dortatix.sketchinglibrary.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Colour changes for switching between light and dark backgrounds and for printing. Alpha is
 * kept by all of them.
 */
public final class ColorConversion {

    // colour negative: each of R, G, B becomes 255 minus itself
    private static final float[] MATRIX_NEGATIVE = {
            -1.0f, 0, 0, 0, 255,
            0, -1.0f, 0, 0, 255,
            0, 0, -1.0f, 0, 255,
            0, 0, 0, 1.0f, 0
    };

    /**
     * One shared Paint that draws whatever it is used with as its negative.
     */
    public static final Paint paintNegative = new Paint() {{
        setColorFilter(getFilterNegative());
    }};

    public static ColorFilter getFilterNegative() {
        return new ColorMatrixColorFilter(new ColorMatrix(MATRIX_NEGATIVE));
    }

    public static int convertWhiteToBlackOnly(int color) {
        // Only pure white, at any alpha, becomes black with the same alpha; every other colour is
        // returned unchanged.
        return (color & 0xFFFFFF) == 0xFFFFFF ? color & 0xFF000000 : color;
    }

    /**
     * Both directions use the same map because invertLightness is its own inverse.
     */
    public static int convertColorLight2DarkAndBlackToWhite(int color) {
        return invertLightness(color);
    }

    public static int convertColorDark2LightAndWhiteToBlack(int color) {
        return invertLightness(color);
    }

    /**
     * HSL lightness L becomes 1 - L with hue and saturation kept: every channel is shifted by
     * 255 - max - min. Exact on integers and its own inverse; black and white swap.
     */
    private static int invertLightness(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // For example, r=200, g=100, b=50 gives shift 255-200-50 = 5, so 205, 105, 55. The max
        // becomes 255 - min and the min becomes 255 - max, so channels stay in 0..255.
        int shift = 255 - Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        return (color & 0xFF000000) | ((r + shift) << 16) | ((g + shift) << 8) | (b + shift);
    }
}
