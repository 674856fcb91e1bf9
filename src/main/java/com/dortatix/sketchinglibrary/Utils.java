package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class Utils {


    /** For the cross point methods:
     * the segment and rectangle don't touch or cross */
    public static final int CROSS_NO_INTERSECTION = 1;
    /** For the cross point methods:
     * the segment is completely inside the rectangle */
    public static final int CROSS_BOTH_INSIDE = 2;
    /** For the cross point methods:
     * the first segment point is inside the rectangle,
     * the second one outside --> 1 cross */
    public static final int CROSS_FIRST_INSIDE = 3;
    /** For the cross point methods:
     * the first segment point is outside the rectangle,
     * the second one inside --> 1 cross */
    public static final int CROSS_SECOND_INSIDE = 4;
    /** For the cross point methods:
     * the segment is completely outside the rectangle --> 2 crosses */
    public static final int CROSS_BOTH_OUTSIDE = 5;
    public static final String PACKAGE_VECTORD = "com.dortatix.vectordrawing";
    public static final String PACKAGE_MAINACTIVITY = ".MainActivity";
    public static final String PACKAGE_MINDMAPACTIVIIY = ".ui.MindMapActivity";
    public static final String PACKAGE_TESTSINGLEPATHRENDER = "com.dortatix.testsinglepathrender";
    public static final String PACKAGE_DRAWMINDMAP = "com.dortatix.drawmindmaps";

    public static final String SUFFIX_TOPIC = ".topic";

    public static final String SUFFIX_INDEX = ".index";
    public static final String SUFFIX_SVG = ".svg";

    /** <pre>
     * Debug levels stored in the shared preferences,
     * they determine how much stuff to show in various menus.
     * Valid values are: <br>
     * 1: don't show debug <br>
     * 3: show debug info in menus <br>
     * 5: show debug info on screen <br>
     * </pre>
     */
    /** DEBUG has value 1: don't show debug */
    public static final int DEBUG_LEVEL_1_NOTHING = 1;
    /** DEBUG has value 3: show debug info in menus */
    public static final int DEBUG_LEVEL_3_MENUS = 3;
    /** DEBUG has value 5: show debug info on screen */
    public static final int DEBUG_LEVEL_5_TEXTS = 5;


    /** colors */
    public static final int COLOR_WHITE = -1;
    public static final int COLOR_BLACK = -16777216;


    /** Locale.ENGLISH locale format */
    public static final Locale LCLFMT = Locale.ENGLISH;

    /** strokes copied to the clipboard */
    public static List<PathSketchObject> clipboardStrokes = new ArrayList<>();
    public static float density;
    public static RectF clipboardSelectionRect = null;

    /** The file type is not defined */
    public static final int FILETYPE_EMPTY = 5;
    /** The file type is SVG */
    public static final int FILETYPE_SVG = 8;
    /** DPI of the screen, used for the millimetre / pixel conversions */
    public static int dpi;
    public static final String LOG_TAG = "MyApp";

    public static final Gson gson = new Gson();

    /**
     * Unlike strToInt, any failure, including a null string, gives 0, and nothing is logged.
     */
    public static int strToIntOrZero(String str){

        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }
    public static PointF copyPointF(PointF src){
        PointF dest = new PointF();

        dest.x = src.x;
        dest.y = src.y;

        return dest;
    }

        public static int strToInt(String str, int defaultValue) {
            int number;
            try {
                number = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage());
                return defaultValue;
        }

        return number;
    }

    public static float StrToFloat(String str, float defaultVal){

        try {
            return Float.parseFloat(str);
        }catch (Exception e){
            return defaultVal;
        }

    }
    /** Converts a value in points to pixels.
     *
     * @param context necessary to get the screen DPI (dots per inch, metric)
     * @param valueInPT the value to be converted
     * @return the converted value in pixels */
    public static float convertPtToPixel(Context context, float valueInPT) {
         // One point is 1/72 inch: at 480 dpi, 12 pt gives 12 * 480 / 72 = 80 px.
         return (valueInPT * context.getResources().getDisplayMetrics().densityDpi / 72.0f);
    }
    public static double convertMmToPixel(Context context, double valueInMM) {
        // One inch is 25.4 mm: at 254 dpi, 10 mm gives 100 px.
        return (valueInMM * context.getResources().getDisplayMetrics().densityDpi / 25.4);
    }
    public static int readDebugInfoLevel(SharedPreferences sharedPreferences){
        return Utils.readStrInt("DebugInfo2", Utils.DEBUG_LEVEL_1_NOTHING, sharedPreferences);
    }

    public static String getReverseDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
        return  sdf.format(new Date());
    }

    public static  void galleryAddPic(Context context,String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /** Determines whether the segments P0-P1 and P2-P3 touch or cross.
     * If they are collinear and overlap, the result is a point on the first segment.
     * @param result The point, where the two segments cross, may be null
     * @return true if the segments have a point of intersection */
    public static boolean getLineIntersection(float p0_x, float p0_y, float p1_x, float p1_y,
                                              float p2_x, float p2_y, float p3_x, float p3_y,
                                              PointF result)
    {
        float s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;     s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;     s2_y = p3_y - p2_y;

        float denom = s1_x * s2_y - s1_y * s2_x;
        float p0p2_x = p2_x - p0_x;
        float p0p2_y = p2_y - p0_y;
        float cross = p0p2_x * s1_y - p0p2_y * s1_x;

        // A zero cross product of the two direction vectors means the segments are parallel or one
        // of them has zero length.
        if (denom == 0) {
            // parallel segments can only touch if they are collinear
            if (cross == 0) {
                // If the first segment is a single point, lenSq is 0 and t0 and t1 become NaN or
                // infinite, so the range check below is false and the method returns false.
                float lenSq = s1_x * s1_x + s1_y * s1_y;
                // t0 and t1 place the ends of the second segment along the first one, where 0 is
                // P0 and 1 is P1.
                float t0 = (p0p2_x * s1_x + p0p2_y * s1_y) / lenSq;
                float t1 = (s2_x * s1_x + s2_y * s1_y) / lenSq + t0;
                // This tests only whether an end of the second segment lies on the first one. When
                // the second segment fully contains the first, both values are outside 0..1 and
                // the result is false.
                if (0 <= t0 && t0 <= 1 || 0 <= t1 && t1 <= 1) {
                    if (result != null) {
                        // The reported point is where P2 projects onto the first segment; it can
                        // lie outside the first segment when only t1 is in range.
                        result.x = p0_x + s1_x * t0;
                        result.y = p0_y + t0 * s1_y;
                    }
                    return true; // collinearity
                }
            }
            return false;
        }

        float s, t;
        // s is the position along the second segment and t the position along the first one, both
        // in 0..1 for an actual crossing; the point is then computed on the first segment using t.
        s = cross / denom;
        t = (p0p2_x * s2_y - p0p2_y * s2_x) / denom;

        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            if (result != null) {
                // Collision detected
                result.x = p0_x + (t * s1_x);
                result.y = p0_y + (t * s1_y);
            }
            return true;
        }
        return false;
    }

    /** Determines if the segment between the points P0 (p0_x, p0_y)
     * and P1 (p1_x, p1_y) intersects the rectangle.
     *
     * @return true if the segment crosses the rectangle or touches it. */
    public static boolean segmentCrossesRect (RectF r,
                                              float p0_x, float p0_y, float p1_x, float p1_y) {
        // if the segment is completely above, below, left or right, you can exclude the possibility of crossing
        if(  (p0_x < r.left && p1_x < r.left) || (r.right < p0_x && r.right < p1_x)
                || (p0_y < r.top && p1_y < r.top) || (r.bottom < p0_y && r.bottom < p1_y) )
        {
            return false;
        }
        // if any of the points is inside the rectangle, they cross a little
        if (r.left <= p0_x && p0_x <= r.right && r.top <= p0_y && p0_y <= r.bottom
                || r.left <= p1_x && p1_x <= r.right && r.top <= p1_y && p1_y <= r.bottom) {
            return true;
        }

        // check for intersection with the 4 sides of the rectangle
        return (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.right, r.top, null)
                || getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.left, r.bottom, null)
                || getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.bottom, r.right, r.bottom, null)
                || getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.right, r.top, r.right, r.bottom, null) );
    }

    /** Generates a new drawing name from the current time.
     *
     * @return The new drawing name, based on current time */
    public static String generateNewDrawingName() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    public static void createParentDir(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();

        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /** Inverts a bitmap's colors.
     *
     * @param src The bitmap with colors to be inverted
     * @return The bitmap with inverted colors */
    public static Bitmap invert(Bitmap src) {
        // Each output channel becomes 255 minus the input, and alpha passes through unchanged. The
        // result is a new ARGB_8888 bitmap, and src is not modified.
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColorFilter(ColorConversion.getFilterNegative());
        canvas.drawBitmap(src, 0, 0, paint);

        return bitmap;
    }

    public static boolean isDefaultBackgroundColorWhite(SharedPreferences sharedPreferences){
        String bkgnd = sharedPreferences.getString("DefaultBackgroundColor", "0");

        // Only the stored text "0", or a missing key, counts as white. Any other value counts as
        // not white.
        if(bkgnd.equals("0")){
            return true;
        }else{
            return false;
        }
    }
    /** Linearizes one sRGB color component (0..1). */
    private static double relativeLuminanceComponent(double colorComponent) {
        // This is the sRGB linearization used for WCAG relative luminance. Values at or below the
        // threshold are on the linear segment, the rest on the 2.4 power curve.
        if (colorComponent <= 0.03928f)
            return colorComponent / 12.92f;
        return (float)Math.pow((colorComponent + 0.055f) / 1.055f, 2.4f);
    }
    /** Relative luminance of the color. */
    private static double relativeLuminanceColor(int color) {
        double red = Color.red(color) / 255.0;
        double green = Color.green(color) / 255.0;
        double blue = Color.blue(color) / 255.0;
        double[] colorComp = {red, green, blue};
        for (int i = 0; i < colorComp.length; i++)
            colorComp[i] = relativeLuminanceComponent(colorComp[i]);
        // The weights are the sRGB luminance coefficients for red, green and blue. Alpha is
        // ignored.
        return colorComp[0] * 0.2126 + colorComp[1] * 0.7152 + colorComp[2] * 0.0722;
    }
    private static double contrastRatio(int color1, int color2) {
        double color1Lum = relativeLuminanceColor(color1);
        double color2Lum = relativeLuminanceColor(color2);
        // The ratio runs from 1 (identical colors) to 21 (black on white). The 0.05 offset keeps
        // the divisor above zero.
        return (Math.max(color1Lum, color2Lum) + 0.05) / (Math.min(color1Lum, color2Lum) + 0.05);
    }

    public static boolean isContrastLow(int color1, int color2) {
        // 4.5 is the WCAG AA minimum for normal text, so any pair below it counts as low contrast.
        return contrastRatio(color1, color2) < 4.5;
    }


    /** Reads an int value for the given key in the shared preferences file.
     * In case the value can't be parsed, returns the given default value.
     *
     * @param key The key for which we want the value
     * @return The value for the key */
    public static int readStrInt(String key, int defaultValue, SharedPreferences sharedPreferences) {
        // The preference is stored as a string. A missing key gives the default's text, and an
        // unparsable value falls back to the default and is logged.
        return strToInt(sharedPreferences.getString(key, String.valueOf(defaultValue)), defaultValue);
    }
    /** Filters the lines of the stack trace which contain the
     * "com.dortatix." string.
     *
     * @param trace The full stack trace.
     * @return The stack trace with only the lines containing
     * the "com.dortatix." string. */
    private static String DEBUGfilterTrace(String trace) {
        StringBuilder traceA = new StringBuilder();
        String[] traceLines = trace.split("\n");
        for (int i = 0; i < traceLines.length; i++) {
            if (traceLines[i].contains("com.dortatix.")) {
                traceA.append(traceLines[i]);
                traceA.append("\n");
            }
        }
        return traceA.toString();
    }
    /** Returns a string representation of this color. If the value of A in ARGB
     * is 0xFF/0xFF000000, we treat it as opaque and return the HTML code,
     * otherwise we add the percentage of opaqueness to it.
     *
     * @param color the color to be converted to a string */
    public static String colorToStr(int color) {
        // White and black are matched on the full ARGB value, so a white or black with reduced
        // alpha falls through to the hex formats below.
        if (color == COLOR_WHITE) {
            return "White";
        }
        if (color == COLOR_BLACK) {
            return "Black";
        }

        // Masking keeps only the alpha byte, so 0 means fully transparent and 0xFF000000 (a
        // negative int) means fully opaque; any other value is partly transparent.
        int alpha255 = color & 0xFF000000;

        if (alpha255 == 0) { return "Transparent"; }

        if (alpha255 == 0xFF000000) {
            return String.format("#%06X", color & 0x00FFFFFF);
        } else {
            // Partly transparent colors get the opacity as a whole percentage, truncated toward
            // zero: alpha 128 gives 100 * 128 / 255 = 50.19, shown as "#RRGGBB 50%".
            return String.format(Locale.ROOT,
                    "#%06X %d%%",
                    color & 0x00FFFFFF,
                    (int)(100 * Color.alpha(color)/255.f));
        }
    }

    /** Returns the HTML code of the color, without alpha.
     * @param color The color to be formatted
     * @return The HTML code of the color */
    public static String colorToHtml(int color) {
        return String.format(LCLFMT, "#%06X", color & 0x00FFFFFF);
    }

    /** Returns the decimal order of magnitude of the number:
     * positive for numbers above 1, zero or negative for numbers between 0 and 1,
     * and 0 for zero and negative numbers. */
    static int getPrecision(double number) {
        // Counts powers of ten: 250 stops at tResult 1000, giving 3; 0.05 stops after tResult
        // 0.01, giving -2 + 1 = -1. Dividing by 10 in double keeps tResult at the exact double of
        // each power of ten from 0.1 down to 0.00001, so 0.1 itself gives 0.
        int precision = 0;
        double tResult = 1;
        if (number > 1) { // more than 1 --> integer part
            while (number - tResult > 0) {
                tResult *= 10;
                ++precision;
            }
        } else if (number > 0) { // < 1 --> decimal part
            // Loop runs while tResult is still above the number and stops on the first power of
            // ten at or below it; the increment afterwards makes 0.5 yield 0 and 0.05 yield -1.
            while (number - tResult < 0) {
                tResult /= 10;
                --precision;
            }
            ++precision;
        }
        return precision;
    }
    /** Formats a float value to show [decimals] decimals according to the
     * string format LCLFMT.
     * The number of decimal places is [decimals] minus the precision of the
     * number (see getPrecision), but never negative.
     * The numbers 0 and 1 are shown as the original integer number without any
     * decimals.
     * @param num The number to be formatted
     * @return The formatted number */
    public static String printFloat(double num, int decimals) {
        // For example printFloat(0.05, 2) has precision -1, so it uses 3 decimals ("0.050");
        // printFloat(250, 2) has precision 3, above decimals, so it uses 0 decimals ("250").
        int precision = getPrecision(num);

        int decNbr = decimals;
        // no decimals for 0 and 1
        if (num == 0 || num == 1) { decNbr = 0; }
        else {
            if (precision <= decimals) {
                decNbr = -precision + decimals;
            } else {
                decNbr = 0;
            }
        }
        // The pattern is built at run time from decNbr, which is never negative because of the
        // branch above.
        return String.format(LCLFMT, "%." + decNbr + "f", num);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static File getOutputDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.
                DIRECTORY_DOWNLOADS);
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Stops when read returns -1 at end of stream. Both streams are closed in finally, but
            // if closing the input throws, the output is not closed.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /** Determines if the segment between the points P0 (p0_x, p0_y)
     * and P1 (p1_x, p1_y) intersects the rectangle.
     * If it intersects, sets the points of intersection c1 and/or c2.
     *
     * @param r The rectangle to check intersection with.
     * @param p0_x The X (horizontal) coordinate of the segment's start.
     * @param p0_y The Y (vertical) coordinate of the segment's start.
     * @param p1_x The X (horizontal) coordinate of the segment's end.
     * @param p1_y The Y (vertical) coordinate of the segment's end.
     * @param c1 The first point of intersection for the segment with the rectangle.
     * @param c2 The second point of intersection for the segment with the rectangle, if any.
     * @return If the whole segment is inside the rectangle, returns CROSS_BOTH_INSIDE.
     * If the segment starts inside and ends outside, returns CROSS_FIRST_INSIDE and sets c2.
     * If the segment starts outside and ends inside, returns CROSS_SECOND_INSIDE and sets c1.
     * If the segment has crosses with the rectangle while both points are outside,
     * returns CROSS_BOTH_OUTSIDE and sets the intersection points to c1 and c2.
     * If no intersection, returns CROSS_NO_INTERSECTION. */
    public static int segmentCrossesRectEraser(RectF r,
                                              float p0_x, float p0_y, float p1_x, float p1_y,
                                              PointF c1, PointF c2) {
        // if the segment is completely left, right, above or below, you can exclude the possibility for crossing
        if(  (p0_x < r.left && p1_x < r.left) || (r.right < p0_x && r.right < p1_x)
                || (p0_y < r.top && p1_y < r.top) || (r.bottom < p0_y && r.bottom < p1_y) ) {
            return CROSS_NO_INTERSECTION;
        }

        // save if the start or end point is inside the rectangle
        boolean p0IsInside = r.left <= p0_x && p0_x <= r.right
                && r.top <= p0_y && p0_y <= r.bottom;
        boolean p1IsInside = r.left <= p1_x && p1_x <= r.right
                && r.top <= p1_y && p1_y <= r.bottom;

        if (p0IsInside && p1IsInside) { // if both points are inside the rectangle, they cross completely
            return CROSS_BOTH_INSIDE;
        }

        // With exactly one end inside, the segment crosses the border once. c2 holds the exit
        // point, and c1 is left unchanged.
        if (p0IsInside) { // if only the first point is inside, they cross once
            segmentCrossesRectOnce(r, p0_x, p0_y, p1_x, p1_y, c2);
            return CROSS_FIRST_INSIDE;
        }

        if (p1IsInside) { // if only the end point is inside, they cross once
            // Here the segment enters the rectangle, so the crossing is written to c1 and c2 is
            // left unchanged.
            segmentCrossesRectOnce(r, p0_x, p0_y, p1_x, p1_y, c1);
            return CROSS_SECOND_INSIDE;
        }

        // none of the points is inside
        if (segmentCrossesRectTwice(r, p0_x, p0_y, p1_x, p1_y, c1, c2)) {
            return CROSS_BOTH_OUTSIDE; // crosses the rectangle
        }
        return CROSS_NO_INTERSECTION;  // no crossing
    }

    /** Determines the intersection point of the segment between the points
     * P0 (p0_x, p0_y) and P1 (p1_x, p1_y) and the rectangle.
     * The rectangle must be crossed just once between the two points.
     * The point of intersection is set into the parameter p.
     *
     * @param r The rectangle
     * @param p0_x The X coordinate of the segment's start
     * @param p0_y The Y coordinate of the segment's start
     * @param p1_x The X coordinate of the segment's end
     * @param p1_y The Y coordinate of the segment's end
     * @param p The point of intersection of the segment
     * and the rectangle, if any */
    private static void segmentCrossesRectOnce(RectF r,
                                              float p0_x, float p0_y, float p1_x, float p1_y,
                                              PointF p) {
        // check the four sides until an intersection is found
        if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.right, r.top, p)) {}
        else if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.left, r.bottom, p)) {}
        else if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.bottom, r.right, r.bottom, p)) {}
        else if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.right, r.top, r.right, r.bottom, p)) {}
    }

    /**
     * Determines the intersection points of the segment between the points
     * P0 (p0_x, p0_y) and P1 (p1_x, p1_y) and the rectangle.
     * The intersection points are found in the two out parameters p1 and p2,
     * ordered so that p1 is the one closer to P0.
     *
     * @param r The rectangle
     * @param p0_x The X coordinate of the first segment point
     * @param p0_y The Y coordinate of the first segment point
     * @param p1_x The X coordinate of the second segment point
     * @param p1_y The Y coordinate of the second segment point
     * @param p1 The first point of intersection of the segment and the rectangle
     * @param p2 The second point of intersection of the segment and the rectangle, if any
     * @return true if the segment crosses the rectangle at least once,
     * false if it does not cross it at all. */
    private static boolean segmentCrossesRectTwice(RectF r,
                                                  float p0_x, float p0_y, float p1_x, float p1_y,
                                                  PointF p1, PointF p2) {
        int crosses = 0;
        // check the four sides and count the crossings, at most two
        if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.right, r.top, p1)) {
            ++crosses;
        }
        if (getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.top, r.left, r.bottom, p2)) {
            if (crosses == 0) { p1.set(p2); } // set to p1 if before no cross
            ++crosses;
        }
        // The crosses < 2 guard stops a third hit, for example at a corner that the left and
        // bottom edges share, from overwriting p2 once two crossings are known.
        if (crosses < 2 && getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.left, r.bottom, r.right, r.bottom, p2)) {
            if (crosses == 0) { p1.set(p2); } // set to p1 if before no cross
            ++crosses;
        }
        // A hit on the right edge is not copied into p1. If it is the only crossing, p1 keeps
        // whatever it held before this call.
        if (crosses < 2 && getLineIntersection(p0_x, p0_y, p1_x, p1_y, r.right, r.top, r.right, r.bottom, p2)) {
            ++crosses;
        }
        if (crosses > 0) { // if we found some crossings
            // Swaps the points so that p1 is the crossing closer to P0. With a single crossing, p2
            // may still hold an older value and take part in this comparison.
            if (Math.hypot(p0_x - p1.x, p0_y - p1.y)
                    > Math.hypot(p0_x - p2.x, p0_y - p2.y)) {
                PointF temp = new PointF();
                temp.set(p1);
                p1.set(p2);
                p2.set(temp);
            }
            return true;
        }
        return false;
    }


    /** Takes a width in millimetres, as the toolbar shows it, and returns half of it in pixels,
     * the radius that a stroke's size holds.
     * @param mm Value that is to be converted to pixels.
     * @return Returns the float value of pixels. */
    static float mm2px(float mm) {
        // mm  * (px / inch)
        return mm / 2 * (dpi / 25.4f);
    }
    /** Takes a stroke's size (a radius in pixels) and returns the width in milimetres.
     * @param px Value that is to be converted to milimetres.
     * @return Returns the float value of milimetres. */
    static float px2mm(float px) {
        return px * 2 / (dpi / 25.4f);
    }

    /**
     * Expand the rectangle for dirty rect methods around the point at position
     * where the pen is, by the width of the line at the corresponding pressure
     * @param pos_x x position where the pen is
     * @param pos_y y position where the pen is
     * @param pressure current pressure for the circle size
     * @param reset if the dirty rectangle should be resetted to that circle
     * @param emptyDirtyRect the rectangle to be resetted or expanded around the circle with the size
     * of the line according to the pressure
     * @param multiplier first factor passed to the pressure to width conversion
     * @param multiplier1 second factor passed to the pressure to width conversion
     */
    public static void expandDirtyRect(float pos_x, float pos_y, float pressure, boolean reset,
                                       Rect emptyDirtyRect, float multiplier, float multiplier1) {
        float width = RenderUtils.pressureToWidth(pressure, multiplier, multiplier1);
        // floor on the low sides and ceil on the high sides make sure the integer rectangle fully
        // covers the circle of radius width.
        int left = (int) Math.floor(pos_x - width);
        // With reset the rectangle is replaced by this circle's bounds. Without it, each side only
        // grows, so the rectangle keeps covering every earlier point.
        if (reset || left < emptyDirtyRect.left) {
            emptyDirtyRect.left = left;
        }
        int right = (int) Math.ceil(pos_x + width);
        if (reset || emptyDirtyRect.right < right) {
            emptyDirtyRect.right = right;
        }
        int top = (int) Math.floor(pos_y - width);
        if (reset || top < emptyDirtyRect.top) {
            emptyDirtyRect.top = top;
        }
        int bottom = (int) Math.ceil(pos_y + width);
        if (reset || emptyDirtyRect.bottom < bottom) {
            emptyDirtyRect.bottom = bottom;
        }
    }
    /**
     * Return the color value from the attribute.
     * For example the myColorAttribute can be R.attr.colorAccent.
     */
    public static int getAttributeColor(Context context, int myColorAttribute) {
        TypedValue colorAttr = new TypedValue();
        // The last argument resolves references, so data holds the final color value. If the
        // attribute is missing, data is whatever the fresh TypedValue holds.
        context.getTheme().resolveAttribute(myColorAttribute, colorAttr, true);
        return colorAttr.data;
    }

    public static float pt2px() {
        // density is the ratio to 160 dpi, so density * 160 is the screen dpi. Dividing by 72
        // points per inch gives pixels per point: density 2 gives 320 / 72, about 4.44 px.
        return density * 160f/72f; // the uniform size in dpi (dots per inch) divided through the fixed points per inch
    }

    /** Returns a string representation of MotionEvent.ACTION_* */
    public static String eventActionToString(int action) {
        switch (action) {
            case MotionEvent.ACTION_HOVER_MOVE: return "hover move";
            case MotionEvent.ACTION_HOVER_ENTER: return "hover enter";
            case MotionEvent.ACTION_HOVER_EXIT: return "hover exit";
            case MotionEvent.ACTION_DOWN: return "down";
            case MotionEvent.ACTION_MOVE: return "move";
            case MotionEvent.ACTION_UP: return "up";
            case MotionEvent.ACTION_CANCEL: return "cancel";
            default: return "unknown";
        }
    }

    /** Returns the color with inverted RGB channels if invert is set, keeping alpha. */
    public static int getColor(int color, boolean invert) {
        // XOR with 0xFFFFFF flips only the RGB bytes and leaves alpha alone: opaque black
        // 0xFF000000 becomes 0xFFFFFFFF.
        return invert ? color ^ 0xFFFFFF : color;
    }



    public static Bitmap Drawable2Bitmap(int bitmapID, Context c){

        Drawable drawable = ContextCompat.getDrawable(c, bitmapID);
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The bitmap of a BitmapDrawable is returned as is, not copied.
            bitmap = bitmapDrawable.getBitmap();
        } else if(drawable instanceof VectorDrawableCompat) {
            // A vector drawable has no bitmap of its own, so it is drawn at its intrinsic size. A
            // drawable with no intrinsic size (-1) would make createBitmap throw.
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        else if(drawable instanceof VectorDrawable) {  // for the vector graphics
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        else {
            // Any other drawable type, including null for a missing resource, ends in this
            // exception.
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    public static class MenuBuilder {

        private Context context;
        private List<MItem> items;
        private String title;

        public MenuBuilder(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MenuBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        public MenuBuilder add(boolean add, String title, Action action) {
            // Lets call chains skip an item depending on a condition without breaking the chain.
            if (!add) { return this; }

            return add(title, action);
        }

        public MenuBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public void show() {
            // Indices are stored as keys in insertion order, so the dialog's which position maps
            // straight back to the item in items.
            LinkedHashMap<Integer, String> iActions = new LinkedHashMap<>();

            for (int i = 0; i < items.size(); i++) {
                iActions.put(i, items.get(i).title);
            }

            AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
            menuBuilder.setTitle(this.title);
            menuBuilder.setItems(iActions.values().
                    toArray(new String[iActions.values().size()]), (dialog, which) -> {
                // Builds the key array on every click. Because keys are 0..n-1 in order, key is
                // always equal to which.
                int key = (Integer) iActions.keySet().toArray()[which];
                items.get(key).action.action();
            });
            menuBuilder.create().show();
        }

        public interface Action {
            public void action();
        }

        // menu item
        private class MItem {

            private final String title;
            private final Action action;

            public MItem(String title, Action action) {
                this.title = title;
                this.action = action;
            }
        }
    }
}
