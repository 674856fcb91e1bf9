/*
 * Turns a MarkerStroke into a closed outline for drawing, either as an android Path or as a list
 * of points. The constructor wraps every stroke point in a MarkerPointCalc. calcPoints must then
 * run before calcPath or walkThrough: it gives each point its direction angles and fills its two
 * support-point lists. walkThrough joins all supportPoints1 lists in stroke order, and separately
 * all supportPoints2 lists, then hands both to a FillPath callback. That callback traces the first
 * side forward and the second side backward.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the stroke's size, width and angle, so later edits to the stroke do not
 * reach an outline that has already been calculated.
 */
public class MarkerStrokeCalc {
    public final float size;
    public final float width;
    public final float angle;
    public List<MarkerPointCalc> points;

    public MarkerStrokeCalc(MarkerStroke ms) {
        this.size = ms.size;
        this.width = ms.width;
        this.angle = ms.angle;

        points = new ArrayList<MarkerPointCalc>();
        for(int i=0; i<ms.points.size(); i++) {
            points.add(new MarkerPointCalc(ms.points.get(i)));
        }
    }

    /**
     * All wrappers are built in one pass before any calcPoints call. Each stroke is first copied
     * through the MarkerStroke copy constructor, so the caller's list is only read.
     */
    public static List<MarkerStrokeCalc> copyAndCalc(List<MarkerStroke> msList) {
        List<MarkerStrokeCalc> res = new ArrayList<>();
        for (MarkerStroke ms: msList)
            res.add(new MarkerStrokeCalc(new MarkerStroke(ms)));
        for(MarkerStrokeCalc msc: res)
            msc.calcPoints();
        return res;
    }

    public static Path calcPath(MarkerStroke ms) {
        MarkerStrokeCalc msc = new MarkerStrokeCalc(ms);
        msc.calcPoints();
        return msc.calcPath();
    }

    public Path calcPath() {
        final Path resPath = new Path();
        // walkThrough calls this callback once, so the reset only discards state if the Path is
        // reused.
        walkThrough((points1, points2) -> {
            resPath.reset();
            // A stroke with fewer than two points gets no support points from calcPoints and
            // yields an empty Path.
            if (points1.size() == 0 || points2.size() == 0)
                return;
            PointF p = points1.get(0);
            resPath.moveTo(p.x, p.y);
            for (int i = 1; i < points1.size(); i++) {
                p = points1.get(i);
                resPath.lineTo(p.x, p.y);
            }
            // The second side is walked in reverse, so the outline runs out along one edge and
            // back along the other before close() joins the ends.
            for (int i = points2.size() - 1; i >= 0; i--) {
                p = points2.get(i);
                resPath.lineTo(p.x, p.y);
            }
            resPath.close();
        });
        return resPath;
    }

    /**
     * Builds the same point sequence as calcPath, but as fresh PointF copies and without the
     * closing segment.
     */
    public static List<PointF> calcList(MarkerStroke ms) {
        final List<PointF> result = new ArrayList<>();
        MarkerStrokeCalc msc = new MarkerStrokeCalc(ms);
        msc.calcPoints();
        msc.walkThrough((points1, points2) -> {
            result.clear();
            if (points1.size() == 0 || points2.size() == 0)
                return;
            PointF p = points1.get(0);
            result.add(new PointF(p.x, p.y));
            for (int i = 1; i < points1.size(); i++) {
                p = points1.get(i);
                result.add(new PointF(p.x, p.y));
            }
            for (int i = points2.size() - 1; i >= 0; i--) {
                p = points2.get(i);
                result.add(new PointF(p.x, p.y));
            }
        });
        return result;
    }

    /**
     * Each point is first calculated with the stroke's width, size and angle. With fewer than two
     * points nothing else happens and the support lists stay empty.
     */
    public void calcPoints() {
        for (MarkerPointCalc mpc : points)
            mpc.calc(width, size, angle);
        if (points.size() >= 2) {
            MarkerPointCalc pprev = points.get(0);
            MarkerPointCalc prev = points.get(1);
            // The first point only has an outgoing neighbour, so only angleNext is set. Every
            // angle is made relative to the stroke angle and then folded back near the range
            // -PI..PI.
            pprev.angleNext = normalizeAngle(Math.atan2(pprev.y - prev.y, pprev.x - prev.x) - angle);
            for (int i = 1; i < points.size() - 1; i++) {
                prev = points.get(i - 1);
                MarkerPointCalc cur = points.get(i);
                MarkerPointCalc next = points.get(i + 1);

                // anglePrev is the direction of the step from prev to cur. angleNext is the
                // direction from next back to cur.
                cur.anglePrev = normalizeAngle(Math.atan2(cur.y - prev.y, cur.x - prev.x) - angle);
                cur.angleNext = normalizeAngle(Math.atan2(cur.y - next.y, cur.x - next.x) - angle);
            }
            prev = points.get(points.size() - 2);
            MarkerPointCalc last = points.get(points.size() - 1);
            last.anglePrev = normalizeAngle(Math.atan2(last.y - prev.y, last.x - prev.x) - angle);

            // The end points get three support points on side 1 only. This caps both ends of the
            // outline, because side 2 receives nothing there.
            pprev.addPoints(pprev.supportPoints1, new int[]{1, 2, 3}, pprev.toSector());

            MarkerPointCalc mpc;
            for (int i = 1; i < points.size() - 1; i++) {
                mpc = points.get(i);
                int fromSector = mpc.fromSector();
                int toSector = mpc.toSector();
                // number of sector steps from the incoming to the outgoing direction
                switch ((toSector - fromSector + 4) % 4) {
                    case 0:
                        mpc.addPoints(mpc.supportPoints1, new int[]{1, 2, 3}, fromSector);
                        mpc.addPoints(mpc.supportPoints2, new int[]{3, 1}, fromSector);
                        break;
                    case 1:
                        mpc.addPoints(mpc.supportPoints1, new int[]{1, 0}, fromSector);
                        mpc.addPoints(mpc.supportPoints2, new int[]{3, 2}, fromSector);
                        break;
                    case 2:
                        mpc.addPoints(mpc.supportPoints1, new int[]{1}, fromSector);
                        mpc.addPoints(mpc.supportPoints2, new int[]{3}, fromSector);
                        break;
                    case 3:
                        mpc.addPoints(mpc.supportPoints1, new int[]{1, 2}, fromSector);
                        mpc.addPoints(mpc.supportPoints2, new int[]{3, 0}, fromSector);
                        break;
                }
            }
            mpc = points.get(points.size() - 1);
            mpc.addPoints(mpc.supportPoints1, new int[]{1, 2, 3}, mpc.fromSector());
        }
    }

    /**
     * Lists are concatenated in point order, so the outline follows the stroke from start to end.
     */
    private void walkThrough(PenStrokeCalc.FillPath fillPath) {
        List<PointF> points1 = new ArrayList<>();
        List<PointF> points2 = new ArrayList<>();

        for (MarkerPointCalc mpc : points) {
            points1.addAll(mpc.supportPoints1);
            points2.addAll(mpc.supportPoints2);
        }

        fillPath.fill(points1, points2);
    }

    /**
     * Shifts by one full turn at most. With the stroke angle itself within PI, atan2 minus the
     * angle lies in -2PI..2PI, and one shift brings it back. Example: 4.0 becomes 4.0-2PI ≈ -2.28.
     */
    private static double normalizeAngle(double angle) {
        if (angle < -Math.PI)
            return angle + 2 * Math.PI;
        if (angle > Math.PI)
            return angle - 2 * Math.PI;
        return angle;
    }
}
