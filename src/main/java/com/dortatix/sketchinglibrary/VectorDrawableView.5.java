package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// The view where the sketch is rendered on screen (and zoomed).
// Coordinates are converted between the absolute sketch space and the screen
// using absolute_to_screen() etc.
// Also loads and saves the sketch and serves the layers panel.
public class VectorDrawableView extends View {

    // debug data
    private Paint paint_debug_line;
    private Paint paint_debug_text;
    private boolean showDynamicDebugInfo;

    public interface SimpleCallback {
        void action();
    }

    public interface IGiveNewName {
        public String newName();
    }

    private Rect screenRect;
    protected VectorData vd;

    private RectF selectionRect;
    private List<PathSketchObject> selectedStrokes;

    private int lastCounter;

    // Mark if unsaved operations happen
    private boolean sketchChanged;

    // executed once after the next load
    private SimpleCallback afterLoadAction;

    protected Context context;
    protected SharedPreferences prefs;

    // screen size, needed to convert screen coordinates vs absolute map coordinates
    protected int width, height;

    protected float radius;

    // how much we have to multiply the values on the bitmap for saving thumbnails
    protected float draw_map_ratio;

    protected UndoManager undoManager;

    private boolean saveDrawingNameInAnyCase;
    private Paint paintEraser;
    private Paint paint_grid_line;
    private boolean staticGrid;
    private Canvas canvas2;
    private Bitmap bitmap2;
    private LayersLayout layersPanel;
    private Layer activeLayer;
    private Bitmap screen_bm = null;
    private boolean loadDeferred = false;

    public void giveANewName(String drawingName) {
        vd.drawingName = drawingName;
    }

