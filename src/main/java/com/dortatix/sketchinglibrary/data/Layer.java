/*
 * Holds one named layer that can be shown or hidden, as an ordered list of SketchObject entries
 * and a list of Attach entries. Most stroke queries and edits go through browseStrokes or
 * browseStrokesWithRemoval, which visit only PathSketchObject entries and pass over any other
 * kind. add, insert and remove act on the list directly. An ID of 0 marks an object as unnumbered,
 * and numerate fills those in. OwnSerializer stores name, visible, objects and attaches in that
 * fixed order.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.Utils;
import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Layer {
    public String name = "Layer";
    public boolean visible = true;
    /**
     * List order is the order objects are kept in. The list may hold non-stroke objects, which the
     * browse methods skip but isEmpty, numberStrokes and toFullString count.
     */
    public List<SketchObject> objects;
    public List<Attach> attaches = new ArrayList<>();

    public Layer() {
        objects = new ArrayList<>();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "[%s / %s] objects: %d", name, visible ? "visible" : "hidden", objects.size());
    }

    /**
     * Returns a new list, so callers can change it without touching the layer; the stroke objects
     * themselves are shared.
     */
    public List<PathSketchObject> getStrokes() {
        final List<PathSketchObject> ret = new ArrayList<>();
        browseStrokes(ret::add);
        return ret;
    }

    public void addStrokes(final List<PathSketchObject> strokes) {
        objects.addAll(strokes);
    }

    public void addStroke(final PathSketchObject stroke) {
        objects.add(stroke);
    }

    /**
     * Puts what at after's current index, so what ends up directly in front of after; e.g. [a, b]
     * with after = b gives [a, what, b]. If after is absent, indexOf yields -1 and add throws
     * IndexOutOfBoundsException.
     */
    public void insert(final PathSketchObject after, final PathSketchObject what) {
        objects.add(objects.indexOf(after), what);
    }

    /**
     * List.remove matches by equals and drops the first equal entry; for MarkerStroke that
     * compares points, size and color rather than identity. A miss is only logged, together with
     * the layer's full dump.
     */
    public void removeStroke(final PathSketchObject stroke) {
        if (!objects.remove(stroke)) {
            Log.e("MyApp3", "removeStroke not found [" + stroke + "] [" + toFullString() + "]");
        }
    }

    public void removeEmptyStrokes() {
        // Relies on each stroke's own isEmpty; for a MarkerStroke that means at most one point.
        browseStrokesWithRemoval(PathSketchObject::isEmpty);
    }

    public void invert() {
        for (final PathSketchObject stroke : getStrokes()) {
            stroke.invert();
        }
    }

    /**
     * Builds the stroke list and scans it with equals, so the cost is linear and a stroke equal to
     * a member counts as contained.
     */
    public boolean contains(final PathSketchObject stroke) {
        return getStrokes().contains(stroke);
    }

    /**
     * Counts every object, not only strokes.
     */
    public boolean isEmpty() {
        return objects.size() == 0;
    }

    /**
     * Appends to strokesList without clearing it. A stroke is added at most once: on the first
     * segment that Utils.segmentCrossesRect reports as crossing region, the loop breaks. Only
     * PenStroke and MarkerStroke are examined. A stroke with fewer than two points has no segment
     * and is never added, even if its single point lies inside region.
     */
    public void extractScreenStrokes(final RectF region, final List<PathSketchObject> strokesList) {
        browseStrokes(object -> {

            if (object instanceof PenStroke) {
                final PenStroke stroke = (PenStroke) object;

                for (int i = 1; i < stroke.points.size(); i++) {
                    final PenPoint p1 = stroke.points.get(i - 1);
                    final PenPoint p2 = stroke.points.get(i);

                    final boolean cross = Utils.segmentCrossesRect(region, p1.x, p1.y, p2.x, p2.y);

                    if (cross) {
                        strokesList.add(stroke);
                        break;
                    }
                }

            } else if (object instanceof MarkerStroke) {
                final MarkerStroke stroke = (MarkerStroke) object;

                for (int i = 1; i < stroke.points.size(); i++) {
                    final Coordinate p1 = stroke.points.get(i - 1);
                    final Coordinate p2 = stroke.points.get(i);

                    final boolean cross = Utils.segmentCrossesRect(region, p1.x, p1.y, p2.x, p2.y);

                    if (cross) {
                        strokesList.add(stroke);
                        break;
                    }
                }
            }
        });
    }

    void resetCalcStrokes() {
        browseStrokes(PathSketchObject::resetCalcStatus);
    }

    public void clearStrokes() {
        objects.clear();
    }

    public interface BrowseStrokes {
        void browse(PathSketchObject stroke);
    }

    /**
     * With visible true, only visible layers are walked; with false, every layer is walked
     * whatever its flag.
     */
    public static void browseStrokes(final List<Layer> layers, final boolean visible, final BrowseStrokes callback) {
        for (final Layer layer : layers) {
            if (layer.visible || !visible) {
                layer.browseStrokes(callback);
            }
        }
    }

    /**
     * The loop indexes by position, so a callback that removes entries would shift later ones past
     * the index; use browseStrokesWithRemoval for removal.
     */
    public void browseStrokes(final BrowseStrokes callback) {
        for (int i = 0; i < objects.size(); i++) {
            final SketchObject object = objects.get(i);
            if (object instanceof PathSketchObject) {
                final PathSketchObject curr = (PathSketchObject) object;
                callback.browse(curr);
            }
        }
    }

    public interface BrowseStrokesWithRemoval {
        boolean browse(PathSketchObject stroke);
    }

    /**
     * i only advances when nothing was removed, because removal shifts the next entry into slot i.
     * E.g. with [s1, s2] and both removed, s1 goes at i = 0, s2 moves into slot 0 and is checked
     * next.
     */
    public void browseStrokesWithRemoval(final BrowseStrokesWithRemoval callback) {
        int i = 0;
        while (i < objects.size()) {
            final SketchObject object = objects.get(i);

            if (object instanceof PathSketchObject) {
                final PathSketchObject stroke = (PathSketchObject) object;

                final boolean toRemove = callback.browse(stroke);

                if (toRemove) {
                    objects.remove(i);
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    public RectF getRect(final RectF r) {
        return getRect(getStrokes(), r);
    }

    /**
     * A null r starts as an inverted infinite rectangle so the first stroke sets every edge; a
     * non-null r is grown in place. With no strokes and null r, the inverted rectangle comes back
     * unchanged, with left > right.
     */
    public static RectF getRect(final List<PathSketchObject> strokes, RectF r) {
        if (r == null) {
            r = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }
        for (final PathSketchObject stroke : strokes) {
            stroke.getRect(r);
        }

        return r;
    }

    /**
     * Makes one new Layer per source layer, in the same order, through the private copy
     * constructor.
     */
    public static List<Layer> copyList(final List<Layer> src) {
        final List<Layer> ret = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            ret.add(new Layer(src.get(i)));
        }
        return ret;
    }

    private Layer(final Layer other) {
        this();
        visible = other.visible;
        name = other.name;

        // Only stroke entries are copied, each through PathSketchObject.copy. Other objects and
        // attaches are not carried over, so the new layer's attaches list starts empty.
        other.browseStrokes(stroke -> objects.add(PathSketchObject.copy(stroke)));
    }

    public String toFullString() {
        final StringBuilder ret = new StringBuilder();
        ret.append(toString()).append(": \n");
        for (final SketchObject stroke : objects) {
            ret.append("\t").append(stroke.toString()).append("\n");
        }

        return ret.toString();
    }

    /**
     * Counts all objects, strokes or not.
     */
    public int numberStrokes() {
        return objects.size();
    }

    /**
     * Gives each object with ID 0 the smallest positive IDs not yet taken, in list order, and
     * leaves nonzero IDs as they are. The sorted ids allow a single pass: prev is the last ID
     * known to be taken or assigned, and ci skips taken IDs that directly follow it. E.g. taken
     * IDs 1, 2, 5 and three unnumbered objects get 3, 4, then 6 after 5 is skipped.
     */
    public void numerate() {
        final List<Integer> ids = new ArrayList<>();
        for (final SketchObject shape : objects) {
            if (shape.ID != 0) {
                ids.add(shape.ID);
            }
        }

        Collections.sort(ids, Integer::compareTo);

        int prev = 0;
        int ci = 0;
        for (final SketchObject shape : objects) {
            if (shape.ID == 0) {
                // skip over the run of already taken consecutive IDs
                while (ci < ids.size()) {
                    final int nextId = ids.get(ci);
                    if (nextId - prev == 1) {
                        prev = nextId;
                        ci++;
                    } else {
                        break;
                    }
                }
                prev++;
                shape.ID = prev;
            }
        }
    }

    private int getNextID() {
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            if (getObject(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search returning the first object with that ID, or null; id 0 finds the first
     * unnumbered object.
     */
    public SketchObject getObject(final int id) {
        for (final SketchObject shape : objects) {
            if (shape.ID == id) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Compares every pair with equals, O(n²), and returns true at the first equal pair.
     */
    public boolean DEBUGCheckDuplicates() {
        for (int i = 0; i < objects.size(); i++) {
            for (int j = i + 1; j < objects.size(); j++) {
                if (objects.get(i).equals(objects.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * read must follow write's field order. Both lists are written whole through the same Kryo
     * instance, which serializes their elements.
     */
    public static class OwnSerializer extends Serializer<Layer> {

        @Override
        public void write(final Kryo kryo, final Output output, final Layer object) {
            output.writeString(object.name);
            output.writeBoolean(object.visible);
            kryo.writeObject(output, object.objects);
            kryo.writeObject(output, object.attaches);
        }

        @Override
        public Layer read(final Kryo kryo, final Input input, final Class<? extends Layer> type) {
            final Layer ret = new Layer();
            ret.name = input.readString();
            ret.visible = input.readBoolean();
            // Kryo builds these ArrayLists, and they replace the empty ones the constructor made.
            ret.objects = kryo.readObject(input, ArrayList.class);
            ret.attaches = kryo.readObject(input, ArrayList.class);
            return ret;
        }
    }
}
