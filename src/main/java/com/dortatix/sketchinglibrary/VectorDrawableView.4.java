package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Touch-driven sketching view. Selected strokes live outside the active layer until
 * fix_drag_selection moves them back, so the selection must be finalized before a mode change, a
 * paste or a clear, or those strokes are lost to the layer.
 */
public class VectorDrawableView extends View {

    protected Context context;

    protected VectorData vd;
    protected UndoManager undoManager;

    protected int width;
    protected int height;

    private int cur_mode = 1;

    private Canvas screen_canvas;

    private boolean vary_pen_size_finger;
    private boolean sketchChanged;
    private long last_draw_t;
    private double lastVelocity;

    private int lastCounter;

    private boolean selectionRectEmpty;
    private RectF selectionRect;
    private List<PathSketchObject> selectedStrokes;
    private RectF selectionTransformedRect;
    Bitmap selection_bm = null;
    private PenState penState;
    private boolean selectionHardMode;
    private boolean snapSelectionToGrid;
    float pen_x, pen_y;
    float last2_draw_x1, last2_draw_y1;

    ButtonBackclickListener selectionSwitchListener;
    public interface ButtonBackclickListener {
        void select();
    }
    public interface SimpleCallback {
        void action();
    }
    private EditButtonCallbackListener pasteCallback;
    private EditButtonCallbackListener cutCallback;

    private int modeTemporaryChanged;

    private List<PathSketchObject> strokesCache;  // used to find crossed strokes
    private Layer activeLayer;
    private Rect dirtyRect;

    private int touchMode;

    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    /**
     * Resizes the selection by dragging its top-right corner. Left and bottom stay fixed, and only
     * the transformed rect follows the finger until ACTION_UP applies the matrix to the strokes.
     */
    private boolean processSelectionTransform(int type, float newRight, float newTop) {
        switch (type) {
            case MotionEvent.ACTION_DOWN:
                // The undo record is opened on down with the pre-drag rect and strokes, so the
                // post-processing call on up can pair the before and after states.
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
                selectionTransformedRect.set(selectionRect.left, newTop, newRight, selectionRect.bottom);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                selectionTransformedRect.set(selectionRect.left, newTop, newRight, selectionRect.bottom);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The matrix is built from the rect as it was before the drag. selectionRect must
                // not be updated until after this call, or the scale would come out as identity.
                Matrix preTransformMatrix = getTransformMatrix(true, selectionRect, selectionTransformedRect);

                transformSelectedStrokes(preTransformMatrix);

                // getRightRect is applied because a drag past the fixed corner can invert the rect
                // (left greater than right). The stored selection keeps a normalized rect.
                selectionRect.set(getRightRect(selectionTransformedRect));

                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                // The cached bitmap is rebuilt from the transformed strokes so the next drag draws
                // the new shape.
                saveSelectionBitmap();

                this.cur_mode = 3; // release
                renderScreen();
                return true;
            default:
                return false;
        }
    }

    /**
     * Rotates the selection around its centre by the angle swept since ACTION_DOWN. Angles come
     * from atan2 in radians, relative to selectionRect's centre.
     */
    private boolean processSelectionRotate(int type, float newX, float newY) {
        switch (type) {
            case MotionEvent.ACTION_DOWN:
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect),
                        selectedStrokes);
                // Start and current angles are equal on down, so a tap with no move rotates by
                // zero.
                selectionRotateAngleStart = Math.atan2(newY - selectionRect.centerY(), newX - selectionRect.centerX());
                selectionRotateAngleCur = selectionRotateAngleStart;
                return true;
            case MotionEvent.ACTION_MOVE:
                selectionRotateAngleCur = Math.atan2(newY - selectionRect.centerY(), newX - selectionRect.centerX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Kept copy of the pre-rotation rect; the code below uses only selectionRect.
                RectF selectionRectPrev = new RectF(selectionRect);

                Matrix preTransformMatrix = getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);

