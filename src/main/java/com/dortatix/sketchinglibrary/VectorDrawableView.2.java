package com.dortatix.sketchinglibrary;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class VectorDrawableView extends View {

    protected Context context;

    // debug text
    private String debug_text = "";
    private Paint paint_debug_text;
    private int debug_text_left, debug_text_bottom;
    private int display_debug_info;

    protected VectorData vd;

    // bitmap in which the actual rendering takes place
    private Bitmap screen_bm = null;
    // canvas for rendering in the above bitmap
    private Canvas screen_canvas = null;
    // bitmap which has the same size as the screen_bm
    private Bitmap bitmap2;
    // canvas for rendering in the above bitmap
    private Canvas canvas2;

    /**
     * Object that allows for synchronizing the rendering thread and the main UI thread
     */
    private final Object renderLock = new Object();

    // Paint objects used for drawing.
    private Paint paint_background;
    private Paint paint_path;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paint_text;

    // the (width,height) of our View
    protected int width;
    protected int height;
    // the Rect that covers the entire View
    private Rect screenRect;
    // the RectF that covers the entire View
    private RectF screenRect2;
    // whether to fill the background with a color while drawing
    private boolean fillBackground;

    // loading postponed until the view has been laid out
    private boolean loadDeferred = false;

    private PenState penState;
    private PenStroke curStroke;
    private Path curStrokePath;

    private int cur_mode = 1; // default mode is pen
    protected UndoManager undoManager;

    /**
     * For eraser mode: The eraser is only drawn if it has a positive current x coordinate
     */
    float pen_x, pen_y;
    private Paint paint_eraser_outline;

    // areas of the screen
    private RectF dragCanvasRect;

    protected SharedPreferences prefs;
    private boolean applyLightIcons;

    // ids of the sibling views looked up in the parent
    private int editPanelID;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;
    private int selectionToolbarHolderID;

    private EditPanel editPanel1;
    private EditButtonCallbackListener pasteCallback;
    public EditButtonCallbackListener undoCallback;
    public EditButtonCallbackListener redoCallback;

    private Layer activeLayer;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    private View selectionPanel;
    private View selectionPanel2;
    private PointF selectionDragStartPoint;
    private boolean selectionRectEmpty;
    private boolean extendedButtonsOnSelectionToolbar;
    private List<PathSketchObject> selectedStrokes;
    private boolean lastSelectionAutomatic;
    private int selectionGuidelines;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    Bitmap selection_bm = null;
    private Bitmap ic_scale;
    private Bitmap ic_rotate;

    public int getBackgroundPattern() {
        return vd.layout.grid2;
    }

    public void setBackgroundPattern(int grid2) {
        vd.layout.grid2 = grid2;
    }

    private void setDefaultBackgroundPattern() {
        setBackgroundPattern(Utils.readStrInt("DefaultBackgroundGrid", 0, prefs));
    }

    public boolean file_exists() {
        String filenameWithSuffix = VectorData.getFilenameWithSuffix(vd.drawingName, 2);
        File fd = new File(filenameWithSuffix);
        return fd.exists();
    }

    private Paint paintSelectionGuidelineFill;
    private Paint paintSelectionGuidelineText;
    private ToolbarLayout toolbar2;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        View parent = (View) getParent();
        View temp;

        // relying on a main parent view to lookup views
        // Also, update callbacks when actual views are found
        editPanel1 = parent.findViewById(editPanelID);
        if (editPanel1 instanceof EditPanel) {
            editPanel1.setCallbacks(1, null, null, null)
                    .setCallbacks(2, this::paste, this::pasteInPlace,
                            callback -> pasteCallback = callback)
                    .setCallbacks(3, this::undo, null, (callback) -> undoCallback = callback)
                    .setCallbacks(4, this::redo, null, (callback) -> redoCallback = callback);
            // If strokes are already on the shared clipboard, the paste button is highlighted as
            // soon as the panel is attached.
            if (Utils.clipboardStrokes.size() > 0) {
                feedbackPasteButton(true);
            }
        }
        temp = parent.findViewById(layersPanelID);
        if (temp instanceof LayersLayout) {
            setLayersPanel((LayersLayout) temp);
        }
        temp = parent.findViewById(zoomDialID);
        if (temp instanceof TextView) {
            TextView zoomLevelView = (TextView) temp;
            setZoomCallback((zoom) -> {
                // Zooms under 1% get two decimals so they do not read as "0%". For example, 0.005
                // shows as "0.50%" and 1.5 shows as "150%".
                zoomLevelView.setText(zoom < 0.01 ?
                        String.format(Locale.ROOT, "%.2f%%", zoom * 100) :
                        String.format(Locale.ROOT, "%.0f%%", zoom * 100));
            });
            reportZoomToParent();
            zoomLevelView.setOnClickListener((v) -> action_reset_zoom());
        }

        temp = parent.findViewById(toolbarID);
        if (temp instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) temp;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(PenState penState) {
                    VectorDrawableView.this.setPen(penState);
                }

                @Override
                public void changePenOfSelection(PenState penState) {
                    VectorDrawableView.this.changePenOfSelection(penState);
                }

                @Override
                public void setEraser(float size, boolean small) {
                    VectorDrawableView.this.setEraser(size, small);
                }

                @Override
                public void setMode(int mode) {
                    switch (mode) {
                        case 1:
                            VectorDrawableView.this.setMode(3);
                            lastSelectionAutomatic = false;
                            break;
                        case 2:
                            VectorDrawableView.this.setMode(2);
                            break;
                    }
                }

                @Override
                public void setSelectionHardMode(boolean hardMode) {
                    VectorDrawableView.this.setSelectionHardMode(hardMode);
                }

                @Override
                public void clearAction() {
                    // With a single layer only that layer is cleared, and the change goes into the
                    // undo manager. With more layers clear() is used, and the dialog warns the
                    // user about it.
                    final boolean t = vd.vectorData.size() == 1;
                    new AlertDialog.Builder(getContext())
                            .setTitle("Warning")
                            .setMessage("Clear the current sketch?" + (t ? "" : "\nBe careful! The action is UNDOABLE!"))
                            .setPositiveButton("Clear", (dialog, which) -> {
                                if (t) {
                                    VectorDrawableView.this.undoManager.transformStrokesCreate(activeLayer);
                                    activeLayer.clearStrokes();
                                    VectorDrawableView.this.undoManager.transformStrokesPostProcessing(activeLayer);
                                } else {
                                    VectorDrawableView.this.clear();
                                }
                                renderScreen();
                            }).setNegativeButton("Cancel", null).show();
                }
            });
            setSelectionSwitchListener(() -> {
                toolbar2.clickToolButton(2);
            });
            toolbar2.selectActiveButton(false);
        }

        temp = parent.findViewById(selectionToolbarHolderID);
        if (temp instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) temp;
            // A second selection panel goes into the external holder. It shares the listeners, but
            // unlike the floating one it is not positioned by the selection.
            @SuppressLint("InflateParams") View temp2 = ((LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.selection_panel, null);
            selectionPanel2 = temp2;
            setSelectionPanelListeners(temp2);
            viewGroup.addView(temp2);
        }
        // The floating panel is always added to the parent, which is cast to RelativeLayout.
        inflateSelectionPanel();
        applyLightIcons(applyLightIcons);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bitmaps are only rebuilt when the size or position changes. Relayouts with the same
        // bounds keep the current rendering.
        if (!changed) {
            return;
        }
        this.width = right - left;
        this.height = bottom - top;
        this.screenRect = new Rect(0, 0, this.width, this.height);
        this.screenRect2 = new RectF(0, 0, this.width, this.height);
        // Two full-screen ARGB_8888 buffers at 4 bytes per pixel each. A 1080 x 1920 view takes
        // about 8 MB per buffer.
        this.screen_bm = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.screen_canvas = new Canvas(screen_bm);
        this.bitmap2 = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas2 = new Canvas(bitmap2);
        // A load requested before layout could not size its buffers, so it runs here once the
        // bitmaps exist, and the flag is cleared so later relayouts do not reload.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        this.debug_text_left = 0;
        // The debug text baseline sits at 15/16 of the height. A 1600 px view puts it at y = 1500.
        this.debug_text_bottom = this.height * 15 / 16;
        renderScreen();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Holds the lock shared with the rendering thread so screen_bm is not drawn while it is
        // being rendered into.
        synchronized (renderLock) {
            if (screen_bm != null) {

                // While the canvas is being dragged, the cached bitmap is stretched into
                // dragCanvasRect instead of being re-rendered.
                if (dragCanvasRect != null) {
                    if (fillBackground) {
                        canvas.drawRect(dragCanvasRect, paint_background);
                    }
                    canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
                } else {
                    if (fillBackground) {
                        canvas.drawColor(vd.layout.backgroundColor);
                    }
                    canvas.drawBitmap(screen_bm, 0, 0, null);
                }
            }
            if (curStrokePath != null) {
                paint_path.setColor(curStroke.color);
                canvas.drawPath(curStrokePath, paint_path);
            }
            // Mode 2 never shows the selection overlay. The toolbar's selection button maps to
            // mode 3 and its other tool button maps to mode 2.
            if (cur_mode != 2 && !selectionRectEmpty) {
                drawSelectionRect(canvas);
            }
            if (cur_mode == 3 &&
                    !selectionRectEmpty &&
                    selection_bm != null) {
                // The selection panel is created on demand when a selection first needs it.
                if (selectionPanel == null) {
                    inflateSelectionPanel();
                }
                if (selectionIsLarge()) {
                    // update selectionPanel visibility for some views
                    switchSelectionPanelVisibility(selectionPanel);

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) selectionPanel
                            .getLayoutParams();
                    // The floating panel is anchored at the selection's bottom-left corner in
                    // parent coordinates. This assumes the parent is the RelativeLayout the panel
                    // was added to.
                    p.leftMargin = (int) selectionRect.left;
                    p.topMargin = (int) selectionRect.bottom;
                    selectionPanel.requestLayout();
                    selectionPanel.setVisibility(View.VISIBLE);
                } else {
                    selectionPanel.setVisibility(View.GONE);
                }
                if (selectionPanel2 != null) {
                    switchSelectionPanelVisibility(selectionPanel2);
                    selectionPanel2.setVisibility(View.VISIBLE);
                }
            } else {
                if (selectionPanel != null) {
                    selectionPanel.setVisibility(View.GONE);
                }
                if (selectionPanel2 != null) {
                    selectionPanel2.setVisibility(View.GONE);
                }
            }
            // The eraser outline is only drawn while pen_x is positive, so a non-positive x hides
            // it.
            if (cur_mode == 1 && penState.isEraser() && pen_x > 0) {
                // draw the eraser
                float s = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom);
                // A square centred on the pen, with its side taken from the pen size at the
                // current zoom.
                canvas.drawRect(pen_x - s / 2, pen_y - s / 2, pen_x + s / 2, pen_y + s / 2,
                        paint_eraser_outline);
            }

            //	draw debug info (if in debug mode)
            if (display_debug_info >= 5) {
                canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
            }
        }
    }

    private void inflateSelectionPanel() {
        @SuppressLint("InflateParams") View temp = ((LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.selection_panel, null);
        this.selectionPanel = temp;
        selectionPanel.setVisibility(View.GONE);
        setSelectionPanelListeners(selectionPanel);
        RelativeLayout parent = (RelativeLayout) getParent();
        parent.addView(selectionPanel);
    }

    private void switchSelectionPanelVisibility(View selectionPanel) {
        int stColorStrokesSize = selectedStrokes.size();
        // Actions that need strokes are hidden when the selection contains none.
        int temp = stColorStrokesSize == 0 ? View.GONE : View.VISIBLE;
        selectionPanel.findViewById(R.id.stClearSelection).setVisibility(temp);
        selectionPanel.findViewById(R.id.stChangeColor).setVisibility(temp);
        selectionPanel.findViewById(R.id.stCut).setVisibility(temp);
        selectionPanel.findViewById(R.id.stDuplicate).setVisibility(temp);
        CompoundButton sel1 = selectionPanel.findViewById(R.id.stExpandCollapse);
        boolean sel12 = sel1.isChecked();
        selectionPanel.findViewById(R.id.stPicker).setVisibility(
                temp == View.VISIBLE && sel12 && extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);
        selectionPanel.findViewById(R.id.stSelectionToStroke).setVisibility(sel12 && extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);
        selectionPanel.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);

    }

    private void setSelectionPanelListeners(View selectionPanel) {

        selectionPanel.findViewById(R.id.stClearSelection).setOnClickListener((view) -> clearSelection());
        // Colour and picker buttons only get handlers and toolbar registration if the toolbar was
        // found. Otherwise they stay inert.
        if (toolbar2 != null) {
            selectionPanel.findViewById(R.id.stChangeColor).setOnClickListener(view ->
                    toolbar2.wfActivateChangePen(false));
            selectionPanel.findViewById(R.id.stChangeColor).setOnLongClickListener(view -> {
                toolbar2.wfActivateChangePen(true);
                return true;
            });
            toolbar2.registerExternalButton((CompoundButton) selectionPanel.findViewById(R.id.stChangeColor),
                    10);
            toolbar2.registerExternalButton((CompoundButton) selectionPanel.findViewById(R.id.stPicker),
                    12);
        }
        selectionPanel.findViewById(R.id.stCut).setOnClickListener((view) -> cut());
        selectionPanel.findViewById(R.id.stCut).setOnLongClickListener((view) -> {
            copy();
            return true;
        });
        selectionPanel.findViewById(R.id.stSelectionToStroke).setOnClickListener(
                (view) -> EXPERIMENTALSelectionToStroke());
        // Duplicate goes through the clipboard, so it replaces whatever was copied before.
        selectionPanel.findViewById(R.id.stDuplicate).setOnClickListener((view) -> {
            copy();
            paste();
        });
        selectionPanel.findViewById(R.id.stPicker).setOnClickListener((view) -> {
            // The picker starts from the first selected stroke's colour and size.
            if (selectedStrokes.size() > 0) {
                toolbar2.wfActivateColorPicker(new PenState(
                        selectedStrokes.get(0).color, selectedStrokes.get(0).size, 0));
            }
        });
        ((CompoundButton) selectionPanel.findViewById(R.id.stExpandCollapse)).
                setOnCheckedChangeListener((button, expanded) -> {
                    int temp = selectedStrokes.size() == 0 ? View.GONE : View.VISIBLE;
                    selectionPanel.findViewById(R.id.stPicker).setVisibility(
                            expanded ? temp : View.GONE);
                    selectionPanel.findViewById(R.id.stSelectionToStroke).setVisibility(
                            expanded ? View.VISIBLE : View.GONE);
                });
    }

    // render selection rect, bitmap, and drag to select
    private void drawSelectionRect(Canvas canvas) {

        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    case 7:
                        Matrix m = getRotationMatrix(false,
                                selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);
                        canvas.drawBitmap(selection_bm, m, paint_text);
                        break;
                    case 6:
                        m = getTransformMatrix(false, selectionRect, selectionTransformedRect);
                        canvas.drawBitmap(selection_bm, m, paint_text);
                        break;
                    default:
                        m = new Matrix();
                        // Both axes use the width ratio, so the bitmap keeps its aspect ratio and
                        // only its width has to match the selection.
                        m.postScale(selectionRect.width() / selection_bm.getWidth(),
                                selectionRect.width() / selection_bm.getWidth());
                        m.postTranslate(selectionRect.left, selectionRect.top);
                        canvas.drawBitmap(selection_bm, m, paint_text);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }

        switch (cur_mode) {
            case 4:
                if (selectionGuidelines >= 1) {
                    canvas.drawLine(selectionDragStartPoint.x, 0,
                            selectionDragStartPoint.x, height, paint_sel_path2);
                    canvas.drawLine(0, selectionDragStartPoint.y,
                            width, selectionDragStartPoint.y, paint_sel_path2);
                }
                canvas.drawRect(selectionRect, paint_sel_path);
                if (selectionGuidelines >= 2) {
                    float scaleDocumentToMM = 25.4f / (vd.layout.zoom * Utils.dpi);
                    String s = String.format(Locale.ROOT, "%.2f",
                            scaleDocumentToMM * (selectionRect.left - selectionDragStartPoint.x));
                    printText(s, new PointF(0, selectionDragStartPoint.y), canvas, Paint.Align.LEFT, Paint.Align.CENTER);
                    s = String.format(Locale.ROOT, "%.2f",
                            scaleDocumentToMM * (selectionRect.top - selectionDragStartPoint.y));
                    printText(s, new PointF(selectionDragStartPoint.x, 0), canvas, Paint.Align.CENTER, Paint.Align.RIGHT);
                }
                break;
            case 6:
                if (selectionGuidelines >= 1) {
                    // Angle of the selection diagonal from bottom-left to top-right, negated
                    // because screen y grows downward. A 100 x 100 selection gives -45 degrees, a
                    // line going up and right.
                    double angle = -Math.atan2(selectionRect.bottom - selectionRect.top,
                            selectionRect.right - selectionRect.left);
                    // When the transformed rect has moved below the original, the guideline is
                    // mirrored to point down instead of up.
                    if (selectionTransformedRect.top > selectionRect.bottom) {
                        angle = -angle;
                    }
                    // When the transformed rect has moved left of the original, the guideline is
                    // mirrored to point left. Together with the check above, the line follows the
                    // quadrant the drag went into.
                    if (selectionTransformedRect.right < selectionRect.left) {
                        angle = Math.PI - angle;
                    }
                    // Twice the longer view side, so the guideline always runs past the view edge
                    // from any start point inside it.
                    float max_len = Math.max(width, height) * 2;
                    canvas.drawLine(
                            selectionRect.left,
                            selectionRect.bottom,
                            (float) (selectionRect.left + Math.cos(angle) * max_len),
                            (float) (selectionRect.bottom + Math.sin(angle) * max_len),
                            paint_sel_path2);
                    canvas.drawRect(selectionRect, paint_sel_path2);
                }
                RectF r = getRightRect(selectionTransformedRect);
                canvas.drawRect(r, paint_sel_path);
                if (selectionGuidelines >= 2) {
                    // Ratios of transformed to original size. Both are infinite or NaN when the
                    // selection has zero width or height.
                    float scaleX = selectionTransformedRect.width() / selectionRect.width();
                    float scaleY = selectionTransformedRect.height() / selectionRect.height();
                    String s = String.format(Locale.ROOT, "%.2f x %.2f", scaleX, scaleY);
                    float y = Math.min(selectionTransformedRect.top, selectionRect.top);
                    printText(s, new PointF(selectionRect.left, y), canvas, Paint.Align.LEFT, Paint.Align.LEFT);
                }
                break;
            case 7:
                float max_len = Math.max(width, height) * 2;
                // initial and current orientation
                if (selectionGuidelines >= 1) {
                    canvas.drawLine(
                            selectionRect.centerX(),
                            selectionRect.centerY(),
                            (float) (selectionRect.centerX() + Math.cos(selectionRotateAngleStart) *
                                    max_len),
                            (float) (selectionRect.centerY() + Math.sin(selectionRotateAngleStart) *
                                    max_len),
                            paint_sel_path2);
                    canvas.drawLine(
                            selectionRect.centerX(),
                            selectionRect.centerY(),
                            (float) (selectionRect.centerX() + Math.cos(selectionRotateAngleCur) * max_len),
                            (float) (selectionRect.centerY() + Math.sin(selectionRotateAngleCur) * max_len),
                            paint_sel_path);
                }
                Path path = new Path();
                path.addRect(selectionRect, Path.Direction.CW);
                Matrix m = new Matrix();
                // Rotation about the selection centre: move the centre to the origin, rotate by
                // the swept angle, then move it back. Without the two translations the outline
                // would swing around the view's top-left corner.
                m.postTranslate(-selectionRect.centerX(), -selectionRect.centerY());
                m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart));
                m.postTranslate(selectionRect.centerX(), selectionRect.centerY());
                path.transform(m);
                canvas.drawPath(path, paint_sel_path);
                if (selectionGuidelines >= 2) {
                    double angle = selectionRotateAngleCur - selectionRotateAngleStart;
                    // Wraps a negative sweep into 0..2π so the label reads 0..360. For example,
                    // -30 degrees is shown as "330°".
                    if (angle < 0) angle += Math.PI * 2;
                    String s = String.format(Locale.ROOT, "%.0f\u00b0", Math.toDegrees(angle));
                    printText(s, new PointF(selectionRect.left, selectionRect.top), canvas, Paint.Align.RIGHT, Paint.Align.LEFT);
                }
                break;
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                if (displaySelectionManipulators()) {
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    private void printText(String text, PointF point, Canvas canvas, Paint.Align h_align, Paint.Align v_align) {
        paintSelectionGuidelineText.setTextAlign(h_align);
        Rect rectT = new Rect();
        paintSelectionGuidelineText.getTextBounds(text, 0, text.length(), rectT);
        switch (h_align) {
            case LEFT:
                break;
            case CENTER:
                // Canvas.drawText with CENTER or RIGHT alignment shifts the glyphs left of x, so
                // the measured bounds are shifted the same way to keep the backing box under the
                // text.
                rectT.offset(-rectT.width() / 2, 0);
                break;
            case RIGHT:
                rectT.offset(-rectT.width(), 0);
                break;
        }
        // Align values are reused as vertical modes here: LEFT keeps the baseline at point.y,
        // CENTER lowers it by half the text height, and RIGHT lowers it by the full height so the
        // text hangs below the point.
        switch (v_align) {
            case LEFT:
                break;
            case CENTER:
                // This changes the caller's PointF. Callers pass a new point each time.
                point.y += rectT.height() / 2f;
                break;
            case RIGHT:
                point.y += rectT.height();
                break;
        }

        // getTextBounds is relative to the origin and baseline, so it is moved to the draw point.
        // The int casts can put the box off by up to one pixel.
        rectT.offset((int) point.x, (int) point.y);
        canvas.drawRect(rectT, paintSelectionGuidelineFill);
        canvas.drawText(text, point.x, point.y, paintSelectionGuidelineText);
    }

    /**
     * Scale and rotate handles only appear for a non-empty selection that is large enough to carry
     * them.
     */
    private boolean displaySelectionManipulators() {
        return selectedStrokes.size() != 0 && selectionIsLarge();
    }
}
