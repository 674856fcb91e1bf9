/*
 * Computes, for one pressure-carrying stroke point, where the two outline edges of the stroke
 * touch a circle of radius pressure times size around it. calcTangent runs against a neighbouring
 * point and fills either the outgoing (p-suffixed) or the incoming (n-suffixed) tangent offsets
 * and angles of mp1 and mp2, one object per outline side. calcFirst and calcLast fill the side
 * that has no neighbour at the stroke ends. Once a side has both angles, calcAngles derives its
 * turn and support bisector, and calcMiddlePoint then uses them to fill m2 with arc points joining
 * the incoming and outgoing tangents. Every stored point is an offset from the centre, not an
 * absolute position.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.PointF;

import com.dortatix.sketchinglibrary.Utils;

import java.util.ArrayList;
import java.util.List;

public class PenPointCalc extends Coordinate
{
    /**
     * Pressure copied from the source point; getR multiplies it by the size multiplier to get the
     * circle radius.
     */
    public float p;

    public boolean calculated;

    /**
     * ap holds the direction set by calcTangent with thisIsStart true, and an the direction set
     * with it false, both in radians from atan2.
     */
    public float ap, an, ad;

    /**
     * mp1 and mp2 are the two outline sides; calcTangent swaps the positive and negative normals
     * between the outgoing and incoming cases so each object stays on one side of the stroke.
     */
    public StrokeMiddlePoint mp1;

    public StrokeMiddlePoint mp2;

    public static class StrokeMiddlePoint
    {
        /**
         * Tangent point offsets from the centre, p for the outgoing segment and n for the incoming
         * one; ap and an are their angles, and ad is the signed turn from ap to an.
         */
        public float xp, yp, xn, yn;

        public float ap, an, ad;

        /**
         * supportBisector is set by calcAngles, while mainBisector is assigned from outside and
         * compared with the argument of calcMiddlePoint.
         */
        public float supportBisector, mainBisector;

        public PointF outsideIntersection;

        public List<PointF> m2;

        public int index;

        StrokeMiddlePoint(int index)
        {
            m2 = new ArrayList<>();
            this.index = index;
        }

        public void calcMiddlePoint(float r, boolean more_middle_points, float mainBisector)
        {
            // Cleared first so that repeated calls replace the arc points instead of appending to
            // them.
            m2.clear();

            // +1 means supportBisector is reached from ap by increasing angle before an; the later
            // branches cover pairs that wrap across ±π, and if no branch matches the default +1
            // stays.
            float bisectorSign = 1;
            if (ap < supportBisector && supportBisector < an)
            {
                bisectorSign = 1;
            }
            else if (ap > 0 && supportBisector < 0 && ap
                     - 2 * Math. PI < supportBisector && supportBisector < an && an < ap)
            {
                bisectorSign = 1;
            }
            else if (supportBisector > 0 && an < 0 && ap < supportBisector && supportBisector < an
                     + 2 * Math. PI && an < ap)
            {
                bisectorSign = 1;
            }
            else if (an < supportBisector && supportBisector < ap ||
                     supportBisector < 0 && an > 0 && an - 2 * Math. PI < supportBisector &&
                     supportBisector < ap && ap < an ||
                     ap < 0 && supportBisector > 0 && an < supportBisector && supportBisector <
                     ap + 2 * Math. PI && ap < an)
            {
                bisectorSign = -1;
            }

            boolean turnRight = bisectorSign > 0;
            boolean angles_clockwise = ad > 0;
            // Arc swept from ap: |ad| when the walk direction agrees with the sign of ad, else the
            // long way round; e.g. ad = -π/3 with turnRight gives 2π - π/3 = 5π/3.
            float deltaAngle = turnRight == angles_clockwise ? Math.abs(ad) : (float) (2 * Math. PI -
                               Math.abs(ad));

            // Number of arc segments; iterateTimes - 1 points are added, so no points are added
            // when the given bisector is within 90° of the stored one, unless more_middle_points
            // forces 4.
            float iterateTimes;
            if (more_middle_points)
            {
                iterateTimes = 4;
            }
            else
            {
                if (Math.abs(normalizeAngle(mainBisector - this.mainBisector)) < Math.PI / 2)
                {
                    iterateTimes = 1;
                }
                else if (deltaAngle >= 3 * Math. PI / 4)
                {
                    iterateTimes = 6;
                }
                else if (deltaAngle >= Math.PI / 2)
                {
                    iterateTimes = 3;
                }
                else if (deltaAngle >= Math. PI / 4)
                {
                    iterateTimes = 2;
                }
                else
                {
                    iterateTimes = 1;
                }
            }

            if (iterateTimes > 1)
            {
                // Example: deltaAngle = π/2 gives 3 segments and delta = ±π/6, so the points fall
                // at ap ± π/6 and ap ± π/3, stopping short of an.
                float delta = 1.f * bisectorSign * deltaAngle / iterateTimes;

                float angle = ap;

                for (int i = 1; i < iterateTimes; i++)
                {
                    angle += delta;

                    m2.add(new PointF((float) (r * Math.cos(angle)), (float) (r * Math.sin(angle))));
                }
            }
        }

        @Override
        public String toString()
        {
            // Shows only how many arc points are held.
            return String.format(Utils.LCLFMT, "(%d)", m2.size());
        }

        public void calcAngles(boolean hook_like)
        {
            ad = normalizeAngle(an - ap);

            if (hook_like)
            {
                if ((0 > an && 0 < ad && 0 < ap) ||
                    ((0 < an && 0 > ad && 0 > ap)
                    ))
                {
                    // ap and an here have opposite signs; e.g. ap = 3, an = -3 gives ad ≈ 0.28 and
                    // a plain average of 0, while the short arc between them is centred near π, so
                    // the average is turned by π.
                    supportBisector = normalizeAngle((float) ((an + ap) / 2.f + Math.PI));
                }
                else
                {
                    supportBisector = normalizeAngle((an + ap) / 2);
                }
            }
            else
            {
                supportBisector = normalizeAngle((an + ap) / 2);

                // Keeps supportBisector within 90° of mainBisector by flipping it to the opposite
                // direction.
                if (Math.abs(normalizeAngle(mainBisector - supportBisector)) > Math.PI / 2)
                {
                    supportBisector = normalizeAngle((float) (supportBisector + Math. PI));
                }
            }
        }
    }

    /**
     * Copies position and pressure; calculated starts false.
     */
    public PenPointCalc(PenPoint point)
    {
        this.x = point.x;
        this.y = point.y;
        p = point.p;

        mp1 = new StrokeMiddlePoint(1);
        mp2 = new StrokeMiddlePoint(2);

        calculated = false;
    }

    boolean calcTangent(PenPointCalc another, boolean thisIsStart, float sizeMultiplier)
    {
        float dx = another.x - this.x;
        float dy = another.y - this.y;

        float angleBetween = (float) Math.atan2(dy, dx);

        float r1 = getR(sizeMultiplier);
        float r2 = another.getR(sizeMultiplier);
        double dist = Math.hypot(dx, dy);
        if (dist <= Math.abs(r2 - r1))
        {
            // no two unique tangent lines will pass through both points
            return false;
        }

        // Angle between the centre line and each external tangent's radius; equal radii give π/2,
        // so the normals are perpendicular to the segment.
        double angleBetweenNormals = Math.acos((r1 - r2) / dist);

        float xPositiveNormal = (float) (r1 * Math.cos(angleBetween + angleBetweenNormals));
        float yPositiveNormal = (float) (r1 * Math.sin(angleBetween + angleBetweenNormals));

        float xNegativeNormal = (float) (r1 * Math.cos(angleBetween - angleBetweenNormals));
        float yNegativeNormal = (float) (r1 * Math.sin(angleBetween - angleBetweenNormals));

        // When this point starts the segment, angleBetween is the outgoing direction; otherwise it
        // points backwards, which is why the normals go to the opposite sides.
        if (thisIsStart)
        {
            ap = angleBetween;

            mp1.xp = xPositiveNormal;
            mp1.yp = yPositiveNormal;
            mp1.ap = normalizeAngle((float) (angleBetween + angleBetweenNormals));

            mp2.xp = xNegativeNormal;
            mp2.yp = yNegativeNormal;
            mp2.ap = normalizeAngle((float) (angleBetween - angleBetweenNormals));
        }
        else
        {
            an = angleBetween;

            mp1.xn = xNegativeNormal;
            mp1.yn = yNegativeNormal;
            mp1.an = normalizeAngle((float) (angleBetween - angleBetweenNormals));

            mp2.xn = xPositiveNormal;
            mp2.yn = yPositiveNormal;
            mp2.an = normalizeAngle((float) (angleBetween + angleBetweenNormals));
        }

        return true;
    }

    public static float normalizeAngle(float angle)
    {
        // Shifts by one full turn only, so inputs must lie within (-3π, 3π); e.g. 4 becomes about
        // -2.283.
        if (angle > Math.PI)
        {
            return (float) (angle - 2 * Math. PI);
        }
        else if (angle < -Math. PI)
        {
            return (float) (angle + 2 * Math. PI);
        }

        return angle;
    }

    public void calcFirst(float sizeMultiplier)
    {
        // Sets the p-side angle of both sides opposite an, so both share one cap point on the
        // circle.
        mp1.ap = mp2.ap = normalizeAngle((float) (an + Math.PI));

        float r = getR(sizeMultiplier);

        mp1.xp = mp2.xp = (float) (r * Math.cos(mp1.ap));
        mp1.yp = mp2.yp = (float) (r * Math.sin(mp1.ap));
    }

    public float getR(float sizeMultiplier)
    {
        // Radius scales linearly with pressure; e.g. p = 0.5 with multiplier 10 gives 5.
        return p * sizeMultiplier;
    }

    public void calcLast(float sizeMultiplier)
    {
        // Mirror of calcFirst: both n-side angles point opposite ap and share one cap point.
        mp1.an = mp2.an = normalizeAngle((float) (ap + Math.PI));

        float r = getR(sizeMultiplier);

        mp1.xn = mp2.xn = (float) (r * Math.cos(mp1.an));
        mp1.yn = mp2.yn = (float) (r * Math.sin(mp1.an));
    }
}
