/*
 * Holds a drawing's view state: pan offset, zoom, selected layer, grid code, background color,
 * theme flag, thumbnail rectangle and DPI values. It can be stored as a fixed 37-byte record
 * (toBytes/fromBytes), as a 12-byte record with only position and zoom
 * (toBytesShort/fromBytesShort), or as a JSON file. save writes JSON through this class's gson,
 * whose ScreenLayout serializer builds the tree with a plain Gson, while loadJSON reads with
 * Utils.gson. checkIntegrity and clear repair or reset fields in place.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.Utils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ScreenLayout {
    private static Gson gson = new GsonBuilder()
            .setExclusionStrategies(new TestExclStrat())
            .registerTypeAdapter(ScreenLayout.class, (JsonSerializer<ScreenLayout>) (src, typeOfSrc, context) -> {
                Gson gsonLocal = new GsonBuilder().create();
                return (JsonObject) gsonLocal.toJsonTree(src);
            })
            .create();

    /**
     * zoom starts at 1, so a new instance is not isEmpty; that needs all three values at 0.
     */
    public float x = 0, y = 0, zoom = 1;
    public int selectedLayer = 0;
    public int drawingDpi;
    public int grid2;
    public RectF thumbRect = new RectF();
    /**
     * Neither the copy constructor nor either byte record carries this field.
     */
    public int lastDeviceDpi;
    public int backgroundColor = 0;
    public boolean darkTheme = false;

    /**
     * The codes 1 to 8 are values for grid2.
     */
    public static class Grid {
        public final static int BKGRID_BLANK = 1;
        public final static int BKGRID_GRAPH_5MM = 2;
        public final static int BKGRID_GRAPH_10MM = 3;
        public final static int BKGRID_DOTS_5MM = 4;
        public final static int BKGRID_DOTS_10MM = 5;
        public final static int BKGRID_DOTS_ISOM_5MM = 6;
        public final static int BKGRID_RULED_10MM = 7;
        public final static int BKGRID_RULED_15_5MM = 8;

        static public int gridStrToInt(String s) {
            return Utils.strToInt(s, 0);
        }

        static public String gridIntToStr(int n) {
            return "" + n;
        }

        /**
         * Codes outside 1 to 8 become "Unknown (n)", so printing never fails on a bad value.
         */
        static public String toStr(int n) {
            switch (n) {
                case BKGRID_BLANK:
                    return "Blank";
                case BKGRID_GRAPH_5MM:
                    return "Graph 5mm";
                case BKGRID_GRAPH_10MM:
                    return "Graph 10mm";
                case BKGRID_DOTS_5MM:
                    return "Dots 5mm";
                case BKGRID_DOTS_10MM:
                    return "Dots 10mm";
                case BKGRID_DOTS_ISOM_5MM:
                    return "Isometric dots 5mm";
                case BKGRID_RULED_10MM:
                    return "Ruled 10mm";
                case BKGRID_RULED_15_5MM:
                    return "Rules 5mm/15mm";
                default:
                    return "Unknown (" + n + ")";
            }
        }
    }

    public ScreenLayout() {
    }

    /**
     * thumbRect is copied into a new RectF, so changes to one layout's rect do not reach the
     * other.
     */
    public ScreenLayout(ScreenLayout other) {
        this();
        this.x = other.x;
        this.y = other.y;
        this.zoom = other.zoom;
        this.drawingDpi = other.drawingDpi;
        this.selectedLayer = other.selectedLayer;
        this.grid2 = other.grid2;
        this.backgroundColor = other.backgroundColor;
        this.darkTheme = other.darkTheme;
        this.thumbRect = new RectF(other.thumbRect);
    }

    public byte[] toBytes() {
        // Size is 3 floats (12) + 1 byte + 2 ints (8) + 4 floats (16) = 37, written in
        // ByteBuffer's default big-endian order.
        ByteBuffer bb = ByteBuffer.allocate(37);
        bb.putFloat(x);
        bb.putFloat(y);
        bb.putFloat(zoom);
        // Only the low 8 bits are kept, and fromBytes reads the byte as signed, so values 0 to 127
        // come back unchanged; 200 would come back as -56.
        bb.put((byte) selectedLayer);
        bb.putInt(backgroundColor);
        bb.putInt(gridAndThemeToBytes());
        // An empty thumbRect leaves its 16 bytes as zeros, which fromBytes reads back as an empty
        // rect.
        if (!thumbRect.isEmpty()) {
            bb.putFloat(thumbRect.left);
            bb.putFloat(thumbRect.top);
            bb.putFloat(thumbRect.right);
            bb.putFloat(thumbRect.bottom);
        }
        return bb.array();
    }

    // grid in the lowest byte, dark theme flag in bit 16
    private int gridAndThemeToBytes() {
        // Grid 3 with the dark theme gives 0x10003; grid values above 255 lose their high bits.
        return (grid2 & 0xff) << 0 | (darkTheme ? 1 : 0) << 16;
    }

    private void readGridAndTheme(int b) {
        this.grid2 = (b >> 0) & 0xff;
        darkTheme = ((b >> 16) & 0x1) == 1;
    }

    /**
     * Reads the fields in the order toBytes writes them and needs at least 37 bytes, or ByteBuffer
     * throws. drawingDpi and lastDeviceDpi are left as they were.
     */
    public void fromBytes(byte[] bArray) {
        ByteBuffer bb = ByteBuffer.wrap(bArray);
        x = bb.getFloat();
        y = bb.getFloat();
        zoom = bb.getFloat();
        selectedLayer = bb.get();
        backgroundColor = bb.getInt();
        readGridAndTheme(bb.getInt());
        float l = bb.getFloat();
        float t = bb.getFloat();
        float r = bb.getFloat();
        float b = bb.getFloat();
        // Edges at 0 are restored as stored; an empty rect was stored as zeros and reads back
        // empty.
        thumbRect = new RectF(l, t, r, b);
    }

    /**
     * Writes 12 bytes: x, y and zoom as floats, in that order.
     */
    static public byte[] toBytesShort(ScreenLayout screenLayoutCurrent) {
        ScreenLayout obj = new ScreenLayout(screenLayoutCurrent);
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putFloat(obj.x);
        bb.putFloat(obj.y);
        bb.putFloat(obj.zoom);
        return bb.array();
    }

    /**
     * Fields other than x, y and zoom keep the no-arg constructor's values; bArray needs at least
     * 12 bytes.
     */
    static public ScreenLayout fromBytesShort(byte[] bArray) {
        ScreenLayout res = new ScreenLayout();
        ByteBuffer bb = ByteBuffer.wrap(bArray);
        res.x = bb.getFloat();
        res.y = bb.getFloat();
        res.zoom = bb.getFloat();
        return res;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "empty";
        }
        // Locale.ROOT keeps '.' as the decimal mark whatever the device locale is.
        return String.format(Locale.ROOT, "(%.2f; %.2f) %s%% / %d, %s %s %s %s",
                x, y, Utils.printFloat(zoom * 100, 2), selectedLayer,
                Grid.toStr(grid2),
                thumbRect.isEmpty() ? "-" : "+",
                darkTheme ? "Dark" : "Light",
                Utils.colorToStr(backgroundColor));
    }

    /**
     * Any failure, including a bad path, is only logged, so the caller gets no sign that the save
     * failed.
     */
    public void save(String filename) {
        try {
            String filenameWithSuffix = VectorData.getFilenameWithSuffix(filename, VectorData.FILETYPE_LAYOUT);
            try (Writer writer = new FileWriter(filenameWithSuffix)) {
                gson.toJson(this, writer);
            }
        } catch (Exception e) {
            Log.d("MyApp", "Save ScreenLayout error " + e.toString());
        }
    }

    public static boolean layoutJSONexists(String filename) {
        File file = new File(VectorData.getFilenameWithSuffix(filename, VectorData.FILETYPE_LAYOUT));
        return file.exists();
    }

    /**
     * Reads with Utils.gson rather than this class's gson.
     */
    public static ScreenLayout loadJSON(String filename) throws IOException {
        // Unlike save, I/O errors here are thrown to the caller.
        String filenameWithSuffix = VectorData.getFilenameWithSuffix(filename, VectorData.FILETYPE_LAYOUT);
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filenameWithSuffix))) {
            return Utils.gson.fromJson(bufferedReader, ScreenLayout.class);
        }
    }

    public boolean isEmpty() {
        return x == 0 && y == 0 && zoom == 0;
    }

    /**
     * Resets only position, zoom, drawingDpi and thumbRect; layer, grid, color and theme stay as
     * they are.
     */
    public void clear() {
        x = y = 0;
        zoom = 1;
        drawingDpi = Utils.dpi;
        thumbRect.setEmpty();
    }

    /**
     * A zoom of 0 or below becomes 1, so a layout that was isEmpty is no longer empty afterwards.
     */
    public void checkIntegrity() {
        if (zoom <= 0) {
            zoom = 1;
        }
    }

    public static class TestExclStrat implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            // Matches only the field named grid2 declared on ScreenLayout; every other field and
            // class passes.
            return (f.getDeclaringClass() == ScreenLayout.class && f.getName().equals("grid2"));
        }
    }

}
