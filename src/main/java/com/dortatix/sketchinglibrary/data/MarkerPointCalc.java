/*
 * Works out geometry for one marker point: the quadrant of the angles toward its neighbours, and
 * the four corners of a rectangle rotated about the point. calc must run before getSourceRect or
 * addPoints, because both read the corners array that calc fills. addPoints appends chosen corners
 * to a list the caller passes in.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class MarkerPointCalc {
    public float x = 0;
    public float y = 0;
    int sector = -1;
    public double angleNext;
    public double anglePrev = 0;

    public List<PointF> supportPoints1 = new ArrayList<>();
    public List<PointF> supportPoints2 = new ArrayList<>();

    public static final int SECTOR_1 = 0;
    public static final int SECTOR_2 = 1;
    public static final int SECTOR_3 = 2;
    public static final int SECTOR_4 = 3;

    public int toSector() {
        return sector(angleNext);
    }

    public int fromSector() {
        return sector(anglePrev);
    }

    /**
     * [0, π/2) gives SECTOR_1, [π/2, ∞) gives SECTOR_2, [-π/2, 0) gives SECTOR_4, and below -π/2
     * gives SECTOR_3; e.g. -0.1 gives SECTOR_4.
     */
    private static int sector(final double angle) {
        // 1, 0
        // 2, 3

        if (angle < -Math.PI / 2) {
            return SECTOR_3;    // 3
        }
        if (angle < 0) {
            return SECTOR_4;    // 4
        }
        if (angle < Math.PI / 2) {
            return SECTOR_1;    // 1
        }
        return SECTOR_2;    // 2
    }

    private final PointF[] corners = new PointF[4];

    public MarkerPointCalc() {
    }

    public MarkerPointCalc(final Coordinate point) {
        this();
        x = point.x;
        y = point.y;
    }

    /**
     * d and at are the distance and angle from the point to a corner of a 2·width by 2·height box,
     * and adding angle rotates the box. E.g. width 3, height 4 and angle 0 give d = 5 and corners
     * (x-3, y-4), (x+3, y-4), (x+3, y+4), (x-3, y+4), in order around the box.
     */
    public void calc(final float width, final float height, final float angle) {
        final double d = Math.hypot(width, height);
        final double at = Math.atan2(height, width);

        corners[0] = new PointF((float) (x - d * Math.cos(angle + at)), (float) (y - d * Math.sin(angle + at)));
        corners[1] = new PointF((float) (x - d * Math.cos(angle - at + Math.PI)), (float) (y - d * Math.sin(angle - at + Math.PI)));
        corners[2] = new PointF((float) (x - d * Math.cos(angle + at + Math.PI)), (float) (y - d * Math.sin(angle + at + Math.PI)));
        corners[3] = new PointF((float) (x - d * Math.cos(angle - at)), (float) (y - d * Math.sin(angle - at)));
    }

    /**
     * Joins the corners in array order and closes the path, which gives the rotated rectangle
     * outline.
     */
    public Path getSourceRect() {
        final Path p = new Path();

        p.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < corners.length; i++) {
            p.lineTo(corners[i].x, corners[i].y);
        }
        p.close();

        return p;
    }

    /**
     * Overwrites the caller's indexes array with the shifted values. E.g. {2, 3} with start 3
     * becomes {1, 2} and appends corners[1], then corners[2].
     */
    void addPoints(final List<PointF> list, final int[] indexes, final int start) {
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = (indexes[i] + start) % corners.length;
        }
        for (final int index : indexes) {
            list.add(corners[index]);
        }
    }
}
