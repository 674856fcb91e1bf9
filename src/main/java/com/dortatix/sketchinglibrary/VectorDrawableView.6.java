package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.MarkerStrokeCalc;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.Simplify;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorDrawableView extends View {

    public interface ChangeDarkModeCallback {
        void onChange(boolean darkMode);
    }

    public interface BackgroundColorPolicy {
        int action(int bckgColor, int defColor);
    }

    private Layer activeLayer;
    private boolean applyLightIcons;
    private boolean autoRecolorOnSwitchTheme;
    public boolean autoSelectEnabled;
    private BackgroundColorPolicy backgroundColorPolicy;
    private ChangeDarkModeCallback changeDarkModeCallback;
    protected Context context;
    private PenStroke curStroke;
    private Path curStrokePath;
    List<PenStroke> debugLastUnsimplifiedStrokes2;
    public boolean debugSaveUnsimplifiedStrokes;
    private boolean fillBackground;
    private int gridLineColor;
    protected int height;
    float last2_draw_p;
    float last2_draw_x1;
    float last2_draw_y1;
    protected float last_x1;
    protected float last_y1;
    private Matrix matrix2;
    private Paint paintEraser;
    private Paint paintSelectionGuidelineFill;
    private Paint paintSelectionGuidelineText;
    private Paint paint_background;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private PenState penState;
    protected SharedPreferences prefs;
    private Canvas screen_canvas;
    private List<PathSketchObject> selectedStrokes;
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private boolean simplificationDisabled;
    private float simplificationTolerance;
    private ToolbarLayout toolbar2;
    protected UndoManager undoManager;
    protected VectorData vd;
    protected int width;

    /* used only for debugging */
    private String debug_text1 = "";
    Bitmap selection_bm = null;
    public boolean DEBUGautoSave = false;


    /**
     * Debug view of which stroke-end directions fall inside a centered box half the view's size.
     * Each usable stroke yields a pair of points where the rays from the center to its two ends
     * cross the box edge; overlapping pairs are merged by angle, then each arc is drawn along the
     * box edge, passing through the box corners it covers.
     */
    private void debug_lines_to_center() {
        Rect vr = new Rect(width/4,
                height/4,
                width * 3 / 4,
                height * 3 / 4);
        screen_canvas.drawRect(vr, paint_debug_line);
        log("Test action", false);
        PointF center = new PointF(width / 2.f, height / 2.f);
        final float dotR = 10;
        PointF a, b, a_sect1 = new PointF(), b_sect2 = new PointF();
        List<PointF> visibleSegments = new ArrayList<>();
        for (Layer l: vd.vectorData)
            if (l.visible)
                for (PathSketchObject pt: l.getStrokes()) {
                    // A single point has no distinct first and last end to project, so strokes
                    // with fewer than two points are skipped.
                    if (pt.pointsCount() <= 1) continue;
                    a = new PointF(
                            absolute_to_screen(pt.getPointX(0),vd.layout.x ,vd.layout.zoom, width),
                            absolute_to_screen(pt.getPointY(0),vd.layout.y ,vd.layout.zoom, height));
                    boolean aIntersecR = checkIntersectionsFilter(vr, center, a.x, a.y, a_sect1);
                    screen_canvas.drawLine(center.x, center.y, a.x, a.y, paint_debug_line);
                    b = new PointF(
                            absolute_to_screen(pt.getPointX(pt.pointsCount()-1),vd.layout.x ,vd.layout.zoom, width),
                            absolute_to_screen(pt.getPointY(pt.pointsCount()-1),vd.layout.y ,vd.layout.zoom, height));
                    boolean bIntersecR = checkIntersectionsFilter(vr, center, b.x, b.y, b_sect2);
                    screen_canvas.drawLine(center.x, center.y, b.x, b.y, paint_debug_line);
                    // A pair is kept only when both ends lie outside the box and their rays cross
                    // an edge; ends inside the box add nothing.
                    if (aIntersecR && bIntersecR) {
                        visibleSegments.add(new PointF(a_sect1.x, a_sect1.y)); //segment a1a2
                        visibleSegments.add(new PointF(b_sect2.x, b_sect2.y));
                    }
                }
        // Pairs are ordered so p1 has the smaller angle about the center, which the range tests
        // below rely on.
        for (int i = 0; i+1<visibleSegments.size(); i+=2) {
            PointF p1 = visibleSegments.get(i);
            PointF p2 = visibleSegments.get(i+1);
            if (calcAngle(center, p1) > calcAngle(center, p2)) { // need to swap p1 & p2
                PointF p_sw = new PointF();
                p_sw.set(p1);
                p1.set(p2);
                p2.set(p_sw);
            }
            screen_canvas.drawCircle(p1.x, p1.y, dotR, paint_debug_line);
            screen_canvas.drawCircle(p2.x, p2.y, dotR, paint_debug_line2);
        }
        // Pairwise merge. When one arc's angle range contains an end of another, the pivot arc
        // grows to cover both, and the other pair is removed.
        for (int pivotIdx = 0; pivotIdx+1<visibleSegments.size(); pivotIdx+=2) { //for pivot segment of these segments
            PointF p1 = visibleSegments.get(pivotIdx);
            PointF p2 = visibleSegments.get(pivotIdx+1);
            float alpha1 = calcAngle(center, p1), alpha2 = calcAngle(center, p2);
            for (int anotherPivotIdx = pivotIdx+2; anotherPivotIdx+1<visibleSegments.size(); anotherPivotIdx+=2) { //for another segment
                PointF p3 = visibleSegments.get(anotherPivotIdx);
                PointF p4 = visibleSegments.get(anotherPivotIdx+1);
                float alpha3 = calcAngle(center, p3), alpha4 = calcAngle(center, p4);
                boolean cut = false;
                if (alpha1 <= alpha3 && alpha3 <= alpha2) { // p3 in angle1-2
                    if (alpha1 <= alpha4 && alpha4 <= alpha2) { //                  p4 in angle1-2
                        //segment p3,p4 will be enclosed by p1,p2
                    } else { //                                                    p4 out of angle1-2
                        p2.set(p4); // extend pivot.p2 to p4
                    }
                    cut = true;
                } else if (alpha3 <= alpha1 && alpha1 <= alpha4) { // p1 in angle3-4
                    if (alpha3 <= alpha2 && alpha2 <= alpha4) { //                  p2 in angle3-4
                        p1.set(p3);
                        p2.set(p4);
                    } else { //                                                    p2 out of angle3-4
                        p1.set(p3);    // extend pivot.p1 to p3
                    }
                    cut = true;
                }
                if (cut) {
                    //calc new angles for pivot segment
                    alpha1 = calcAngle(center, p1);
                    alpha2 = calcAngle(center, p2);
                    // drop the merged segment
                    visibleSegments.remove(anotherPivotIdx);
                    visibleSegments.remove(anotherPivotIdx);
                    // Stepping back by 2 makes the loop's +=2 re-check the pair that has moved
                    // into this slot.
                    anotherPivotIdx-=2; // in FOR-loop will be done +=2, so now drop to decrease
                }
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", visibleSegments.size()));
        // Trying to calculate and add rect corners
        float alpha1, alpha2;
        float alphaLT = calcAngle(center, new PointF(vr.left, vr.top));
        float alphaRT = calcAngle(center, new PointF(vr.right, vr.top));
        float alphaRB = calcAngle(center, new PointF(vr.right, vr.bottom));
        float alphaLB = calcAngle(center, new PointF(vr.left, vr.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", alphaLT, alphaRT, alphaRB, alphaLB));
        // Each corner is added twice because drawLines reads four floats per segment. A corner
        // must end one segment and start the next, so p1, LT, LT, p2 draws the two segments p1-LT
        // and LT-p2.
        for (int idx = 0; idx+1<visibleSegments.size(); idx+=2) {
            PointF p1 = visibleSegments.get(idx);
            PointF p2 = visibleSegments.get(idx+1);
            alpha1 = calcAngle(center, p1);
            alpha2 = calcAngle(center, p2);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", alpha1, alpha2));
            List<Float> flArray = new ArrayList<>();
            flArray.add(p1.x);
            flArray.add(p1.y);
            if (alpha1 <= alphaLT && alphaLT <= alpha2) { //check left-top corner
                flArray.add(vr.left); flArray.add(vr.top);
                flArray.add(vr.left); flArray.add(vr.top);
            }
            if (alpha1 <= alphaRT && alphaRT <= alpha2) { //check right-top corner
                flArray.add(vr.right); flArray.add(vr.top);
                flArray.add(vr.right); flArray.add(vr.top);
            }
            if (alpha1 <= alphaRB && alphaRB <= alpha2) { //check right-bottom corner
                flArray.add(vr.right); flArray.add(vr.bottom);
                flArray.add(vr.right); flArray.add(vr.bottom);
            }
            if (alpha1 <= alphaLB && alphaLB <= alpha2) { //check left-bottom corner
                flArray.add(vr.left); flArray.add(vr.bottom);
                flArray.add(vr.left); flArray.add(vr.bottom);
            }
            flArray.add(p2.x);
            flArray.add(p2.y);
            float[] pts = new float[flArray.size()];
            for (int i = 0; i < flArray.size(); i++) {
                pts[i] = flArray.get(i);
            }
            screen_canvas.drawLines(pts, paint_outside_line);
        }
        debug_text1 = "Test " + log("Test action", true);
    }

    /**
     * Tries the top or bottom edge first, using the side the end lies beyond, and falls back to
     * the left or right edge only when that misses. An end inside the box matches no branch and
     * returns false, leaving sect unchanged.
     */
    private boolean checkIntersectionsFilter(Rect vr, PointF center, float x, float y, PointF sect) {
        boolean res = false;
        if (y < vr.top) {
            res = checkIntersections(x, y, center, vr.left, vr.top, vr.right, vr.top, sect);
        } else if (y > vr.bottom) {
            res = checkIntersections(x, y, center, vr.left, vr.bottom, vr.right, vr.bottom, sect);
        }
        if (!res) {
            if (x < vr.left) {
                res = checkIntersections(x, y, center, vr.left, vr.top, vr.left, vr.bottom, sect);
            } else if (x > vr.right) {
                res = checkIntersections(x, y, center, vr.right, vr.top, vr.right, vr.bottom, sect);
            }
        }
        return res;
    }

    private boolean checkIntersections(float x, float y,
                                       PointF center,
                                       float pt1x, float pt1y,
                                       float pt2x, float pt2y,
                                       PointF intersect) {
        return Utils.getLineIntersection(center.x, center.y, x, y,
                pt1x, pt1y, pt2x, pt2y, intersect);
    }

    /**
     * Strict comparisons, so a point lying on an edge counts as outside.
     */
    private boolean pointInsideRect(Rect vr, PointF pt) {
        return (vr.left < pt.x && pt.x < vr.right) &&
                (vr.top < pt.y && pt.y < vr.bottom);
    }

    /**
     * Angle of the vector from b to a, moved from atan2's (-pi, pi] into [0, 2*pi). With a = (0,0)
     * and b = (1,0) the result is pi. Ranges that wrap past 0 are not treated as contiguous.
     */
    private float calcAngle(PointF a, PointF b) {
        float angle = (float) Math.atan2(a.y - b.y, a.x - b.x);
        if (angle < 0) angle =(float)(angle + 2 * Math.PI);
        return angle;
    }

    private PointF getPoint(PenPoint point) {
        return new PointF(absolute_to_screen(point.x, vd.layout.x, vd.layout.zoom, width),
                absolute_to_screen(point.y, vd.layout.y, vd.layout.zoom, height));
    }

    /**
     * phase 0 starts a stroke, phase 1 ends and commits it, and any other value adds an
     * intermediate point. Points are stored in absolute coordinates. Screen coordinates are kept
     * only for the last point.
     */
    private void record_line(float x1, float y1, float p, int phase, boolean live_update) {
        Layer lay = null;
        // The matrix is captured once per stroke, so the live path keeps the layout that was in
        // effect when the stroke began.
        if (phase == 0) { // start line
            curStroke = new PenStroke(penState.size, penState.color);
            // refresh the view matrix for the live path
            matrix2 = setMatrix();
        }
        last2_draw_x1 = x1; // save scaled and panned pixel X-coordinate
        last2_draw_y1 = y1; // save scaled and panned pixel Y-coordinate
        last2_draw_p = p; // save pressure
        // Without a preceding phase 0, curStroke stays null and the point is not recorded.
        if (curStroke != null) {
            curStroke.points.add
                (new PenPoint(screen_to_absolute(x1, vd.layout.x, vd.layout.zoom, width),
                        screen_to_absolute(y1, vd.layout.y, vd.layout.zoom, height), p));
            float curZoom = vd.layout.zoom;
            // The tolerance is scaled to the current zoom. With tolerance 1, density 2 and zoom
            // 0.5, tol = 1*2/(4*0.5) = 1 absolute unit.
            float tol = simplificationTolerance * Utils.density / (4 * curZoom);
            if (phase == 1) {  // end line
                // Clearing the preview path stops the finished stroke from being drawn a second
                // time as a live path.
                curStrokePath = null; // release strokePath after stroke finish
                if (!simplificationDisabled) {
                    Simplify.simplify2(curStroke, tol);
                }
                lay = getActiveLayer();
                if (penState.isPen()) {
                    // Pen strokes go through addStroke, while marker strokes are appended to
                    // objects directly. Either way the same object is registered with undo.
                    lay.addStroke(curStroke);
                    undoManager.addUndoStroke(lay, curStroke);
                } else {
                    MarkerStroke markerStroke;
                    markerStroke = new MarkerStroke(curStroke);
                    lay.objects.add(markerStroke);
                    undoManager.addUndoStroke(lay, markerStroke);
                }
                curStroke = null;
            } else if (live_update) {
                PenStroke simplStroke;
                Path strokePath;
                if (!simplificationDisabled) {
                    simplStroke = new PenStroke(curStroke);
                    Simplify.simplify2(simplStroke, tol);
                } else {
                    // With simplification off, the preview shares curStroke itself rather than a
                    // copy.
                    simplStroke = curStroke;
                }
                if (penState.isPen()) {
                    strokePath = PenStrokeCalc.calcPath(simplStroke);
                } else {
                    MarkerStroke markerStroke = new MarkerStroke(simplStroke);
                    strokePath = MarkerStrokeCalc.calcPath(markerStroke);
                }
                // The path is built in absolute coordinates and mapped to the screen by the matrix
                // captured at phase 0.
                strokePath.transform(matrix2);
                curStrokePath = strokePath;
            }
        }
        last_x1 = x1;
        last_y1 = y1;
    }

    /**
     * In soft mode the eraser trail is painted straight onto the screen canvas from the previous
     * point. fin only moves the anchor, so the next call draws no joining segment.
     */
    private void drawEraser(float x, float y, boolean fin) {
        if (!penState.softMode) {
            return; // only used in soft mode
        }
        if (fin) {
            last_x1 = x;
            last_y1 = y;
        } else {
            // Full pressure (1) sets the eraser width, and half of that width is passed in.
            float w = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom);
            RenderUtils.drawEraser(last_x1, last_y1, x, y, screen_canvas, w / 2, paintEraser);
            last_x1 = x;
            last_y1 = y;
        }
    }

    /**
     * Moves every buffered raw stroke into a fresh VectorData and empties the buffer, then divides
     * the coordinates by density on a background thread and names the data with a timestamp in a
     * debuginfo folder next to the drawing.
     */
    private void DEBUGsaveUnsimplifiedStrokes() {
        if (debugLastUnsimplifiedStrokes2.size() == 0) {
            return;
        }
        VectorData vd_unsimpl = new VectorData();
        Layer lay = vd_unsimpl.firstLayer();
        while (debugLastUnsimplifiedStrokes2.size() > 0) {
            lay.addStroke(debugLastUnsimplifiedStrokes2.remove(0));
        }
        Toast.makeText(context,
                "saveUnsimplifiedStrokes " + lay.numberStrokes(), Toast.LENGTH_LONG).show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                vd_unsimpl.multiplyCoordinates(1/Utils.density);
                // Requires vd.drawingName to have a parent directory; any exception is only
                // logged.
                File dir = new File(new File(vd.drawingName).getParentFile(),"debuginfo");
                if (!dir.exists())
                    dir.mkdirs();
                vd_unsimpl.drawingName = new File(dir,
                        new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.ROOT)
                                .format(new Date())).getAbsolutePath();
            } catch (Exception e) {
                Log.e("MyApp", "Save vector file thread error " + e.toString());
            }
        });
        executor.shutdown(); // no more tasks; thread ends after this one
    }

    public boolean EXPERIMENTALSwitchAutoSelect() {
        autoSelectEnabled = !autoSelectEnabled;
        Toast.makeText(context,
                "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"),
                Toast.LENGTH_LONG).show();
        return autoSelectEnabled;
    }

    /**
     * With a selection: set the thumbnail if none exists, offer to clear it if the selection
     * equals it, otherwise ask whether to restore or overwrite. With no selection: restore the
     * thumbnail if one is set.
     */
    public void thumbnailToggle() {
        if (!selectionRectEmpty) { // is somethings selected
            if (vd.layout.thumbRect.isEmpty()) { // thumbnailRect was unset before
                thumbnailSetFromSelection();
            } else { // thumbnailRect is set and something selected. need play with thumbnail
                // Exact RectF equality after converting back to the screen, so any pan or zoom
                // since the thumbnail was set counts as a different selection.
                if ( this.selectionRect.equals(
                        absoluteToScreen(vd.layout.thumbRect) ) ) { // same selection like  thumbnailRect
                    thumbnailClear();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("Thumbnail")
                            .setMessage("Would you like to restore selection or save a new thumbnail rectangle?")
                            .setPositiveButton("Restore", (dialog, which) -> thumbnailRestoreSelection())
                            .setNegativeButton("Save", (dialog, which) -> thumbnailSetFromSelection())
                            .create().show();
                }
            }
        } else {
            if (!vd.layout.thumbRect.isEmpty()) {
                thumbnailRestoreSelection();
            } else {
                Toast.makeText(context, "Selection and thumbnail rectangualar are empty",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void thumbnailSetFromSelection() {
        // Stored in absolute coordinates so it stays valid under later pan and zoom.
        vd.layout.thumbRect = screenToAbsolute(this.selectionRect);
        fix_drag_selection();
        renderScreen();
        Toast.makeText(context, "Thumbnail rectangle has been set",
                Toast.LENGTH_LONG).show();
    }

    public void thumbnailRestoreSelection() {
        this.selectionRect = absoluteToScreen(vd.layout.thumbRect);
        this.selectionRectEmpty = false;
        init_drag_selection(true);
        renderScreen();
        Toast.makeText(context, "Thumbnail selection has been restored",
                Toast.LENGTH_LONG).show();
    }

    public boolean thumbnailIsSet() {
        return ! vd.layout.thumbRect.isEmpty() ;
    }

    public void thumbnailClear() {
        new AlertDialog.Builder(context)
                .setTitle("Question")
                .setMessage("Would you like to clear thumbnail rectangle?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    vd.layout.thumbRect.setEmpty();
                    renderScreen();
                    Toast.makeText(context, "Thumbnail rectangle has been cleared",
                            Toast.LENGTH_LONG).show();
                } )
                .setNegativeButton("No", null)
                .create().show();
    }

    /**
     * Traces the selection outline as one closed five-point stroke: phase 0 opens it, the 2s add
     * corners, and phase 1 returns to the start and commits it. Live update is off, so no preview
     * path is built.
     */
    public void EXPERIMENTALSelectionToStroke() {
        if (!selectionRectEmpty) {
            RectF tmpRect = new RectF(selectionRect);
            record_line(tmpRect.left, tmpRect.top, 0.5f, 0, false);
            record_line(tmpRect.right, tmpRect.top, 0.5f, 2, false);
            record_line(tmpRect.right, tmpRect.bottom, 0.5f, 2, false);
            record_line(tmpRect.left, tmpRect.bottom, 0.5f, 2, false);
            record_line(tmpRect.left, tmpRect.top, 0.5f, 1, false);
            invalidate();
        }
    }

    public void DEBUGswitchSaveUnsimplifiedStrokes() {
        debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
        Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes,
                Toast.LENGTH_LONG).show();
    }

    private int getDefaultBackgroundColor() {
        int result = Color.WHITE;
        if (!Utils.isDefaultBackgroundColorWhite(prefs)) {
            result = Color.BLACK;
        }
        return result;
    }

    /**
     * Only transparent, white and black survive; any other policy or default result becomes white.
     * When auto-recolor is on and the background is filled, the theme decides between black and
     * white.
     */
    private void initBackgroundColor() {
        int bcgColor = Color.TRANSPARENT;
        if (backgroundColorPolicy != null) {
            bcgColor = backgroundColorPolicy.action(vd.layout.backgroundColor, getDefaultBackgroundColor());
        } else if (fillBackground) {
            bcgColor = getDefaultBackgroundColor();
        }
        if (bcgColor != Color.TRANSPARENT &&
                bcgColor != Color.WHITE &&
                bcgColor != Color.BLACK)
            bcgColor = Color.WHITE;

        if (autoRecolorOnSwitchTheme) {
            // Stroke colors are rewritten in place here, before the layout's darkTheme flag is
            // updated below.
            vd.recolorStrokesAccordingDarkMode(applyLightIcons);
            if (fillBackground) {
                bcgColor = applyLightIcons? Color.BLACK : Color.WHITE;
            }
        }

        vd.layout.backgroundColor = bcgColor;
        vd.layout.darkTheme = applyLightIcons;
        paint_background.setColor(vd.layout.backgroundColor);

        if (applyLightIcons) {
            gridLineColor = getResources().getColor(R.color.colorGridLineDark);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextDark));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillDark));
        } else {
            gridLineColor = getResources().getColor(R.color.colorGridLineLight);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextLight));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillLight));
        }
        paint_grid_line.setColor(gridLineColor);
        if (changeDarkModeCallback != null) {
            changeDarkModeCallback.onChange(applyLightIcons);
            // The icon update runs only when a callback is registered.
            applyLightIcons(applyLightIcons);
        }
    }

    public int getBackgroundColor() {
        return vd.layout.backgroundColor;
    }

    public void setChangeDarkModeCallback(ChangeDarkModeCallback changeDarkModeCallback) {
        this.changeDarkModeCallback = changeDarkModeCallback;
    }

    /**
     * Inverts only the selected strokes and their cached bitmap when there is a selection,
     * otherwise every layer.
     */
    public void invert() {
        if (selectedStrokes.size() > 0) {
            PathSketchObject.invertList(selectedStrokes);
            selection_bm = Utils.invert(selection_bm);
        } else
            VectorData.invert(vd.vectorData);
        this.renderScreen();
    }

    public boolean anyStrokesSelected() {
        return selectedStrokes.size() > 0;
    }

    /**
     * Only stores the values; nothing is redrawn here.
     */
    public void setScreenLayout(float x, float y, float zoom) {
        this.vd.layout.x = x;
        this.vd.layout.y = y;
        this.vd.layout.zoom = zoom;
    }

    public void pause() {
        if (DEBUGautoSave)
            DEBUGstopAutoSave();

        if (toolbar2 != null) {
            toolbar2.saveToolbarState();
        }
    }
}
