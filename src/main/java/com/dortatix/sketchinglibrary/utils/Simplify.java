package com.dortatix.sketchinglibrary.utils;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class Simplify {

    /**
     * Ramer-Douglas-Peucker simplification of the stroke's points, in place: points closer than
     * tolerance to the line kept around them are dropped. The first and last point and the
     * pressure of every kept point stay; strokes of under three points are left alone.
     */
    public static void simplify2(PenStroke stroke, float tolerance) {
        List<PenPoint> points = stroke.points;
        int n = points.size();
        // A tolerance of zero or less would keep every point anyway, so the work is skipped.
        if (n < 3 || tolerance <= 0)
            return;

        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Squared distances are compared with the squared tolerance, so no square roots are
        // needed.
        float sqTolerance = tolerance * tolerance;

        // ranges still to check, as pairs of first and last index
        ArrayDeque<int[]> ranges = new ArrayDeque<>();
        // Uses an explicit stack rather than recursion, so long strokes cannot overflow the call
        // stack.
        ranges.push(new int[]{0, n - 1});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            int first = range[0], last = range[1];
            // A point must be strictly farther than tolerance to be kept.
            float maxSqDist = sqTolerance;
            int index = -1;
            for (int i = first + 1; i < last; i++) {
                float sqDist = sqSegmentDistance(points.get(i), points.get(first), points.get(last));
                if (sqDist > maxSqDist) {
                    maxSqDist = sqDist;
                    index = i;
                }
            }
            // Splits at the farthest point, which both halves share as an endpoint. Without one,
            // every interior point of the range stays dropped.
            if (index != -1) {
                keep[index] = true;
                ranges.push(new int[]{first, index});
                ranges.push(new int[]{index, last});
            }
        }

        List<PenPoint> kept = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i])
                kept.add(points.get(i));
        }
        // Writes back only when points were dropped; only then are the stroke's calculations
        // reset.
        if (kept.size() != n) {
            points.clear();
            points.addAll(kept);
            stroke.resetCalcStatus();
        }
    }

    // squared distance from p to the segment a-b
    private static float sqSegmentDistance(PenPoint p, PenPoint a, PenPoint b) {
        float x = a.x, y = a.y;
        float dx = b.x - x, dy = b.y - y;
        // When a and b coincide, the distance is taken to a.
        if (dx != 0 || dy != 0) {
            // t is the projection's place along a-b, 0 at a and 1 at b. Clamping it gives the
            // distance to the segment, not to the infinite line.
            float t = ((p.x - x) * dx + (p.y - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x = b.x;
                y = b.y;
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = p.x - x;
        dy = p.y - y;
        return dx * dx + dy * dy;
    }
}
