/*
 * Previews a pen, marker or eraser as a shape scaled to the pen's size, with the size printed as
 * text. setPen copies the state, picks the shape drawable, and places the text above the shape, or
 * over it when there is no room. It then tints the shape and the text. onLayout repeats this
 * whenever the bounds change, because placement depends on the measured height. With the
 * accept_clicks attribute set, a click opens a ThicknessDialog for the stored pen and passes on
 * the registered width listener.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;

public class PenPreviewView extends RelativeLayout implements View.OnClickListener {
    private PenState pen;
    private int width, height;
    private TextView textView;
    private ImageView imageView;
    private ThicknessDialog.PenWidthListener penWidthListener;
    private Context context;
    /**
     * Set only by applyLightIcons; it selects the toolbar color scheme in adjustColors instead of
     * tinting with the label's text color.
     */
    boolean viewIsUsedInToolbar; // means, light/dark icons is important
    private boolean applyLightIcons;
    /**
     * Pixels per millimetre, used to estimate the shape's on-screen height from pen.size.
     */
    private float mm2pixel;
    /**
     * The label's default color, forced opaque; outside the toolbar it also tints the shape.
     */
    private int defaultTextColor;

    public PenPreviewView(Context context) {
        super(context);
        init(context, null);
    }

    public PenPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The typed array is recycled inside init once the click attribute has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PenPreviewView);
        init(context, a);
    }

    public PenPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PenPreviewView,defStyleAttr, 0);
        init(context, a);
    }

    private void init(Context context, TypedArray a) {
        this.context = context;
        viewIsUsedInToolbar = false;
        mm2pixel = (float)Utils.convertMmToPixel(context, 1);
        // The layout is inflated without a parent, so it gets match-parent params by hand before
        // it is added to fill this view.
        View inflated = inflate(getContext(), R.layout.penpreview_layout, null);
        inflated.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(inflated);
        pen = new PenState();
        textView = findViewById(R.id.penPreviewText);
        imageView = findViewById(R.id.penPreviewShape);
        defaultTextColor = textView.getTextColors().getDefaultColor() | 0xff000000;

        boolean react2clicks = false;
        if(a != null) {
            react2clicks = a.getBoolean(R.styleable.PenPreviewView_accept_clicks, false);
            a.recycle();
        }
        // Without the accept_clicks attribute no listener is installed, so clicks open no dialog.
        setOnClickListener(react2clicks ? this : null);

        // The layout editor preview gets a visible default pen: black, size 1, pen tool.
        if (isInEditMode()) {
            pen.color = Color.BLACK;
            pen.size = 1;
            pen.toolType = PenState.TOOL_PEN;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a change of bounds affects text placement, so an unchanged layout skips the
        // rebuild.
        if (!changed) {
            return;
        }
        width = r - l;
        height = b - t;
        setPen(pen);
    }

    public void setPen(PenState pen) {
        this.pen = new PenState(pen);
        // Other tool types hide the preview. INVISIBLE keeps the view's space in the layout.
        if (!pen.isPen() && !pen.isMarker() && !pen.isEraser()) {
            setVisibility(View.INVISIBLE);
            return;
        }
        boolean textOverlaps = false;
        setVisibility(View.VISIBLE);
        textView.setText(Utils.printFloat(pen.size, 2));
        // The shape grows linearly with width: size 2.5 shows the drawable at two and a half times
        // its size.
        imageView.setScaleX(pen.size);
        imageView.setScaleY(pen.size);

        if(pen.isPen()) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_penpreview_pen_circle));
        } else if(pen.isMarker()){
            imageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_penpreview_marker_rect));
        } else if(pen.isEraser()){
            imageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_penpreview_eraser_square));
        }

        // relocate text
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        float y0 = height / 2.f;
        // The shape is treated as pen.size millimetres tall around the center. If the space above
        // it cannot hold the text, the text is centered on the shape and flagged as overlapping.
        // Example: height 100 px, 10 px per mm, size 6 and text height 25 px give 50 - 30 - 25 =
        // -5, so the text is centered. Before the first layout both heights can be 0, which is why
        // onLayout runs this again.
        if (y0 - mm2pixel * pen.size / 2 - textView.getHeight() < 0) {
            // A rule value of 0 removes that rule, so the two rules are swapped rather than piling
            // up across calls.
            lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            lp.addRule(ALIGN_PARENT_TOP, 0);
            textOverlaps = true;
        } else {
            lp.addRule(CENTER_IN_PARENT, 0);
            lp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
        textView.setLayoutParams(lp);
        adjustColors(textOverlaps);
    }

    /**
     * The dialog is seeded with the stored copy of the pen; if no listener was set, null is passed
     * on.
     */
    public void onClick(View v) {
        new ThicknessDialog.Builder(getContext())
                .setTitle(R.string.dlg_pen_size_title)
                .setPen(pen)
                .setPenWidthListener(penWidthListener)
                .build().show();
    }

    public void setPenWidthListener(ThicknessDialog.PenWidthListener penWidthListener) {
        this.penWidthListener = penWidthListener;
    }

    /**
     * Takes effect on the next setPen, because colors are applied only from there.
     */
    public void applyLightIcons(boolean light) {
        this.viewIsUsedInToolbar = true;
        this.applyLightIcons = light;
    }

    private void adjustColors(boolean textOverlaps) {
        if (viewIsUsedInToolbar) {
            if (applyLightIcons) {
                // Multiplying by white and adding white saturates every color channel, so the
                // shape turns white while keeping its alpha.
                imageView.getDrawable().setColorFilter(new LightingColorFilter(0xffffffff, 0xffffffff));
            } else {
                imageView.getDrawable().clearColorFilter();
            }
            // XOR picks the inverted color when exactly one of light icons and overlap holds;
            // light icons with the text over the white shape get the usual color again.
            textView.setTextColor(applyLightIcons ^ textOverlaps ? getResources().getColor(R.color.penPreviewTextInverted) : getResources().getColor(R.color.penPreviewTextUsual));
        }
        else {
            // SRC_ATOP paints the label color only where the shape has pixels, so its outline is
            // kept.
            imageView.getDrawable().setColorFilter(new PorterDuffColorFilter(defaultTextColor | 0xff000000, PorterDuff.Mode.SRC_ATOP));
            // XOR with 0xffffff inverts RGB and keeps alpha: opaque black becomes opaque white
            // when the text lies on the black-tinted shape.
            textView.setTextColor(textOverlaps ? (defaultTextColor ^ 0xffffff) : defaultTextColor);
        }
    }
}
