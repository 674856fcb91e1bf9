/*
 * Edits an ARGB colour with four 0–255 sliders stacked under a colour swatch, all built in code.
 * Each slider's listener rewrites its own byte of the shared color field and repaints the swatch.
 * setInitialParameters loads a colour and moves the sliders without feeding back into color, and
 * getColor reads the result.
 */
package com.dortatix.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker: a swatch of the current colour above sliders for A, R, G and B. The alpha slider
 * is shown only when asked for; otherwise alpha stays as given.
 */
public class ColorPickerSlidersView extends LinearLayout {
    private static final String[] CHANNELS = {"A", "R", "G", "B"};

    private final View swatch;
    private final View alphaRow;
    /**
     * Indexed like CHANNELS, so sliders[0] is alpha and sliders[3] is blue.
     */
    private final SeekBar[] sliders = new SeekBar[CHANNELS.length];
    private int color;

    public ColorPickerSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));

        for (int i = 0; i < CHANNELS.length; i++) {
            // bit position of the channel in the ARGB int
            final int shift = 24 - 8 * i;
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            row.addView(label, new LayoutParams((int) (24 * density), LayoutParams.WRAP_CONTENT));
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Clears the channel's byte and ORs in the new value; for R (shift 16) and
                        // progress 0x80, 0xFF102030 becomes 0xFF802030. Only user drags change
                        // color, so the setProgress calls in setInitialParameters leave it alone.
                        color = (color & ~(0xFF << shift)) | (progress << shift);
                        swatch.setBackgroundColor(color);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Zero width with weight 1 lets the slider take the row's width left after the 24 dp
            // label.
            row.addView(slider, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            sliders[i] = slider;
        }
        // Child 0 is the swatch, so child 1 is the first row, the alpha one.
        alphaRow = getChildAt(1);
    }

    public void setInitialParameters(int color, boolean showAlpha) {
        this.color = color;
        for (int i = 0; i < sliders.length; i++) {
            sliders[i].setProgress((color >>> (24 - 8 * i)) & 0xFF);
        }
        // GONE also removes the row's space; with the row hidden, the alpha byte keeps the value
        // passed in.
        alphaRow.setVisibility(showAlpha ? VISIBLE : GONE);
        swatch.setBackgroundColor(color);
    }

    public int getColor() {
        return color;
    }
}
