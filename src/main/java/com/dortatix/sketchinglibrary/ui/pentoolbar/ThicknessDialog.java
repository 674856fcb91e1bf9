/*
 * A Dialog that sets a pen width with a slider and can also offer an eraser mode choice, using the
 * eraser size popup layout. The Builder collects a PenState, a title and listeners, and build
 * passes them to private setters. onCreate reads those fields to fill the layout, so they must be
 * set before the dialog is first shown. Changes are reported through the listeners as they happen,
 * not returned.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;

public class ThicknessDialog extends Dialog {
    /**
     * build replaces this with a new PenState made from the builder's pen, and the slider edits
     * that object.
     */
    PenState pen = new PenState();
    private boolean eraserSoftMode;
    private PenWidthListener penWidthListener;
    private EraserModeListener eraserModeListener;
    private String title;

    private ThicknessDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_eraser_size);

        // A title set through the builder is shown in the layout's own text view.
        if (this.title != null && !"".equals(this.title)) {
            TextView title = findViewById(R.id.tv1);
            title.setText(this.title);
        }

        PenSliderView penSlider = findViewById(R.id.penSlider);
        penSlider.setPen(pen);

        // Each slider change is stored in the dialog's pen and passed at once to the width
        // listener, if one is set.
        penSlider.setPenWidthListener(size -> {
            pen.size = size;
            if (penWidthListener != null) {
                penWidthListener.setWidth(pen.size);
            }

        });

        RadioGroup rg = findViewById(R.id.rgEraserMode);
        // Without an eraser mode listener the mode choice is hidden, so the same layout also
        // serves plain width selection.
        if(eraserModeListener==null){
            rg.setVisibility(View.GONE);
        } else {
            rg.setVisibility(View.VISIBLE);
            final RadioButton rbStrokeMode = findViewById(R.id.rbStrokesMode);
            final RadioButton rbSoftMode = findViewById(R.id.rbSoftMode);
            if(eraserSoftMode){
                rbSoftMode.setChecked(true);
            } else {
                rbStrokeMode.setChecked(true);
            }
            // Radio changes are reported as a boolean: true for soft mode, false for strokes mode.
            rg.setOnCheckedChangeListener((radioGroup, i) -> {
                if(i == rbStrokeMode.getId()){
                    eraserModeListener.changeMode(false);
                } else if (i == rbSoftMode.getId()){
                    eraserModeListener.changeMode(true);
                }
            });
        }
    }

    private void setPen(PenState pen) {
        this.pen = new PenState(pen);
    }

    private void setPenWidthListener(PenWidthListener penWidthListener) {
        this.penWidthListener = penWidthListener;
    }

    /**
     * The builder resolves a resource id title to its string first, so both titles reach the
     * layout.
     */
    private void setTitle(String title) {
        this.title = title;
    }

    private void setEraserModeListener(boolean softMode, EraserModeListener eraserModeListener) {
        this.eraserModeListener = eraserModeListener;
        this.eraserSoftMode = softMode;
    }

    public static class Builder {
        private final Context context;
        private PenState pen;
        private String title;
        private int titleID;
        private PenWidthListener penWidthListener;
        private EraserModeListener eraserModeListener;
        private boolean eraserSoftMode;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPen(PenState pen) {
            // The builder stores a new PenState built from the argument, and the dialog's setPen
            // builds another one from that.
            this.pen = new PenState(pen);
            return this;
        }

        public Builder setPenWidthListener(PenWidthListener penWidthListener) {
            this.penWidthListener = penWidthListener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resID) {
            this.titleID = resID;
            return this;
        }

        public Builder setEraserModeListener(boolean softMode, EraserModeListener eraserModeListener) {
            this.eraserModeListener = eraserModeListener;
            this.eraserSoftMode = softMode;
            return this;
        }

        public ThicknessDialog build() {
            ThicknessDialog dialog = new ThicknessDialog(context);

            dialog.setCancelable(true);
            // A positive resource id takes precedence over a string title; with neither set, the
            // title stays null and onCreate leaves the layout's own text.
            if (titleID > 0) dialog.setTitle(context.getString(titleID));
            else dialog.setTitle(title);

            dialog.setPen(pen);
            dialog.setPenWidthListener(penWidthListener);
            dialog.setEraserModeListener(eraserSoftMode, eraserModeListener);
            return dialog;

        }
    }

    public interface PenWidthListener {
        void setWidth(float width);
    }

    interface EraserModeListener {
        void changeMode(boolean softMode);
    }
}
