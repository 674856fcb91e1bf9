/*
 * Shared base for drawable strokes kept as ordered lists of points, with static helpers that act
 * on whole stroke lists. The concrete types are PenStroke and MarkerStroke: copy, createEmpty,
 * calcList and toString test for them with instanceof. calcStatus and pathToDraw are transient,
 * and any coordinate change is followed by resetCalcStatus, which marks cached drawing data for
 * rebuilding. Geometry helpers such as transform, shiftPoints and liesBelow work only through the
 * abstract point accessors, so they apply to either stroke type. Splitting a stroke is done by
 * movePoints, which hands the tail points to a new stroke and registers it with a Layer.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dortatix.sketchinglibrary.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public abstract class PathSketchObject extends SketchObject {
    /**
     * Values for calcStatus; only CALC_STATUS_DONE counts as calculated.
     */
    static final int CALC_STATUS_NOT_CALCULATED = 0;
    static final int CALC_STATUS_IN_PROGRESS = 1;
    static final int CALC_STATUS_DONE = 2;
    public static final int MIN_NOT_ALLOWED_POINTS_IN_STROKE = 1;

    public int color;
    public float size;
    public transient int tmpPage;
    public transient Path pathToDraw;
    public transient int calcStatus;

    /**
     * Deep-copies PenStroke or MarkerStroke and carries tmpPage across; any other type gives null.
     * The cast to T is unchecked.
     */
    public static <T extends PathSketchObject> T copy(SketchObject s) {
        PathSketchObject ps = null;

        if (s instanceof PenStroke) {
            ps = new PenStroke((PenStroke)s);
        }
        else if (s instanceof MarkerStroke) {
            ps = new MarkerStroke((MarkerStroke)s);
        }
        if (ps != null) {
            ps.tmpPage = ((PathSketchObject)s).tmpPage;
        }
        return (T)ps;
    }

    /**
     * Returns a stroke with no points but the same style: size and color, plus widthPercent and
     * angle for a marker.
     */
    public static PathSketchObject createEmpty(PathSketchObject pso) {
        if (pso instanceof PenStroke) {
            return new PenStroke(pso.size, pso.color);
        } else if (pso instanceof MarkerStroke) {
            return new MarkerStroke(pso.size, pso.color, ((MarkerStroke)pso).widthPercent, ((MarkerStroke)pso).angle);
        } else {
            return null;
        }
    }

    /**
     * Transfers the same stroke objects rather than copies, leaving from empty.
     */
    public static void moveStrokes(List<PathSketchObject> from, List<PathSketchObject> to) {
        to.addAll(from);
        from.clear();
    }
    public static void copyStrokes(List<PathSketchObject> from, List<PathSketchObject> to) {
        for (PathSketchObject ps: from) {
            to.add(copy(ps));
        }
    }
    public static List<PathSketchObject> copyStrokes(List<PathSketchObject> from) {
        List<PathSketchObject> to = new ArrayList<>();
        copyStrokes(from, to);
        return to;
    }
    public static List<PathSketchObject> copyStrokes(List<PathSketchObject> from, int tmpPage) {
        List<PathSketchObject> to = copyStrokes(from);
        for (PathSketchObject ps: to)
            ps.tmpPage = tmpPage;
        return to;
    }

    public void resetCalcStatus() { calcStatus = CALC_STATUS_NOT_CALCULATED; }
    public boolean isCalculated() { return calcStatus == CALC_STATUS_DONE; }
    protected void markCalculated() { calcStatus = CALC_STATUS_DONE; }

    /**
     * XOR flips the RGB bits and keeps alpha, e.g. 0xFF102030 becomes 0xFFEFDFCF.
     */
    public void invert() { color = color ^0x00ffffff; }

    public static RectF getRectStrokes(List<PathSketchObject>... strokesGroup) {
        // Starts as an inverted infinite rectangle, so the first stroke's bounds replace it. With
        // no strokes it is returned unchanged, with left greater than right.
        RectF res = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for(List<PathSketchObject> strokes: strokesGroup) {
            for(PathSketchObject ps: strokes)
                ps.getRect(res);
        }
        return res;
    }

    public abstract void multiply(float mul);
    public static void invertList(List<PathSketchObject> strokes) {
        for(PathSketchObject ps: strokes)
            ps.invert();
    }

    public abstract RectF getRect();
    public abstract RectF getRect(RectF rect);

    public abstract void addPoint(Coordinate point);
    public abstract void addPoint(int idx, Coordinate point);
    protected abstract void removePoint(int idx);
    protected abstract Coordinate getPoint(int idx);
    public abstract int pointsCount();
    public abstract float getPointX(int idx);
    public abstract float getPointY(int idx);
    public abstract void setPointCoordinates(int idx, float x, float y);
    public abstract boolean isEmpty();
    public abstract void clear();
    public abstract void recalc();

    public void recolor(int color, float size) {
        this.size = size;
        this.color = color;
    }

    public static String printOut(List<PathSketchObject> strokes) {
        return StringUtils.join(strokes, ", ");
    }

    public static RectF getRect(List<PathSketchObject> strokes) {
        RectF res = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for(PathSketchObject ps: strokes) {
            ps.getRect(res);
        }
        return res;
    }

    /**
     * Flattens the points into [x0,y0,x1,y1,...], maps them all with one mapPoints call and writes
     * them back by index.
     */
    public void transform(Matrix matrix) {
        float points[] = new float[pointsCount()*2];
        for(int i=0; i<pointsCount(); i++) {
            points[i*2] = getPointX(i);
            points[i*2+1] = getPointY(i);
        }
        matrix.mapPoints(points);
        for(int i=0; i<pointsCount(); i++) {
            setPointCoordinates(i, points[i*2], points[i*2+1]);
        }
    }

    public static void shiftPointsVert(List<PathSketchObject> strokes, float shiftBelow) {
        for (PathSketchObject ss : strokes) {
            ss.shiftPointsVert(shiftBelow);
        }
    }
    /**
     * Calculated drawing data no longer matches the moved points, so the status is reset.
     */
    public void shiftPointsVert(float shiftBelow) {
        for (int j = 0; j < pointsCount(); j++) {
            setPointCoordinates(j, getPointX(j), getPointY(j) + shiftBelow);
        }

        resetCalcStatus();
    }

    public void shiftPoints(float shiftX, float shiftY) {
        for (int j = 0; j < pointsCount(); j++) {
            setPointCoordinates(j, getPointX(j) + shiftX, getPointY(j) + shiftY);
        }
    }

    /**
     * Compares against the average y of all points. Example: ys 10 and 30 give 20, so shiftBelow
     * 15 returns true. An empty stroke is never below.
     */
    public boolean liesBelow(float shiftBelow) {
        if (pointsCount() == 0)
            return false;
        PointF p = new PointF();
        for (int j = 0; j < pointsCount(); j++) {
            p.x += getPointX(j);
            p.y += getPointY(j);
        }
        p.x /= pointsCount();
        p.y /= pointsCount();
        return shiftBelow < p.y;
    }

    public static void resetCalcStrokes(List<PathSketchObject> removed) {
        for(PathSketchObject s: removed) {
            s.resetCalcStatus();
        }
    }

    /**
     * Averages each channel with integer division. Example: red 255 and 0 give 127. Alpha is
     * dropped because Color.rgb builds an opaque color. An empty list gives black.
     */
    public static int getColor(List<PathSketchObject> strokes) {
        if (strokes.size() == 0)
            return Color.BLACK;
        int r=0, g=0, b=0;
        for (PathSketchObject ps : strokes) {
            r += Color.red(ps.color);
            g += Color.green(ps.color);
            b += Color.blue(ps.color);
        }
        return Color.rgb(r/strokes.size(), g/strokes.size(), b/strokes.size());
    }

    /**
     * Points are compared pairwise in order, each axis within Coordinate's tolerance.
     */
    public boolean equalCoords(PathSketchObject q) {
        if (pointsCount() != q.pointsCount())
            return false;
        for (int i=0; i<pointsCount(); i++) {
            if (!Coordinate.equalWithinTolerance(getPointX(i), q.getPointX(i)) ||
                !Coordinate.equalWithinTolerance(getPointY(i), q.getPointY(i)))
                return false;
        }
        return true;
    }

    public List<PointF> calcList() {
        if (this instanceof PenStroke)
            return PenStrokeCalc.calcList((PenStroke)this);
        else if (this instanceof MarkerStroke)
            return MarkerStrokeCalc.calcList((MarkerStroke)this);
        else
            return null;
    }


    @Override
    public String toString() {
        return (this instanceof PenStroke ? "PenStroke" : (this instanceof MarkerStroke ? "MarkerStroke" : "UnknownStroke")) + " [" + size + " " + Utils.colorToStr(color) + " " + pointsCount() + "], " + Integer.toHexString(hash1()).toUpperCase() + " " + ID + "/" + tmpPage;
    }

    /**
     * Random test data: x in 500..1100 and y in 500..2000. Pen pressure p falls in 50..250, and
     * marker size falls in the same range, set before calcWidth runs.
     */
    public void DEBUGcreateRandom(int pointsCount) {
        Random r = new Random();
        if (this instanceof PenStroke) {
            PenStroke ps = (PenStroke)this;
            ps.points.clear();
            for(int j=0; j<pointsCount; j++) {
                PenPoint pp = new PenPoint();
                pp.x = r.nextFloat()*600+500;
                pp.y = r.nextFloat()*1500+500;
                pp.p = r.nextFloat()*200+50;
                ps.points.add(pp);
            }
        } else if (this instanceof MarkerStroke) {
            MarkerStroke ms = (MarkerStroke)this;
            ms.points.clear();
            ms.size = (r.nextFloat()*200)+50;

            ms.calcWidth();
            for(int j=0; j<pointsCount; j++) {
                Coordinate p = new Coordinate();
                p.x = r.nextFloat()*600+500;
                p.y = r.nextFloat()*1500+500;
                ms.points.add(p);
            }
        }
    }

    protected abstract int hash1();

    public void movePoints(PathSketchObject dest, int fromIndex, Layer layer, List<PathSketchObject> allStrokes) {
        // No increment: removePoint(i) shifts the next point into index i, so all points from
        // fromIndex to the end move to dest in order.
        for (int i = fromIndex; i < pointsCount(); ) {
            Coordinate s = getPoint(i);
            dest.addPoint(s);
            removePoint(i);
        }
        // dest is registered only if it received points. In allStrokes it goes right after this;
        // if this is absent, indexOf returns -1 and dest goes first.
        if (dest.pointsCount() > 0) {
            layer.insert(this, dest);
            if (allStrokes != null) {
                allStrokes.add(allStrokes.indexOf(this)+1, dest);
            }
        }
    }
    public void movePoints(PathSketchObject dest, int fromIndex, Layer layer) {
        movePoints(dest, fromIndex, layer, null);
    }
}
