/*
 * Holds a mutable 2D float point plus the helpers the data model uses to copy, compare, scale and
 * serialize points. The static copy methods keep a PenPoint as a PenPoint with its p value and
 * turn any other source into a plain Coordinate. OwnSerializer stores only x then y, so read
 * always returns a plain Coordinate.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.PointF;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

public class Coordinate {
    public float x;
    public float y;

    public Coordinate(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate() {
        this(0, 0);
    }

    public Coordinate(final Coordinate other) {
        this(other.x, other.y);
    }

    /**
     * The cast to T is unchecked: only PenPoint keeps its subtype, so any other subclass,
     * AttachPoint included, comes back as a plain Coordinate.
     */
    public static <T extends Coordinate> T copy(final Coordinate other) {
        if (other instanceof PenPoint) {
            return (T) new PenPoint((PenPoint) other);
        }
        return (T) new Coordinate(other);
    }

    /**
     * Takes the position from coords, but the subtype and, for a PenPoint, the p value from other.
     */
    public static Coordinate copy(final PointF coords, final Coordinate other) {
        if (other instanceof PenPoint) {
            return new PenPoint(coords.x, coords.y, ((PenPoint) other).p);
        }
        return new Coordinate(coords.x, coords.y);
    }

    /**
     * True when the difference is strictly below 0.0005; e.g. 1.0002 and 1.0006 match, while 1.0
     * and 1.001 do not.
     */
    public static boolean equalWithinTolerance(final float a, final float b) {
        return Math.abs(a - b) < 0.0005f;
    }

    /**
     * Scales in place about the origin; MarkerStroke.multiply calls it for each point.
     */
    void multiply(final float value) {
        x *= value;
        y *= value;
    }

    /**
     * Exact == comparison with no tolerance, unlike equalWithinTolerance.
     */
    public boolean equalCoordinates(final Coordinate other) {
        return x == other.x && y == other.y;
    }

    public void setCoords(final PointF point) {
        x = point.x;
        y = point.y;
    }

    public static class OwnSerializer extends Serializer<Coordinate> {

        /**
         * Writes exactly two floats; read must consume them in the same x, y order.
         */
        @Override
        public void write(final Kryo kryo, final Output output, final Coordinate object) {
            output.writeFloat(object.x);
            output.writeFloat(object.y);
        }

        @Override
        public Coordinate read(final Kryo kryo, final Input input, final Class<? extends Coordinate> type) {
            final Coordinate ret = new Coordinate();
            ret.x = input.readFloat();
            ret.y = input.readFloat();
            return ret;
        }
    }
}
