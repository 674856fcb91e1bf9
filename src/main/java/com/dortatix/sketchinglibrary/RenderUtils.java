/*
 * Draws sketch strokes onto an Android Canvas by copying each stroke's path, transforming the copy
 * with a Matrix and drawing it with a paint. Thumbnail rendering fits a rectangle of document
 * coordinates into a target size. Selected-stroke rendering adds a shift and an optional magenta
 * outline, and print rendering scales the page to the printable area with a document zoom.
 * saveThumb picks the region (a stored thumbRect or the visible screen), sizes a bitmap to the
 * region's aspect ratio, renders the visible layers and saves the result as a PNG beside the
 * sketch. draw_line2 and drawEraser build line and eraser shapes directly in canvas coordinates.
 */
package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of rendering utils to render the sketch to a thumbnail or for printing
 */
public class RenderUtils {

    /**
     * The smaller of the two scales lets the whole relRect fit inside size without distortion;
     * relRect 200x100 into size 100x100 gives xScale 0.5 and yScale 1, so scale is 0.5 and the
     * drawing covers 100x50.
     */
    static void renderSinglePath3st(Canvas canvas, List<Layer> layers, RectF relRect, PointF size) {
        float xScale = size.x / relRect.width();
        float yScale = size.y / relRect.height();
        float scale = Math.min(xScale, yScale);
        Matrix m = new Matrix();
        m.postScale(scale, scale, 0, 0);
        // Because postTranslate runs after the scale, the offset has to be multiplied by scale.
        m.postTranslate(-relRect.left * scale, -relRect.top * scale); //Shift from the top left of the relRect to the 0,0 of the canvas
        renderVisibleLayers(canvas, layers, m);
    }

    /**
     * Returns without drawing when canvas is null. Each stroke is drawn in its own color, and when
     * highlight is set it is drawn a second time on top as a 2 px magenta outline.
     */
    public static void drawSelectedStrokes2(Canvas canvas, List<PathSketchObject> strokes, RectF relRect, PointF size, PointF shift, boolean highlight) {
        if(canvas == null)
            return;

        float xScale = size.x / relRect.width();
        float yScale = size.y / relRect.height();
        float scale = Math.min(xScale, yScale);

        //Scaling matrix, should remove the location in the original and fit to the size defined
        Matrix m = new Matrix();
        m.postScale(scale, scale, 0, 0);
        m.postTranslate(-relRect.left * scale, -relRect.top * scale); //Shift from the top left of the relRect to the 0,0 of the canvas
        // The extra shift is in output pixels because it is applied after scaling.
        m.postTranslate(shift.x, shift.y);

        // Works on a copy of the shared default paint, so setting colors here leaves the paint
        // used by renderVisibleLayers unchanged.
        Paint p = new Paint(defaultStrokePaint);
        Paint outlinePaint = new Paint() {{
            setAntiAlias(false);
            setStyle(Style.STROKE);
            setStrokeWidth(2);
            setColor(Color.MAGENTA);
        }};

        for (int i = 0; i < strokes.size(); i++) {
            PathSketchObject path = strokes.get(i);
            p.setColor(Utils.getColor(path.color, false));

            renderStroke3(canvas, path, p, m);
            if (highlight)
                renderStroke3(canvas, path, outlinePaint, m);
        }
    }

    /**
     * Only the right and bottom edges of the rects are read, so both rects are taken to start at
     * 0,0. The scale multiplies both the zoom and the shift; with a printable width of 500, a page
     * width of 1000 and a similar height ratio, scale is 0.5, so zoom 2 gives a net scale of 1 and
     * shiftX 100 moves the drawing by 50.
     */
    public static void renderSinglePath3Print(Canvas canvas, Rect printableArea, Rect pageSize, List<Layer> vectorData, float shiftX, float shiftY, float documentZoom) {
        // The float cast avoids integer division, which would give 0 whenever the printable area
        // is smaller than the page.
        float xScale = (float) printableArea.right / pageSize.right;
        float yScale = (float) printableArea.bottom / pageSize.bottom;
        float scale = Math.min(xScale, yScale); //Remove extra page space
        Matrix m = new Matrix();

        m.postScale(scale * documentZoom, scale * documentZoom, 0, 0);
        m.postTranslate(shiftX * scale, shiftY * scale);
        renderVisibleLayers(canvas, vectorData, m);
    }

    /**
     * A single static paint that renderVisibleLayers recolors for every stroke, so its color is
     * whatever the last stroke set. FILL style fills pathToDraw instead of stroking it.
     */
    private static final Paint defaultStrokePaint = new Paint() {{
        setPathEffect(null);
        setStrokeJoin(Join.ROUND);
        setStrokeCap(Cap.ROUND);
        setAntiAlias(false);
        setStyle(Paint.Style.FILL);
    }};

