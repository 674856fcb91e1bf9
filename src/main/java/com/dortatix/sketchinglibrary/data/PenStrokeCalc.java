/*
 * Builds a filled outline for one pen stroke from its sampled points. The constructor wraps each
 * PenStroke point in a PenPointCalc. calcPoints then drops points whose circle lies inside a
 * neighbour's circle and fills each remaining point's angles, its mp1 and mp2 offsets, inner-point
 * corner intersections and middle points. walkThrough collects mp1 data into a left list and mp2
 * data into a right list, and calcPath or calcList joins left forward and right backward into one
 * outline. calcPoints must run before walkThrough, because walkThrough only reads fields that
 * calcPoints fills.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import com.dortatix.sketchinglibrary.Utils;

import java.util.ArrayList;
import java.util.List;

public class PenStrokeCalc {
    /**
     * Passed to getR for every point, so it scales the radius of each point's circle.
     */
    public final float size;
    /**
     * Working copy of the stroke's points; calcPoints removes entries from it and writes computed
     * fields into the ones left.
     */
    public List<PenPointCalc> points;

    /**
     * Returns one result per input stroke, in input order, with calcPoints already run on each;
     * empty input gives an empty list.
     */
    public static List<PenStrokeCalc> copyAndCalc(List<PenStroke> penStrokeList) {
        List<PenStrokeCalc> res = new ArrayList<>();
        for (PenStroke penStroke : penStrokeList) {
            res.add(new PenStrokeCalc(penStroke));
        }
        for (PenStrokeCalc calc : res) {
            calc.calcPoints();
        }
        return res;
    }

    /**
     * Builds a throwaway calculator, so the stroke's own points are not changed by the removals in
     * calcPoints.
     */
    public static Path calcPath(PenStroke pen) {
        PenStrokeCalc calc = new PenStrokeCalc(pen);
        calc.calcPoints();
        return calc.calcPath();
    }

    /**
     * walkThrough calls the callback once; the outline runs through left in order, then right in
     * reverse, and close() joins the last right point to the first left point. For left L0,L1 and
     * right R0,R1 the path is L0, L1, R1, R0, then back to L0. If either side is empty the path
     * stays empty.
     */
    public Path calcPath() {
        Path path = new Path();
        walkThrough((left, right) -> {
            path.reset();
            if (left.size() != 0 && right.size() != 0) {
                PointF prevPoint = left.get(0);
                path.moveTo(prevPoint.x, prevPoint.y);
                for (int i = 1; i < left.size(); i++) {
                    prevPoint = left.get(i);
                    path.lineTo(prevPoint.x, prevPoint.y);
                }
                for (int i = right.size() - 1; i >= 0; i--) {
                    prevPoint = right.get(i);
                    path.lineTo(prevPoint.x, prevPoint.y);
                }
                path.close();
            }
        });
        return path;
    }

    /**
     * Same point order as calcPath, but as new PointF objects and with no closing segment; the
     * list is empty when either side is empty.
     */
    public static List<PointF> calcList(PenStroke pen) {
        final List<PointF> list = new ArrayList<>();
        PenStrokeCalc calc = new PenStrokeCalc(pen);
        calc.calcPoints();
        calc.walkThrough((left, right) -> {
            list.clear();
            if (left.size() != 0 && right.size() != 0) {
                PointF prevPoint = left.get(0);
                list.add(new PointF(prevPoint.x, prevPoint.y));
                for (int i = 1; i < left.size(); i++) {
                    prevPoint = left.get(i);
                    list.add(new PointF(prevPoint.x, prevPoint.y));
                }
                for (int i = right.size() - 1; i >= 0; i--) {
                    prevPoint = right.get(i);
                    list.add(new PointF(prevPoint.x, prevPoint.y));
                }
            }
        });
        return list;
    }

    /**
     * size is taken from pen, and every entry of pen.points is wrapped in its own PenPointCalc.
     */
    public PenStrokeCalc(PenStroke pen) {
        size = pen.size;
        points = new ArrayList<>();
        for (int i = 0; i < pen.points.size(); i++) {
            points.add(new PenPointCalc(pen.points.get(i)));
        }
    }

    /**
     * The removal loop ends because each pass either removes a point or advances p.
     */
    public void calcPoints() {
        // p indexes the later point of the pair being tested.
        int p = 1;
        while (p < points.size()) {
            PenPointCalc pi = points.get(p - 1);
            PenPointCalc pi1 = points.get(p);
            float dist = (float) Math.hypot(pi1.x - pi.x, pi1.y - pi.y);
            float dR = pi1.getR(size) - pi.getR(size);
            // The next circle lies inside the previous one when the distance is no more than the
            // drop in radius. Example: previous r=5 at (0,0), next r=2 at (2,0): dist=2, dR=-3, 2
            // <= 3, so the next point is removed and p stays put to test the point after it.
            if (dist <= -dR) {
                points.remove(pi1);
            } else if (dist <= dR) {
                // If the previous circle fits inside the next one, it is removed instead, and p
                // steps back so the point before it is tested against the next one. Removing by
                // object uses equals, which is not shown, so removal may hit an equal earlier
                // entry.
                points.remove(pi);
                if (p > 1) p--;
            } else {
                // p advances only when neither circle holds the other.
                p++;
            }
        }
        // A single remaining point gets fixed angles ap=-3π/4 and an=π/4, which face opposite
        // ways. Each side's offset is turned π/8 from those angles and set at radius r.
        if (points.size() == 1) {
            PenPointCalc point = points.get(0);
            point.ap = (-(float) Math.PI * 3 / 4);
            point.mp1.ap = (float) (point.ap - Math.PI / 8);
            point.mp2.ap = (float) (point.ap + Math.PI / 8);
            point.an = ((float) Math.PI) / 4;
            point.mp1.an = (float) (point.an + Math.PI / 8);
            point.mp2.an = (float) (point.an - Math.PI / 8);
            float r = point.getR(size);
            point.mp1.xp = (float) (r * Math.cos(point.mp1.ap));
            point.mp1.yp = (float) (r * Math.sin(point.mp1.ap));
            point.mp2.xp = (float) (r * Math.cos(point.mp2.ap));
            point.mp2.yp = (float) (r * Math.sin(point.mp2.ap));
            point.mp1.xn = (float) (r * Math.cos(point.mp1.an));
            point.mp1.yn = (float) (r * Math.sin(point.mp1.an));
            point.mp2.xn = (float) (r * Math.cos(point.mp2.an));
            point.mp2.yn = (float) (r * Math.sin(point.mp2.an));
            // Here bis = (-3π/4 + π/4)/2 = -π/4; mp1 takes that bisector and mp2 the opposite one.
            float bis = (point.ap + point.an) / 2;
            point.mp1.mainBisector = PenPointCalc.normalizeAngle(bis);
            point.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (bis + Math.PI));
            point.mp1.calcAngles(true);
            point.mp2.calcAngles(true);
        } else {
            // Each inner point is visited twice, once as the earlier point of a pair and once as
            // the later one.
            for (int i = 1; i < points.size(); i++) {
                PenPointCalc pi = points.get(i - 1);
                PenPointCalc pi1 = points.get(i);
                pi.calcTangent(pi1, false, size);
                pi1.calcTangent(pi, true, size);
            }
            // This check keeps an empty list from reaching get(0).
            if (points.size() > 1) {
                points.get(0).calcFirst(size);
                points.get(points.size() - 1).calcLast(size);
            }
            for (PenPointCalc point : points) {
                // The sign of ad decides, for each side, whether walkThrough emits the arc points
                // or a corner point.
                point.ad = PenPointCalc.normalizeAngle(point.an - point.ap);
                if (points.indexOf(point) == 0) {
                    // End points set their bisectors π/2 either side of their single direction, an
                    // for the first point and ap for the last.
                    point.mp1.mainBisector = (float) (point.an - Math.PI / 2);
                    point.mp2.mainBisector = (float) (point.an + Math.PI / 2);
                    point.mp1.calcAngles(true);
                    point.mp2.calcAngles(true);
                } else if (points.indexOf(point) == points.size() - 1) {
                    point.mp1.mainBisector = (float) (point.ap + Math.PI / 2);
                    point.mp2.mainBisector = (float) (point.ap - Math.PI / 2);
                    point.mp1.calcAngles(true);
                    point.mp2.calcAngles(true);
                } else {
                    float bis = (point.ap + point.an) / 2;
                    // ad == 0 means no turn, and both sides then get bis + π.
                    if (point.ad == 0) {
                        point.mp1.mainBisector = PenPointCalc.normalizeAngle((float) (bis + Math.PI));
                        point.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (bis + Math.PI));
                    } else if ((
                            point.an < 0 && point.ad > 0 &&
                                    point.ap < 0) ||
                            (
                                    (point.an > 0) &&
                                            (
                                                    point.ad > 0 ||
                                                            point.ap < 0)) ||
                            (
                                    point.an == 0 &&
                                            point.ap < 0) ||
                            (point.an >= Math.PI &&
                                    point.ap == 0)
                    ) {
                        // These two branches give mp1 and mp2 opposite bisectors and swap which
                        // one takes bis.
                        point.mp1.mainBisector = PenPointCalc.normalizeAngle(bis);
                        point.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (bis + Math.PI));
                    } else {
                        point.mp1.mainBisector = PenPointCalc.normalizeAngle((float) (bis + Math.PI));
                        point.mp2.mainBisector = PenPointCalc.normalizeAngle(bis);
                    }
                    // Inner points pass false to calcAngles, while end points and a single point
                    // pass true.
                    point.mp1.calcAngles(false);
                    point.mp2.calcAngles(false);
                }
            }
        }

        // Reused as the output buffer, so each stored result is copied before the next call
        // overwrites it.
        PointF intersection = new PointF();
        // Only inner points get intersections; with fewer than three points the loop does not run.
        for (int i = 1; i < points.size() - 1; i++) {
            PenPointCalc pi = points.get(i - 1);
            PenPointCalc pii = points.get(i);
            PenPointCalc pii1 = points.get(i + 1);

            // Intersects the mp1 edge arriving from the previous point with the mp1 edge leaving
            // toward the next point: previous n-offset to this p-offset, and this n-offset to next
            // p-offset.
            if (Utils.getLineIntersection(
                    pi.x + pi.mp1.xn, pi.y + pi.mp1.yn,
                    pii.x + pii.mp1.xp, pii.y + pii.mp1.yp,
                    pii.x + pii.mp1.xn, pii.y + pii.mp1.yn,
                    pii1.x + pii1.mp1.xp, pii1.y + pii1.mp1.yp,
                    intersection
            )) {
                pii.mp1.outsideIntersection = Utils.copyPointF(intersection);
            } else {
                // A null result makes walkThrough fall back to both of this point's offsets.
                pii.mp1.outsideIntersection = null;
            }

            // The same intersection test, run on the mp2 side.
            if (Utils.getLineIntersection(
                    pi.x + pi.mp2.xn, pi.y + pi.mp2.yn,
                    pii.x + pii.mp2.xp, pii.y + pii.mp2.yp,
                    pii.x + pii.mp2.xn, pii.y + pii.mp2.yn,
                    pii1.x + pii1.mp2.xp, pii1.y + pii1.mp2.yp,
                    intersection
            )) {
                pii.mp2.outsideIntersection = Utils.copyPointF(intersection);
            } else {
                pii.mp2.outsideIntersection = null;
            }
        }

        for (PenPointCalc point : points) {
            // The first and last points are treated as round ends.
            boolean roundCornerEnd = points.indexOf(point) == 0 || points.indexOf(point) == points.size() - 1;
            float r = point.getR(size);
            point.mp1.calcMiddlePoint(r, roundCornerEnd, point.ap);
            point.mp2.calcMiddlePoint(r, roundCornerEnd, point.ap);
        }
    }

    /**
     * Turns the offsets into absolute points by adding each point's position, then hands both
     * finished lists to the callback once.
     */
    private void walkThrough(FillPath fillPath) {
        List<PointF> left = new ArrayList<>();
        List<PointF> right = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            PenPointCalc point = points.get(i);
            boolean roundCorner = i == 0 || i == points.size() - 1;
            // End points, and inner points with ad <= 0, get the full mp1 run: p-offset, arc
            // points in m2, then n-offset. Other inner points get the stored intersection, or both
            // offsets when there is none.
            if (point.ad <= 0 || roundCorner) {
                left.add(new PointF(point.x + point.mp1.xp, point.y + point.mp1.yp));
                for (PointF p : point.mp1.m2) {
                    left.add(new PointF(point.x + p.x, point.y + p.y));
                }
                left.add(new PointF(point.x + point.mp1.xn, point.y + point.mp1.yn));
            } else {
                if (point.mp1.outsideIntersection != null) {
                    left.add(Utils.copyPointF(point.mp1.outsideIntersection));
                } else {
                    left.add(new PointF(point.x + point.mp1.xp, point.y + point.mp1.yp));
                    left.add(new PointF(point.x + point.mp1.xn, point.y + point.mp1.yn));
                }
            }
            // Mirrors the left side for mp2 with ad >= 0, so at ad == 0 both sides get full arcs.
            if (point.ad >= 0 || roundCorner) {
                right.add(new PointF(point.x + point.mp2.xp, point.y + point.mp2.yp));
                for (PointF p : point.mp2.m2) {
                    right.add(new PointF(point.x + p.x, point.y + p.y));
                }
                right.add(new PointF(point.x + point.mp2.xn, point.y + point.mp2.yn));
            } else {
                if (point.mp2.outsideIntersection != null) {
                    right.add(Utils.copyPointF(point.mp2.outsideIntersection));
                } else {
                    right.add(new PointF(point.x + point.mp2.xp, point.y + point.mp2.yp));
                    right.add(new PointF(point.x + point.mp2.xn, point.y + point.mp2.yn));
                }
            }
        }
        fillPath.fill(left, right);
    }

    /**
     * Receives the two finished sides from walkThrough.
     */
    interface FillPath {
        void fill(List<PointF> left, List<PointF> right);
    }
}
