/*
 * Holds one pen stroke as an ordered list of pressure-carrying points plus a size and colour, and
 * adapts it to the generic path-object interface used for editing, hashing, bounds and copying.
 * The drawable path is built lazily: recalc runs PenStrokeCalc.calcPath only while the calculated
 * status is unset, and clear resets that status. Points can be stored through Kryo with the nested
 * serializer or as JSON through Gson. Width-dependent geometry, such as the bounds, uses pressure
 * times size as the radius around each point.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.RectF;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PenStroke extends PathSketchObject
{
    /**
     * Ordered stroke points; each keeps its own pressure, so the width can vary along the stroke.
     */
    public List<PenPoint> points = new ArrayList<>();

    public PenStroke()
    {
        size = 0;
        color = 0;

        // Resetting here makes the first recalc build the path.
        resetCalcStatus();
    }

    /**
     * Writes colour, size and then the point list; read consumes them in the same order, so both
     * methods must change together.
     */
    public static class OwnSerializer extends Serializer<PenStroke>
    {

        @Override
        public void write(Kryo kryo, Output output, PenStroke object)
        {
            output.writeInt(object.color);
            output.writeFloat(object.size);
            kryo.writeObject(output, object.points);
        }

        @Override
        public PenStroke read(Kryo kryo, Input input, Class type)
        {
            PenStroke penStroke = new PenStroke();

            penStroke.color = input.readInt();
            penStroke.size = input.readFloat();
            // Replaces the empty list created by the no-argument constructor.
            penStroke.points = kryo.readObject(input, ArrayList.class);

            return penStroke;
        }
    }

    public PenStroke(float size, int color)
    {
        this();

        this.size = size;
        this.color = color;
    }

    public PenStroke(PenStroke s)
    {
        this(s.size, s.color);

        // Builds a new PenPoint from each source point for the copy.
        for (PenPoint p : s.points)
        {
            points.add(new PenPoint(p));
        }
    }

    public PenStroke(PathSketchObject o)
    {
        this();

        color = o.color;
        size = o.size;
        for (int i = 0; i < o.pointsCount(); i++)
        {
            // Pressure is fixed at 1, so each point's radius equals size.
            points.add(new PenPoint(o.getPointX(i), o.getPointY(i), 1));
        }
    }

    @Override
    public boolean isEmpty()
    {
        // A single point gives no segment, so fewer than two points count as empty.
        return points.size() <= 1;
    }

    @Override
    public void recalc()
    {
        // Skips the rebuild until something resets the calculated status.
        if (!isCalculated())
        {
            pathToDraw = PenStrokeCalc.calcPath(this);

            markCalculated();
        }
    }

    public void DEBUGcalcPoints()
    {
        // Rebuilds the path unconditionally and leaves the status untouched.
        pathToDraw = PenStrokeCalc.calcPath(this);
    }

    public static List<PenStroke> copyList(List<PenStroke> strokes)
    {
        List<PenStroke> list = new ArrayList<>();

        for (int i = 0; i < strokes.size(); i++)
        {
            // Each stroke goes through the copy constructor, so the returned list holds new
            // strokes with new points.
            list.add(new PenStroke(strokes.get(i)));
        }
        return list;
    }

    @Override
    protected int hash1()
    {
        // Each point fills its own three slots: x, y and pressure.
        float[] arr = new float[points.size() * 3];
        // Example: two points give a six-element array.
        for (int i = 0; i < points.size(); i++)
        {
            arr[3 * i + 0] = points.get(i).x;
            arr[3 * i + 1] = points.get(i).y;
            arr[3 * i + 2] = points.get(i).p;
        }
        return Arrays.hashCode(arr);
    }

    @Override
    public void multiply(float mult)
    {
        size *= mult;

        for (PenPoint p : points)
        {
            p.multiply(mult);
        }
    }

    @Override
    public void addPoint(Coordinate p)
    {
        // Coordinates that are not PenPoints are ignored.
        if (p instanceof PenPoint)
        {
            points.add((PenPoint) p);
        }
    }

    @Override
    public void addPoint(int position, Coordinate p)
    {
        if (p instanceof PenPoint)
        {
            points.add(position, (PenPoint) p);
        }
    }

    @Override
    protected void removePoint(int pos)
    {
        points.remove(pos);
    }

    @Override
    protected Coordinate getPoint(int pos)
    {
        return points.get(pos);
    }

    public String toFullString()
    {
        StringBuilder s = new StringBuilder();

        s.append("\t\tPenStroke ").append(toString()).append(":\n");
        for (PenPoint p : points)
        {
            s.append("\t\t\t").append(p.toString()).append('\n');
        }

        return s.toString();
    }

    @Override
    public RectF getRect()
    {
        return getRect((RectF) null);
    }

    @Override
    public RectF getRect(RectF rect)
    {
        // With no rectangle given, start from an inverted one so the first point sets every edge;
        // an empty stroke returns that inverted rectangle. A given rectangle is only grown, which
        // merges this stroke into existing bounds.
        if (rect == null)
        {
            rect = new RectF(Float.POSITIVE_INFINITY,
                             Float.POSITIVE_INFINITY,
                             Float.NEGATIVE_INFINITY,
                             Float.NEGATIVE_INFINITY);
        }

        for (PenPoint p : points)
        {
            // Each point adds a square of half-width pressure times size; e.g. p = 0.5 and size 10
            // extend it by 5 each way.
            float r = p.p * size;
            float left = p.x - r;
            float top = p.y - r;
            float right = p.x + r;
            float bottom = p.y + r;
            if (left < rect.left)
                rect.left = left;
            if (rect.right < right)
                rect.right = right;
            if (top < rect.top)
                rect.top = top;
            if (rect.bottom < bottom)
                rect.bottom = bottom;
        }

        return rect;
    }

    public String getPoints()
    {
        // Serializes the points alone; size and colour are not included.
        return new Gson().toJson(points);
    }

    @Override
    public void clear()
    {
        points.clear();

        resetCalcStatus();
    }

    void setPoints(String str)
    {
        // Replaces the list with one parsed from JSON in the form getPoints writes.
        points = new Gson().fromJson(str, new TypeToken<ArrayList<PenPoint>>() {}.getType());
    }

    @Override
    public int pointsCount()
    {
        return points.size();
    }

    @Override
    public float getPointX(int i)
    {
        return points.get(i).x;
    }

    @Override
    public float getPointY(int i)
    {
        return points.get(i).y;
    }

    @Override
    public void setPointCoordinates(int pointIdx, float x, float y)
    {
        points.get(pointIdx).x = x;
        points.get(pointIdx).y = y;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof PenStroke)
        {
            PenStroke p = (PenStroke) o;
            // Coordinates are compared first, then size within tolerance and colour exactly;
            // non-stroke objects go to the superclass.
            if (!equalCoords(p))
                return false;
            return Coordinate.equalWithinTolerance(p.size, size) && p.color == color;
        }
        return super.equals(o);
    }

    public float DEBUGgetAvgP()
    {
        // Guarded so an empty stroke returns 0 instead of dividing by zero.
        if (points.size() == 0)
        {
            return 0;
        }
        float sum = 0;
        for (PenPoint p : points)
        {
            sum += p.p;
        }
        return sum / points.size();
    }

    private void removeDupes(List<PenStroke> originals, List<PenStroke> others)
    {
        // Removes from originals, in place, every stroke equal to one in others.
        for (int i = 0; i < originals.size(); )
        {
            boolean dupe = false;
            for (PenStroke p : others)
            {
                if (originals.get(i).equals(p))
                {
                    dupe = true;
                    break;
                }
            }

            if (dupe)
            {
                // i is not advanced after a removal because the next stroke has shifted into slot
                // i.
                originals.remove(i);
            }
            else
            {
                i++;
            }
        }
    }

    public void iteratePointPairs(IteratePairs iteratePairs)
    {
        // Passes consecutive pairs with idx as the second point's index; fewer than two points
        // means no calls.
        for (int i = 1; i < points.size(); i++)
        {
            PenPoint first = points.get(i - 1);
            PenPoint second = points.get(i);

            iteratePairs.iterate(first, second, i);
        }
    }

    public interface IteratePairs
    {
        /**
         * Callback for one segment; idx runs from 1 to size - 1.
         */
        void iterate(PenPoint first, PenPoint second, int idx);
    }
}
