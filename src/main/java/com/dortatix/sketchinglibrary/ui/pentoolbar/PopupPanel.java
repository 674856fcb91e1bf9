/*
 * Builds and shows anchored popup windows that edit a tool button's pen, eraser or selection
 * settings. Each public entry point calls showPopup with a layout and an offset from getDelta;
 * showPopup inflates the layout, lets the passed initializer wire up the views, then measures the
 * window and places it above the button. Edits go into a working PenState that sits beside a
 * separate initial PenState. The window's dismiss listener hands the working state to the
 * ToolButton only when the two differ. The pen popup opens nested size and colour popups whose
 * dismiss listeners write into the same working object and repaint the main panel through
 * setMainPanelParams.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortatix.colorpicker.ColorPickerSlidersView;
import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.atomic.AtomicBoolean;

// Class with static methods to invoke pen/eraser/selection edit popups.
class PopupPanel {

    // Show popup with pen parameters.
    public static void changePen(final ToolButton button, PenState pen, final Context context, final ToolbarLayout parent) {
        // The initializer runs inside showPopup before the window is measured, so view changes
        // made here, including hiding buttons, affect the popup's size and position.
        PopupPanel.showPopup(button, R.layout.popup_pen_main, getDelta(button), (PopupWindow window) -> {
            // initial is never written by this popup; it is the baseline for the Undo button and
            // for the change check on dismiss, while working receives every edit from this popup
            // and its nested ones.
            final PenState initial = new PenState(pen);
            final PenState working = new PenState(pen);
            final AtomicBoolean removed = new AtomicBoolean();

            setMainPanelParams(window, working);

            // Toolbar mode 0 allows switching between pen and marker.
            if (parent.toolbarMode == ToolbarLayout.TOOLBAR_MODE_DEFAULT) {
                PopupPanel.setButton(window, R.id.btnMainType, view -> {
                    if (working.isPen()) {
                        working.toolType = PenState.TOOL_MARKER;
                        working.size = PenState.DEFAULT_MARKER_SIZE;
                        // Switching to marker keeps the RGB bits and replaces the alpha with 0x44,
                        // so 0xFF3366CC becomes 0x443366CC, and resets the size to the marker
                        // default.
                        working.color = (working.color & 0xFFFFFF) + 0x44000000;
                    } else {
                        working.toolType = PenState.TOOL_PEN;
                        working.size = PenState.getPenDefaultSize(context);
                        // Switching back to pen forces full alpha, so 0x443366CC becomes
                        // 0xFF3366CC again, and the size goes to the context-dependent pen
                        // default.
                        working.color |= 0xFF000000;
                    }

                    setMainPanelParams(window, working);
                });
            } else {
                window.getContentView().findViewById(R.id.btnMainType).setVisibility(View.GONE);
            }

            // The size popup is anchored on the tool button but offset by both the tool button and
            // the clicked size button (getDelta with two views), so it opens higher than the main
            // popup.
            PopupPanel.setButton(window, R.id.btnMainSize, view ->
                    PopupPanel.showPopup(button, R.layout.popup_pen_size, getDelta(button, view), penSizePopup -> {
                        ((TextView) penSizePopup.getContentView().findViewById(R.id.tv1)).setText(context.getString(R.string.popupPenSizeTitle, working.getName(context)));

                        PopupPanel.setButton(penSizePopup, R.id.btnPenSizeOk, view1 -> penSizePopup.dismiss());
                        PenSliderView slider = penSizePopup.getContentView().findViewById(R.id.popupPenSlider);
                        slider.setPen(working);

                        // The slider value is read only when the size popup closes, by its OK
                        // button or by an outside touch, and the main panel is then refreshed to
                        // show it.
                        penSizePopup.setOnDismissListener(() -> {
                            working.size = slider.getSize();
                            setMainPanelParams(window, working);
                        });
                    }));

            PopupPanel.setButton(window, R.id.btnMainColor, view ->
                    PopupPanel.showPopup(button, R.layout.popup_pen_color, getDelta(button, view), colorPopup -> {
                        PopupPanel.setButton(colorPopup, R.id.btnColorOk, view1 -> colorPopup.dismiss());
                        // In landscape, on a device whose smallest width is below 600dp, the
                        // colour popup is widened to 640dp, converted to pixels with the display
                        // density.
                        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                            colorPopup.setWidth((int) (640 * context.getResources().getDisplayMetrics().density));
                        }
                        ColorPickerSlidersView colorPicker = colorPopup.getContentView().findViewById(R.id.popupColorPicker);

                        // The second argument is true only in the default toolbar mode, the same
                        // mode that offers the pen/marker switch.
                        colorPicker.setInitialParameters(working.color, parent.toolbarMode == ToolbarLayout.TOOLBAR_MODE_DEFAULT);

                        colorPopup.setOnDismissListener(() -> {
                            working.color = colorPicker.getColor();
                            setMainPanelParams(window, working);
                        });
                    }));

            // Undo copies initial into the existing working object instead of replacing the
            // reference, because the nested popups' dismiss listeners and the swatch's layout
            // listener hold this same object.
            PopupPanel.setButton(window, R.id.btnMainUndo, view -> {
                working.copyContents(initial);
                setMainPanelParams(window, working);
            });

            // The snackbar's Undo re-inserts the edited working state at the button's former
            // index, not the initial state.
            PopupPanel.setButton(window, R.id.btnMainDelete, view -> {
                parent.removePen(button);
                // The flag must be set before dismiss() below, because dismissing runs the
                // window's listener, which would otherwise apply the edit to the removed pen.
                removed.set(true);

                window.dismiss();

                Snackbar.make(parent, "Pen was removed", Snackbar.LENGTH_LONG)
                        .setAction("Undo", view1 -> parent.addPenDynamic(working, button.index))
                        .setAnchorView(parent)
                        .show();
            });

            // Hiding the button with GONE before showPopup measures the content lets the popup
            // shrink to fit the remaining buttons.
            if (parent.disableDeleteButton()) {
                window.getContentView().findViewById(R.id.btnMainDelete).setVisibility(View.GONE);
            }

            PopupPanel.setButton(window, R.id.btnMainOk, view -> window.dismiss());

            // Runs however the window closes: OK, an outside touch, or Delete. The edit is applied
            // only if the pen was not removed and working differs from initial, and the snackbar's
            // Undo restores initial through the same changePen call.
            window.setOnDismissListener(() -> {
                if (!removed.get() && !initial.equals(working)) {
                    Snackbar.make(button, "Pen was changed", Snackbar.LENGTH_LONG)
                            .setAction("Undo", view -> button.changePen(initial))
                            .setAnchorView(parent)
                            .show();
                    button.changePen(working);
                }
            });
        });
    }

    // Show popup with eraser parameters.
    public static void changeEraser(final ToolButton button, PenState eraser, final Context context, final ToolbarLayout parent) {
        // The eraser popup has no Undo button; size and mode edits go straight into working and
        // are applied once, on dismiss, if they differ from initial.
        PopupPanel.showPopup(button, R.layout.popup_eraser_size, getDelta(button), (PopupWindow window) -> {
            final PenState initial = new PenState(eraser);
            final PenState working = new PenState(eraser);

            PenSliderView penSlider = window.getContentView().findViewById(R.id.penSlider);
            penSlider.setPen(working);
            // Each slider move updates working.size at once, unlike the pen popup's size screen,
            // which reads the slider only on dismiss.
            penSlider.setPenWidthListener(size -> working.size = size);

            if (working.softMode) {
                ((RadioButton) window.getContentView().findViewById(R.id.rbSoftMode)).setChecked(true);
            } else {
                ((RadioButton) window.getContentView().findViewById(R.id.rbStrokesMode)).setChecked(true);
            }

            ((RadioGroup) window.getContentView().findViewById(R.id.rgEraserMode)).setOnCheckedChangeListener((radioGroup, i) -> {
                if (i == R.id.rbStrokesMode) working.softMode = false;
                else if (i == R.id.rbSoftMode) working.softMode = true;
            });

            PopupPanel.setButton(window, R.id.btnEraserOk, view -> window.dismiss());

            window.setOnDismissListener(() -> {
                if (!initial.equals(working)) {
                    button.changeEraser(working);
                }
            });
        });
    }

    /**
     * Mirrors the eraser popup without a size slider: the radio group toggles working.softMode
     * between hard and soft, and changeSelection is called on dismiss only if working differs from
     * initial.
     */
    public static void changeSelection(final ToolButton button, PenState selection, final Context context, final ToolbarLayout parent) {
        PopupPanel.showPopup(button, R.layout.popup_selection, getDelta(button), (PopupWindow window) -> {
            final PenState initial = new PenState(selection);
            final PenState working = new PenState(selection);

            if (working.softMode) {
                ((RadioButton) window.getContentView().findViewById(R.id.rbSoftMode)).setChecked(true);
            } else {
                ((RadioButton) window.getContentView().findViewById(R.id.rbHardMode)).setChecked(true);
            }

            ((RadioGroup) window.getContentView().findViewById(R.id.rgSelectionMode)).setOnCheckedChangeListener((radioGroup, i) -> {
                if (i == R.id.rbHardMode) working.softMode = false;
                else if (i == R.id.rbSoftMode) working.softMode = true;
            });

            PopupPanel.setButton(window, R.id.btnSelectionModeOk, view -> window.dismiss());

            window.setOnDismissListener(() -> {
                if (!initial.equals(working)) {
                    button.changeSelection(working);
                }
            });
        });
    }

    // Get location of popup relative to specified view or couple of views.
    private static PointF getDelta(View... views) {
        // The x offset is the first view's horizontal centre; showPopup later subtracts half the
        // popup's width, so the popup is centred over that point.
        float margin = 0.75f;
        float deltaX = views[0].getWidth() / 2f;
        // With one view the offset rises by 0.75 of its height; with two it rises by the first
        // view's full height plus 0.75 of the second. A 100px button alone gives -75; with a 40px
        // inner button it gives -100 - 30 = -130.
        float deltaY = views.length == 1 ? -views[0].getHeight() * margin : -views[0].getHeight() - views[1].getHeight() * margin;

        return new PointF(deltaX, deltaY);
    }

    interface InitPopup {
        void init(PopupWindow window);
    }

    // Helper method which shows popup window.
    private static void showPopup(View baseView, int layoutToInflate, PointF delta, InitPopup initializer) {
        // Inflating with a null root drops the root's layout_ attributes, so the window's size
        // comes from the WRAP_CONTENT values; the final true makes the window focusable.
        LayoutInflater inflater = (LayoutInflater) baseView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PopupWindow window = new PopupWindow(
                inflater.inflate(layoutToInflate, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        initializer.init(window);

        View contentView = window.getContentView();
        // UNSPECIFIED specs give the content's natural size before it is attached, and the offsets
        // below need that size.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.setOutsideTouchable(true);
        // showAsDropDown puts the popup's top-left at the anchor's bottom-left plus these offsets.
        // A 120x100 button and a 300x200 popup give x = 60 - 150 = -90 and y = -75 - 200 = -275,
        // which centres the popup on the button with its bottom 75px above the button's bottom.
        window.showAsDropDown(
                baseView,
                (int) (delta.x - contentView.getMeasuredWidth() / 2),
                (int) (delta.y - contentView.getMeasuredHeight()));
    }

    // Fill button with parameters for pen edit popup.
    private static void setMainPanelParams(PopupWindow window, PenState state) {
        // Called when the pen popup opens and again after each edit, to refresh the type icon,
        // size label and colour swatch from the given state.
        View parent = window.getContentView();

        ((ImageView) parent.findViewById(R.id.btnMainType)).setImageResource(state.isPen() ? R.drawable.ic_tool_popup_type_pen : R.drawable.ic_tool_popup_type_marker);
        ((TextView) parent.findViewById(R.id.btnMainSize)).setText(Utils.printFloat2(state.size));

        ImageView ivColor = parent.findViewById(R.id.btnMainColor);
        // On the first call the swatch may not be laid out yet, and then drawColor draws nothing,
        // so the layout listener redraws the swatch once it has a size.
        ivColor.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> drawColor(state, ivColor));
        drawColor(state, ivColor);
    }

    // Draw color with alpha on image view.
    private static void drawColor(final PenState penState, ImageView ivColor) {
        // A zero width or height means the view is not laid out yet; Bitmap.createBitmap rejects
        // zero sizes, so nothing is drawn.
        if (ivColor.getWidth() != 0 && ivColor.getHeight() != 0) {
            Bitmap bitmap = Bitmap.createBitmap(ivColor.getWidth(), ivColor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas colorCanvas = new Canvas(bitmap);

            // Draw background drawable and color.
            Drawable backgroundDrawable = ContextCompat.getDrawable(ivColor.getContext(), R.drawable.checkerboard_background);
            backgroundDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            backgroundDrawable.draw(colorCanvas);

            // The checkerboard shows through the colour in proportion to its alpha, so a marker
            // colour looks translucent.
            colorCanvas.drawColor(penState.color);

            // Draw alpha level.
            if (Color.alpha(penState.color) < 255) {
                // Draws a bar along the bottom 17.5% of the swatch in the opaque version of the
                // colour, with a width of alpha/255 of the swatch; alpha 0x44 (68) fills about 27%
                // of the width.
                colorCanvas.drawRect(0f, ivColor.getHeight() * 0.825f, ivColor.getWidth() * Color.alpha(penState.color) / 255f, ivColor.getHeight(), new Paint() {{
                    setColor(penState.color | 0xFF000000);
                }});
            }

            // Cut rounded corners crisply.
            {
                Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(mask);
                // A 4dp radius in pixels, shared by the border and the mask so their corners line
                // up.
                final float rounding = 4f * ivColor.getResources().getDisplayMetrics().density;

                // Draw rounded border.
                {
                    RoundRectShape shape = new RoundRectShape(new float[]{rounding, rounding, rounding, rounding, rounding, rounding, rounding, rounding}, null, null);
                    shape.resize(mask.getWidth(), mask.getHeight());
                    // The border is drawn onto the colour bitmap itself; the shape is sized from
                    // the mask, which has the same dimensions.
                    shape.draw(colorCanvas, new Paint() {{
                        setStyle(Style.STROKE);
                        setStrokeWidth(2f * ivColor.getResources().getDisplayMetrics().density);
                        setColor(0xFFCCCCCC);
                    }});
                }

                // Draw rounded mask.
                {
                    RoundRectShape shape = new RoundRectShape(new float[]{rounding, rounding, rounding, rounding, rounding, rounding, rounding, rounding}, null, null);
                    shape.resize(mask.getWidth(), mask.getHeight());
                    // A default Paint fills the rounded rectangle with opaque black on an
                    // otherwise transparent mask; only the mask's alpha matters for the cut.
                    shape.draw(maskCanvas, new Paint());
                }

                // Actually cut corners.
                colorCanvas.drawBitmap(mask, 0f, 0f, new Paint() {{
                    // DST_IN scales each destination pixel by the mask's alpha, so the pixels
                    // outside the rounded rectangle, at the corners, become transparent.
                    setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                }});
            }

            ivColor.setImageBitmap(bitmap);
        }
    }

    // Set listener on button inside popup shown.
    private static void setButton(PopupWindow window, int id, View.OnClickListener listener) {
        // The id must exist in the window's content layout, or findViewById returns null and this
        // call throws.
        window.getContentView().findViewById(id).setOnClickListener(listener);
    }

    // Detect if current theme is dark.
    private static boolean isDarkTheme(Context context) {
        // Resolves the theme's windowBackground, following references, and judges darkness only
        // when it resolves to a plain colour.
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);

        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // windowBackground is a color
            int color = typedValue.data;
            // Compares the RGB bits as one integer with 0x888888; 0xFF303030 gives 0x303030, which
            // counts as dark.
            if ((color & 0xFFFFFF) < 0x888888) {
                return true;
            }
        } else {
            // windowBackground is not a color, probably a drawable
            return false;
        }
        return false;
    }
}
