package com.dortatix.sketchinglibrary;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.print.PrintManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.EmbeddedObject;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.VDPrintDocumentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VectorDrawableView extends View {
    // backgroundColorPolicy - what to do with background color in dark mode (replace with black or add saturation)
    public interface BackgroundColorPolicy { int action(int backgroundColor, int strokeColor); }

    public void set_pen_friendly(boolean pen_friendly_) {
    }

    // Outside elements
    public interface ChangeDarkModeCallback { void onChange(boolean darkMode); }

    public interface ZoomChangeCallback { void onChange(float zoom); }

    public interface SimpleCallback { void action(); }

    public interface ButtonBackclickListener { void select(); }

    protected Context context;

    // storing variables
    protected int width, height;
    protected VectorData vd;

    private List<PathSketchObject> selectedStrokes;

    protected UndoManager undoManager;

    // Layout positioning
    public RectF absoluteToScreen(RectF rect) {
        RectF result = new RectF();
        result.left = absolute_to_screen(rect.left, vd.layout.x, vd.layout.zoom, width);
        result.right = absolute_to_screen(rect.right, vd.layout.x, vd.layout.zoom, width);
        result.top = absolute_to_screen(rect.top, vd.layout.y, vd.layout.zoom, height);
        result.bottom = absolute_to_screen(rect.bottom, vd.layout.y, vd.layout.zoom, height);
        return result;
    }

    public Rect absoluteToScreen2(RectF rect) {
        Rect result = new Rect();
        RectF resultf = absoluteToScreen(rect);
        resultf.roundOut(result);
        return result;
    }

    protected static float absolute_to_screen(float x, float device_zero, float zoom, float bm_side_dimension) {
        return device_zero + x * zoom + bm_side_dimension / 2.0f;
    }

    protected static float adjust_bm(float x, float device_zero, float zoom, float bm_side_dimension) {
        return x - device_zero * zoom - bm_side_dimension / 2.0f;
    }

    protected static float screen_to_absolute(float x, float device_zero, float zoom, float bm_side_dimension) {
        return ((x - device_zero - bm_side_dimension / 2.0f)) / zoom;
    }

    private double calcualte_mean_distance() {
        return 0.0;
    }


    // Undo class
    public class UndoAddLayer implements UndoManager.UndoAction {
        private final Layer layer;
        private final int index;
        UndoAddLayer(Layer layer, int index) { this.layer = layer; this.index = index; }
        @Override
        public void undo() { deleteLayer(false); }
        @Override
        public void redo() { addLayer(false, layer, index); }
        public String getDetails() { return "Add layer, no details"; }
    }

    public class UndoDeleteLayer implements UndoManager.UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;
        UndoDeleteLayer(List<Layer> vd2, Layer layer) {
            this.vectorData = vd2;
            this.layer = layer;
            this.index = vd2.indexOf(layer);
        }
        @Override
        public void undo() { addLayer(false, layer, index); }
        @Override
        public void redo() { deleteLayer(false); }
        public String getDetails() { return "Delete layer, no details"; }
    }

    public class UndoLayerVisibility implements UndoManager.UndoAction {
        private final int index;
        private final boolean visible;
        UndoLayerVisibility(int index, boolean visible) {
            this.index = index; this.visible = visible;
        }
        @Override
        public void undo() { switchLayerVisibility(false, index, !visible); }
        @Override
        public void redo() { switchLayerVisibility(false, index, visible); }
        public String getDetails() { return "Layer visibility, no details"; }
    }

    public class UndoMoveLayers implements UndoManager.UndoAction {
        private final int oldIndex, newIndex;
        UndoMoveLayers(int indexFrom, int indexTo) {
            this.oldIndex = indexFrom; this.newIndex = indexTo;
        }
        @Override
        public void undo() { moveLayers(false, newIndex, oldIndex); }
        @Override
        public void redo() { moveLayers(false, oldIndex, newIndex); }
        public String getDetails() { return "Move layers, no details"; }
    }

    public void sendSelectedStrokes(String PackageName, String ClassNameMore) {
        if (!Utils.isPackageInstalled(PackageName, context)) {
            Toast.makeText(context, "package " + PackageName + " is not installed", Toast.LENGTH_LONG).show();
            return;
        }
        VectorData vd2 = new VectorData();

        vd2.layout = new ScreenLayout(vd.layout); // Always to keep layout the same
        Layer newlayer = vd2.firstLayer();

        if (selectedStrokes.size() > 0) {
            newlayer.addStrokes(selectedStrokes);
        } else if (Utils.clipboardStrokes.size() > 0) {
            newlayer.addStrokes(Utils.clipboardStrokes);
        } else {
            Layer layer = getActiveLayer();
            newlayer.addStrokes(layer.getStrokes());
        }

        if (newlayer.numberStrokes() == 0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG).show();
            return;
        }

        Intent send = new Intent();
        send.setAction(Intent.ACTION_SEND);
        send.setPackage(PackageName);
        send.setClassName(PackageName, PackageName + ClassNameMore);
        send.putExtra("Strokes", VectorData.writeStrokes(vd2));
        send.putExtra("Layout", ScreenLayout.toBytesShort(vd.layout));
        send.setType("application/vectordrawingsketch-stream");
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity) context).startActivity(send);
    }

    public void processIntent(Intent intent) {
        final String action = intent.getAction();
        final String type = intent.getType();
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                if (type.equals("application/vectordrawingsketch-stream")) {
                    if (intent.hasExtra("Strokes")) {
                        byte[] data_bytes = intent.getByteArrayExtra("Strokes");

                        List<PathSketchObject> strokes = VectorData.extractStrokes(data_bytes);

                        String message;
                        if (strokes.size() > 0) {
                            Utils.clipboardSelectionRect = screenToAbsolute(PathSketchObject.getRect(strokes));

                            Utils.clipboardStrokes.clear();
                            PathSketchObject.copyStrokes(strokes, Utils.clipboardStrokes);

                            feedbackPasteButton(true);

                            message = strokes.size() + " strokes copied to the clipboard";
                        } else {
                            message = "No strokes received";
                        }

                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void doPrint() {
        if (Build.VERSION.SDK_INT < 19) {
            // For api version < 19 no printing
            return;
        }

        if ((vd.layout.backgroundColor == 0xff000000)) {
            new Utils.MenuBuilder(getContext()).setTitle("Would you like print as usual on the white paper?")
                    .add("Invert all colors", () -> print2(1, false))
                    .add("Make white strokes black", () -> print2(2, false))
                    .add("Brighten colors + white -> black", () -> print2(3, false))
                    .add("Keep background and strokes colors as is", () -> print2(0, true))
                    .show();
        } else {
            print2(0, false); // print as usual
        }
    }

    // printMode: 0 - unchanged, 1 - invert colors, 2 - white strokes to black, 3 - brighten colors and white to black
    private void print2(int printMode, boolean keepBackgroundPrint) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        String jobName = "VD_" + new File(vd.drawingName).getName();

        VectorData vdClone = new VectorData(vd);
        switch (printMode) {
            case 1:
                vdClone.invert();
                break;
            case 2:
                vdClone.changeStrokesColor(ColorConversion::convertWhiteToBlackOnly);
                break;
            case 3:
                vdClone.changeStrokesColor(ColorConversion::convertColorDark2LightAndWhiteToBlack);
                break;
        }

        VDPrintDocumentAdapter adapter = new VDPrintDocumentAdapter(getContext(), jobName,
                new android.graphics.Rect(0, 0, width, height), vdClone, keepBackgroundPrint);

        printManager.print(jobName, adapter, null);
    }

    private boolean showDynamicDebugInfo = false;
    public void DEBUGswitchDrawDynamicInfo() { // Toggles the dynamic debug info display
        showDynamicDebugInfo = !showDynamicDebugInfo;

        Toast.makeText(getContext(), "Dynamic debug info ["
                + (showDynamicDebugInfo ? "displayed" : "off") + "]", Toast.LENGTH_LONG).show();

        invalidate();
    }

    List<PenStroke> debugLastUnsimplifiedStrokes;
    public void DEBUGcopyLastUnsimplifiedStrokes() {
        if (debugLastUnsimplifiedStrokes.size() > 0) {
            Utils.clipboardStrokes.clear();
            Utils.clipboardStrokes.addAll(debugLastUnsimplifiedStrokes);
            RectF rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject s : Utils.clipboardStrokes) {
                s.getRect(rect);
            }
            Utils.clipboardSelectionRect = rect;

            feedbackPasteButton(true);
            Toast.makeText(context, "Unsimplified strokes are copied to the clipboard", Toast.LENGTH_LONG).show();
        }
    }

    public void TESTdrawRandomSketch() { // Draws random wavy strokes for testing
        Random rand = new Random();
        float xstep = width/16.0f;
        for (float ypos=0; ypos<height; ypos+=xstep*3.0f) {
            for (float xpos=0; xpos<width; xpos+=xstep) {
                float strength = 0.3f + 0.4f*rand.nextFloat();
                float period = 5.0f;
                float numperiods = 5.0f + 3.0f*rand.nextFloat();

                float xphase = rand.nextFloat();


                // Setting pen
                if (rand.nextFloat() >= 0.5f) {
                    PenState pen = new PenState(Color.argb(0xff, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256)), Utils.mm2px(1.0f), 0);
                    setPen(pen);
                } else {
                    PenState pen = new PenState(Color.argb(0x7f, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256)), Utils.mm2px(5.0f), 2);
                    setPen(pen);
                }

                double phase = xphase*period;
                record_line((float) (xpos + xstep * Math.cos(phase)), (float) (ypos + xstep * Math.sin(phase)), strength, 0, false);
                while (xphase < numperiods) {
                    xphase += 0.1f;

                    phase = xphase*period;
                    xpos += 0.1f * xstep * (0.4f + 1.2f*rand.nextFloat());

                    record_line((float) (xpos + xstep * Math.cos(phase)), (float) (ypos + xstep * Math.sin(phase)), strength, 2, false);
                }
                record_line((float) (xpos + xstep * Math.cos(phase)), (float) (ypos + xstep * Math.sin(phase)), strength, 1, false);
            }
        }
        renderScreen();
    }

    protected boolean checkAnyEmbeddedObjectOnScreen(PointF screen_point) {return false;}
    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y) {return null;}
    protected boolean processDragEmbeddedObject(int id, float x, float y, MotionEvent event) {return false;}
    protected EmbeddedObject getSelectedEmbeddedObject() {return null;}
    protected void repaintEmbeddedObjects(float xDiff, float yDiff, float scale) {}
    protected void dynamicRepaintEmbeddedObjects(float xDiff, float yDiff, float scale) {}
    public void loadStep2(){}

    private BackgroundColorPolicy backgroundColorPolicy;
    public void setBackgroundColorPolicy(BackgroundColorPolicy backgroundColorPolicy) {
        this.backgroundColorPolicy = backgroundColorPolicy;
    }

    private void storeImage(Bitmap image) {
    }

    public interface IGiveNewName {
        String newName();
    }

    public boolean isEmpty() {
        return vd.isEmpty() && selectedStrokes.size() == 0;
    }

    private final Handler handlerAutoSave = new Handler();

    public void DEBUGstartAutoSave() { handlerAutoSave.postDelayed(runnableAutoSave, 1*60*1000); } // start timed task
    public void DEBUGstopAutoSave() { handlerAutoSave.removeCallbacks(runnableAutoSave); }


    /////// Section with complex editing of a group of strokes below the straight line ///////

    public void EXPERIMENTALshiftStrokes() {
        float lineY = selectionRect.top;
        float yshift = selectionRect.height();

        // Move part of the drawing bellow that Y coordinate
        float absoluteLineY = screenYToAbsolute(lineY);
        float absoluteYShift = yshift / vd.layout.zoom;

        List<PathSketchObject> strokes = new ArrayList<>();
        Layer layer = getActiveLayer();
        for (PathSketchObject s : layer.getStrokes()) {
            if (s.liesBelow(absoluteLineY))
                strokes.add(s);
        }

        if (strokes.size() > 0) {
            undoManager.transformStrokesCreate(layer);

            PathSketchObject.shiftPointsVert(strokes, absoluteYShift);

            undoManager.transformStrokesPostProcessing(layer);
            renderScreen();
            Toast.makeText(getContext(), "Shifted strokes " + strokes.size(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "Nothing shifted", Toast.LENGTH_LONG).show();
        }
    }


    ///// Selection

    private RectF selectionRect;

    public RectF getSelectionRect() { // selection relative to the screen center, in dp
        float shiftx = width / 2.0f;
        float shifty = height / 2.0f;
        return new RectF((selectionRect.left-shiftx)/Utils.density, (selectionRect.top-shifty)/Utils.density,
                (selectionRect.right-shiftx)/Utils.density, (selectionRect.bottom-shifty)/Utils.density);
    }


    public RectF adaptSelectionRect(RectF rectIn) { // inverse of getSelectionRect
        float shiftx = width / 2.0f;
        float shifty = height / 2.0f;
        return new RectF(rectIn.left*Utils.density + shiftx, rectIn.top*Utils.density + shifty,
                rectIn.right*Utils.density + shiftx, rectIn.bottom*Utils.density + shifty);
    }

    public void deselect() {
        fix_drag_selection();
    }

    public byte[] getBytes() {
        VectorData vd2 = new VectorData();
        Layer layer_selected = vd2.firstLayer();
        Layer layer = getActiveLayer();
        layer_selected.addStrokes(layer.getStrokes());
        if (selectedStrokes.size() > 0) {
            layer_selected.addStrokes(selectedStrokes);
        }

        if (layer_selected.numberStrokes() == 0) {
            return new byte[0];
        }

        return VectorData.writeStrokes(vd2);
    }


    ///// Gestures

    private RectF dragCanvasRect;
    private float lastFocusX;
    private float lastFocusY;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Keep the selection attached to the drawing while zooming
            RectF absoluteSelection;
            if (!selectionRect.isEmpty()) {
                absoluteSelection = screenToAbsolute(selectionRect);
            } else {
                absoluteSelection = null;
            }

            float scaleFactor = detector.getScaleFactor();
            float newZoom = vd.layout.zoom * scaleFactor;
            if (newZoom < 0.1f) {
                scaleFactor = 0.1f / vd.layout.zoom;
            }
            if (100.0f < newZoom) {
                scaleFactor = 100.0f / vd.layout.zoom;
            }

            // Scale around the gesture focus point
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            vd.layout.x -= focusX - width / 2.0f;
            vd.layout.y -= focusY - height / 2.0f;
            vd.layout.x *= scaleFactor;
            vd.layout.y *= scaleFactor;
            vd.layout.zoom *= scaleFactor;
            vd.layout.x += focusX - width / 2.0f;
            vd.layout.y += focusY - height / 2.0f;
            lastFocusX = focusX;
            lastFocusY = focusY;

            if (absoluteSelection != null) {
                selectionRect = absoluteToScreen(absoluteSelection);
            }
            reportZoomToParent();

            if (dragCanvasRect != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                matrix.mapRect(dragCanvasRect);
            }
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (!selectionRect.isEmpty()) {
                saveSelectionBitmap();
            }
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!selectionRect.isEmpty()) {
                selectionRect.offset(-distanceX, -distanceY);
            }
            vd.layout.x += -distanceX;
            vd.layout.y += -distanceY;
            if (dragCanvasRect != null) {
                dragCanvasRect.offset(-distanceX, -distanceY);
            }
            invalidate();
            return true;
        }
    }


}
