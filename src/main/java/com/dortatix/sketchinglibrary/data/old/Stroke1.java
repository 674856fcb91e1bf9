/*
 * Represents a legacy stroke with width w, color c and a list of points. It converts itself to a
 * PenStroke and is serialized with Kryo as a float, an int, then the point list.
 */
package com.dortatix.sketchinglibrary.data.old;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.List;

public class Stroke1 {
    public float w = 0;
    public int c = 0;
    public List<StrokePoint1> points = new ArrayList<>();

    /**
     * Copies c into color and w into size, then converts each point through PenPoint.convert,
     * keeping point order; a stroke with no points gives an empty PenStroke.
     */
    public static PenStroke convert(Stroke1 stroke1) {
        PenStroke stroke = new PenStroke();
        stroke.color = stroke1.c;
        stroke.size = stroke1.w;
        for (StrokePoint1 point1 : stroke1.points)
            stroke.points.add(PenPoint.convert(point1));
        return stroke;

    }

    public static class StrokeSerializer extends Serializer<Stroke1> {

        @Override
        public void write(Kryo kryo, Output output, Stroke1 stroke) {
            output.writeFloat(stroke.w);
            output.writeInt(stroke.c);
            kryo.writeObject(output, stroke.points);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Stroke1 read(Kryo kryo, Input input, Class<Stroke1> aClass) {
            Stroke1 stroke = new Stroke1();

            // Fields are read in exactly the order write used; reordering either side would
            // misread this stroke and every object after it in the stream.
            stroke.w = input.readFloat();
            stroke.c = input.readInt();
            stroke.points = kryo.readObject(input, ArrayList.class);

            return stroke;
        }
    }
}
