/*
 * A legacy pen point with fields p, x and y, plus a Kryo serializer that stores it as three raw
 * floats.
 */
package com.dortatix.sketchinglibrary.data.old;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class StrokePoint1 {
    public float p;
    public float x;
    public float y;

    public static class StrokePointSerializer extends Serializer<StrokePoint1> {

        @Override
        public void write(Kryo kryo, Output output, StrokePoint1 point) {
            output.writeFloat(point.p);
            output.writeFloat(point.x);
            output.writeFloat(point.y);
        }

        @Override
        public StrokePoint1 read(Kryo kryo, Input input, Class<StrokePoint1> aClass) {
            StrokePoint1 point = new StrokePoint1();
            // Each point is twelve untagged bytes, so p, x and y must be read in the order write
            // used.
            point.p = input.readFloat();
            point.x = input.readFloat();
            point.y = input.readFloat();
            return point;
        }
    }
}
