/*
 * Reads legacy sketch data from a stream with a Kryo instance that has fixed registration ids 10
 * to 14 for the legacy classes. readOldData skips a leading byte array, then returns the ArrayList
 * that follows; its elements are whatever the stream holds, so the caller's T is unchecked.
 */
package com.dortatix.sketchinglibrary.data.old;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OldData {
    @SuppressWarnings("unchecked")
    public static  <T> List<T> readOldData(InputStream in) {
        Kryo kryo = initKryo4();

        try (Input input = new Input(in)) {
            // leading byte block is skipped
            kryo.readObject(input, byte[].class);
            return kryo.readObject(input, ArrayList.class);
        }
    }

    private static Kryo initKryo4() {
        Kryo kryo = new Kryo();

        // Структурные элементы документа

        kryo.register(java.util.ArrayList.class, 10);
        kryo.register(Stroke1.class, new Stroke1.StrokeSerializer(), 11);
        kryo.register(StrokePoint1.class, new StrokePoint1.StrokePointSerializer(), 12);
        kryo.register(byte[].class, 13);
        kryo.register(Layer1.class, new Layer1.LayerSerializer(), 14);

        // With references off, shared or repeated objects are not tracked, so the stream must have
        // been written with the same setting.
        kryo.setReferences(false);
        return kryo;
    }

}
