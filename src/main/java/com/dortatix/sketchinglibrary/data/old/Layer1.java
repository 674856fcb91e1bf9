/*
 * Holds a legacy layer (its strokes, a visibility flag and a name) and turns legacy data into
 * current Layer objects by converting each stroke through Stroke1.convert. The nested Kryo
 * serializer writes the strokes, then visibility, then name, and reads them back in that same
 * order, so both sides must stay in step.
 */
package com.dortatix.sketchinglibrary.data.old;

import com.dortatix.sketchinglibrary.data.Layer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.List;

public class Layer1 {
    public List<Stroke1> strokes = new ArrayList<>();
    public boolean visible = true;
    public String name = "Layer";

    /**
     * Wraps a flat stroke list as one new layer; an empty list still yields a list with one empty
     * layer.
     */
    public static List<Layer> convertSingleLayer(List<Stroke1> strokes) {
        List<Layer> layers = new ArrayList<>();
        layers.add(convertStrokes(strokes));
        return layers;
    }

    /**
     * Keeps count and order, one Layer per Layer1, but copies only the strokes: visible and name
     * are not carried over.
     */
    public static List<Layer> convert(List<Layer1> layers) {
        List<Layer> result = new ArrayList<>();

        for (Layer1 layer1 : layers) {
            result.add(convertStrokes(layer1.strokes));
        }

        return result;
    }

    private static Layer convertStrokes(List<Stroke1> strokes) {
        Layer layer = new Layer();
        for (Stroke1 stroke1 : strokes)
            layer.objects.add(Stroke1.convert(stroke1));
        return layer;
    }

    public static class LayerSerializer extends Serializer<Layer1> {

        @Override
        public void write(Kryo kryo, Output output, Layer1 layer) {
            kryo.writeObject(output, layer.strokes);
            output.writeBoolean(layer.visible);
            output.writeString(layer.name);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Layer1 read(Kryo kryo, Input input, Class<Layer1> aClass) {
            Layer1 layer = new Layer1();
            // The element types of the list come from the stream, hence the unchecked assignment;
            // field order must mirror write.
            layer.strokes = kryo.readObject(input, ArrayList.class);
            layer.visible = input.readBoolean();
            layer.name = input.readString();
            return layer;
        }

    }
}
