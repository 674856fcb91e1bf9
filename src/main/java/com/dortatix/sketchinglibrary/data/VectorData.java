/*
 * Holds a sketch as a list of layers plus a ScreenLayout, and moves it between memory, the vector
 * file on disk, byte arrays and zip backups. Saving copies the data and queues the copy on a
 * single background thread. That thread divides the coordinates by the screen density and writes a
 * 128-byte header followed by the Kryo-serialized layer list. Loading reads that header, picks a
 * reader by the version string in it, and multiplies by density again when asked. Static helpers
 * map file types and scopes to filename suffixes, so deletion and backup can walk every file of a
 * drawing, and export and import pack those files into a zip with an optional metadata entry.
 */
package com.dortatix.sketchinglibrary.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.data.old.Layer1;
import com.dortatix.sketchinglibrary.data.old.OldData;
import com.dortatix.sketchinglibrary.data.old.Stroke1;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.util.Pool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class VectorData {

    /**
     * Encoding of the header's prefix and version strings; readStream decodes the version with it
     * too, so the four version bytes must stay ASCII.
     */
    public static final String CHARSET = "US-ASCII";
    /**
     * Encoding used for the metadata entry both when it is zipped and when it is read back, so the
     * text round-trips.
     */
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String STROKES_MIME_TYPE = "application/vectordrawingsketch-stream";
    public static final String SUFFIX_VECTOR = ".vector";
    public static final String SUFFIX_BITMAP = ".png";
    public static final String SUFFIX_THUMB = "_thumb.png";
    public static final String SUFFIX_LAYOUT = ".layout";
    /**
     * Size of the header buffer written before the layers; writeStream fills the first 51 bytes
     * (10 prefix, 4 version, 37 layout) and readStream consumes only those 51.
     */
    public static final int RESERVEDLEN1 = 128;
    /**
     * File type codes turned into suffixes by getFilenameSuffix; scopeToArray lists them in the
     * order cycleFiles visits a drawing's files.
     */
    public static final int FILETYPE_VECTOR = 1;
    public static final int FILETYPE_BITMAP = 3;
    public static final int FILETYPE_LAYOUT = 2;
    public static final int FILETYPE_THUMBNAIL = 4;
    public static final String EXTRA_LAYOUT = "Layout";
    public static final String EXTRA_STROKES = "Strokes";

    public static final int REQUEST_CODE_STORAGE_PERMISSIONS_EXPORT = 10;

    /**
     * Scopes select which of a drawing's files cycleFiles visits; any value other than 1 or 2
     * behaves as scope 3.
     */
    public static final int SCOPE1_VECTOR_ONLY = 1;
    public static final int SCOPE2_VECTOR_LAYOUT_THUMB = 2;
    public static final int SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP = 3;

    private Paint paintPath;

    /**
     * Kryo instances are not thread-safe, so callers take one from this thread-safe pool, which
     * keeps at most 8. The IDs identify element classes inside saved lists, so changing an ID or a
     * serializer breaks reading files already saved. References are off, so an object listed twice
     * is written twice and read back as two separate objects.
     */
    private static final Pool<Kryo> kryoPool = new Pool<Kryo>(true, false, 8) {
        @Override
        protected Kryo create () {
            Kryo kryo = new Kryo();
            kryo.register(ArrayList.class, 10);
            kryo.register(byte[].class, 13);
            kryo.register(Layer.class, new Layer.OwnSerializer(), 15);
            kryo.register(PenStroke.class, new PenStroke.OwnSerializer(), 16);
            kryo.register(PenPoint.class,  new PenPoint.OwnSerializer(), 17);
            kryo.register(MarkerStroke.class,  new MarkerStroke.OwnSerializer(), 18);
            kryo.register(Coordinate.class,  new Coordinate.OwnSerializer(), 19);
            kryo.setReferences(false);
            return kryo;
        }
    };

    /**
     * Path of the drawing without a suffix; each file name is built by appending one of the
     * suffixes above.
     */
    public String drawingName = "points";
    public ScreenLayout layout;
    /**
     * Layers in drawing order; several methods assume at least one layer, as firstLayer reads
     * index 0.
     */
    public List<Layer> vectorData;

    /**
     * Replaces the layer list and layout with new objects, the list holding one new Layer; load
     * calls it again on failure, so a failed load leaves a fresh drawing but keeps drawingName.
     */
    private void init() {
        vectorData = new ArrayList<>();
        vectorData.add(new Layer());
        layout = new ScreenLayout();
        paintPath = new Paint() {
            {
                setColor(Color.BLACK);
                setStyle(Style.FILL);
            }
        };
    }

    public VectorData() {
        init();
    }

    /**
     * this() runs init first, then load either fills the fields from the vector file or resets
     * them through init when the file is missing or unreadable.
     */
    public VectorData(String drawingName, boolean bRescale) {
        this();
        load(drawingName, bRescale);
    }

    /**
     * The default layer made by this() is replaced here, so the new object ends up with the layers
     * returned by Layer.copyList for the source.
     */
    public VectorData(VectorData src) {
        this();
        this.drawingName = src.drawingName;
        layout = new ScreenLayout(src.layout);
        vectorData = Layer.copyList(src.vectorData);
    }

    public VectorData(String drawingName, ScreenLayout layout, List<Layer> layers) {
        this();
        this.drawingName = drawingName;
        this.layout = new ScreenLayout(layout);
        vectorData = Layer.copyList(layers);
    }

    /**
     * Only the vector file counts; a drawing that has a thumbnail or layout file but no vector
     * file reports false.
     */
    public static boolean checkDrawingExists(String drawingName) {
        String fileName = getFilenameWithSuffix(drawingName, FILETYPE_VECTOR);
        return new File(fileName).exists();
    }

    /**
     * Tries all four suffixes; the boolean from File.delete is ignored, so absent files are passed
     * over silently.
     */
    public static void deleteDrawing(String drawingName) {
        cycleFiles(SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP,
                suffix -> new File(drawingName+suffix).delete());
    }

    public void resetStrokes() {
        if (vectorData != null)
            for (Layer layer : vectorData)
                layer.resetCalcStrokes();
    }

    /**
     * Only visible layers contribute; every visible layer's getRect receives the same
     * caller-supplied rect, so the caller decides its starting value.
     */
    public void getRect(RectF rectF) {
        for (Layer layer : vectorData)
            if (layer.visible)
                layer.getRect(rectF);
    }

    /**
     * Also true when there are no layers at all, since the loop then never runs.
     */
    public boolean isEmpty() {
        for (Layer layer : vectorData)
            if (!layer.isEmpty()) return false;
        return true;
    }

    /**
     * Unlike clear, this leaves one new layer and selects it, so firstLayer and selectedLayer
     * index 0 stay valid.
     */
    public void reset() {
        layout.clear();
        vectorData.clear();
        vectorData.add(new Layer());
        layout.selectedLayer = 0;
    }

    /**
     * Leaves zero layers; firstLayer then throws IndexOutOfBoundsException until a layer is added.
     */
    public void clear() {
        vectorData.clear();
    }

    public void numerate() {
        for (Layer layer : vectorData)
            layer.numerate();
    }

    public static void extractIDs(List<PenStroke> clones, List<Long> ids) {
        for (PenStroke stroke : clones) {
        }
    }

    public static List<PenStroke> getStrokesByID(List<PenStroke> strokes, List<Long> ids) {
        List<PenStroke> result = new ArrayList<>();
        for (int i = 0; i< ids.size(); i++) {
            Long i2nd = ids.get(i);
            for (int j = 0; j < strokes.size(); j++) {
                PenStroke stroke = strokes.get(j);
            }
        }
        return result;
    }

    /**
     * Assigns the same color to every stroke in every layer, hidden layers included, without
     * looking at the old color.
     */
    public void colorizeBlackWhite(int color) {
        for (Layer layer : vectorData)
            for (PathSketchObject stroke : layer.getStrokes())
                stroke.color = color;
    }

    /**
     * The index advances only when nothing was removed, because a removal shifts the next element
     * into slot i; with IDs 5,5,7 and ID 5, both fives go and [7] is left.
     */
    public static void removeById(List<PenStroke> clones, long ID) {
        int i = 0;
        while (i < clones.size()) {
            PenStroke stroke = clones.get(i);
            if (stroke.ID == ID) clones.remove(i);
            else i++;
        }
    }

    /**
     * On failure the error is logged and whatever bytes reached the stream before it are returned,
     * so the result can be partial or empty.
     */
    public static byte[] writeStrokes(VectorData data) {
        ByteArrayOutputStream os =  new java.io.ByteArrayOutputStream();
        try {
            writeStream(os, data.layout, data.vectorData);
        } catch (Exception ex) {
            Log.e("MyApp", "readStrokes exception " + ex.toString());
        }
        return os.toByteArray();
    }

    /**
     * Starts from a default VectorData with one new layer; if reading fails midway, the returned
     * object keeps whatever readStream had filled in by then.
     */
    public static VectorData readStrokes(byte[] bytes) {
        VectorData loadedData = new VectorData();
        try {
            readStream(() -> new ByteArrayInputStream(bytes), loadedData.layout, loadedData.vectorData);
        } catch (Exception ex) {
            Log.e("MyApp", "readStrokes exception " + ex.toString());
        }
        return loadedData;
    }

    /**
     * Only strokes of the first layer are collected; any other layers in the bytes are dropped.
     */
    public static List<PathSketchObject> extractStrokes(byte[] bytes) {
        VectorData loadedData = readStrokes(bytes);
        List<PathSketchObject> result = new ArrayList<>();
        loadedData.firstLayer().browseStrokes(result::add);
        return result;
    }

    /**
     * Stops after the first match, so at most one equal element is removed.
     */
    public static void removeByStroke(List<PathSketchObject> clones, PathSketchObject stroke) {
        for (int i=0; i < clones.size(); i++)
            if (clones.get(i).equals(stroke)) {
                clones.remove(i);
                break;
            }
    }



    public void invert() {
        for (Layer layer : vectorData) {
            layer.invert();
        }
    }

    public static void invert(List<Layer> data) {
        for (Layer layer : data) {
            layer.invert();
        }
    }

    /**
     * Leaves exactly one new Layer in the caller's list, the same layer state init() gives an
     * instance.
     */
    public static void init(List<Layer> data) {
        data.clear();
        data.add(new Layer());
    }

    /**
     * A stroke with n points has n-1 segments because j starts at 1, so a single-point stroke
     * counts as a stroke with no segments. AtomicInteger is used because the lambda cannot assign
     * local ints.
     */
    public int[] getStats(RectF rect) {
        AtomicInteger onSegments = new AtomicInteger();
        AtomicInteger movingSegments = new AtomicInteger();
        AtomicInteger onStrokes = new AtomicInteger();
        AtomicInteger movingStrokes = new AtomicInteger();
        Layer.browseStrokes(vectorData, false, object -> {
            boolean strokecrossed = false;
            // For a 3-point stroke whose second segment crosses rect, this loop adds 2 to
            // onSegments and 1 to movingSegments, and afterwards both stroke counters rise by 1.
            for (int j = 1; j < object.pointsCount(); j++) {
                if (Utils.segmentCrossesRect(rect, object.getPointX(j - 1), object.getPointY(j - 1), object.getPointX(j), object.getPointY(j))) {
                    movingSegments.incrementAndGet();
                    strokecrossed = true;
                }
                onSegments.incrementAndGet();
            }
            if (strokecrossed) movingStrokes.incrementAndGet();
            onStrokes.incrementAndGet();
        });
        // Order of the result: all segments, segments crossing the rect, all strokes, strokes with
        // at least one crossing segment.
        return new int[]{onSegments.get(), movingSegments.get(), onStrokes.get(), movingStrokes.get()};
    }

    public Layer firstLayer() {
        return vectorData.get(0);
    }

    /**
     * Each stroke's color is replaced by the callback's return value for its current color.
     */
    public void changeStrokesColor(ChangeColorCallback callback) {
        Layer.browseStrokes(vectorData, false, object -> {
            object.color = callback.change(object.color);
        });
    }

    /**
     * layout.darkTheme records which theme the sketch's colors are in; conversion runs only when
     * that differs from the requested mode, and the flag is updated afterwards, so repeated calls
     * do not convert colors twice.
     */
    public void recolorStrokesAccordingDarkMode(boolean darkMode) {
        boolean sketchDarkMode = layout.darkTheme;
        if (darkMode && !sketchDarkMode) {
            changeStrokesColor(ColorConversion::convertColorLight2DarkAndBlackToWhite);
            layout.darkTheme = darkMode;
        } else if (!darkMode && sketchDarkMode) {
            changeStrokesColor(ColorConversion::convertColorDark2LightAndWhiteToBlack);
            layout.darkTheme = darkMode;
        }
    }

    public interface ProcessDrawing {
        void process(String suffix);
    }

    /**
     * The procedure receives only the suffix, and callers append it to their own path; for
     * example, scope 2 yields ".layout", ".vector" and "_thumb.png" in that order.
     */
    public static void cycleFiles(int scopeFiles, ProcessDrawing procedure) {
        int[] fileTypes = scopeToArray(scopeFiles);
        for (int fileType : fileTypes)
            procedure.process(getFilenameSuffix(fileType));
    }

    /**
     *
     * @param scopeFiles
     * @return  array of file types
     */
    public static int[] scopeToArray(int scopeFiles) {
        // The default branch handles SCOPE3 and every unknown scope, returning all four types.
        switch (scopeFiles) {
            case SCOPE1_VECTOR_ONLY:
                return new int[]{FILETYPE_VECTOR};
            case SCOPE2_VECTOR_LAYOUT_THUMB:
                return new int[]{FILETYPE_LAYOUT, FILETYPE_VECTOR, FILETYPE_THUMBNAIL};
            default:
                return new int[]{FILETYPE_LAYOUT, FILETYPE_VECTOR, FILETYPE_THUMBNAIL, FILETYPE_BITMAP};
        }
    }


    public static String getFilenameWithSuffix(String drawingName, int filetype) {
        return drawingName + getFilenameSuffix(filetype);
    }

    public static String getVectorFilename(String drawingName) {
        return drawingName + getFilenameSuffix(VectorData.FILETYPE_VECTOR);
    }

    /**
     * Scales the layout position, the thumbnail rectangle and all stroke coordinates by the given factor.
     */
    public void multiplyCoordinates(float factor) {
        layout.x *= factor;
        layout.y *= factor;
        layout.thumbRect.set(layout.thumbRect.left * factor, layout.thumbRect.top * factor,
                layout.thumbRect.right * factor, layout.thumbRect.bottom * factor);
        Layer.browseStrokes(vectorData, false, object -> object.multiply(factor));
    }

    /**
     * The scale matrix is copied so the caller's matrix stays untouched; the scroll is applied
     * after scaling, so it is in screen pixels. With scale 2 and scroll 100, a point at y=10 lands
     * at y=120.
     */
    public void renderSinglePath3(Canvas canvas, Matrix scaleMatrixForRender,
                         float scrollPosition) {
        Matrix correctedMatrixForRender = new Matrix(scaleMatrixForRender);
        correctedMatrixForRender.postTranslate(0f, scrollPosition);

        RenderUtils.renderVisibleLayers(canvas, vectorData, correctedMatrixForRender);
    }

    /**
     * drawingName is set before anything else, so it survives a failed load that resets the other
     * fields.
     */
    public void load(String drawingName, boolean bRescale) {
        this.drawingName = drawingName;

        // in case we do not have the file quit immediately
        if (!new File(getFilenameWithSuffix(this.drawingName, FILETYPE_VECTOR)).exists()) {
            Log.e("MyApp", "Loading VectorData [" + drawingName + "] - file is missing");
            init();
        } else
            try {
                String filename = getFilenameWithSuffix(this.drawingName, FILETYPE_VECTOR);
                readStream(() -> new FileInputStream(filename), layout, vectorData);
                // A file whose embedded layout is empty falls back to the separate JSON layout
                // when one exists; if that also fails, a default layout is used and the layers
                // already read are kept.
                if (layout.isEmpty() && ScreenLayout.layoutJSONexists(this.drawingName))
                    try {
                        layout = ScreenLayout.loadJSON(this.drawingName);
                    } catch (Exception ex) {
                        Log.e("MyApp", "Error loading VectorData JSON layout [" + drawingName + "] - " + ex.toString());
                        layout = new ScreenLayout();
                    }
                // Runs on whichever layout ended up in use: embedded, JSON or default.
                layout.checkIntegrity();
                // saveSync divides stored coordinates by density, and multiplying here restores
                // screen scale; with density 2, a stored x of 50 becomes 100.
                if (bRescale)
                    multiplyCoordinates(Utils.density);
            } catch (Exception ex) {
                // Any failure here, including a header too short for the reads in readStream,
                // resets to a fresh drawing through init.
                Log.e("MyApp", "Loading VectorData [" + drawingName + "] - error [" + ex.toString() + "]");
                init();
            }
    }

    /**
     * Returns a new stream from the start of the source on every call; versions 0001 and 0002 need
     * it because their readers parse the data from the beginning again.
     */
    private interface ResetStream {
        InputStream reset() throws IOException;
    }

    /**
     * Fills the passed layout and list in place instead of returning new ones, so callers pass the
     * very objects they want filled.
     */
    private static void readStream(ResetStream resetStream, ScreenLayout layout, List<Layer> vectorData) throws IOException {
        InputStream inStream = resetStream.reset();
        try (Input input = new Input(inStream)) {
            Kryo kryo = kryoPool.obtain();

            // The header comes back as one Kryo byte array; ByteBuffer.get throws
            // BufferUnderflowException if it holds fewer than the 51 bytes taken below.
            ByteBuffer bb = ByteBuffer.wrap(kryo.readObject(input, byte[].class));
            portion(bb, 10); // prefix, not checked
            // The version picks the format below; an unknown version leaves vectorData unchanged,
            // although layout.fromBytes has already been applied.
            final String version = new String(portion(bb, 4), CHARSET);
            layout.fromBytes(portion(bb, 37));

            switch (version) {
                case "0001": {
                    // Older formats are parsed again from a new stream by OldData and converted to
                    // current layers.
                    List<Stroke1> loadedData = OldData.readOldData(resetStream.reset());
                    vectorData.clear();
                    vectorData.addAll(Layer1.convertSingleLayer(loadedData));
                }
                    break;
                case "0002": {
                    List<Layer1> loadedData = OldData.readOldData(resetStream.reset());
                    vectorData.clear();
                    vectorData.addAll(Layer1.convert(loadedData));
                }
                    break;
                // In the current format, the layer list follows the header in the same Kryo input.
                case "0003":
                    vectorData.clear();
                    vectorData.addAll(kryo.readObject(input, ArrayList.class));
                    break;
            }
        }
    }

    /**
     * Takes len bytes from the buffer's current position and advances it, so calls must follow the
     * header's field order.
     */
    private static byte[] portion(ByteBuffer bb, int len) {
        byte[] bytes = new byte[len];
        bb.get(bytes);
        return bytes;
    }

    /**
     * Header fields must keep the sizes and order that readStream expects: 10, 4 and 37 bytes.
     */
    private static void writeStream(OutputStream outStream, ScreenLayout layout, List<Layer> vectorData) throws UnsupportedEncodingException {
        ByteBuffer bb = ByteBuffer.allocate(RESERVEDLEN1);
        bb.put("VectorData".getBytes(CHARSET)); // 10 bytes
        bb.put("0003".getBytes(CHARSET)); // 4 bytes
        bb.put(layout.toBytes()); // 37 bytes
        // The whole 128-byte buffer is written, its unused tail included, and readStream reads it
        // back as one byte array.
        byte[] header1 = bb.array();

        Kryo kryo = kryoPool.obtain();
        Output output = new Output(outStream);
        kryo.writeObject(output, header1);
        kryo.writeObject(output, vectorData);
        // Closing the Output flushes it and also closes outStream, so the caller's stream is
        // closed on return.
        output.close();
    }

    /**
     * An unknown type gives an empty suffix, leaving the bare drawing name.
     */
    public static String getFilenameSuffix(int fileType) {
        String extra = "";
        switch (fileType) {
            case FILETYPE_VECTOR :
                extra = SUFFIX_VECTOR;
                break;
            case FILETYPE_LAYOUT:
                extra = SUFFIX_LAYOUT;
                break;
            case FILETYPE_BITMAP:
                extra = SUFFIX_BITMAP;
                break;
            case FILETYPE_THUMBNAIL:
                extra = SUFFIX_THUMB;
                break;
            // FILETYPE_SVG is not produced by scopeToArray, so cycleFiles never yields it.
            case Utils.FILETYPE_SVG:
                extra = ".svg";
                break;
        }
        return extra;
    }

    /**
     * Runs on the save thread against the object built in save; errors are only logged, and
     * nothing reports them to the caller.
     */
    private void saveSync() {
        try {
            multiplyCoordinates(1f / Utils.density); // save unscaled coordinates

            Utils.createParentDir(drawingName);

            String filename = getFilenameWithSuffix(drawingName, FILETYPE_VECTOR);
            try (RandomAccessFile ra = new RandomAccessFile(filename, "rw")) {
                // Truncates before writing, so a new file shorter than the old one leaves no stale
                // trailing bytes.
                ra.setLength(0);
                // The FileOutputStream shares the RandomAccessFile's descriptor and starts at
                // offset 0; writeStream closes it, then try-with-resources closes ra.
                writeStream(new FileOutputStream(ra.getFD()), layout, vectorData);
            }
        } catch (Exception ex) {
            Log.e("MyApp", "Vector data saving error " + ex.toString());
        }
    }

    /**
     * One thread runs every save in turn, so work queued on it after a save (an export reading the
     * sketch files) finds the file written.
     */
    public static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * The queued task holds only the VectorData built here, so reassigning this instance's fields
     * after save returns does not reach the queued write; saves run in call order on saveExecutor.
     */
    public void save() {
        // the copy is made on the calling thread
        VectorData vectorDataCopy = new VectorData(this);
        //  save the drawing on the save thread
        Runnable backgroundRunnable = () -> vectorDataCopy.saveSync();
        saveExecutor.execute(backgroundRunnable);
    }

    /**
     * Builds a test sketch of 11 rows (y from -480 to 420 in steps of 90) of random-colored spiral
     * strokes, placed in a second layer after the default one, then saves it asynchronously.
     */
    public static void TESTcreateRandomSketch(String drawingName) {
        Random random = new Random();
        VectorData vectorData = new VectorData();
        vectorData.drawingName = drawingName;
        vectorData.layout.x = 0.1f;
        Layer layer = new Layer();
        vectorData.vectorData.add(layer);
        float y = -480;
        while (y < 480) {
            float x = -480;
            while (x < 480) {
                float offsety = 0.3f + random.nextFloat() * 0.4f;
                float radius = 5 + random.nextFloat() * 3f;
                float t = random.nextFloat(); // 0-1
                int color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));

                PenStroke stroke = new PenStroke(3.15f, color);
                layer.objects.add(stroke);

                // t starts in [0,1) and grows by 0.1 until it reaches a radius between 5 and 8,
                // giving roughly 40 to 80 points per stroke, while x keeps drifting right, so each
                // stroke is a stretched loop.
                while (t < radius) {
                    t += 0.1f;
                    x += 3 * (0.4f + random.nextFloat() * 1.2f);
                    stroke.points.add(new PenPoint((float) (x + 30 * Math.cos(t * 5)), (float) (y + 30 * Math.sin(t * 5)), offsety));
                }
                // After each stroke x jumps another 30, and a row ends once x reaches 480.
                x += 30;
            }
            y += 90;
        }

        // Multiplied by density so that saveSync's division leaves the generated values on disk.
        vectorData.multiplyCoordinates(Utils.density);
        vectorData.save();
    }

    @Override
    public String toString() {
        // Only the last path component of drawingName is shown.
        String name = new File(drawingName).getName();
        return "[" + name + "] layers: " + vectorData.size();
    }

    /**
     * Counts strokes by isCalculated across all layers, hidden ones included, and reports one of
     * four states.
     */
    public String DEBUGareStrokesCalculated() {
        int countCalculated = 0;
        int countNonCalculated = 0;
        for (Layer layer : vectorData) {
            for (PathSketchObject obj : layer.getStrokes()) {
                if (obj.isCalculated())
                    countCalculated++;
                else
                    countNonCalculated++;
            }
        }

        if (countNonCalculated == 0) {
            if (countCalculated == 0)
                return "No strokes";
            else
                return "All calculated " + countCalculated;
        } else if (countCalculated == 0)
                return "All non-calculated " + countNonCalculated;
            else
                return "Calculated " + countCalculated + " / non-calculated " + countNonCalculated;
    }

    /**
     * One line for this object, one for the layout, then one per layer.
     */
    public String toFullString() {
        StringBuilder result = new StringBuilder();
        result.append("Vector data:\n"+toString()+'\n');
        result.append("Layout:"+layout.toString()+'\n');
        for (Layer layer : vectorData)
            result.append(layer.toFullString()+'\n');
        return result.toString();
    }

    public static int numerateStrokesInit(List<Layer> vectorData) {
        return 1;
    }

    public static int numerateStrokeContinue(PenStroke stroke, int strokeID) {
        return strokeID+1;
    }

    public static int numerateStrokesContinue(List<PenStroke> strokes, int strokeID) {
        return strokeID;
    }

    public static void numerateStrokes(List<PenStroke> strokes) {
    }

    public static void numerateStrokes(List<PenStroke> strokes1, List<PenStroke> strokes2) {
    }

    public static void resetEraseStrokes(List<PenStroke> strokes) {
    }

    public interface ChangeColorCallback {
        int change(int color);
    }

    /**
     * Passes null as the metadata name, so every entry is treated as a file.
     */
    public static void importBackup(Uri selectedFile, boolean overwrite, String backupsPath, Context context, int scope, StringBuilder message) {
        importBackup(selectedFile, overwrite, backupsPath, context, scope, message, null);
    }

    /**
     *
     * @param selectedFile
     * @param overwrite
     * @param backupsPath
     * @param context
     * @param scope
     * @param message
     * @param metaFileName  meta data filename, can be null
     * @return  meta data in string, empty if metaFileName is null, if not found or on error
     */
    public static String importBackup(Uri selectedFile, boolean overwrite, String backupsPath, Context context, int scope, StringBuilder message, String metaFileName) {
        // Entries are written under backupsPath with their own names; the named metadata entry is
        // read into a string instead of a file. Any exception stops the import and appends the
        // error to message, and the metadata already read is dropped.
        String meta = "";
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(selectedFile);
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            ZipEntry zentry;
            int count = 0;
            int countMax = 0;
            // getNextEntry positions the stream at the next entry's data, so unzipFile and
            // unzipString each read exactly one entry, until read returns -1.
            while ((zentry = zipStream.getNextEntry()) != null) {
                // Handle meta data - do not store them as separate files
                String zentryName = zentry.getName();
                if (zentryName.equals(metaFileName))
                    meta = unzipString(zipStream);
                else if (!zentry.isDirectory()) {
                    // countMax counts every non-metadata file entry, skipped ones included, so the
                    // final message shows written over total; for example, 3 / 4 when one existing
                    // file was kept.
                    countMax++;
                    File file = new File(backupsPath, zentryName);
                    // Canonical paths resolve "..", so a name like "../x" ends outside and
                    // triggers the exception; appending the separator stops a sibling such as
                    // backups2 from passing the prefix check.
                    String canonicalPath = new File(backupsPath).getCanonicalPath();
                    String canonicalDestinationPath = file.getCanonicalPath();

                    // File should not be outside of backups directory
                    if (canonicalDestinationPath.startsWith(canonicalPath + File.separator)) {

                        if (!overwrite && file.exists()) {
                            message.append("File ").append(zentryName).append(" exists\n");
                        } else {
                            unzipFile(zipStream, file);
                            count++;
                        }

                    } else {
                        // Throwing aborts the whole import, and files written before this entry
                        // stay on disk.
                        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalDestinationPath));
                    }
                }
            }
            zipStream.close();
            message.append("Import completed (").append(count).append(" / ").append(countMax).append(")");
        } catch (Exception ex) {
            message.append("Error import backup: [").append(ex.getMessage()).append("].");
            Log.e("MyApp", "Error import backup [" + ex.toString() + "]");
            return "";
        }
        return meta;
    }

    /**
     * Passes null metadata, so no metadata entry is added.
     */
    public static boolean exportSketches(List<String> sketches, String backupsPath, String backupFilename, int scope, StringBuilder message) {
        return exportSketches(sketches, backupsPath, backupFilename, scope, message, null, null);
    }

    /**
     * Each sketch's files for the scope are looked up under backupsPath; a per-file error is
     * appended to message and the loop goes on, while an error creating or closing the zip returns
     * false.
     */
    public static boolean exportSketches(List<String> sketches, String backupsPath, String backupFilename, int scope, StringBuilder message, String metaData, String metaFileName) {
        try {
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFilename)));
            for (String sketchName: sketches) {
                String path = backupsPath+File.separator + sketchName;

                VectorData.cycleFiles(scope, filetype -> {
                    try {
                        // zipFile returns early for files that do not exist, so a drawing without
                        // a bitmap or thumbnail still exports.
                        zipFile(zipStream, new File(path + filetype));
                    } catch (Exception ex) {
                        message.append("Error backup: [").append(ex.getMessage()).append("]. ");
                    }
                });

            }
            // The metadata entry is added only when both its name and its content are given.
            if (metaFileName != null && metaData != null)
                zipString(zipStream, metaFileName, metaData);

            zipStream.close();
            // On success, message ends with the archive's file name only.
            message.append(new File(backupFilename).getName());
            return true;
        } catch (Exception ex) {
            message.append("Error backup: [").append(ex.getMessage()).append("]. ");
            return false;
        }
    }

    /**
     * The entry name is the absolute path with the parent path cut off, keeping the leading
     * separator, so "/data/b/x.vector" becomes "/x.vector". When the parent is not a prefix of the
     * absolute path, as with a relative path, the full absolute path is used instead.
     */
    private static void zipFile(ZipOutputStream zipStream, File file) throws IOException {
        if (!file.exists())
            return;

        byte[] buffer = new byte[1024];
        int read;
        String relativeFileName;
        String parentPath = file.getParent();
        String filePath = file.getAbsolutePath();
        int len = parentPath.length();
        if(filePath.indexOf(parentPath) == 0 ){
            relativeFileName = filePath.substring(len);
        } else {
            relativeFileName = filePath;
        }
        String filename = (file.isDirectory())?relativeFileName + File.pathSeparator: relativeFileName;

        ZipEntry zEntry = new ZipEntry(filename);
        // Keeps the file's modification time in the archive.
        zEntry.setTime(file.lastModified());
        zipStream.putNextEntry(zEntry);

        if (!file.isDirectory()) {
            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream bin = new BufferedInputStream(fin, 1024);
            while ((read = bin.read(buffer,0,1024))!=-1) {
                zipStream.write(buffer,0,read);
            }
            bin.close();
        }
    }

    /**
     * Overwrites the target with the rest of the current entry; read returns -1 at the end of the
     * entry, not the end of the archive.
     */
    private static void unzipFile(ZipInputStream zipStream, File file) throws IOException {
        byte[] buffer = new byte[4096];
        FileOutputStream fileOut = new FileOutputStream(file, false);
        BufferedOutputStream bufferOut = new BufferedOutputStream(fileOut);

        while (true) {
            int nRead = zipStream.read(buffer);
            if (nRead == -1) break;
            bufferOut.write(buffer, 0, nRead);
        }

        bufferOut.close();
    }

    /**
     * Encodes content as UTF-8 into a new entry; the entry is closed by the next putNextEntry or
     * by closing the zip stream.
     */
    private static void zipString(ZipOutputStream zipStream, String filename, String content) throws IOException{
        byte[] buffer = new byte[1024];
        int count;

        zipStream.putNextEntry(new ZipEntry(filename));
        InputStream in = new ByteArrayInputStream(content.getBytes(CHARSET_UTF8));

        while ((count = in.read(buffer,0,1024)) != -1) {
            zipStream.write(buffer, 0, count);
        }
        in.close();
    }

    /**
     * Reads the rest of the current entry and decodes it as UTF-8, matching zipString.
     */
    private static String unzipString(ZipInputStream zipStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (true) {
            int nRead = zipStream.read(buffer);
            if (nRead == -1) break;
            out.write(buffer, 0, nRead);
        }

        out.close();
        return out.toString(CHARSET_UTF8);
    }
}