    public void savePNG() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + Utils.getReverseDate() + ".png";
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap);
        canvas1.drawColor(vd.layout.backgroundColor);
        renderV2(canvas1, false, null);
        RenderUtils.saveBitmap(bitmap, path);
        Utils.galleryAddPic(context, path);
        Snackbar.make(this, "Image saved", Snackbar.LENGTH_LONG)
                .setAction("Open", v -> {
                    File file = new File(path);
                    Uri uri = Build.VERSION.SDK_INT >= 24 ?
                            FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file) :
                            Uri.fromFile(file);
                    Intent intent = new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "image/*")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // From API 24 on, a content URI from the app's FileProvider with the authority
                    // package + ".provider" is required; file URIs are only used on older
                    // versions.
                    context.startActivity(Intent.createChooser(intent, "Open PNG..."));
                })
                .show();
    }

    public void test_action_outside_lines() {
        debug_lines_to_center();
        print_debug_info();

        invalidate();
    }

    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }

    private void zoom_thumb() {
        float zf = 1 / draw_map_ratio;
        float cx = width / 2;
        float cy = height / 2;

        // Shifts the offset so the screen centre stays fixed when the coordinates are scaled by zf
        // before re-zooming. zf is 1/draw_map_ratio, so draw_map_ratio must not be 0.
        vd.layout.x = vd.layout.x - cx + cx * zf;
        vd.layout.y = vd.layout.y - cy + cy * zf;

        zoom_with_center(width * zf / 2, height * zf / 2, vd.layout.zoom * zf);
    }

    /**
     * Keeps the sketch point under screen point (cx, cy) in place while the zoom changes to
     * nextZoom.
     */
    private void zoom_with_center(float cx, float cy, float nextZoom) {
        float zx = screen_to_absolute(cx, vd.layout.x, vd.layout.zoom, width);
        float zy = screen_to_absolute(cy, vd.layout.y, vd.layout.zoom, height);

        vd.layout.x = adjust_bm(cx, zx, nextZoom, width);
        vd.layout.y = adjust_bm(cy, zy, nextZoom, height);
        vd.layout.zoom = nextZoom;
    }

    public void setLayersPanel(LayersLayout layersPanel) {
        this.layersPanel = layersPanel;
        layersPanel.setListener(new LayersLayout.LayerPanelInterface() {
            @Override
            public void addLayerRequest() {
                addLayer();
            }

            @Override
            public void deleteLayerRequest() {
                deleteLayer();
            }

            @Override
            public void selectLayerRequest(int layerNumber) {
                setActiveLayer(layerNumber);
            }

            @Override
            public void switchLayerVisibilityRequest(int layerNumber, boolean visible) {
                switchLayerVisibility(layerNumber, visible);
            }

            @Override
            public void infoRequest() {
                new AlertDialog.Builder(context)
                        .setTitle("Sketch info")
                        .setMessage(showInfo())
                        .create().show();
            }

            @Override
            public void moveLayerUpRequest() {
                moveLayerUp();
            }

            @Override
            public void moveLayerDownRequest() {
                moveLayerDown();
            }

            @Override
            public void moveLayersRequest(int fromPosition, int toPosition) {
                VectorDrawableView.this.moveLayers(fromPosition, toPosition);
            }
        });
    }

    /**
     * A square centred on the screen with a half side of 3 * radius * draw_map_ratio screen
     * pixels, converted to sketch coordinates.
     */
    private RectF getTopicRectAbsolute() {
        return new RectF(screen_to_absolute((width / 2 - (radius * 2 * 1.5f) * draw_map_ratio), vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute((height / 2 - radius * 2 * 1.5f * draw_map_ratio), vd.layout.y, vd.layout.zoom, height),
                screen_to_absolute((width / 2 + radius * 2 * 1.5f * draw_map_ratio), vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute((height / 2 + radius * 2 * 1.5f * draw_map_ratio), vd.layout.y, vd.layout.zoom, height));
    }

    public void savePDF() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dir = Utils.getOutputDir();
            // The file name has second resolution, so two saves within the same second write to
            // the same file.
            String fileName = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";

            File file = new File(dir, fileName);
            try {
                PdfDocument document = new PdfDocument();

                // The page size equals the screen size in pixels, which PdfDocument takes as
                // PostScript points.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();

                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas2 = page.getCanvas();
                boolean printTopicInCenter = false;
                renderV2(canvas2, printTopicInCenter, null);

                document.finishPage(page);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    document.writeTo(fos);
                } finally {
                    fos.close();
                }
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The snackbar is shown even if writing failed above, because the exception is only
            // printed.
            Snackbar.make(this, "PDF " + fileName + " saved", Snackbar.LENGTH_LONG)
                    .setAction("Open", v -> {
                        File pdf_file = new File(file.getAbsolutePath());
                        Uri uri = Build.VERSION.SDK_INT >= 24 ?
                                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdf_file) :
                                Uri.fromFile(pdf_file);
                        Intent intent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
                    })
                    .show();
        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }

    public void copy() {
        // A copy with nothing selected is ignored and leaves the previous clipboard content
        // untouched.
        if (selectedStrokes.size() > 0) {
            // The clipboard keeps the selection in sketch coordinates so that pasting works at any
            // zoom or offset.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            PathSketchObject.copyStrokes(selectedStrokes, Utils.clipboardStrokes);
            fix_drag_selection();
            feedbackPasteButton(true);
            renderScreen();
            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }

    // returns whether the sketch had changed since the last save
    public boolean save() {
        fix_drag_selection();
        boolean saved = saveMain();
        // The last-drawing preference is written only when a file was actually written, unless the
        // flag forces it.
        if (saveDrawingNameInAnyCase || saved) {
            prefs.edit().putString("lastDrawing", vd.drawingName).apply();
        }

        // Reads the flag and resets it, so only the first call after a change returns true.
        boolean changed = sketchChanged;
        sketchChanged = false;

        return changed;
    }

    public String getDrawingName() {
        // Only the last path component is returned; getDrawingNameFull returns the stored path.
        return (new File(vd.drawingName).getName());
    }

    public String getDrawingNameFull() {
        return vd.drawingName;
    }

    /*
     * If empty: if sketch exists -> save anyway, otherwise avoid noise files.
     */
    public boolean saveMain() {
        boolean sketch_exists = (new File(VectorData.getFilenameWithSuffix(vd.drawingName, 2))).exists();

        // An empty sketch that has never been stored is not written, which avoids leaving empty
        // files behind. An existing one is overwritten even when empty, so clearing it is
        // persisted.
        if ((!sketch_exists) && isEmpty()) {
            return false;
        }

        log("Save3 start " + vd.drawingName, false);

        // No rendered screen bitmap means no size or layout exists yet to build the thumbnail
        // from.
        if (screen_bm == null) {
            return false; // nothing rendered yet
        }

        RenderUtils.saveThumb(vd.drawingName, vd.layout, vd.vectorData, new Point(width, height));
        vd.save();

        log("Save3 end", true);

        return true;
    }

    public void save2() {
        save2(null);
    }

    /**
     * Unlike saveMain, this always writes, even for an empty sketch, and does not touch
     * sketchChanged or the last-drawing preference. A null size means the current screen size.
     */
    public void save2(Point size) {
        fix_drag_selection();

        if (size == null) {
            size = new Point(width, height);
        }

        RenderUtils.saveThumb(vd.drawingName, vd.layout, vd.vectorData, size);

        vd.save();
    }

    public void load(String name) {
        preloadByName(name);
        loadStep2();
    }

    public void load() {
        load(vd.drawingName);
    }

    public void load2(String inputFitxer, SimpleCallback afterLoad) {
        this.afterLoadAction = afterLoad;
        load(inputFitxer);
    }

    public void load2(SimpleCallback afterLoad) {
        this.load2(vd.drawingName, afterLoad);
    }

    public void preloadByName(String inputFitxer) {
        vd = new VectorData(inputFitxer, true);
        loadMain();
    }

    public void preloadLast(VectorDrawableView.IGiveNewName giveName) {
        // The name from giveName is only a default for when no drawing has been remembered yet.
        // The callback is still called even when the preference exists.
        String lastDrawing = prefs.getString("lastDrawing", giveName != null ? giveName.newName() : "sketch");
        vd = new VectorData(lastDrawing, true);
        loadMain();
    }

    // Loads the sketch in vd; deferred while the view has no size yet
    private void loadMain() {
        // Before layout the size is still 0 and the coordinate conversions would divide the screen
        // into nothing. Loading is marked as deferred instead and must be run again once a size is
        // known.
        if (width == 0) {
            loadDeferred = true;
            return;
        }

        sketchChanged = false;
        lastCounter = 0;
        try {
            // This runs first so that lastCounter continues after the highest existing stroke
            // number. A sketch with no layers is treated as corrupt and goes through the clear()
            // path below.
            lastCounter = VectorData.numerateStrokesInit(vd.vectorData);
            if (vd.vectorData.size() == 0) throw new Exception("error data");

            activeLayer = null;

            initBackgroundColor();

            // the rest of the setup runs on the UI thread after this call
            post(() -> {
                undoManager.clear();
                setActiveLayer(vd.layout.selectedLayer);
                updateLayerList();
                reportZoomToParent();
                renderScreen();
                repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
            });

        } catch (Exception e) {
            Log.e("MyApp", "Error loadMain: " + e.toString());
            DEBUGtoast("Load error " + e.toString());
            clear(vd.drawingName);
            return;
        }
        // The action is called only after a successful load and is then cleared, so it runs once.
        // If the load fails it stays set until the next load.
        if (afterLoadAction != null) {
            afterLoadAction.action();
            afterLoadAction = null;
        }
    }

    private void updateLayerList() {
        if (layersPanel != null) {
            layersPanel.updateList(vd.vectorData);
        }
    }

    private final Object renderLock = new Object();

    /**
     * Main rendering method
     *
     * @param updateArea       Supplied for performance reasons.
     *                         Instead of repainting the whole sketch, it's only updated in this area
     *                         via a separate bitmap.
     */
    private void renderV2(Canvas canvas, boolean renderBackground, Rect updateArea) {
        if (canvas == null)
            return;

        // ensure only one render method active at a time
        synchronized (renderLock) {
            // The partial path needs canvas2 and bitmap2 already sized to the screen. The clip
            // rectangle is used as both source and destination, so the bitmap must match this
            // canvas pixel for pixel.
            if (updateArea == null) {
                // whole screen area
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                // only partial (optimize painting time)
                canvas.drawRect(updateArea, paintEraser);
            }

            if (renderBackground) {
                if (!staticGrid)
                    drawBackgroundGrid(canvas, vd.layout.x, vd.layout.y, vd.layout.zoom, updateArea == null ? screenRect : updateArea, vd.layout.grid2, width, height, context, paint_grid_line, false);
                if (!vd.layout.thumbRect.isEmpty()) {
                    paintGridLineStroke(vd.layout.zoom, context, paint_grid_line, false);
                    canvas.drawRect(absoluteToScreen(vd.layout.thumbRect), paint_grid_line);
                }
            }

            Matrix m = setMatrix();
            if (updateArea == null) {
                RenderUtils.renderVisibleLayers(canvas, vd.vectorData, m);
            } else {
                // render sketch via separate bitmap
                canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                RenderUtils.renderVisibleLayers(canvas2, vd.vectorData, m);
                canvas.drawBitmap(bitmap2, updateArea, updateArea, null);
            }

            if (showDynamicDebugInfo) {
                DEBUGdrawDynamicDebugInfo(canvas);
            }
        }
    }

    /**
     * Matrix mapping sketch coordinates to the screen (zoom and offset)
     *
     * @return matrix
     */
    private Matrix setMatrix() {
        Matrix c = new Matrix();
        // Scale first, then translate, so the offset and the screen centre stay in screen pixels
        // and are not scaled by the zoom.
        c.postScale(vd.layout.zoom, vd.layout.zoom);
        float cx1 = vd.layout.x + width / 2.0f;
        float cy1 = vd.layout.y + height / 2.0f;
        c.postTranslate(cx1, cy1);
        return c;
    }

    /**
     * rectangle covering the screen area in sketch coordinates
     */
    private RectF screenRect2Render() {
        // This is the inverse of setMatrix: screen = sketch * zoom + offset + half the screen
        // size, so sketch = (screen - offset - half size) / zoom. The zoom must be non-zero.
        return new RectF((-vd.layout.x - width / 2.0f) / vd.layout.zoom, (-vd.layout.y - height / 2.0f) / vd.layout.zoom,
                (-vd.layout.x + width / 2.0f) / vd.layout.zoom, (-vd.layout.y + height / 2.0f) / vd.layout.zoom);
    }

    // Development support / debug display
    private void DEBUGdrawDynamicDebugInfo(Canvas canvas) {
        // show 0:0 for debugging
        float px = absoluteXtoScreen(0);
        float py = absoluteYtoScreen(0);
        canvas.drawLine(0, py, width, py, paint_debug_line);
        canvas.drawLine(px, 0, px, height, paint_debug_line);

        // stroke rects and their first points
        for (Layer layer : vd.vectorData) {
            // Hidden and empty layers are skipped, so strokes.get(0) below always has an element.
            if (!layer.visible || layer.isEmpty())
                continue;

            List<PathSketchObject> strokes = layer.getStrokes();
            RectF bb = layer.getRect(null);
            canvas.drawText("[" + strokes.size() + " total]", absoluteXtoScreen(bb.centerX()), absoluteYtoScreen(bb.centerY()), paint_debug_text);

            absoluteToScreen(strokes.get(0).getRect());
            for (int i = 0; i < strokes.size(); i++) {
                PathSketchObject pso = strokes.get(i);
                RectF r = absoluteToScreen(pso.getRect());
                canvas.drawRect(r, paint_debug_line);
                if (pso.pointsCount() > 0) {
                    float px2 = absoluteXtoScreen(pso.getPointX(0));
                    float py2 = absoluteYtoScreen(pso.getPointY(0));
                    canvas.drawText("[" + 1 + "]", px2, py2, paint_debug_text);
                }
            }
        }
        if (!selectionRect.isEmpty()) {
            canvas.drawText("[" + selectedStrokes.size() + " selected]", selectionRect.centerX(), selectionRect.top, paint_debug_text);
        }
    }

    public static void drawBackgroundGrid(Canvas canvas, float screenX, float screenY, float zoom, Rect rect, int gridMode, int width, int height, Context context, Paint paint, boolean printMode) {
        // Below a quarter zoom the lines would crowd too closely to be useful. Mode 0 means no
        // grid.
        if (gridMode == 0 || zoom < 0.25) {
            return; // performance
        }

        // convert to relative screen coordinates
        float offsetX = absolute_to_screen(0, screenX, zoom, width);
        float offsetY = absolute_to_screen(0, screenY, zoom, height);

        float size = getGridStep(zoom, gridMode, context);

        float startX, startY;
        float left = rect.left;
        float right = rect.right;
        float top = rect.top;
        float bottom = rect.bottom;

        float myFloorLeft = (float) Math.floor(left / size);
        // Aligns the first line with the grid anchored at the sketch origin. offsetX / size % 1 is
        // the fraction of a step by which the origin is shifted. For example, size 20, offsetX 50
        // and left 35 give (0.5 + 1) * 20 = 30, which the loop below moves to 50.
        startX = (offsetX / size % 1 + myFloorLeft) * size;

        float myFloorTop = (float) Math.floor(top / size);
        startY = (offsetY / size % 1 + myFloorTop) * size;

        // The modulo can be negative when the offset is negative, so step forward until the start
        // is no longer left of (or above) the area.
        while (startX < left)
            startX += size;
        while (startY < top)
            startY += size;

        switch (gridMode) {
            case 2:
            case 3: {
                // square line grid
                paintGridLineStroke(zoom, context, paint, printMode);

                for (float x = startX; x < right; x += size) {
                    canvas.drawLine(x, top, x, bottom, paint);
                }

                for (float y = startY; y < bottom; y += size) {
                    canvas.drawLine(left, y, right, y, paint);
                }
                break;
            }
            case 4:
            case 5: {
                // square dot grid
                paintGridLineFill(paint);

                float r = (float) Utils.convertMmToPixel(context, 0.25) * zoom * (printMode ? 4 : 1);

                for (float x = startX; x < right; x += size) {
                    for (float y = startY; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }
                break;
            }

            case 6: {
                // dot grid with every other column shifted by half a step
                paintGridLineFill(paint);

                float r = (float) Utils.convertMmToPixel(context, 0.25) * zoom * (printMode ? 4 : 1);
                // Columns are sqrt(0.75)*2 = about 1.732 steps apart, so with the half-column and
                // half-row shift every dot is exactly one step from its nearest neighbours (a
                // triangular lattice). With a 30 px step the columns are about 52 px apart.
                float stepX = (float) (Math.sqrt(0.75) * 2 * size);
                float myFloor = (float) Math.floor(left / stepX);
                startX = (offsetX / stepX % 1 + myFloor) * stepX;
                while (startX < left)
                    startX += stepX;

                for (float x = startX; x < right; x += stepX) {
                    for (float y = startY; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }

                // The second set of dots sits half a row and half a column off the first; take the
                // half step backwards when that still lies inside the area, otherwise forwards.
                float startY2 = startY - size / 2;
                if (!(startY2 > top))
                    startY2 = startY + size / 2;
                float startX2 = startX - stepX / 2;
                if (!(startX2 > left))
                    startX2 = startX + stepX / 2;

                for (float x = startX2; x < right; x += stepX) {
                    for (float y = startY2; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }
                break;
            }

            case 7: {
                // horizontal lines
                paintGridLineStroke(zoom, context, paint, printMode);

                for (float y = startY; y < bottom; y += size) {
                    canvas.drawLine(left, y, right, y, paint);
                }
                break;
            }

            case 8: {
                // pairs of lines, one step apart, repeating every four steps
                float bigSize = 4 * size;
                paintGridLineStroke(zoom, context, paint, printMode);

                float myFloorTop2 = (float) Math.floor(top / bigSize);
                startY = (offsetY / bigSize % 1 + myFloorTop2) * bigSize;
                while (startY < top)
                    startY += bigSize;

                for (float y = startY; y < bottom; y += bigSize) {
                    canvas.drawLine(left, y, right, y, paint);
                }

                float startY2;
                // The second line of each pair is drawn one step below a base line. If a base line
                // three steps above the first visible one still lies inside the area, start the
                // second series one big step earlier so the pair straddling the top edge keeps its
                // lower line. Otherwise skip ahead one big step.
                if (startY - 3 * size > top) {
                    startY2 = startY - bigSize;
                } else {
                    startY2 = startY + bigSize;
                }

                for (float y = startY2; y < bottom; y += bigSize) {
                    canvas.drawLine(left, y + size, right, y + size, paint);
                }
                break;
            }
        }
    }

    /**
     * Grid step in screen pixels
     * Absolute size 5mm, doubled for grid types 3, 5 and 7
     */
    private static float getGridStep(float zoom, int gridType, Context context) {
        // The step is 5 mm at zoom 1 and scales with the zoom; coarser modes double it to 10 mm.
        float size = (float) Utils.convertMmToPixel(context, 5) * zoom;
        if (gridType == 3 || gridType == 5 || gridType == 7)
            size = size * 2;
        return size;
    }

    private static void paintGridLineStroke(float zoom, Context context, Paint paint, boolean printMode) {
        paint.setStyle(Paint.Style.STROKE);
        // The line width is 0.2 mm times the zoom, and four times that in print mode so it stays
        // visible on output.
        float lw = (float) Utils.convertMmToPixel(context, 0.2f) * zoom;
        paint.setStrokeWidth(lw * (printMode ? 4 : 1));
    }

    private static void paintGridLineFill(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // A width of 0 makes the dots pure fills, so their size depends only on the radius.
        paint.setStrokeWidth(0);
    }

}
