/*
 * Builds a two-layer sketch with a pen stroke, a hidden layer and a marker stroke, saves it, reads
 * it back and compares the layout, the layers and the strokes. The save runs on another thread, so
 * the test polls until the file reads back complete.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchonpdfs.TestDocs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A sketch of pen and marker strokes in two layers is written to its .vector file and read back the same. */
@RunWith(RobolectricTestRunner.class)
public class SketchFileTest {
    @Test
    public void twoLayersWithPenAndMarkerSurviveSaveAndLoad() throws Exception {
        Utils.density = 2; // as the view sets it; coordinates are stored divided by it
        VectorData vd = new VectorData();
        vd.drawingName = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sketches/s1").getPath();
        vd.layout.x = 12;
        vd.layout.zoom = 1.5f;
        vd.layout.grid2 = 3;
        PenStroke pen = new PenStroke(4, 0xFF112233);
        pen.points.add(new PenPoint(1, 2, 0.3f));
        pen.points.add(new PenPoint(30, 40, 0.9f));
        vd.firstLayer().addStroke(pen);
        Layer top = new Layer();
        top.name = "Top";
        top.visible = false;
        PenStroke line = new PenStroke(20, 0x44FF0000);
        line.points.add(new PenPoint(-5, 7, 1));
        line.points.add(new PenPoint(50, 7, 1));
        top.addStroke(new MarkerStroke(line));
        vd.vectorData.add(top);

        vd.save(); // writes on a background thread
        File file = new File(VectorData.getVectorFilename(vd.drawingName));
        // Waits until the file is non-empty and reads back both layers, so that a partly written
        // file is not compared.
        TestDocs.waitFor(() -> file.length() > 0 && new VectorData(vd.drawingName, true).vectorData.size() == 2);
        VectorData loaded = new VectorData(vd.drawingName, true);

        assertEquals(12, loaded.layout.x, 0);
        assertEquals(1.5f, loaded.layout.zoom, 0);
        assertEquals(3, loaded.layout.grid2);
        for (int i = 0; i < 2; i++) {
            Layer a = vd.vectorData.get(i), b = loaded.vectorData.get(i);
            assertEquals(a.name, b.name);
            assertEquals(a.visible, b.visible);
            // Stroke equality covers the stored points, whose coordinates went through the density
            // factor.
            assertEquals(a.objects, b.objects);
        }
        assertEquals(pen.points, ((PenStroke) loaded.firstLayer().objects.get(0)).points); // pressures too
        // The second layer's stroke must come back as a MarkerStroke, not as a plain pen stroke.
        assertEquals(MarkerStroke.class, loaded.vectorData.get(1).objects.get(0).getClass());
    }
}