                transformSelectedStrokes(preTransformMatrix);
                Matrix m = new Matrix();
                // The delta is in radians and converted to degrees for Matrix. For example, a
                // start of 0 and a current value of pi/2 give 90 degrees.
                double angleRadians = selectionRotateAngleCur - selectionRotateAngleStart;
                m.postRotate((float) Math.toDegrees(angleRadians), selectionRect.centerX(), selectionRect.centerY());
                // mapRect returns the axis-aligned bounds of the rotated rect, so the selection
                // rect grows for any angle that is not a multiple of 90 degrees.
                m.mapRect(selectionRect);

                // The bitmap is saved before post-processing here, but after it in the resize
                // path. Both read the already transformed strokes.
                saveSelectionBitmap();

                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                this.cur_mode = 3; // release
                renderScreen();
                return true;
            default:
                return false;
        }
    }

    // region Public interface

    public void setModeHard(int mode) {
        // Repeating the current mode is a no-op, so the selection listener fires only on a real
        // switch into mode 3.
        if (this.cur_mode == mode)
            return;

        this.cur_mode = mode;

        if (this.cur_mode == 3 && selectionSwitchListener!=null)
            selectionSwitchListener.select();
    }

    public void setMode(int mode) {
        if (mode == this.cur_mode)
            return;

        // Leaving mode 3 or 4 puts the floating selection back into the layer first. Without this
        // step the selected strokes would stay detached from the layer.
        if (this.cur_mode == 4 || this.cur_mode == 3) {
            fix_drag_selection();
            invalidate();
        }

        this.cur_mode = mode;
    }

    public void setSelectionHardMode(boolean selection_hard_mode) {
        selectionHardMode = selection_hard_mode;
    }

    // endregion

    private boolean touchEraser(MotionEvent event, float x, float y, int act) {
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                EXPERIMENTALbuildStrokesCache();

                // The dirty rect is reset (the true flag) around the first eraser point so the
                // first invalidate covers only this gesture.
                Utils.expandDirtyRect(x, y, 1f, true, dirtyRect, penState.size, vd.layout.zoom);

                undoManager.transformStrokesCreate(activeLayer);

                drawEraser(x, y, true);

                break;
            case MotionEvent.ACTION_MOVE:
                pen_x = x;
                pen_y = y;

                // Historical samples are erased in order before the current point, so fast moves
                // leave no gaps between eraser positions.
                final int hn = event.getHistorySize();

                for (int h = 0; h < hn; h++) {
                    final float hx = event.getHistoricalX(h);
                    final float hy = event.getHistoricalY(h);
                    Utils.expandDirtyRect(hx, hy, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                    debug_eraser(hx, hy);
                    drawEraser(hx, hy, false);
                }

                Utils.expandDirtyRect(pen_x, pen_y, 1f, false, dirtyRect, penState.size, vd.layout.zoom);
                debug_eraser(pen_x, pen_y);
                drawEraser(pen_x, pen_y, false);
                // The invalidated area covers the whole move. It is then reset to the current
                // point so the next move starts from here.
                invalidate(dirtyRect);
                Utils.expandDirtyRect(pen_x, pen_y, 1f, true, dirtyRect, penState.size, vd.layout.zoom);
                break;
            case MotionEvent.ACTION_UP:
                // -1 marks that no pen is down.
                pen_x = -1;

                undoManager.transformStrokesPostProcessing(activeLayer);

                renderScreen();

                sketchChanged = true;


                // A temporary eraser ends when the gesture lifts, whether it came from a
                // button-mapped mode or from the stylus eraser tip.
                if (checkButtonVsFunction(this.modeTemporaryChanged, 1)
                        || event.getToolType(0)==MotionEvent.TOOL_TYPE_ERASER
                ) {

                    deactivateTempEraser();
                }
                break;

            default:
                return false;
        }
        return true;
    }

    private boolean touchPen(MotionEvent event, float x, float y, float pressure, int act) {
        // finger input: width follows the drawing speed
        if (!SPenSupport.stylusActive(touchMode)) {
            if (vary_pen_size_finger) {

                final int hn = event.getHistorySize();

                if (act == MotionEvent.ACTION_DOWN) {
                    last_draw_t = System.currentTimeMillis();
                    // The starting velocity of 5 gives a pressure of 0.2, so a finger stroke
                    // begins thin.
                    double velocity = 5;
                    pressure = (float) Math.min(1 / velocity, 1);
                    lastVelocity = velocity;
                } else {
                    long cur_time = System.currentTimeMillis();
                    float elapsed = cur_time - last_draw_t;
                    // Elapsed time is shared across the batched historical samples plus the
                    // current one. For example, 30 ms with 2 history samples gives 10 ms per
                    // sample.
                    elapsed /= (hn + 1);
                    last_draw_t = cur_time;

                    double visual_dist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                    // With zero elapsed time the raw distance stands in for the velocity, which
                    // avoids dividing by zero.
                    double velocity = elapsed != 0 ? visual_dist / elapsed : visual_dist;

                    // An exponential moving average keeps 90% of the previous velocity, which
                    // smooths jitter in the width.
                    velocity = velocity * 0.1 + 0.9 * lastVelocity;

                    // Pressure is 1/velocity clamped to at most 1, so slow strokes draw full width
                    // and fast ones draw thin. For example, a velocity of 4 gives 0.25.
                    pressure = (float) Math.min(1 / velocity, 1);

                    lastVelocity = velocity;
                }
            } else
                pressure = 1;
        }

        switch (act) {
            case MotionEvent.ACTION_DOWN:
                record_line(x, y, pressure, act, false);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                final int hn = event.getHistorySize();

                for (int h = 0; h < hn; h++) {
                    final float hx = event.getHistoricalX(h);
                    final float hy = event.getHistoricalY(h);
                    // Only the stylus has per-sample pressure. Finger history reuses the single
                    // computed value.
                    float pr = ((SPenSupport.stylusActive(touchMode)) ? event.getHistoricalPressure(h) : pressure);
                    record_line(hx, hy, pr, act, false);
                }
                // The last argument marks the final point of this event's batch.
                record_line(x, y, pressure, act, true);
                if (act == MotionEvent.ACTION_UP) {
                    // A full render on lift commits the stroke to the screen canvas. During moves
                    // an invalidate is enough.
                    renderScreen();
                } else {
                    invalidate();
                }
                sketchChanged = true;

                break;
            default:
                return false;
        }
        return true;
    }

    private void debug_eraser(float hx, float hy) {
        // The eraser width uses the pen size at full pressure, scaled by zoom. The square it
        // covers is converted to absolute coordinates to match stroke points.
        float eraser_width = RenderUtils.pressureToWidth(1f, penState.size, vd.layout.zoom);
        float eraser_r = eraser_width / 2f;
        RectF eraserRect = screenToAbsolute(new RectF(hx - eraser_r, hy - eraser_r, hx + eraser_r, hy + eraser_r));

        // The crossing points are reused across all segments to avoid allocating per pair.
        PointF p1cross = new PointF();
        PointF p2cross = new PointF();

        Layer activeLayer = getActiveLayer();

        for (int istroke = 0; istroke < strokesCache.size(); istroke++) {
            PathSketchObject stroke = strokesCache.get(istroke);
            if (stroke instanceof PenStroke) {
                final PenStroke penStroke = (PenStroke) stroke;

                penStroke.iteratePointPairs((p1, p2, i) -> {
                    if (!penState.softMode) {
                        eraseStrokeHard(eraserRect, p1cross, p2cross, penStroke, p1.x, p1.y, p2.x, p2.y);
                    } else {
                        eraseStrokeSoft(eraserRect, p1cross, p2cross, activeLayer, penStroke, i, p1, p2);
                    }
                });
            } else if (stroke instanceof MarkerStroke) {
                final MarkerStroke markerStroke = (MarkerStroke) stroke;
                markerStroke.iteratePointPairs((p1, p2, i) -> {
                        if (!penState.softMode) {
                            eraseStrokeHard(eraserRect, p1cross, p2cross, markerStroke, p1.x, p1.y, p2.x, p2.y);
                        } else {
                            eraseStrokeSoft(eraserRect, p1cross, p2cross, activeLayer, markerStroke, i, p1, p2);
                        }
                    }
                );
            }
        }

        // Cleared or emptied strokes are dropped from the layer and then from the cache, so later
        // samples do not test them again.
        activeLayer.removeEmptyStrokes();

        for (int source_stroke = 0; source_stroke < strokesCache.size(); source_stroke++) {
            if (strokesCache.get(source_stroke).isEmpty()) {
                strokesCache.remove(source_stroke);
                // The index steps back after a removal so the element that shifted into this slot
                // is not skipped.
                --source_stroke;
            }
        }
    }

    /**
     * Hard mode removes the whole stroke when any of its segments touches the eraser. Only the
     * stroke's previous screen area is redrawn, on a background thread.
     */
    private void eraseStrokeHard(RectF eraserRect, PointF p1cross, PointF p2cross, PathSketchObject stroke, float x1, float y1, float x2, float y2) {
        int result = Utils.segmentCrossesRectEraser(eraserRect, x1, y1, x2, y2, p1cross, p2cross);
        // A result of 1 means no intersection.
        if (result == 1) {
            return;
        }

        Rect activeRect = absoluteToScreen2(stroke.getRect());
        stroke.clear();
        renderAsync(activeRect);
    }

    /**
     * Soft mode cuts only the erased part. Depending on where the segment crosses the eraser, it
     * trims an endpoint or splits the stroke, moving the tail points into a new stroke added to
     * the layer and the cache.
     */
    private void eraseStrokeSoft(RectF eraserRect, PointF p1cross, PointF p2cross, Layer activeLayer, PathSketchObject stroke, int i, Coordinate p1, Coordinate p2) {
        int result = Utils.segmentCrossesRectEraser(eraserRect, p1.x, p1.y, p2.x, p2.y, p1cross, p2cross);
        if (result == 1) {   // none
            return;
        } else if (result == 2) {   // full
            stroke.movePoints(PathSketchObject.createEmpty(stroke),
                    i,
                    activeLayer, strokesCache);
        } else if (result == 3) {   // start
            // If the crossing is on the first segment, the first point is moved to the exit point,
            // so no one-point stroke is left behind.
            if (i == 1) {
                p1.setCoords(p2cross);
            } else {
                PathSketchObject newStroke = PathSketchObject.createEmpty(stroke);
                newStroke.addPoint(Coordinate.copy(p2cross, p1));

                stroke.movePoints(newStroke, i, activeLayer, strokesCache);
            }

        } else if (result == 4) {   // end
            // If the crossing is on the last segment, the final point is pulled back to the entry
            // point instead of splitting.
            if (i == stroke.pointsCount() - 1) {
                p2.setCoords(p1cross);
            } else {
                PathSketchObject newStroke = PathSketchObject.createEmpty(stroke);
                newStroke.addPoint(Coordinate.copy(p2));
                p2.setCoords(p1cross);
                stroke.movePoints(newStroke, i + 1, activeLayer, strokesCache);
            }
        } else if (result == 5) {   // mid
            // For a middle crossing, the entry point is inserted to end the left part, and the
            // right part starts at the exit point.
            stroke.addPoint(i, Coordinate.copy(p1cross, p1));

            PathSketchObject rightStroke = PathSketchObject.createEmpty(stroke);
            rightStroke.addPoint(Coordinate.copy(p2cross, p2));
            stroke.movePoints(rightStroke, i + 1, activeLayer, strokesCache);
        }

        // Cached geometry is invalidated after any change to the points.
        stroke.resetCalcStatus();

    }

    private void init_drag_selection(boolean startSelection) {

        extractStrokesFromRect(selectionRect, startSelection, selectedStrokes);

        saveSelectionBitmap();

        feedbackSelectionButtons();
    }

    /**
     * With startSelection, a stroke is taken only if every point lies inside the rect. Otherwise a
     * stroke is taken if any of its segments crosses the rect. Taken strokes are removed from the
     * layer.
     */
    private void extractStrokesFromRect(RectF rect, final boolean startSelection, List<PathSketchObject> destStrokes) {
        destStrokes.clear();

        RectF rectAbsolute = screenToAbsolute(rect);

        getActiveLayer().browseStrokesWithRemoval(stroke -> {
            if (startSelection)
            {
                // evaluate inclusion
                for (int ipoint = 0; ipoint < stroke.pointsCount(); ipoint++) {
                    boolean inside = rectAbsolute.contains(stroke.getPointX(ipoint), stroke.getPointY(ipoint));
                    if (!inside)
                        return false;
                }

                // A stroke with zero points would pass the all-inside test trivially, so it is
                // excluded.
                if (stroke.pointsCount() > 0) {
                    destStrokes.add(stroke);
                    return true;
                }
            }
            else {
                // evaluate intersection
                for (int ipoint = 0; ipoint < stroke.pointsCount() - 1; ipoint++) {
                    float x1 = stroke.getPointX(ipoint);
                    float y1 = stroke.getPointY(ipoint);
                    float x2 = stroke.getPointX(ipoint + 1);
                    float y2 = stroke.getPointY(ipoint + 1);
                    if (Utils.segmentCrossesRect(rectAbsolute, x1, y1, x2, y2)) {
                        destStrokes.add(stroke);
                        return true;
                    }
                }
            }

            return false;
        });

        if (destStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else {
            if (!startSelection) {
                // resize
                RectF extractedRect = new RectF(
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY,
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY);
                for (PathSketchObject stroke : destStrokes) {
                    stroke.getRect(extractedRect);
                }
                RectF extractedRectScreen = absoluteToScreen(extractedRect);

                // In intersection mode the rect only grows to cover the strokes it picked, so the
                // bitmap cannot clip them.
                if (rect.left > extractedRectScreen.left)
                    rect.left = extractedRectScreen.left;
                if (rect.right < extractedRectScreen.right)
                    rect.right = extractedRectScreen.right;
                if (rect.top > extractedRectScreen.top)
                    rect.top = extractedRectScreen.top;
                if (rect.bottom < extractedRectScreen.bottom)
                    rect.bottom = extractedRectScreen.bottom;
            }
        }
    }

    // region Save selection bitmap

    public void saveSelectionBitmap() {
        saveSelectionBitmap(selectionRect, vd.layout.x, vd.layout.y, vd.layout.zoom, width, height);
    }

    private void saveSelectionBitmap(
            RectF bmRect,
            float layoutX, float layoutY,
            float zoom,
            int width, int height) {
        // The size is truncated to int, and a rect under 1 px in either dimension is skipped,
        // because createBitmap rejects zero sizes.
        if (((int) (bmRect.right - bmRect.left)) <= 0 || ((int) (bmRect.bottom - bmRect.top)) <= 0)
            return;
        try {
            selection_bm = Bitmap.createBitmap(
                    (int) (bmRect.right - bmRect.left),
                    (int) (bmRect.bottom - bmRect.top),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(selection_bm);
            // Strokes are drawn shifted by minus the rect's top-left corner so they land at the
            // bitmap origin.
            drawSelectedStrokes(canvas, true,
                    -bmRect.left,
                    -bmRect.top,
                    layoutX, layoutY,
                    zoom,
                    width, height);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Selection is too large? Other: " + e, Toast.LENGTH_LONG).show();
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean clear, float shiftX, float shiftY, float layoutX, float layoutY, float zoom, int w, int h) {
        // Cached geometry is reset because the strokes may have just been transformed.
        for (PathSketchObject stroke : this.selectedStrokes) {
            stroke.resetCalcStatus();
        }
        RenderUtils.drawSelectedStrokes2(canvas, this.selectedStrokes, screenRect2Render(), new PointF(w, h),
                new PointF(shiftX, shiftY), clear);

    }

    // endregion

    private void transformSelectedStrokes(Matrix matrix) {

        for (PathSketchObject stroke : selectedStrokes) {
            stroke.transform(matrix);
        }
    }

    // region Undo/redo

    public void clearSelection() {
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        finalizeDeselection();
        invalidate();
    }

    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

    // endregion

    // region Clipboard

    public void cut() {
        // Cutting replaces the clipboard, so a non-empty clipboard asks for confirmation first.
        if (Utils.clipboardStrokes.size() > 0) {

            new AlertDialog.Builder(context).setTitle("Warning!")
                    .setMessage("Clipboard is not empty, " +
                            "\nwould you like to overwrite " +
                            "\ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        cut(true);
                    }).setNegativeButton("No", null).create().show();

        } else {
            cut(true);
        }
    }

    private void cut(boolean undoAware) {
        if (selectedStrokes.size() > 0) {
            if (undoAware)
                undoManager.addUndoCut(screenToAbsolute(selectionRect), selectedStrokes);
            // The clipboard rect is stored in absolute coordinates so a paste after pan or zoom
            // maps it back correctly.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);
            feedbackPasteButton(true);
            renderScreen();
        }
    }

    public void feedbackPasteButton(boolean has_items) {
        if (pasteCallback != null) {
            if (has_items)
                pasteCallback.positive();
            else
                pasteCallback.negative();
        }
    }

    public void paste() {
        paste(true, true);
    }

    public void pasteInPlace() {
        paste(true, false);
    }

    private void paste(boolean undoAware, boolean moveToCenter) {
        if (Utils.clipboardStrokes.size() > 0) {

            fix_drag_selection();

            // The strokes are moved, not copied, so the clipboard ends up empty and the paste
            // button is disabled below.
            PathSketchObject.moveStrokes(Utils.clipboardStrokes, this.selectedStrokes);

            restoreSelectionRect(Utils.clipboardSelectionRect);

            // The selection has already been restored from this rect before it is emptied.
            Utils.clipboardSelectionRect.setEmpty();

            if (moveToCenter)
                moveSelectionToTheCenter();

            // -------------------- Undo/redo --------------------
            if (undoAware)
                undoManager.addUndoPaste(screenToAbsolute(selectionRect), selectedStrokes);

            // --------------------------------------------------
            saveSelectionBitmap();
            feedbackSelectionButtons();
            feedbackPasteButton(false);

            // -------------------- Transition --------------------
            setModeHard(3);
            // --------------------------------------------------
            renderScreen();
        }
    }

    private void restoreSelectionRect(RectF selectionRectAbsolute) {
        selectionRect = absoluteToScreen(selectionRectAbsolute);
        selectionRectEmpty = false;
    }

    private void moveSelectionToTheCenter() {

        float deltaX = width / 2f - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2f);
        float deltaY = height / 2f - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2f);

        // Snapping applies only when enabled, when grid2 is above 1, and when zoom is under 0.5.
        // The shift is truncated toward zero to a whole number of grid steps. For example, a 25 px
        // shift on a 10 px step becomes 20.
        if (snapSelectionToGrid && vd.layout.grid2 > 1 && vd.layout.zoom < 0.5f) {
            float gridStepScreen = getGridStep(vd.layout.zoom, vd.layout.grid2, context);

            deltaX /= gridStepScreen;
            deltaX = (int) deltaX;
            deltaX *= gridStepScreen;

            deltaY /= gridStepScreen;
            deltaY = (int) deltaY;
            deltaY *= gridStepScreen;
        }
        shiftSelection(deltaX, deltaY);
    }

    // endregion

    private void feedbackSelectionButtons() {

        if (selectedStrokes.size() > 0) {
            if (cutCallback != null) {
                cutCallback.positive();
            }
        }
    }

    // region Rendering

    private void renderScreen() {
        renderV2(screen_canvas, true, null);

        print_debug_info();

        invalidate();
    }

    private void renderPartScreen(Rect rectScreen) {
        renderV2(screen_canvas, true, rectScreen);
        postInvalidate(rectScreen.left, rectScreen.top, rectScreen.right, rectScreen.bottom);
    }

    private void renderAsync(Rect rectScreen) {
        // Each call starts a new thread that draws on the shared screen canvas. postInvalidate is
        // used because the call runs off the UI thread.
        Thread tRender = (new Thread(() -> renderPartScreen(rectScreen)));
        tRender.start();
    }

    // endregion

    void shiftSelection(float dx, float dy) {

        selectionRect.offset(dx, dy);

        // A screen shift is divided by zoom to move absolute points. For example, 10 px at zoom 2
        // moves points by 5.
        float ddx = dx / vd.layout.zoom;
        float ddy = dy / vd.layout.zoom;

        for (PathSketchObject stroke : this.selectedStrokes) {
            stroke.shiftPoints(ddx, ddy);
        }
    }

    // regular finalization when selection is not empty
    public void fix_drag_selection() {

        // An empty rect means nothing is floating, so there is nothing to return to the layer.
        if (!selectionRect.isEmpty()) {

            Layer activeLayer = getActiveLayer();
            if (activeLayer != null) {
                undoManager.deselectAdd(activeLayer, screenToAbsolute(selectionRect), selectedStrokes);

                for (PathSketchObject stroke : selectedStrokes) {
                    stroke.resetCalcStatus();
                }

                // The selected strokes are moved back into the active layer, and
                // finalizeDeselection then clears the selection state.
                extractSelection(selectedStrokes, (List) activeLayer.objects, true);
            }
            renderScreen();
        }
    }

    private void extractSelection(List<PathSketchObject> source, List<PathSketchObject> dest, boolean useMove) {
        if (useMove)
            PathSketchObject.moveStrokes(source, dest);
        else
            PathSketchObject.copyStrokes(source, dest);

        finalizeDeselection();
    }

    public void finalizeDeselection() {

        if (cutCallback != null)
            cutCallback.negative();

        // The bitmap is recycled to free its pixels promptly, and the reference is nulled so it is
        // not drawn after recycling.
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }

        this.selectedStrokes.clear();
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    public List<PathSketchObject> getStrokesSelected() {
        List<PathSketchObject> ret = new ArrayList<>();
        PathSketchObject.copyStrokes(this.selectedStrokes, ret);

        return ret;
    }

    public List<PathSketchObject> getStrokesByRect(RectF selectionRect, boolean fullyInside) {
        List<PathSketchObject> ret = new ArrayList<>();

        extractStrokesFromRect(selectionRect, fullyInside, ret);

        Layer activeLayer = getActiveLayer();

        // extractStrokesFromRect removed the matches from the layer. Copies are put back so the
        // layer is unchanged, while the caller gets the extracted instances.
        PathSketchObject.copyStrokes(ret, (List) activeLayer.objects);

        return ret;
    }

    public void addStrokes(List<PathSketchObject> strokes) {

        if (strokes != null) {
            PathSketchObject.copyStrokes(strokes, this.selectedStrokes);

            // The selection rect is taken from the strokes' bounds, so fix_drag_selection sees a
            // non-empty rect and commits them.
            this.selectionRect = Layer.getRect(selectedStrokes, null);

            fix_drag_selection();
        }
    }

    public void repaint() {
        renderScreen();
    }

    public void clear(String drawingName) {
        clear(drawingName, null);
    }

    public void clear(String drawingName, SimpleCallback cb) {
        clear();
        // An empty name keeps the name set by vd.reset.
        if (!drawingName.equals("")) {
            vd.drawingName = drawingName;
            DEBUGtoast("New " + vd.drawingName);
        }
        if (cb != null)
            cb.action();

        reportZoomToParent();
        renderScreen();
    }

    public void clear() {
        this.undoManager.clear();
        vd.reset();

        setDefaultBackgroundPattern();

        lastCounter = 0;

        initBackgroundColor();

        activeLayer = vd.firstLayer();

        updateLayerList();
    }

}
