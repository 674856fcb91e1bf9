/*
 * A Coordinate with an extra float p, together with copy constructors and a conversion from the
 * older StrokePoint1 point. Equality compares x, y and p within Coordinate's tolerance.
 * OwnSerializer stores a point for Kryo as three floats in the order x, y, p, and reads them back
 * in the same order.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.PointF;

import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.data.old.StrokePoint1;
import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

public class PenPoint extends Coordinate {
    static final long serialVersionUID = -1714871107364973460L;

    public float p;

    /**
     * Package-private and zeroed; read and convert build points through it and then fill the
     * fields.
     */
    PenPoint() {
        super();
        x = 0;
        y = 0;
        p = 0;
    }

    public PenPoint(float x, float y, float p) {
        this();
        this.x = x;
        this.y = y;
        this.p = p;
    }

    public PenPoint(PenPoint q) {
        this(q.x, q.y, q.p);
    }

    /**
     * Returns an independent PointF, so later changes to the source do not reach the copy.
     */
    public static PointF copyPointF(PointF pp) {
        PointF p = new PointF();
        p.x = pp.x;
        p.y = pp.y;
        return p;
    }

    @Override
    public String toString() {
        return String.format(Utils.LCLFMT, "(%.2f, %.2f) _ %.2f", x, y, p);
    }

    @Override
    public boolean equals(Object obj) {
        // Two PenPoints match only if x, y and p are each within tolerance. Any other object falls
        // back to Coordinate's equals.
        if (obj instanceof PenPoint) {
            PenPoint q = (PenPoint)obj;
            return equalWithinTolerance(q.x, x) &&
                    equalWithinTolerance(q.y, y) &&
                    equalWithinTolerance(q.p, p);
        }
        else
            return super.equals(obj);
    }

    public static class OwnSerializer extends Serializer<PenPoint> {

        /**
         * The field order here is the stored format, and read must follow it exactly.
         */
        @Override
        public void write (Kryo kryo, Output output, PenPoint object){
            output.writeFloat(object.x);
            output.writeFloat(object.y);
            output.writeFloat(object.p);
        }
        @Override
        public PenPoint read (Kryo kryo, Input input, Class type){
            PenPoint p = new PenPoint();
            p.x = input.readFloat();
            p.y = input.readFloat();
            p.p = input.readFloat();
            return p;
        }
    }

    public static PenPoint convert(StrokePoint1 sp) {
        PenPoint pp = new PenPoint();
        pp.x = sp.x;
        pp.y = sp.y;
        pp.p = sp.p;
        return pp;
    }
}