    //Renders the visible layers; the transform is applied to all layers
    public static void renderVisibleLayers(Canvas canvas, List<Layer> vectorData, Matrix m) {
        Layer.browseStrokes(vectorData, true, object -> {
            Paint strokePaint = defaultStrokePaint;
            // Changes the shared static paint itself, not a copy.
            strokePaint.setColor(object.color);
            renderStroke3(canvas, object, strokePaint, m);
        });
    }

    public static void renderStroke3(Canvas canvas, PathSketchObject stroke, Paint p, Matrix m) {
        if(canvas == null)
            return;

        // Empty strokes are skipped. recalc runs before pathToDraw is read, and the path is copied
        // so that transform leaves the stroke's own path untouched.
        if (!stroke.isEmpty()) {
            stroke.recalc();
            Path scaledPath3 = new Path(stroke.pathToDraw);
            scaledPath3.transform(m);
            canvas.drawPath(scaledPath3, p);
        }
    }

    //Saves a bitmap to a file
    static boolean saveBitmap(Bitmap finalBitmap, String fPath) {
        // Returns false on an empty path, a null bitmap or a failed write. On an exception the
        // stream is never closed.
        if (fPath.compareTo("") == 0 || finalBitmap == null)
            return false;
        Utils.createParentDir(fPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fPath);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("MyApp", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyApp", "Error accessing file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Converts the screen corners (0,0) and (width,height) through screen_to_absolute, which gives
     * the visible area as a document rectangle.
     */
    static RectF getScreenRectAbsolute(float x, float y, float scale, int width, int height) {
        return new RectF(
                VectorDrawableView.screen_to_absolute(0, x, scale, width),
                VectorDrawableView.screen_to_absolute(0, y, scale, height),
                VectorDrawableView.screen_to_absolute(width, x, scale, width),
                VectorDrawableView.screen_to_absolute(height, y, scale, height)
        );
    }


    /**
     * A width of 4, scale 2 and pressure 0.5 give 4.
     */
    public static float pressureToWidth(float width, float scale, float pressure) {
        return width * scale * pressure;
    }


    static void draw_line2(Canvas canvas, float x1, float y1, float w1, float x2, float y2, float w2, float scale, int color, Paint paint, boolean force_dot, float pressure) {
        paint.setColor(color);
        // Below half pressure, a plain line is drawn with twice the computed half-width. Otherwise
        // the segment becomes a four-sided shape with round ends.
        if (pressure < 0.5) {
            paint.setStrokeWidth(pressureToWidth(w2, scale, pressure) * 2);
            canvas.drawLine(x1, y1, x2, y2, paint);

        } else {
            Path p = new Path();
            // angle points from the second point toward the first; offsetting a point by (sin,
            // cos) times a half-width moves it perpendicular to the segment.
            double angle = Math.atan2((y1 - y2), (x1 - x2));
            double w2s = pressureToWidth(w2, scale, pressure);
            double w1s = pressureToWidth(w1, scale, pressure);
            // The corners at point 2 use w2s and the corners at point 1 use w1s, so the shape
            // tapers when the widths differ.
            double x2_1 = x2 - Math.sin(angle) * w2s;
            double y2_1 = y2 + Math.cos(angle) * w2s;

            double x2_2 = x2 + Math.sin(angle) * w2s;
            double y2_2 = y2 - Math.cos(angle) * w2s;

            double x1_1 = x1 + Math.sin(angle) * w1s;
            double y1_1 = y1 - Math.cos(angle) * w1s;

            double x1_2 = x1 - Math.sin(angle) * w1s;
            double y1_2 = y1 + Math.cos(angle) * w1s;

            p.moveTo((float) x2_1, (float) y2_1);
            p.lineTo((float) x2_2, (float) y2_2);
            p.lineTo((float) x1_1, (float) y1_1);
            p.lineTo((float) x1_2, (float) y1_2);
            p.close();

            canvas.drawPath(p, paint);
            // Circles with the same radii round off both ends, covering the joins with
            // neighbouring segments.
            canvas.drawCircle(x2, y2, (float) w2s, paint);
            canvas.drawCircle(x1, y1, (float) w1s, paint);
        }
    }

    /**
     * Sweeps a square of half-side width from (x1,y1) to (x2,y2) and fills the outline as one
     * path. For example, moving right (angle 0) keeps the start square's left corners in the order
     * bottom then top, and the end square's right corners in the order top then bottom, which
     * gives one rectangle from x1-width to x2+width. Equal points also give angle 0, so a single
     * square is drawn.
     */
    public static void drawEraser(float x1, float y1, float x2, float y2, Canvas c, float width, Paint p) {
        double eraserRot = Math.atan2(y2 - y1, x2 - x1);
        // Each flag keeps the start-square corners that lie behind or beside the motion. The end
        // square takes the opposite corners, so the br flag adds its top-left corner, and so on.
        boolean tl = -Math.PI / 2.0 < eraserRot;
        boolean tr = eraserRot < -Math.PI / 2.0 || 0 < eraserRot;
        boolean br = eraserRot < 0 || Math.PI / 2.0 < eraserRot;
        boolean bl = eraserRot < Math.PI / 2.0;

        List<PointF> rect = new ArrayList<>();
        if (tl)
            rect.add(new PointF(x1 - width, y1 - width));
        if (tr)
            rect.add(new PointF(x1 + width, y1 - width));
        if (br)
            rect.add(new PointF(x1 + width, y1 + width));
        if (bl)
            rect.add(new PointF(x1 - width, y1 + width));

        // Rotating the list puts the corners in drawing order around the outline before the
        // end-square corners are appended.
        if (-Math.PI / 2.0 < eraserRot && eraserRot <= 0) {
            rect.add(rect.remove(0));
        }

        if (0 < eraserRot && eraserRot < Math.PI / 2.0) {
            rect.add(0, rect.remove(rect.size() - 1));
        }

        List<PointF> rect2 = new ArrayList<>();
        if (br)
            rect2.add(new PointF(x2 - width, y2 - width));
        if (bl)
            rect2.add(new PointF(x2 + width, y2 - width));
        if (tl)
            rect2.add(new PointF(x2 + width, y2 + width));
        if (tr)
            rect2.add(new PointF(x2 - width, y2 + width));

        if (Math.PI / 2.0 < eraserRot || eraserRot <= -Math.PI) {
            rect2.add(rect2.remove(0));
        }

        if (-Math.PI < eraserRot && eraserRot < -Math.PI / 2.0) {
            rect2.add(0, rect2.remove(rect2.size() - 1));
        }

        Path eraser = new Path();
        eraser.moveTo(rect.get(0).x, rect.get(0).y);
        for (int i = 1; i < rect.size(); i++) {
            eraser.lineTo(rect.get(i).x, rect.get(i).y);
        }
        for (int i = 0; i < rect2.size(); i++) {
            eraser.lineTo(rect2.get(i).x, rect2.get(i).y);
        }
        eraser.close();
        c.drawPath(eraser, p);
    }


    //Generates a thumb for a sketch file using the screen size
    public static void saveThumb2(String sketch) {
        // Loads the sketch and uses the full device display size as the screen size.
        VectorData vectorData = new VectorData(sketch, true);
        saveThumb(sketch, vectorData.layout, vectorData.vectorData,
        new Point(
                Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels));
    }

    public static void saveThumb(String sketch, ScreenLayout screenLayout, List<Layer> vectorData, Point size) {
        RectF screenRect;
        // Without a stored thumbRect, the visible window is rebuilt from the layout's pan and
        // zoom: half the size on either side of -x, divided by zoom. With x 0, width 1000 and zoom
        // 2, this gives -250 to 250.
        if (screenLayout.thumbRect.isEmpty()) {
            float x = (-screenLayout.x - size.x / 2.0f) / screenLayout.zoom;
            float y = (-screenLayout.y - size.y / 2.0f) / screenLayout.zoom;
            float x2 = (-screenLayout.x + size.x / 2.0f) / screenLayout.zoom;
            float y2 = (-screenLayout.y + size.y / 2.0f) / screenLayout.zoom;
            screenRect = new RectF(x, y, x2, y2);
        }
        else
            screenRect = new RectF(screenLayout.thumbRect);
        // The bitmap height is half the smaller screen side, and the width follows the region's
        // aspect; a 1080x1920 screen and a 2:1 region give a 1080x540 bitmap.
        float aspect = screenRect.width() / screenRect.height();
        float minSize = Math.min(size.x / 2.0f, size.y / 2.0f);
        PointF bitmapSize = new PointF(minSize * aspect, minSize);

        // Stops before Bitmap.createBitmap, which rejects zero sizes.
        if (bitmapSize.x == 0 || bitmapSize.y == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap((int) bitmapSize.x, (int) bitmapSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(screenLayout.backgroundColor);
        renderSinglePath3st(canvas, vectorData, screenRect, bitmapSize);
        // The file name is the sketch name with the thumbnail suffix; saveBitmap's result is
        // discarded, so a failed save goes unreported here.
        saveBitmap(bitmap, VectorData.getFilenameWithSuffix(sketch, VectorData.FILETYPE_THUMBNAIL));
    }

    public static void batchGenerateThumbs(Context context, String folder) {
    }
}
