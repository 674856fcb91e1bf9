/*
 * Chooses and applies one of two looks for the pen tool buttons. load reads the ToolbarPenIcons
 * preference and returns one of two shared callback objects. A button then asks that object for
 * the drawable resource that matches its state, recolors the resulting LayerDrawable, and sets up
 * or updates its size labels. The circle/square look shows the size as outlined text and keeps the
 * color's alpha on the bottom layer; the triangle/trapezium look hides the labels and ignores size
 * changes.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.dortatix.sketchinglibrary.R;

public class PenForm
{
    /**
     * Operations a tool button performs through the chosen look; the pen flag picks the pen shape
     * over the other shape, and setupLayers returns a drawable resource id rather than a drawable.
     */
    interface PenFormCallback {
        int setupLayers(boolean pen, boolean selected);
        void changeSize(float size, ToolButton button);
        void changeLayersColor(LayerDrawable layers, int color);
        void setupTexts(ToolButton button);
    }

    static PenFormCallback load(SharedPreferences sharedPref)
    {
        // A stored 0, or any value other than 1, gives the circle/square look and 1 gives the
        // triangle/trapezium look, so an unexpected preference still yields a usable look.
        int penIcons = Utils.readStrInt("ToolbarPenIcons", 0, sharedPref);
        switch (penIcons) {
            case 0: return PEN_FORM_CIRCLE_SQUARE;
            case 1: return PEN_FORM_TRIANGLE_TRAPEZIUM;
            default: return PEN_FORM_CIRCLE_SQUARE;
        }
    }

    public static final PenFormCallback PEN_FORM_CIRCLE_SQUARE = new PenFormCallback() {

        @Override
        public void setupTexts(ToolButton tb) {
            TextView textOutline = tb.findViewById(R.id.textOutline);
            float scale = tb.getResources().getDisplayMetrics().density;
            TextPaint textPaint = textOutline.getPaint();
            // The stroke width is 1 dp converted to pixels, e.g. 3 px at density 3; the STROKE
            // style makes this view draw only glyph outlines.
            float strokeWidth = 1f * scale;
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void changeSize(float size, ToolButton pen) {
            // The same string goes into both views so the outlined and filled copies match; a
            // space pads each side of the number.
            String width = " " + Utils.printFloat2(size) + " ";
            TextView textOutline = pen.findViewById(R.id.textOutline);
            TextView textNormal = pen.findViewById(R.id.textNormal);
            textOutline.setText(width);
            textNormal.setText(width);
        }

        @Override
        public void changeLayersColor(LayerDrawable layerDrawable, int color) {
            // Layer 0 also takes the color's alpha, layer 2 keeps its own alpha, and layer 1 is
            // left as drawn.
            PenForm.changeLayerColor(layerDrawable, 0, color, true);
            PenForm.changeLayerColor(layerDrawable, 2, color, false);
        }
        @Override
        public int setupLayers(boolean pen, boolean selected) {
            int layersId;
            if (pen) {
                if(selected)
                {
                    layersId = R.drawable.pen_circle_composed_selected;
                }
                else
                {
                    layersId = R.drawable.pen_circle_composed_nonselected;
                }
            } else {
                if(selected)
                {
                    layersId = R.drawable.pen_square_composed_selected;
                }
                else
                {
                    layersId = R.drawable.pen_square_composed_nonselected;
                }
            }
            return layersId;
        }
    };

    public static final PenFormCallback PEN_FORM_TRIANGLE_TRAPEZIUM = new PenFormCallback() {
        @Override
        public void setupTexts(ToolButton tb) {
            TextView textOutline = tb.findViewById(R.id.textOutline);
            TextView textNormal = tb.findViewById(R.id.textNormal);
            textOutline.setVisibility(View.GONE);
            textNormal.setVisibility(View.GONE);
        }

        @Override
        public int setupLayers(boolean pen, boolean selected) {
            int layersId;
            if (pen) {
                if(selected)
                {
                    layersId = R.drawable.pen_trgl4_composed_selected;
                }
                else
                {
                   layersId = R.drawable.pen_trgl5_composed_nonselected;
                }
            } else {
                if(selected)
                {
                    layersId = R.drawable.pen_trpz4_composed_selected;;
                }
                else
                {
                    layersId = R.drawable.pen_trpz5_composed_nonselected;
                }
            }
            return layersId;
        }

        // The triangle/trapezium look hides its size labels in setupTexts, so a size change has
        // nothing to update.
        @Override
        public void changeSize(float size, ToolButton pen) {

        }

        @Override
        public void changeLayersColor(LayerDrawable layerDrawable, int color) {
            // Unlike the circle/square look, both recolored layers keep their own alpha here.
            PenForm.changeLayerColor(layerDrawable, 0, color, false);
            PenForm.changeLayerColor(layerDrawable, 2, color, false);
        }
    };


    /**
     * Recolors one layer to a flat color, so the shape comes only from the layer's alpha. An index
     * at or past the layer count is ignored, leaving drawables with fewer layers unchanged.
     */
    private static void changeLayerColor(LayerDrawable layerDrawable, int layerIndex,
          int color, boolean process_alpha) {
        if(layerDrawable.getNumberOfLayers() <= layerIndex)
        {
            return;
        }


        Drawable layer = layerDrawable.getDrawable(layerIndex);
        // The RGB columns are zero and the offsets are the color's components, so every pixel gets
        // exactly that red, green and blue. In the alpha row, process_alpha scales the source
        // alpha by the color's alpha: a color alpha of 128 turns an opaque pixel into about 128.
        // Otherwise the source alpha passes through unchanged.
        ColorMatrix mat = new ColorMatrix(new float[] {
                /* RED */
                0, 0, 0, 0, Color.red(color),       // R
                0, 0, 0, 0, Color.green(color),     // G
                0, 0, 0, 0, Color.blue(color),      // B
                0, 0, 0, process_alpha ? Color.alpha(color) / 255f : 1, 0,       // A
                });
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
        layer.setColorFilter(filter);
    }
}
