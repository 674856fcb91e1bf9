/*
 * Represents a marker stroke: a polyline of plain Coordinates drawn with a nib that getRect
 * extends by width sideways and size vertically, tilted by angle. width is derived and must be
 * recomputed with calcWidth whenever size or widthPercent changes, as the constructors, multiply
 * and the deserializer do. recalc builds the draw path through MarkerStrokeCalc and reuses it
 * until the calculated flag is reset, as clear does. The class also converts pen strokes and
 * provides the point accessors and Kryo serialization.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Color;
import android.graphics.RectF;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarkerStroke extends PathSketchObject {
    /**
     * Holds plain Coordinates; the p value of a PenPoint is dropped when a stroke is built from a
     * PenStroke.
     */
    public List<Coordinate> points = null;

    /**
     * Equals size * widthPercent, e.g. 10 * 0.4 = 4 by default. It is not serialized but
     * recomputed on read.
     */
    public float width;
    public float widthPercent = 0;
    public float angle;         // in rad

    /**
     * Defaults are red, size 10, width 4, angle 0 and no points.
     */
    public MarkerStroke() {
        super();
        color = Color.RED;
        size = 10;
        widthPercent = 0.4f;
        calcWidth();
        angle = (float) Math.toRadians(0);
        points = new ArrayList<>();
    }

    /**
     * this() creates the point list first; width is recomputed only after size and widthPercent
     * are both set.
     */
    public MarkerStroke(final float size, final int color, final float widthPercent, final float angle) {
        this();
        this.color = color;
        this.size = size;
        this.widthPercent = widthPercent;
        calcWidth();
        this.angle = angle;
    }

    /**
     * Copies each point, so moving a point in one stroke does not affect the other.
     */
    public MarkerStroke(final MarkerStroke other) {
        this();
        color = other.color;
        size = other.size;
        widthPercent = other.widthPercent;
        calcWidth();
        angle = other.angle;
        for (final Coordinate point : other.points) {
            points.add(new Coordinate(point));
        }
    }

    /**
     * Keeps color and size, but widthPercent and angle stay at the defaults 0.4 and 0.
     */
    public MarkerStroke(final PenStroke other) {
        this();
        color = other.color;
        size = other.size;
        calcWidth();
        for (final PenPoint point : other.points) {
            points.add(new Coordinate(point));
        }
    }

    public static List<MarkerStroke> convert(final List<PenStroke> strokes) {
        final List<MarkerStroke> ret = new ArrayList<>();
        for (final PenStroke stroke : strokes) {
            ret.add(new MarkerStroke(stroke));
        }
        return ret;
    }

    /**
     * Each item rebuilds its path only if it is not already marked calculated.
     */
    public static void calc(final List<MarkerStroke> list) {
        for (final MarkerStroke item : list) {
            item.recalc();
        }
    }

    @Override
    public boolean isEmpty() {
        // A stroke with one point has no point pair, and Layer.removeEmptyStrokes drops such
        // strokes.
        return points.size() <= 1;
    }

    @Override
    public void clear() {
        points.clear();
        // Resetting the status makes the next recalc rebuild the path instead of reusing the old
        // one.
        resetCalcStatus();
    }

    @Override
    public int pointsCount() {
        return points.size();
    }

    @Override
    public float getPointX(final int index) {
        return points.get(index).x;
    }

    @Override
    public float getPointY(final int index) {
        return points.get(index).y;
    }

    /**
     * Changes the stored Coordinate in place and leaves the calc status as it is.
     */
    @Override
    public void setPointCoordinates(final int index, final float x, final float y) {
        points.get(index).x = x;
        points.get(index).y = y;
    }

    @Override
    public RectF getRect() {
        return getRect((RectF) null);
    }

    /**
     * Pads each point by width sideways and size vertically. E.g. point (10, 20) with width 4 and
     * size 10 covers x 6..14 and y 10..30. A null ret starts as an inverted infinite rectangle.
     */
    @Override
    public RectF getRect(RectF ret) {
        if (ret == null) {
            ret = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }
        for (final Coordinate point : points) {
            final float left = point.x - width;
            final float top = point.y - size;
            final float right = point.x + width;
            final float bottom = point.y + size;
            if (left < ret.left) {
                ret.left = left;
            }
            if (ret.right < right) {
                ret.right = right;
            }
            if (top < ret.top) {
                ret.top = top;
            }
            if (ret.bottom < bottom) {
                ret.bottom = bottom;
            }
        }

        return ret;
    }

    public void calcWidth() {
        width = size * widthPercent;
    }

    @Override
    public void recalc() {
        if (!isCalculated()) {

            pathToDraw = MarkerStrokeCalc.calcPath(this);
            markCalculated();
        }
    }

    public interface IteratePairs {
        void iterate(Coordinate p1, Coordinate p2, int index);
    }

    /**
     * Calls cb once per consecutive pair with the second point's index; e.g. three points give
     * (p0, p1, 1) and (p1, p2, 2). Fewer than two points give no calls.
     */
    public void iteratePointPairs(final IteratePairs cb) {
        for (int i = 1; i < points.size(); i++) {
            cb.iterate(points.get(i - 1), points.get(i), i);
        }
    }

    @Override
    protected int hash1() {
        final float[] fs = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            fs[i + 0] = points.get(i).x;
            fs[i + 1] = points.get(i).y;
        }
        return Arrays.hashCode(fs);
    }

    /**
     * Scales about the origin: value 2 turns size 10 into 20, width 4 into 8, and point (3, 4)
     * into (6, 8).
     */
    @Override
    public void multiply(final float value) {
        size *= value;
        calcWidth();

        for (final Coordinate point : points) {
            point.multiply(value);
        }
    }

    /**
     * Stores the given instance rather than a copy, so later changes to that object move the
     * point.
     */
    @Override
    public void addPoint(final Coordinate point) {
        points.add(point);
    }

    @Override
    public void addPoint(final int index, final Coordinate point) {
        points.add(index, point);
    }

    @Override
    protected void removePoint(int index) {
        points.remove(index);
    }

    @Override
    protected Coordinate getPoint(int index) {
        return points.get(index);
    }

    /**
     * Equal when equalCoords holds, size is within 0.0005 and color matches; width, widthPercent
     * and angle are not compared. Other types fall back to the superclass equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MarkerStroke) {
            final MarkerStroke other = (MarkerStroke) obj;
            if (!equalCoords(other)) {
                return false;
            }
            return Coordinate.equalWithinTolerance(other.size, size) && other.color == color;
        }
        return super.equals(obj);
    }

    /**
     * Writes color, size, widthPercent, angle and then the point list; read must consume them in
     * that order.
     */
    public static class OwnSerializer extends Serializer<MarkerStroke> {

        @Override
        public void write(final Kryo kryo, final Output output, final MarkerStroke object) {
            output.writeInt(object.color);
            output.writeFloat(object.size);
            output.writeFloat(object.widthPercent);
            output.writeFloat(object.angle);
            kryo.writeObject(output, object.points);
        }

        @Override
        public MarkerStroke read(final Kryo kryo, final Input input, final Class<? extends MarkerStroke> type) {
            final MarkerStroke ret = new MarkerStroke();
            ret.color = input.readInt();
            ret.size = input.readFloat();
            ret.widthPercent = input.readFloat();
            ret.calcWidth();
            ret.angle = input.readFloat();
            // Kryo's ArrayList replaces the empty list the constructor created.
            ret.points = kryo.readObject(input, ArrayList.class);
            return ret;
        }
    }
}
