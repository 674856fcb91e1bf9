/*
 * Turns touch, stylus, hover, key and pinch input into edits of a layered vector sketch held in
 * vd, and shows it by rendering the layers into the off-screen bitmap screen_bm. onDraw copies
 * that bitmap to the screen and adds overlays that change every frame: the live stroke, the
 * selection frame with its bitmap, and the eraser cursor. Touches are dispatched by cur_mode to
 * the pen, eraser, selection, drag, scale and rotate handlers. Those handlers convert screen
 * points to sketch coordinates through vd.layout's offset and zoom, with the offset counted from
 * the view centre. Edits are bracketed by undoManager calls, usually a create call before the
 * change and a post-processing call after it. Loading waits for onLayout while the view has no
 * size, saving writes a thumbnail and vd, and the sibling edit, layer, zoom and toolbar views are
 * looked up and wired in onAttachedToWindow.
 */
package com.dortatix.sketchinglibrary;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.EmbeddedObject;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.MarkerStrokeCalc;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchinglibrary.utils.Simplify;
import com.dortatix.sketchinglibrary.utils.VDPrintDocumentAdapter;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.lang.Float.NEGATIVE_INFINITY;
import static java.lang.Float.POSITIVE_INFINITY;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

// The view where the sketch is rendered on screen (and zoomed).
// Coordinates are converted between the absolute sketch space and the screen
// using absolute_to_screen() etc.
// Also loads and saves the sketch and serves the layers panel.
/**
 * Touch-driven sketching view. Selected strokes live outside the active layer until
 * fix_drag_selection moves them back, so the selection must be finalized before a mode change or
 * a paste, or those strokes are lost to the layer; a load or a clear drops it.
 */
public class VectorDrawableView extends View {

    // what to do with background color in dark mode (replace with black or add saturation)
    public interface BackgroundColorPolicy {
        /**
         * Called by initBackgroundColor with the sketch's stored background and the default colour
         * (white or black, from the preferences). Any result other than transparent, white or
         * black is turned into white there, so a policy can only choose among those three.
         */
        int action(int bckgColor, int defColor);
    }

    /**
     * Used for the action that loadMain runs once after a successful load, and for the callback
     * passed to clear(String, SimpleCallback).
     */
    public interface SimpleCallback {
        void action();
    }

    /**
     * Fired by setModeHard when it enters MODE_SELECTION. onAttachedToWindow sets it to press the
     * toolbar's selection button, so the toolbar follows a mode change made by the view itself,
     * for example after a paste.
     */
    public interface ButtonBackclickListener {
        void select();
    }

    /**
     * Receives vd.layout.zoom as a factor, where 1 is 100%, from reportZoomToParent after pinch
     * zoom, key zoom, the reset animation and loads.
     */
    public interface ZoomChangeCallback {
        void onChange(float zoom);
    }

    /**
     * Called from initBackgroundColor with the current dark-mode flag, applyLightIcons, each time
     * the background is recomputed.
     */
    public interface ChangeDarkModeCallback {
        void onChange(boolean darkMode);
    }

    /**
     * Supplies the fallback drawing name in preloadLast when the preferences hold no last drawing.
     */
    public interface IGiveNewName {
        public String newName();
    }

    // moves the canvas (and the selection, if any) while scrolling
    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * distanceX and distanceY are the old position minus the new one, so subtracting them
         * moves the layout offset, the selection frame and the drag preview rect with the finger.
         * For example, a finger moving 10 px to the right gives distanceX -10 and raises
         * vd.layout.x by 10.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The frame is in screen coordinates while the selected strokes are in sketch
            // coordinates, so the frame must follow the pan or it would drift away from the
            // strokes it frames.
            if (!selectionRect.isEmpty())
                selectionRect.offset(-distanceX, -distanceY);
            vd.layout.x -= distanceX;
            vd.layout.y -= distanceY;
            // While a drag is active, onDraw stretches the last screen_bm into dragCanvasRect.
            // Moving the rect shows the pan without re-rendering until the fingers lift.
            if (dragCanvasRect != null)
                dragCanvasRect.offset(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }

    /**
     * Values for cur_mode. MODE_NOTHING matches none of the touch branches, so onTouchEvent
     * returns false while it is set.
     */
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1; // default mode

    public static final int MODE_DRAG_CANVAS = 2; //when canvas dragging is active
    public static final int MODE_SELECTION = 3; //when user draws rectangle, selection of strokes is active; user now can drag selection, rotate or scale
    public static final int MODE_DRAG_SELECTION = 4; // when dragging selection
    public static final int MODE_DRAG_OBJECT = 5;
    /**
     * Entered by touching the scale handle at the frame's top-right corner. The drag then moves
     * the top and right edges while left and bottom stay fixed.
     */
    public static final int MODE_TRANSFORM_SELECTION = 6;
    /**
     * Entered by touching the rotate handle at the frame's top-left corner. The rotation is about
     * the frame centre.
     */
    public static final int MODE_ROTATE_SELECTION = 7;

    /**
     * buttonPressed returns MotionEvent.BUTTON_PRIMARY or BUTTON_SECONDARY, whose values are 1 and
     * 2, so they line up with FIRST and SECOND in checkButtonVsFunction. TIP marks the stylus
     * eraser end.
     */
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;

    /**
     * Actions a pen button can be bound to through the PenButtonFunction1 and PenButtonFunction2
     * preferences. checkButtonVsFunction compares them with penButtonFunction1 and
     * penButtonFunction2, and 0 means no action.
     */
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;

    /**
     * Bounds that ScaleListener.onScale clamps the pinch zoom to, by adjusting the scale factor
     * rather than the result.
     */
    public static final float MIN_ZOOM = 0.1f;
    public static final float MAX_ZOOM = 100.0f;

    /**
     * Delay between runs of runnableAutoSave, which reschedules itself after every save.
     */
    public static final long AUTOSAVE_INTERVAL = 1 * 60 * 1000; //in milliseconds = 1 minute

    /**
     * Grid line width and dot radius in millimetres at zoom 1. paintGridLineStroke and
     * drawBackgroundGrid convert them to pixels, scale them by the zoom and multiply them by 4 in
     * print mode.
     */
    public static final float GRID_LINE_WIDTH = 0.2f;
    public static final float GRID_DOT_RADIUS = 0.25f;

    /**
     * When set, a single-finger down in stylus mode tries debugAutoSelect, which grows a selection
     * from strokes near the tap. EXPERIMENTALSwitchAutoSelect toggles it.
     */
    public boolean autoSelectEnabled;
    /**
     * True while the current selection came from auto-select. The next stylus down then commits it
     * and returns to drawing.
     */
    private boolean lastSelectionAutomatic;

    // selection toolbar
    private int selectionToolbarHolderID;

    /**
     * Read from the same styled attribute as staticGrid. When set, save() stores the drawing name
     * as the last drawing even if saveMain wrote nothing.
     */
    private boolean saveDrawingNameInAnyCase;

    // whether to fill the background with a color while drawing
    private boolean fillBackground;

    /**
     * Default shared preferences, loaded by read_settings. The stored eraser and the last drawing
     * name are kept here too.
     */
    protected SharedPreferences prefs;
    // draw_map_ratio: how much we have to multiply the values on the bitmap for saving thumbnails
    protected float radius, draw_map_ratio;
    /**
     * The sketch: layers in vectorData and the view state (offset, zoom, grid pattern, background,
     * selected layer, thumbnail frame) in layout. preloadByName and preloadLast replace the whole
     * object.
     */
    protected VectorData vd;
    protected Context context;
    /**
     * Object that allows for synchronizing the rendering thread and the main UI thread
     */
    private final Object renderLock = new Object();
    // Controlling view size
    // screen size, needed to convert screen coordinates vs absolute map coordinates
    protected int width, height;
    // debug text
    private String debug_text = "", debug_text1 = "";
    // display selection rect while moving
    private RectF selectionRect;
    /**
     * Angles in radians, from atan2 in screen coordinates, from the frame centre to the touch
     * point at rotation start and now. Their difference is the rotation applied on lift.
     */
    double selectionRotateAngleStart, selectionRotateAngleCur;
    // debug data
    private boolean showDynamicDebugInfo;
    private boolean invertedColors;
    // the Rect that covers the entire View
    private Rect screenRect;
    // the RectF that covers the entire View
    private RectF screenRect2;
    // bitmap which has the same size as the screen_bm
    private Bitmap bitmap2;
    // canvas for rendering in the above bitmap
    private Canvas canvas2;
    /**
     * Sketch-to-screen matrix captured when a stroke starts. Every live preview path of that
     * stroke is transformed with it.
     */
    private Matrix liveStrokeMatrix;
    /**
     * When set, renderV2 skips the background grid.
     */
    private boolean staticGrid;
    // areas of the screen
    private RectF dragCanvasRect;
    // loading postponed until the view has been laid out
    private boolean loadDeferred = false;
    /**
     * From the lockCanvas attribute. When set, processDragCanvas returns false at once, so the
     * canvas can be neither panned nor zoomed.
     */
    private boolean lockCanvas;
    /**
     * Fed only from processDragCanvas: PanListener scrolls the layout and ScaleListener zooms it.
     */
    private GestureDetector mPanDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * When set, initBackgroundColor recolours the strokes for the dark-mode flag, and a filled
     * background follows the theme as black or white.
     */
    private boolean autoRecolorOnSwitchTheme;
    /**
     * Created in init before read_settings, which sets its limit from the preferences.
     */
    protected UndoManager undoManager;
    private EditPanel editPanel;
    // ids of the sibling views looked up in the parent
    private int editPanelID;
    /**
     * Handed over by the edit panel when its callbacks are registered in onAttachedToWindow.
     */
    public EditButtonCallbackListener undoCallback, redoCallback;
    /**
     * feedbackPasteButton calls positive or negative on pasteCallback to reflect whether the
     * clipboard holds strokes. finalizeDeselection and feedbackSelectionButtons use cutCallback
     * the same way for the selection.
     */
    private EditButtonCallbackListener cutCallback, pasteCallback;
    private int layersPanelID;
    private LayersLayout layersPanel;
    private Layer activeLayer;
    private ZoomChangeCallback zoomChangeCallback;
    private int zoomDialID;
    private float zoom_corr;
    private ChangeDarkModeCallback changeDarkModeCallback;
    /**
     * Dark-mode flag: true means light icons on a dark interface. It also selects the dark grid
     * and guideline colours.
     */
    private boolean applyLightIcons;
    private int toolbarID;
    /**
     * Pen toolbar found through toolbarID. It may be null, so every use is guarded.
     */
    private ToolbarLayout toolbar2;
    /**
     * selectionPanel floats under the frame inside the parent RelativeLayout. selectionPanel2 is
     * docked in the holder view group given by selectionToolbarHolderID.
     */
    private View selectionPanel, selectionPanel2;
    private KeyMapping keyMapping;


    /**
     * When set and no stylus mode is active, touchPen derives the pressure from the drawing speed
     * instead of using 1.
     */
    private boolean vary_pen_size_finger;

    /**
     * Screen-space preview of the stroke being drawn, which onDraw paints over screen_bm. It is
     * null when no stroke is in progress or once the stroke ends.
     */
    private Path curStrokePath;
    /**
     * Stroke being recorded, in sketch coordinates. It is null between strokes, and record_line
     * ignores points arriving while it is null.
     */
    private PenStroke curStroke;

    /**
     * Button state at the previous hover event. A bound undo therefore fires once per press, on
     * the first hover event that shows the button.
     */
    private int buttonPressedOnHover;
    // canvas for rendering in screen_bm
    private Canvas screen_canvas;
    // bitmap in which the actual rendering takes place
    private Bitmap screen_bm = null;
    // Paint objects used for drawing.
    private Paint paint_text;
    private Paint paint_debug_text;

    // colors:
    private int color_debug;
    /**
     * The active tool. activatePenState copies into this same object instead of replacing it, so
     * every holder of the reference sees the current tool.
     */
    private PenState penState;
    private Paint paint_eraser_outline;
    /**
     * CLEAR transfer mode: punches the soft-eraser trail into screen_bm and clears the update area
     * in a partial renderV2.
     */
    private Paint paintEraser;
    private Paint paint_debug_line;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    /**
     * Kept in step with vd.layout.backgroundColor by initBackgroundColor, and used to fill the
     * drag preview area.
     */
    private Paint paint_background;
    private Paint paintSelectionGuidelineText;
    private Paint paintSelectionGuidelineFill;
    private Paint paint_debug_desaturate;
    private int color_eraser_outline;
    private Paint paint_path;
    /**
     * Copy of paint_path whose transfer mode activatePenState sets to CLEAR for erasers and
     * removes for pens.
     */
    private Paint paint_path_record;
    private Paint paint_debug;
    // For selection:
    private Paint paint_sel_path, paint_sel_path2;
    float selection_path_stroke_width;
    /**
     * Rendering of the selected strokes at the frame size when it was made. onDraw scales it into
     * the current frame instead of rendering the strokes on every frame.
     */
    Bitmap selection_bm = null;
    /**
     * Target rect during a scale drag. Left and bottom stay at the frame's, while top and right
     * follow the finger, so it becomes inverted if the finger crosses the fixed corner.
     */
    private RectF selectionTransformedRect;
    /**
     * Top-left of the frame when a drag started. It anchors the guidelines and the millimetre
     * offsets shown while dragging.
     */
    private PointF selectionDragStartPoint;
    /**
     * Corners of the rectangle being dragged out in MODE_SELECTION: the down point and the latest
     * point.
     */
    private PointF selectionStartPoint, selectionEndPoint;
    /**
     * Whether a selection frame is active. The selection routines set it, and finalizeDeselection
     * clears it.
     */
    private boolean selectionRectEmpty;
    /**
     * Selected strokes in sketch coordinates. Shift, scale and rotate transform them in place.
     */
    private List<PathSketchObject> selectedStrokes;
    // Mark if unsaved operations happen
    private boolean sketchChanged;
    /**
     * Stylus support mode from SPenSupport. While it is 0, the first stylus touch confirms
     * support, and adaptToolbarForStylus sets it to 2.
     */
    private int touchMode;
    // 1: draw, 2: drag canvas, 3: select, 4: drag selection, 6: transform selection, 7: rotate selection
    private int cur_mode = MODE_DRAWING;

    // Stats:
    private long last_draw_t;
    /**
     * Previous point of the soft-eraser trail in screen coordinates. record_line also writes it
     * with every recorded point.
     */
    protected float last_x1, last_y1;
    private float last_x2, last_y2;
    /**
     * Last recorded stroke point in screen coordinates and its pressure. touchPen measures the
     * finger speed from this point.
     */
    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    /**
     * For eraser mode: The eraser is only drawn if it has a positive current x coordinate
     */
    float pen_x, pen_y;
    /**
     * Stroke counter taken from VectorData.numerateStrokesInit on load; clear resets it to 0.
     */
    private int lastCounter;
    /**
     * Shows the expand/collapse toggle on the selection panels, and through it the picker and the
     * selection-to-stroke buttons.
     */
    private boolean extendedButtonsOnSelectionToolbar;
    /**
     * Guideline level: 0 draws none; 1 or more draws guide lines while dragging, scaling or
     * rotating; 2 or more also prints the millimetre offset, the scale factors or the angle.
     */
    private int selectionGuidelines;
    private int gridLineColor;
    /**
     * Snaps selection drags and centred pastes to whole grid steps, but only when a grid pattern
     * above 1 is set and the zoom is below 0.5.
     */
    private boolean snapSelectionToGrid;
    public boolean debugSaveUnsimplifiedStrokes;
    private boolean simplificationDisabled;
    /**
     * Raw-stroke buffers read by DEBUGcopyLastUnsimplifiedStrokes and
     * DEBUGsaveUnsimplifiedStrokes.
     */
    List<PenStroke> debugLastUnsimplifiedStrokes, debugLastUnsimplifiedStrokes2;
    /**
     * Position of the debug text line, set in onLayout.
     */
    private int debug_text_left, debug_text_bottom;
    private long debug_update_delay;

    static final int RENDER_DEFAULT=0, RENDER_OUTLINE_PATH=2,
            RENDER_PATH=3,
            RENDER_PATH_PLUS=4,
            RENDER_PATH2=5,
            RENDER_PATH2_WITH_DEBUG_LINES=6,
            RENDER_PATH3 = 7;
    /**
     * Touch point at drag start, used as the origin for grid snapping. lastDragSelection is the
     * previous touch point, so each move shifts the selection by the difference.
     */
    PointF startDragSelection;
    PointF lastDragSelection;
    /**
     * Last pinch focus, updated by ScaleListener.
     */
    private float lastFocusX, lastFocusY;
    // time marker used for log() calculation
    long start_time = 0;
    // used to find crossed strokes
    private List<PathSketchObject> strokesCache;
    /**
     * Debug level from the preferences. At 5 or more, debug text is drawn and DEBUGtoast shows its
     * messages.
     */
    private int display_debug_info;
    /**
     * Base simplification tolerance from the preferences. record_line turns it into tolerance *
     * density / (4 * zoom) in sketch units.
     */
    private float simplificationTolerance;
    /**
     * True: a dragged rectangle takes only strokes lying fully inside it. False: it takes strokes
     * with any segment crossing it, and the frame then grows to cover them.
     */
    private boolean selectionHardMode;
    /**
     * Smoothed finger speed in pixels per millisecond, kept between finger samples.
     */
    private double lastVelocity;
    int linesDrawn, linesTotal, strokesNumber;

    /**
     * Screen area touched by the eraser since the last invalidation. Utils.expandDirtyRect grows
     * it.
     */
    private Rect dirtyRect;

    // Auto-backup:
    private final Handler handlerAutoSave = new Handler();
    /**
     * Saves vd and re-posts itself every AUTOSAVE_INTERVAL until DEBUGstopAutoSave removes it from
     * handlerAutoSave.
     */
    private final Runnable runnableAutoSave = new Runnable() {
        @Override
        public void run() {
            log("auto save start " + vd.drawingName, false);
            vd.save();
            log("auto save end " + vd.drawingName, false);
            // Re-posting from inside run is what keeps the save periodic; without it only one save
            // would happen.
            handlerAutoSave.postDelayed(this, AUTOSAVE_INTERVAL);
        }
    };
    protected boolean EXPERIMENT_SVG;
    public boolean DEBUGautoSave = false;
    /**
     * Eraser restored by activateTempEraser when a pen button or the stylus eraser end asks for
     * it. setEraser also stores it in the preferences.
     */
    private PenState lastEraser;
    /**
     * Pen restored when a temporary eraser or a button-started selection ends.
     */
    private PenState lastPen;
    private BackgroundColorPolicy backgroundColorPolicy;
    // executed once after the next load
    private SimpleCallback afterLoadAction;

    /**
     * Used only when no stylus mode is active, through twoFingerDragListener.
     */
    private TwoFingerDrag twoFingerDrag;

    // one finger goes to the current mode, two fingers drag the canvas
    TwoFingerDrag.Listener twoFingerDragListener = new TwoFingerDrag.Listener() {
        @Override
        public void onOneFinger(MotionEvent event) {
            // A cancelled gesture (a second finger landed) ends an erase or a selection as a lift
            // does; touchPen drops a cancelled stroke.
            int action = event.getAction() == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : event.getAction();
            float x = event.getX();
            float y = event.getY();
            // Must run before the switch: on a down inside the frame or on a handle it moves
            // cur_mode to drag, scale or rotate, and that decides which handler gets the event.
            switchBetweenSelectionAndDragSelection(action, x, y);
            switch (cur_mode) {
                case MODE_DRAWING:
                    if (penState.isEraser())
                        touchEraser(event, x, y, action);
                    else
                        touchPen(event, x, y, event.getPressure(), event.getAction());
                    break;
                case MODE_SELECTION:
                    processSelection(action, x, y);
                    break;
                case MODE_DRAG_SELECTION:
                    processSelectionDrag(action, x, y);
                    break;
                case MODE_TRANSFORM_SELECTION:
                    processSelectionTransform(action, x, y);
                    break;
                case MODE_ROTATE_SELECTION:
                    processSelectionRotate(action, x, y);
                    break;
            }
        }

        // Every two-finger event, including the second pointer's down and up, goes to
        // processDragCanvas, which feeds the pan and scale detectors.
        @Override
        public void onTwoFingers(MotionEvent event) {
            processDragCanvas(event);
        }
    };

    /**
     * Half the side of each square handle hit area at the frame's top corners. It is 1 mm doubled,
     * so each square is 4 mm wide.
     */
    private float selManupSize;
    /**
     * Actions bound to the first and second pen button, as PEN_BUTTON_ACTION_* values, with 0 for
     * none.
     */
    private int penButtonFunction1, penButtonFunction2;
    /**
     * Button that started a temporary eraser or selection, or 0 when none is active.
     */
    private int modeTemporaryChanged;
    /**
     * cur_mode to return to when a temporary eraser ends.
     */
    private int modeBeforeTempEraser;
    private Paint paintDragRect;
    private Bitmap ic_rotate;
    private Bitmap ic_scale;

    ButtonBackclickListener selectionSwitchListener;

    /**
     * All three constructors funnel into init. Without attrs, every styled attribute takes the
     * default given in init.
     */
    public VectorDrawableView(Context context) {
        super(context);
        init(context, null);
    }

    public VectorDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorDrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the styled attributes, then the preferences, then builds paints, detectors and default
     * tools. The order matters: read_settings needs undoManager to exist, and the paints copy
     * penState.color, color_debug and gridLineColor as they are at that moment.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager(this);

        // The TypedArray is recycled after the reads below; it must not be read after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute drives two flags: it turns off the grid and makes save() always remember
        // the drawing name.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        a.recycle();

        autoRecolorOnSwitchTheme = false;
        vd = new VectorData();
        penState = new PenState();

        // Runs after undoManager is created, because read_settings sets its limit.
        read_settings();

        selectedStrokes = new ArrayList<>();

        // Density and dpi are static in Utils and shared with other code; the dpi is also stored
        // in the layout.
        Utils.density = getResources().getDisplayMetrics().density;
        Utils.dpi = vd.layout.drawingDpi = getResources().getDisplayMetrics().densityDpi;
        // 6 pt converted to pixels, used as the size of the tool and debug text.
        final float text_size = Utils.convertPtToPixel(getContext(), 6);

        twoFingerDrag = new TwoFingerDrag(getContext(), twoFingerDragListener);
        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Turns off quick scale (double-tap and drag to zoom) on API 19 and later.
        if (Build.VERSION.SDK_INT >= 19)
            mScaleDetector.setQuickScaleEnabled(false);

        // Each paint is an anonymous Paint subclass set up in an instance initializer. paint_text
        // also serves as the paint for drawing selection_bm.
        paint_text = new Paint() {
            {
                setColor(penState.color);
                setTextSize(text_size);
            }
        };

        paint_debug_text = new Paint() {
            {
                setColor(color_debug);
                setStyle(Paint.Style.FILL);
                setTextSize(text_size);
            }
        };

        // eraser outline circle
        final int color_eraser_outline = Color.HSVToColor(new float[]{33.0f, 0.91f, 0.96f});
        paint_eraser_outline = new Paint() {
            {
                setColor(color_eraser_outline);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
            }
        };

        paintEraser = new Paint() {
            {
                setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
        };

        paint_debug_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
            }
        };
        paint_grid_line = new Paint() {
            {
                setColor(gridLineColor);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
                setAntiAlias(true);
            }
        };

        paint_outside_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth((float) Utils.convertMmToPixel(context, 1));
            }
        };

        paint_debug_line2 = new Paint() {
            {
                setColor(Color.BLUE);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_line3 = new Paint() {
            {
                setColor(Color.LTGRAY);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_line4 = new Paint() {
            {
                setColor(Color.parseColor("#aa0000"));
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_fill = new Paint() {
            {
                setColor(Color.CYAN);
                setStyle(Paint.Style.FILL);
                setStrokeWidth(0);
            }
        };

        // Built before initBackgroundColor below, which sets its colour; initBackgroundColor also
        // needs paint_grid_line and both guideline paints already created.
        paint_background = new Paint() {
            {
                setColor(vd.layout.backgroundColor);
                setStyle(Paint.Style.FILL);
                setStrokeWidth(0);
            }
        };

        paintSelectionGuidelineText = new Paint() {
            {
                setColor(Color.WHITE);
                setStyle(Paint.Style.FILL);
                setTextSize(Utils.convertPtToPixel(getContext(), 10));
            }
        };

        paintSelectionGuidelineFill = new Paint() {
            {
                setColor(0xAA000000);
                setStyle(Paint.Style.FILL);
            }
        };

        // Skipped in the layout editor preview; the fields built earlier are all
        // initBackgroundColor uses.
        if (!isInEditMode())
            initBackgroundColor();

        paint_debug_desaturate = new Paint() {
            {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorFilter filter = new ColorMatrixColorFilter(matrix);
                setColorFilter(filter);
            }
        };
        // The live stroke path is filled rather than stroked, with round joins and caps and
        // anti-aliasing.
        paint_path = new Paint() {
            {
                setColor(penState.color);
                setPathEffect(null);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setAntiAlias(true);
                setStyle(Paint.Style.FILL);
            }
        };
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {
            {
                setColor(color_debug);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(0);
                setAntiAlias(false);
                setTextSize(10 * Utils.density);
            }
        };
        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionDragStartPoint = new PointF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        selection_bm = null;
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276.0f, 0.91f, 0.96f});
        // Dashed outline, 1 mm dashes with 2 mm gaps, for the selection frame. paint_sel_path2
        // below is the solid variant, used for guidelines and handle icons.
        paint_sel_path = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(selection_path_stroke_width);
                final float size0 = (float) Utils.convertMmToPixel(getContext(), 1);
                final float size = (float) Utils.convertMmToPixel(getContext(), 2);
                setPathEffect(new DashPathEffect(new float[]{size0, size}, 0));
            }
        };
        paint_sel_path2 = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Paint.Style.STROKE);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setStrokeWidth(selection_path_stroke_width);
            }
        };

        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;
        // A negative pen_x hides the eraser cursor in onDraw.
        pen_x = -1;
        loadDeferred = false;

        initKeymapping();

        layersPanel = null;

        // Handle icons. Their size also decides in selectionIsLarge whether the handles and the
        // floating panel are shown.
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        selectionHardMode = true;

        // PenState.load gives the eraser kept in the preferences; when it returns null, a default
        // eraser is created below.
        lastEraser = PenState.load(prefs);
        dirtyRect = new Rect();

        if (lastEraser == null)
            lastEraser = PenState.createEraser(penState.size, false);
        // lastPen has no initializer, so on a fresh view this fallback of four times the current
        // size is used; setPen below replaces it outside the layout editor.
        if (lastPen == null)
            lastPen = PenState.createPen(penState.color, penState.size * 4);

        // setEraser replaces lastEraser with a size-40 eraser (hard_edge false), stores it and
        // activates it. setPen then activates a black size-10 pen, so the pen is the active tool
        // afterwards.
        if (!isInEditMode()) {
            setEraser(40, false);
            setPen(new PenState(Color.BLACK, 10, 0));
        }

        autoSelectEnabled = false;
        lastSelectionAutomatic = false;

        debugLastUnsimplifiedStrokes = new ArrayList<>();
        debugLastUnsimplifiedStrokes2 = new ArrayList<>();
        debugSaveUnsimplifiedStrokes = false;

        strokesCache = new ArrayList<>();
        startDragSelection = new PointF();
        lastDragSelection = new PointF();
    }

    /**
     * Reloads every preference-backed setting. Each parse names its default, such as "2" for
     * DrawMapRatio and 20 for CircleRadius.
     */
    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        invertedColors = false;
        color_debug = Color.MAGENTA;
        draw_map_ratio = Utils.StrToFloat(
                prefs.getString("DrawMapRatio", "2"),
                2);
        // CircleRadius is in millimetres and is divided by draw_map_ratio before conversion to
        // pixels; with the defaults that is 20 / 2 = 10 mm.
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(
                        prefs.getString("CircleRadius", "20"),
                        20) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);

        // The limit is stored as a string, parsed as a float and truncated, so "100" gives a limit
        // of 100.
        int undoLimitInVSketch = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoLimitInVSketch);
        touchMode = SPenSupport.getTouchMode(prefs);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", false);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        penButtonFunction1 = Utils.readStrInt("PenButtonFunction1", PEN_BUTTON_ACTION_LAST_ERASER, prefs);
        penButtonFunction2 = Utils.readStrInt("PenButtonFunction2", 0, prefs);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        // Calling read_settings again also clears the unsaved-changes flag.
        sketchChanged = false;
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);
        selectionGuidelines = Utils.readStrInt("SelectionGuidelines", 0, prefs);
    }

    /**
     * grid2 is the pattern code read by drawBackgroundGrid: 0 none, 2 and 3 square lines, 4 and 5
     * dots, 6 offset dots, 7 horizontal lines, 8 line pairs. Other values draw nothing.
     */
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
        return VectorData.checkDrawingExists(vd.drawingName);
    }

    /**
     * Looks up sibling views by the ids given in XML, searching only in the parent, and wires
     * their callbacks to this view. Every id defaults to -1, which findViewById never matches, so
     * each panel is optional. The parent must be a RelativeLayout, because inflateSelectionPanel
     * casts it to one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        View parent = (View) getParent();
        View found;

        // relying on a main parent view to lookup views
        // Also, update callbacks when actual views are found
        editPanel = parent.findViewById(editPanelID);
        if (editPanel instanceof EditPanel) {
            // Cut gets no handlers here. Paste gets paste for a click and pasteInPlace as the
            // second handler. The last argument of each call receives the callback object, which
            // the view stores to enable or disable the button later.
            editPanel.setCallbacks(EditPanel.ACTION_CUT, null, null, null)
                    .setCallbacks(EditPanel.ACTION_PASTE, this::paste, this::pasteInPlace,
                            callback -> pasteCallback = callback)
                    .setCallbacks(EditPanel.ACTION_UNDO, this::undo, null, (callback) -> undoCallback = callback)
                    .setCallbacks(EditPanel.ACTION_REDO, this::redo, null, (callback) -> redoCallback = callback);
            // Clipboard strokes live in static Utils fields and outlast this view, so the paste
            // button starts enabled if any are waiting.
            if (Utils.clipboardStrokes.size() > 0) {
                feedbackPasteButton(true);
            }
        }
        found = parent.findViewById(layersPanelID);
        if (found instanceof LayersLayout) {
            setLayersPanel((LayersLayout) found);
        }
        found = parent.findViewById(zoomDialID);
        if (found instanceof TextView) {
            TextView zoomLevelView = (TextView) found;
            // Shows the zoom as a percentage, with two decimals below 1% so a tiny zoom does not
            // show as 0%. For example, 0.005 gives "0.50%" and 1.5 gives "150%".
            setZoomCallback((zoom) -> {
                zoomLevelView.setText(zoom < 0.01 ?
                        String.format(Locale.ROOT, "%.2f%%", zoom * 100) :
                        String.format(Locale.ROOT, "%.0f%%", zoom * 100));
            });
            // Shows the current zoom at once instead of waiting for the next change.
            reportZoomToParent();
            // Tapping the label goes to 100%, or, if the view is already at 100%, fits all strokes
            // to the view.
            zoomLevelView.setOnClickListener((v) -> action_reset_zoom());
        }

        found = parent.findViewById(toolbarID);
        if (found instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) found;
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
                    // Only the selection and canvas-drag toolbar modes map to view modes; any
                    // other value is ignored.
                    switch (mode) {
                        case ToolbarLayout.ClickButtonsListener.MODE_SELECTION:
                            VectorDrawableView.this.setMode(VectorDrawableView.MODE_SELECTION);
                            // A selection picked from the toolbar is manual, so a later stylus
                            // touch must not end it as if it were an auto-selection.
                            lastSelectionAutomatic = false;
                            break;
                        case ToolbarLayout.ClickButtonsListener.MODE_DRAG_CANVAS:
                            VectorDrawableView.this.setMode(VectorDrawableView.MODE_DRAG_CANVAS);
                            break;
                    }
                }

                @Override
                public void setSelectionHardMode(boolean hardMode) {
                    VectorDrawableView.this.setSelectionHardMode(hardMode);
                }

                @Override
                public void clearAction() {
                    // With a single layer, the clear is recorded as a stroke transform of that
                    // layer and can be undone. With several layers, clear() resets the whole
                    // sketch and the undo history.
                    final boolean singleLayer = vd.vectorData.size() == 1;
                    new AlertDialog.Builder(getContext())
                            .setTitle("Warning")
                            .setMessage("Clear the current sketch?" + (singleLayer ? "" : "\nBe careful! The action is UNDOABLE!"))
                            .setPositiveButton("Clear", (dialog, which) -> {
                                if (singleLayer) {
                                    VectorDrawableView.this.undoManager.transformStrokesCreate(getActiveLayer());
                                    getActiveLayer().clearStrokes();
                                    VectorDrawableView.this.undoManager.transformStrokesPostProcessing(getActiveLayer());
                                } else {
                                    VectorDrawableView.this.clear();
                                }
                                renderScreen();
                            }).setNegativeButton("Cancel", null).show();
                }
            });
            // Keeps the toolbar's selection button in step when the view enters selection mode by
            // itself, for example after a paste.
            setSelectionSwitchListener(() -> {
                toolbar2.clickToolButton(ToolButton.TOOL_SELECTION);
            });
            toolbar2.selectActiveButton(false);
        }

        // The second panel is docked in its holder instead of floating at the selection.
        found = parent.findViewById(selectionToolbarHolderID);
        if (found instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) found;
            // Inflated without a parent, so its layout parameters come from addView.
            @SuppressLint("InflateParams") View panel = ((LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.selection_panel, null);
            selectionPanel2 = panel;
            setSelectionPanelListeners(panel);
            viewGroup.addView(panel);
        }
        // The floating panel is created whether or not a holder exists.
        inflateSelectionPanel();
        // Reapplies the current dark-mode icons to the panels found above.
        applyLightIcons(applyLightIcons);
    }

    /**
     * On every size change, allocates full-size ARGB bitmaps for the screen cache and for the
     * scratch render. A load requested before the view had a size runs here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Unchanged bounds keep the existing bitmaps and skip the render.
        if (!changed) {
            return;
        }
        this.width = right - left;
        this.height = bottom - top;
        this.screenRect = new Rect(0, 0, this.width, this.height);
        this.screenRect2 = new RectF(0, 0, this.width, this.height);
        // Each bitmap costs width * height * 4 bytes; for example, 1080 x 1920 is about 8.3 MB,
        // and there are two of them.
        this.screen_bm = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.screen_canvas = new Canvas(screen_bm);
        this.bitmap2 = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas2 = new Canvas(bitmap2);
        // loadMain set loadDeferred because width was 0. Width is now set, so loadMain will not
        // defer again.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        this.debug_text_left = 0;
        // The debug text baseline sits at fifteen sixteenths of the height.
        this.debug_text_bottom = this.height * 15 / 16;
        renderScreen();
    }

    /**
     * Copies the cached screen_bm, then draws the overlays that change every frame, and positions
     * and shows or hides the selection panels to match the selection.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The lock is the one renderV2 takes, so screen_bm is never copied while it is being
        // redrawn.
        synchronized (renderLock) {
            if (screen_bm != null) {

                // During a canvas drag, the last full render is stretched into dragCanvasRect
                // instead of being re-rendered on every frame.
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
            // The live stroke's colour is set on every draw, because paint_path is shared.
            if (curStrokePath != null) {
                paint_path.setColor(curStroke.color);
                canvas.drawPath(curStrokePath, paint_path);
            }
            if (cur_mode != MODE_DRAG_CANVAS && !selectionRectEmpty) {
                drawSelectionRect(canvas);
            }
            // The panels are handled only while a selection frame exists and its bitmap has been
            // made.
            if (cur_mode == MODE_SELECTION &&
                    !selectionRectEmpty &&
                    selection_bm != null) {
                if (selectionPanel == null) {
                    inflateSelectionPanel();
                }
                // The floating panel is placed below the frame's bottom-left corner only for a
                // large enough frame. The docked panel is shown in either case.
                if (selectionIsLarge()) {
                    // update selectionPanel visibility for some views
                    switchSelectionPanelVisibility(selectionPanel);

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) selectionPanel
                            .getLayoutParams();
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
            // Requiring pen_x > 0 hides the cursor after a lift or hover exit, when pen_x is -1.
            if (cur_mode == MODE_DRAWING && penState.isEraser() && pen_x > 0) {
                // draw the eraser
                float s = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom);
                // The cursor square's side is the eraser width at pressure 1 for the current zoom,
                // the same width eraseAt uses for its hit test.
                canvas.drawRect(pen_x - s / 2, pen_y - s / 2, pen_x + s / 2, pen_y + s / 2,
                        paint_eraser_outline);
            }

            //	draw debug info (if in debug mode)
            if (display_debug_info >= 5) {
                canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
            }
        }
    }

    /**
     * Creates the floating panel hidden and adds it to the parent RelativeLayout; onDraw later
     * sets its margins to place it under the frame.
     */
    private void inflateSelectionPanel() {
        @SuppressLint("InflateParams") View panel = ((LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.selection_panel, null);
        this.selectionPanel = panel;
        selectionPanel.setVisibility(View.GONE);
        setSelectionPanelListeners(selectionPanel);
        RelativeLayout parent = (RelativeLayout) getParent();
        parent.addView(selectionPanel);
    }

    /**
     * Stroke buttons are hidden for a frame with no strokes. The extended buttons need the
     * preference and a checked expand toggle; for example, the picker shows only with strokes
     * selected, the toggle checked and extended buttons enabled.
     */
    private void switchSelectionPanelVisibility(View selectionPanel) {
        int strokeButtonsVisibility = selectedStrokes.size() == 0 ? View.GONE : View.VISIBLE;
        selectionPanel.findViewById(R.id.stClearSelection).setVisibility(strokeButtonsVisibility);
        selectionPanel.findViewById(R.id.stChangeColor).setVisibility(strokeButtonsVisibility);
        selectionPanel.findViewById(R.id.stCut).setVisibility(strokeButtonsVisibility);
        selectionPanel.findViewById(R.id.stDuplicate).setVisibility(strokeButtonsVisibility);
        CompoundButton expandCollapse = selectionPanel.findViewById(R.id.stExpandCollapse);
        boolean expanded = expandCollapse.isChecked();
        selectionPanel.findViewById(R.id.stPicker).setVisibility(
                strokeButtonsVisibility == View.VISIBLE && expanded && extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);
        selectionPanel.findViewById(R.id.stSelectionToStroke).setVisibility(expanded && extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);
        selectionPanel.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar ? View.VISIBLE : View.GONE);

    }

    /**
     * The listeners read selectedStrokes when clicked, not when they are set, so one panel serves
     * every selection.
     */
    private void setSelectionPanelListeners(View selectionPanel) {

        selectionPanel.findViewById(R.id.stClearSelection).setOnClickListener((view) -> clearSelection());
        // The colour and picker buttons act through the toolbar; without one, they get no
        // listener.
        if (toolbar2 != null) {
            selectionPanel.findViewById(R.id.stChangeColor).setOnClickListener(view ->
                    toolbar2.wfActivateChangePen(false));
            selectionPanel.findViewById(R.id.stChangeColor).setOnLongClickListener(view -> {
                toolbar2.wfActivateChangePen(true);
                return true;
            });
            toolbar2.registerExternalButton(selectionPanel.findViewById(R.id.stChangeColor),
                    ToolButton.TOOL_CHANGE_SELECTION_COLOR);
            toolbar2.registerExternalButton(selectionPanel.findViewById(R.id.stPicker),
                    ToolButton.TOOL_COLOR_PICKER);
        }
        selectionPanel.findViewById(R.id.stCut).setOnClickListener((view) -> cut());
        // A long press on cut copies instead, which leaves the strokes in the sketch.
        selectionPanel.findViewById(R.id.stCut).setOnLongClickListener((view) -> {
            copy();
            return true;
        });
        selectionPanel.findViewById(R.id.stSelectionToStroke).setOnClickListener(
                (view) -> EXPERIMENTALSelectionToStroke());
        // Duplicate: copy fills the clipboard and commits the selection to the layer, then paste
        // moves the clipboard strokes into a new selection centred on screen.
        selectionPanel.findViewById(R.id.stDuplicate).setOnClickListener((view) -> {
            copy();
            paste();
        });
        // The picker starts from the first selected stroke's colour and size.
        selectionPanel.findViewById(R.id.stPicker).setOnClickListener((view) -> {
            if (toolbar2 != null && selectedStrokes.size() > 0) {
                toolbar2.wfActivateColorPicker(new PenState(
                        selectedStrokes.get(0).color, selectedStrokes.get(0).size, 0));
            }
        });
        ((CompoundButton) selectionPanel.findViewById(R.id.stExpandCollapse)).
                setOnCheckedChangeListener((button, expanded) -> {
                    // Recomputed on every toggle, because the selection may have changed since the
                    // panel was shown.
                    int strokeButtonsVisibility = selectedStrokes.size() == 0 ? View.GONE : View.VISIBLE;
                    selectionPanel.findViewById(R.id.stPicker).setVisibility(
                            expanded ? strokeButtonsVisibility : View.GONE);
                    selectionPanel.findViewById(R.id.stSelectionToStroke).setVisibility(
                            expanded ? View.VISIBLE : View.GONE);
                });
    }

    // render selection rect, bitmap, and drag to select
    private void drawSelectionRect(Canvas canvas) {

        // selection_bm was made at the frame size of that moment. The default branch scales it
        // uniformly by the width ratio, so after a zoom a 200 px wide bitmap in a 400 px frame is
        // drawn at scale 2 in both axes.
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    // Rotation and scaling are previewed by transforming the bitmap; the strokes
                    // themselves change only on lift.
                    case MODE_ROTATE_SELECTION:
                        Matrix m = getRotationMatrix(false,
                                selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);
                        canvas.drawBitmap(selection_bm, m, paint_text);
                        break;
                    case MODE_TRANSFORM_SELECTION:
                        m = getTransformMatrix(false, selectionRect, selectionTransformedRect);
                        canvas.drawBitmap(selection_bm, m, paint_text);
                        break;
                    default:
                        m = new Matrix();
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
            // Guide lines run through the corner where the drag started. Level 2 adds the top-left
            // corner's offset from there in mm: 25.4 / (zoom * dpi) converts screen pixels, so 160
            // px at zoom 1 and 160 dpi shows 25.40.
            case MODE_DRAG_SELECTION:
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
            case MODE_TRANSFORM_SELECTION:
                // The guide line runs from the fixed bottom-left corner along the original frame's
                // diagonal, long enough to cross the screen, so a proportional scale keeps the
                // dragged corner on it. The angle flips when the dragged corner crosses below or
                // to the left of the frame.
                if (selectionGuidelines >= 1) {
                    double angle = -Math.atan2(selectionRect.bottom - selectionRect.top,
                            selectionRect.right - selectionRect.left);
                    if (selectionTransformedRect.top > selectionRect.bottom) {
                        angle = -angle;
                    }
                    if (selectionTransformedRect.right < selectionRect.left) {
                        angle = Math.PI - angle;
                    }
                    float max_len = Math.max(width, height) * 2;
                    canvas.drawLine(
                            selectionRect.left,
                            selectionRect.bottom,
                            (float) (selectionRect.left + Math.cos(angle) * max_len),
                            (float) (selectionRect.bottom + Math.sin(angle) * max_len),
                            paint_sel_path2);
                    canvas.drawRect(selectionRect, paint_sel_path2);
                }
                // Normalised because the target rect is inverted once the finger passes the fixed
                // corner.
                RectF r = getRightRect(selectionTransformedRect);
                canvas.drawRect(r, paint_sel_path);
                if (selectionGuidelines >= 2) {
                    // Scale factors relative to the frame at scale start; for example, 300 px over
                    // 200 px shows 1.50.
                    float scaleX = selectionTransformedRect.width() / selectionRect.width();
                    float scaleY = selectionTransformedRect.height() / selectionRect.height();
                    String s = String.format(Locale.ROOT, "%.2f x %.2f", scaleX, scaleY);
                    float y = Math.min(selectionTransformedRect.top, selectionRect.top);
                    printText(s, new PointF(selectionRect.left, y), canvas, Paint.Align.LEFT, Paint.Align.LEFT);
                }
                break;
            case MODE_ROTATE_SELECTION:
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
                // Outline of the frame rotated about its centre by the current angle difference.
                Path path = new Path();
                path.addRect(selectionRect, Path.Direction.CW);
                Matrix m = new Matrix();
                m.postTranslate(-selectionRect.centerX(), -selectionRect.centerY());
                m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart));
                m.postTranslate(selectionRect.centerX(), selectionRect.centerY());
                path.transform(m);
                canvas.drawPath(path, paint_sel_path);
                if (selectionGuidelines >= 2) {
                    // Shown in the range 0 to 360 degrees; for example, -90 degrees is displayed
                    // as 270.
                    double angle = selectionRotateAngleCur - selectionRotateAngleStart;
                    if (angle < 0) angle += Math.PI * 2;
                    String s = String.format(Locale.ROOT, "%.0f\u00b0", Math.toDegrees(angle));
                    printText(s, new PointF(selectionRect.left, selectionRect.top), canvas, Paint.Align.RIGHT, Paint.Align.LEFT);
                }
                break;
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                // Handles are drawn only when strokes are selected and the frame is large enough.
                // The same test gates hitting them in switchBetweenSelectionAndDragSelection.
                if (displaySelectionManipulators()) {
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    /**
     * Draws text on a filled box. Vertical alignment reuses Paint.Align values: LEFT keeps point.y
     * as the baseline, CENTER moves it down by half the text height, and RIGHT by the full height.
     * The point is changed in place.
     */
    private void printText(String text, PointF point, Canvas canvas, Paint.Align h_align, Paint.Align v_align) {
        paintSelectionGuidelineText.setTextAlign(h_align);
        Rect rectT = new Rect();
        paintSelectionGuidelineText.getTextBounds(text, 0, text.length(), rectT);
        switch (h_align) {
            case LEFT:
                break;
            case CENTER:
                rectT.offset(-rectT.width() / 2, 0);
                break;
            case RIGHT:
                rectT.offset(-rectT.width(), 0);
                break;
        }
        switch (v_align) {
            case LEFT:
                break;
            case CENTER:
                point.y += rectT.height() / 2f;
                break;
            case RIGHT:
                point.y += rectT.height();
                break;
        }

        rectT.offset((int) point.x, (int) point.y);
        canvas.drawRect(rectT, paintSelectionGuidelineFill);
        canvas.drawText(text, point.x, point.y, paintSelectionGuidelineText);
    }

    /**
     * Handles need strokes in the selection as well as room for the icons.
     */
    private boolean displaySelectionManipulators() {
        return selectedStrokes.size() != 0 && selectionIsLarge();
    }

    /**
     * True when the frame exceeds the icon in both directions, or is over five icons tall and half
     * an icon wide, or five icons wide and half an icon tall. With a 48 px icon, a 30 x 300 px
     * strip counts, while 30 x 200 does not.
     */
    public boolean selectionIsLarge() {
        boolean largerThanIcon = ic_scale.getWidth() < selectionRect.width()
                && ic_scale.getHeight() < selectionRect.height();
        boolean tallEnough = ic_scale.getWidth() * 0.5f < selectionRect.width()
                && ic_scale.getHeight() * 5f < selectionRect.height();
        boolean wideEnough = ic_scale.getWidth() * 5f < selectionRect.width()
                && ic_scale.getHeight() * 0.5f < selectionRect.height();
        return largerThanIcon || tallEnough || wideEnough;
    }

    /**
     * Orders the corners so that left <= right and top <= bottom; for example, (10, 50, 5, 20)
     * becomes (5, 20, 10, 50).
     */
    private RectF getRightRect(RectF r) {
        return new RectF(
                min(r.left,r.right),
                min(r.top,r.bottom),
                max(r.left,r.right),
                max(r.top,r.bottom)
        );
    }

    /**
     * Rotates by curAngle minus deltaAngle, where callers pass the start angle as deltaAngle. With
     * transformStrokes, it rotates sketch coordinates about the frame centre converted to sketch
     * space. Otherwise it moves the bitmap to the frame's top-left and rotates about the frame
     * centre on screen.
     */
    private Matrix getRotationMatrix(boolean transformStrokes, double deltaAngle,
                                     double curAngle, RectF target_rect){
        Matrix m = new Matrix();

        if(transformStrokes) {

            m.postRotate(
                    (float) Math.toDegrees(curAngle-deltaAngle),
                    screen_to_absolute(target_rect.centerX(), vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(target_rect.centerY(), vd.layout.y, vd.layout.zoom, height));
        } else {

            m.postTranslate(
                    target_rect.left,
                    target_rect.top);
            m.postRotate(
                    (float) Math.toDegrees(curAngle-deltaAngle),
                    target_rect.centerX(),
                    target_rect.centerY());
        }

        return m;
    }

    /**
     * Scale factors are the target size over the source size on each axis. For strokes, the fixed
     * point is the target's left-bottom in sketch space, which the scale drag keeps equal to the
     * source's. For the bitmap, it scales and then moves to the target's top-left. A source with
     * zero width or height gives an infinite or NaN factor.
     */
    private Matrix getTransformMatrix(boolean transform_objects, RectF source_rect, RectF target_rect) {
        Matrix m = new Matrix();

        float scale_x = (target_rect.right-target_rect.left)/
                            (source_rect.right-source_rect.left);
        float scale_y = (target_rect.bottom-target_rect.top)/
                            (source_rect.bottom-source_rect.top);

        if(transform_objects) {
            m.postScale(scale_x, scale_y,
                screen_to_absolute(target_rect.left, vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute(target_rect.bottom, vd.layout.y, vd.layout.zoom, height));
        } else {
            m.postScale(scale_x, scale_y);
            m.postTranslate(target_rect.left, target_rect.top);
        }

        return m;
    }

    /**
     * Multiplies the zoom by zoomRatio while keeping the point (sx, sy), measured from the view
     * centre, in place, then adds the shift. For example, sx = 0 zooms about the centre, turning x
     * = 100 at zoom 1 into 200 at zoom 2. A result within 1% of 1 snaps to 1, and a result below
     * 0.01 or above 10 changes nothing.
     */
    private void zoom(
            float zoomRatio,
            float sx,
            float sy,
            float x_shift,
            float y_shift) {
        // zoom includes changes of x and y with the same factor to keep the center coordinates

        float old_zoom = vd.layout.zoom;
        float new_zoom = old_zoom * zoomRatio;
        // snap to 100%
        if(abs(1-new_zoom)<0.01) {
            new_zoom = 1;
        }

        // no zoom, no movement
        if(new_zoom <0.01){
            return;
        }

        // restrict max zoom
        if(new_zoom >10){
            return;
        }
        float delta_x = -vd.layout.x + sx;
        float delta_y = -vd.layout.y + sy;
        float new_x = vd.layout.x - delta_x *new_zoom / vd.layout.zoom + delta_x + x_shift;
        float new_y = vd.layout.y - delta_y *new_zoom / vd.layout.zoom + delta_y + y_shift;

        vd.layout.x = new_x;
        vd.layout.y = new_y;
        vd.layout.zoom = new_zoom;
    }

    /**
     * reset zoom canvas to 100%, center it, reset selection zoom
     */
public void action_reset_zoom(){
    // store old coordinates to animate
    final float old_x = vd.layout.x;
    final float old_y = vd.layout.y;
    final float old_zoom = vd.layout.zoom;

    // At any zoom other than 100%, the target divides the offset by the zoom and sets the zoom to
    // 1, which keeps the sketch point at the view centre; for example, x = 300 at zoom 2 becomes
    // 150. At 100%, the target fits all strokes and the selection and centres their bounds.
    final float new_x;
    final float new_y;
    final float new_zoom;

    // if we are not 100%, change to 100%
    // if we are 100%, center all drawings in view

    // 100%
    if(vd.layout.zoom !=1) {
        new_x = vd.layout.x / vd.layout.zoom;
        new_y = vd.layout.y / vd.layout.zoom;
        new_zoom = 1;
    } else {
        // Starts inverted, from +infinity to -infinity, so the first getRect call sets it and each
        // later call widens it.
        RectF union_rect= new RectF(POSITIVE_INFINITY, POSITIVE_INFINITY,NEGATIVE_INFINITY, NEGATIVE_INFINITY);
        vd.getRect(union_rect);

        // The selected strokes are added separately, because vd.getRect covers only the layers.
        for(PathSketchObject stroke: selectedStrokes) {
            stroke.getRect(union_rect);
        }

        // Bounds with zero width or height, such as a single point or one horizontal line, also
        // take the else branch.
        if(union_rect.width() > 0 && union_rect.height() > 0) {
            // find scale factor so that all is in view
            // and move such that union rect centred

            // zoom out
            float zoom_out_width = width / union_rect.width();
            float zoom_out_height = height / union_rect.height();
            // Fit factor: the smaller of the two view-to-bounds ratios. A 2000 x 500 bounds in a
            // 1000 x 1000 view gives min(0.5, 2) = 0.5.
            new_zoom = Math.min(zoom_out_width, zoom_out_height);

            // Translate to center
            new_x = -union_rect.centerX() * new_zoom;
            // Since screen = offset + coordinate * zoom + size / 2, an offset of -centre * zoom
            // puts the bounds centre at the view centre.
            new_y = -union_rect.centerY() * new_zoom;
        } else {
            new_x = 0;
            new_y = 0;
            // Zoom 0 marks that there is nothing to fit; it skips the animation below.
            new_zoom = 0;
            Toast.makeText(context,"no strokes in sight",Toast.LENGTH_LONG).show();
        }
    }

    final RectF selection_old_rect = new RectF();
    final RectF selection_new_rect = new RectF();

    // adapt selection rect if we are selecting or dragging it right now
    if(!selectionRect.isEmpty() && (cur_mode==MODE_SELECTION || cur_mode==MODE_DRAG_SELECTION)) {
        selection_old_rect.set(selectionRect);
        // The screen-space form of the change: with r = new_zoom / old_zoom, a screen point p
        // moves to p * r + translation, which equals size / 2 + (p - old offset - size / 2) * r +
        // new offset.
        float translation_x = (width / 2f + (-old_x - width / 2F) * (new_zoom / old_zoom) + new_x);
        float translation_y = (height / 2f + (-old_y - height / 2F) * (new_zoom / old_zoom) + new_y);
        selection_new_rect.set(
                selection_old_rect.left * (new_zoom/old_zoom) + translation_x,
                selection_old_rect.top * (new_zoom/old_zoom) + translation_y,
                selection_old_rect.right * (new_zoom/old_zoom) + translation_x,
                selection_old_rect.bottom * (new_zoom/old_zoom) + translation_y
        );
    }

    if(new_zoom!=0) {
        // create animator
        ValueAnimator updateZoom = ValueAnimator.ofFloat(0, 1);
        updateZoom.setDuration(250);
        // Runs for 250 ms, interpolating x, y and zoom linearly. Every frame reports the zoom and
        // re-renders the full screen, so the zoom label animates along.
        updateZoom.addUpdateListener((ValueAnimator updateZoom1) -> {
                    float animatedValue = (float) updateZoom1.getAnimatedValue();
                    vd.layout.x = old_x + (new_x - old_x) * animatedValue;
                    vd.layout.y = old_y + (new_y - old_y) * animatedValue;
                    vd.layout.zoom = old_zoom + (new_zoom - old_zoom) * animatedValue;
                    if (!selectionRect.isEmpty() && (cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION)) {
                        selectionRect.set(selection_old_rect.left + (selection_new_rect.left - selection_old_rect.left) * animatedValue,
                                selection_old_rect.top + (selection_new_rect.top - selection_old_rect.top) * animatedValue,
                                selection_old_rect.right + (selection_new_rect.right - selection_old_rect.right) * animatedValue,
                                selection_old_rect.bottom + (selection_new_rect.bottom - selection_old_rect.bottom) * animatedValue
                        );
                        // The frame changes size every frame, so its bitmap is rebuilt at the
                        // interpolated size.
                        saveSelectionBitmap();
                    }
                    reportZoomToParent();
                    renderScreen();
                }

        );
        // Embedded objects are repositioned once, when the animation ends, instead of on every
        // frame.
        updateZoom.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // reposition embedded objects
                repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
            }
        });
        // start animation
        updateZoom.start();
    }
}

    // uses offset and zoom from vector data
    private void absolute_to_screen(PenPoint point, PointF out) {
        out.x = vd.layout.zoom * point.x + vd.layout.x;
        out.y = vd.layout.zoom * point.y + vd.layout.y;
    }

    /**
     * These helpers bind the static conversions to the current layout, each axis with its own
     * offset and view size.
     */
    protected float absoluteXtoScreen(float x) {
        return absolute_to_screen(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float absoluteYtoScreen(float y) {
        return absolute_to_screen(y, vd.layout.y, vd.layout.zoom, height);
    }

    protected float screenXToAbsolute(float x) {
        return screen_to_absolute(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float screenYToAbsolute(float y) {
        return screen_to_absolute(y, vd.layout.y, vd.layout.zoom, height);
    }

    /**
     * The first hover event showing a pen button bound to undo triggers undo and consumes the
     * event; holding the button does not repeat it. For an eraser, hover moves the cursor preview.
     * Other tools and other hover actions go to the default handler.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int button = buttonPressed(event);
        if(button!=0 && buttonPressedOnHover==0) {
            buttonPressedOnHover = button;
            // button function 3: undo
            if(checkButtonVsFunction(button, PEN_BUTTON_ACTION_UNDO)) {
                undo();
                return true;
            }
        }

        // Stored on every event, so releasing the button, which gives 0, re-arms the undo.
        buttonPressedOnHover = button;

        if(!penState.isEraser()) {
            return super.onHoverEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                pen_x = event.getX();
                pen_y = event.getY();
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // hide eraser cursor
                pen_x = -1;
                break;
            default:
                return super.onHoverEvent(event);
        }

        invalidate();
        return true;
    }

    /**
     * Button 1 is checked against penButtonFunction1 and button 2 against penButtonFunction2. Any
     * other value, such as 0 or PEN_BUTTON_PRESSED_TIP, matches no function.
     */
    private boolean checkButtonVsFunction(int buttonPressed, int penFunction) {
        if(buttonPressed==PEN_BUTTON_PRESSED_FIRST && penButtonFunction1 == penFunction) {
            return true;
        }

        if(buttonPressed==PEN_BUTTON_PRESSED_SECOND && penButtonFunction2 == penFunction) {
            return true;
        }

        return false;
    }

    /**
     * With a stylus mode active, finger touches pan and zoom or drive auto-selection, while stylus
     * and eraser-end touches draw, erase or edit the selection according to cur_mode, and pen
     * buttons switch to a temporary eraser or selection. Without a stylus mode, canvas dragging
     * goes to the detectors and every editing mode goes through TwoFingerDrag. Embedded objects
     * get the first chance at each event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch while support is undecided records support in the preferences and
        // adapts the toolbar. adaptToolbarForStylus sets touchMode to 2, so this runs only once.
        if(touchMode == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            SPenSupport.confirmStylusSupport(prefs);
            adaptToolbarForStylus();
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }
        if(event.getPointerCount()==0) {
            return false;
        }

        // These locals shadow the eraser cursor fields pen_x and pen_y inside this method.
        float pen_x = event.getX();
        float pen_y = event.getY();
        float pen_pressure = event.getPressure();

        // assume that the finger is always pointerIndex 0

        int action = event.getAction();

        // Subclasses can consume the event for an embedded object before any drawing logic runs.
        if(processDragEmbeddedObject(action, pen_x, pen_y, event)) {
            return true;
        }

        if (SPenSupport.stylusActive(touchMode)) {
            switch (event.getToolType(0)) {
                case MotionEvent.TOOL_TYPE_FINGER:
                    // Auto-select looks only at single-finger events. The mode chosen on down
                    // decides whether the following moves drag the selection or pan the canvas.
                    if(event.getPointerCount() == 1 && autoSelectEnabled) {
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if(!selectionRectEmpty && selectionRect.contains(pen_x, pen_y)) {
                                    cur_mode = MODE_DRAG_SELECTION;
                                } else {
                                    // click outside selection, reset selection and start select new
                                    if(selectedStrokes.size()!=0) {
                                        // The previous selection is committed before a new search,
                                        // so its strokes are back in the layer and can be picked
                                        // up again.
                                        fix_drag_selection();
                                    }

                                    if(debugAutoSelect(pen_x, pen_y)) {
                                        // auto selection
                                        lastSelectionAutomatic = true;
                                        renderScreen();

                                        cur_mode = MODE_DRAG_SELECTION;
                                    } else {
                                        cur_mode = MODE_DRAWING;
                                    }
                                }
                                break;
                        }
                        if(cur_mode == MODE_DRAG_SELECTION) {
                            return processSelectionDrag(action, pen_x, pen_y);
                        }
                    }
                    // Every other finger event pans or zooms the canvas.
                    return processDragCanvas(event);
                case MotionEvent.TOOL_TYPE_ERASER:
                    // -fall-through-
                case MotionEvent.TOOL_TYPE_STYLUS:
                    // Actions are converted through SPenSupport where it reports support, before
                    // the down test below.
                    if (SPenSupport.isSPenSupported(context)) {
                        action = SPenSupport.convertSPenEventAction(action);
                    }

                    if (action == MotionEvent.ACTION_DOWN) {

                        // pen button override
                        int button = buttonPressed(event);

                        // A stylus down ends an automatic selection: it is committed and drawing
                        // resumes.
                        if(lastSelectionAutomatic) {
                            // return to normal state
                            cur_mode = MODE_DRAWING;
                            lastSelectionAutomatic = false;
                            if(selectedStrokes.size()!=0) {
                                fix_drag_selection();
                            }
                        }

                        // The stylus eraser end always switches to the last eraser for this
                        // stroke, marked with PEN_BUTTON_PRESSED_TIP.
                        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                            activateTempEraser(PEN_BUTTON_PRESSED_TIP);
                        } else {
                            if(button!=0) {
                                // buttonPressed returns only BUTTON_PRIMARY, BUTTON_SECONDARY or
                                // 0, so inside this branch the test passes for any pressed button.
                                if(button == MotionEvent.BUTTON_PRIMARY || button == MotionEvent.BUTTON_SECONDARY){
                                    // button function 1: eraser, 2: lasso select
                                    if(checkButtonVsFunction(button, PEN_BUTTON_ACTION_LAST_ERASER)) {
                                        activateTempEraser(button);
                                    } else if (checkButtonVsFunction(button, PEN_BUTTON_ACTION_SELECTION)) {
                                        // use button for lasso select
                                        modeTemporaryChanged = button;
                                        setMode(MODE_SELECTION);
                                    }
                                }
                            } else if(checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_SELECTION)) {
                                // leave the temporary mode when tapping outside the selection
                                if(!selectionRect.contains(pen_x, pen_y)) {
                                    // activatePenState switches to MODE_DRAWING through setMode,
                                    // which commits the selection made with the button.
                                    activatePenState(lastPen);
                                    modeTemporaryChanged = 0;
                                }
                            }
                        }
                    }

                    // if this layer is hidden, also do not allow drawing
                    if(!getActiveLayer().visible) {
                        // The toast appears only on the down event, while every event of the
                        // gesture is consumed.
                        if(event.getAction() ==MotionEvent.ACTION_DOWN) {
                            Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }

                    // Tests the handles and the frame on down before dispatching by mode.
                    switchBetweenSelectionAndDragSelection(action,pen_x, pen_y);
                    if(cur_mode == MODE_DRAWING) {
                        if(penState.isEraser()){
                            return touchEraser(event, pen_x, pen_y, action);
                        } else {
                            return touchPen(event, pen_x, pen_y, pen_pressure, action);
                        }
                    } else if(cur_mode == MODE_SELECTION) {
                        return processSelection(action, pen_x, pen_y);
                    } else if(cur_mode == MODE_DRAG_SELECTION) {
                        return processSelectionDrag(action, pen_x, pen_y);
                    } else if(cur_mode == MODE_TRANSFORM_SELECTION) {
                        return processSelectionTransform(action, pen_x, pen_y);
                    } else if(cur_mode == MODE_ROTATE_SELECTION) {
                        return processSelectionRotate(action, pen_x, pen_y);
                    }
                    break;
                case MotionEvent.TOOL_TYPE_MOUSE:
                    return false;
                case MotionEvent.TOOL_TYPE_UNKNOWN:
                    return false;
            }
            return false;
        } else {

            // stylus not active
            switchBetweenSelectionAndDragSelection(action, pen_x, pen_y);
            // Without a stylus mode, only MODE_DRAG_CANVAS pans with one finger. The editing modes
            // use TwoFingerDrag so that a second finger can still pan.
            if (cur_mode == MODE_DRAG_CANVAS) {
                return processDragCanvas(event);
            } else if (cur_mode == MODE_DRAWING || cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION ||
                        cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                twoFingerDrag.onTouchEvent(event);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Grows a selection from a square around the tap. Each active-layer stroke with a segment
     * crossing the square is added to selectedStrokes, with the callback returning true for it,
     * and the square widens to that stroke's bounds plus the margin. Passes repeat until one takes
     * nothing, so chains of touching strokes are picked up.
     */
    private boolean debugAutoSelect(float x, float y) {
        // use view coordinates to snap to

        // 5mm seems a good value
        float select_rect_radius_view_coord = (float) Utils.convertMmToPixel(context, 5)*vd.layout.zoom;
        // The view radius is 5 mm in pixels times the zoom, and screenToAbsolute divides by the
        // zoom again, so in sketch units the half-side is always the pixel count of 5 mm, about
        // 31.5 at 160 dpi. The widening margin below works out the same.
        float select_rect_radius_ac_coord = select_rect_radius_view_coord;
        RectF view_select_rect = new RectF(
                x-select_rect_radius_view_coord,
                y-select_rect_radius_view_coord,
                x+select_rect_radius_view_coord,
                y+select_rect_radius_view_coord);

        RectF auto_select_rect = screenToAbsolute(view_select_rect);

        Layer layer = getActiveLayer();

        // An AtomicBoolean is used only because the lambda cannot assign a captured local
        // variable.
        AtomicBoolean one_more_time = new AtomicBoolean();

        // collect all segments and lines crossing this rect
        // after each line, iterate over the updated rect to include connected lines

        do {
            one_more_time.set(false);
            layer.browseStrokesWithRemoval(sketchObject -> {
                // Each segment runs from point ref_i = i - 1 to point i.
                for (int i = 1; i < sketchObject.pointsCount(); i++) {
                    int ref_i=i-1;
                    if(Utils.segmentCrossesRect(
                            auto_select_rect,
                            sketchObject.getPointX(ref_i),
                            sketchObject.getPointY(ref_i),
                            sketchObject.getPointX(i),
                            sketchObject.getPointY(i)
                    )) {
                        // add this to our selection
                        RectF stroke_rect = sketchObject.getRect();
                        auto_select_rect.set(
                                min(auto_select_rect.left,stroke_rect.left-select_rect_radius_ac_coord/vd.layout.zoom),
                                min(auto_select_rect.top,stroke_rect.top-select_rect_radius_ac_coord/vd.layout.zoom),
                                max(auto_select_rect.right,stroke_rect.right+select_rect_radius_ac_coord/vd.layout.zoom),
                                max(auto_select_rect.bottom,stroke_rect.bottom+select_rect_radius_ac_coord/vd.layout.zoom)
                        );

                        selectedStrokes.add(sketchObject);

                        one_more_time.set(true);

                        return true;
                    }
                }
                return false;
            });
        } while(one_more_time.get());

        if(selectedStrokes.size()==0) {
            // not found
            selectionRectEmpty = true;
            return false;
        }

        // The frame is the final grown square, not the tight bounds of the strokes.
        selectionRect.set(absoluteToScreen(auto_select_rect));

        // create internal bitmap of selection rect and paint onto
        saveSelectionBitmap();

        feedbackSelectionButtons();

        // we have at least one element
        selectionRectEmpty = false;

        return true;
    }

    /**
     * Remembers the mode and the triggering button, so touchEraser can end the temporary eraser on
     * lift.
     */
    private void activateTempEraser(int button) {
        // only if an eraser is known
        if(lastEraser!=null) {
            modeBeforeTempEraser = cur_mode;
            modeTemporaryChanged = button;

            // switch to the last used eraser
            activatePenState(lastEraser);
        }
    }

    /**
     * If the eraser started from drawing, the last pen is restored. Otherwise only the earlier
     * mode returns, and the eraser stays the active tool.
     */
    private void deactivateTempEraser() {
        if(modeBeforeTempEraser == MODE_DRAWING) {
            activatePenState(lastPen);
        } else {
            cur_mode = modeBeforeTempEraser;
        }
        // set to non-eraser
        modeTemporaryChanged = 0;
    }

    /**
     * Reduces the button state to 0, BUTTON_PRIMARY or BUTTON_SECONDARY, checked in this order:
     * the stylus primary and the secondary button both count as PRIMARY, and the tertiary button
     * counts as SECONDARY.
     */
    private int buttonPressed(MotionEvent event) {
        if((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) {
            return MotionEvent.BUTTON_PRIMARY;
        }

        if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) >0) {
            return MotionEvent.BUTTON_PRIMARY;
        }

        if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) >0) {
            return MotionEvent.BUTTON_SECONDARY;
        }

        return 0;
    }

    /**
     * enter selection manipulation when tapping into the selection drag rect
     * make sure that the manipulator is not shown while drawing a new selection
     *
     * @param action action ID
     * @param pen_x tab x
     * @param pen_y tab y
     */
    private void switchBetweenSelectionAndDragSelection(int action, float pen_x, float pen_y) {
        // Priority on down: scale handle, rotate handle, frame interior. The handle squares stick
        // out past the frame, so they are tested first. A down outside all of them goes back to
        // MODE_SELECTION to start a new rectangle.
        if(action == MotionEvent.ACTION_DOWN) {
            if(cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION ||
                    cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(pen_x, pen_y) && displaySelectionManipulators()) {
                    cur_mode = MODE_TRANSFORM_SELECTION;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(pen_x, pen_y) && displaySelectionManipulators()) {
                    cur_mode = MODE_ROTATE_SELECTION;
                } else if (!selectionRectEmpty && selectionRect.contains(pen_x, pen_y)) {
                    cur_mode = MODE_DRAG_SELECTION;
                } else {
                    // touch was outside of selection
                    if (cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                        cur_mode = MODE_SELECTION;
                    }
                    // else: continue drawing a selection
                }
            }
        }
    }

    public void adaptToolbarForStylus() {
        touchMode = 2;
        if (toolbar2 != null) {
            toolbar2.adaptForStylus(2.0F);
        }
    }

    /**
     * Square of side 2 * selManupSize centred on the frame's top-left corner, the rotate handle.
     * The right handle sits on the top-right corner and scales.
     */
    private RectF getSelectionManipLeftRect() {
        return new RectF(
                selectionRect.left-selManupSize,
                selectionRect.top-selManupSize,
                selectionRect.left+selManupSize,
                selectionRect.top+selManupSize);
    }

    private RectF getSelectionManipRightRect() {
        return new RectF(
                selectionRect.right-selManupSize,
                selectionRect.top-selManupSize,
                selectionRect.right+selManupSize,
                selectionRect.top+selManupSize);
    }

    /**
     * Starts the stretched-bitmap preview on the first or an added pointer. On any pointer up or
     * cancel, it drops the preview and re-renders at the final layout. The detectors do the actual
     * panning and zooming.
     */
    private boolean processDragCanvas(MotionEvent event) {
        if(lockCanvas) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                if(dragCanvasRect==null){
                    dragCanvasRect=new RectF(0,0,width,height);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting one of two fingers also ends the preview; the next pointer down starts a
                // new one from the fresh render.
                dragCanvasRect =null;
                renderScreen();
                break;
        }
        mPanDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Moves the selection by the difference from the previous touch point. On down it opens an
     * undo record of the frame and strokes; on up it closes the record and returns to
     * MODE_SELECTION. Other actions return false.
     */
    private boolean processSelectionDrag(int action, float pen_x, float pen_y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // remember our initial position
                selectionDragStartPoint.set(selectionRect.left, selectionRect.top);
                // and to compare with

                lastDragSelection.set(pen_x, pen_y);
                startDragSelection.set(lastDragSelection);

                undoManager.transformSelectionCreate(
                        screenToAbsolute(selectionRect),
                        selectedStrokes);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // snap the selection drag onto the grid when zoomed out
                if(snapSelectionToGrid) {
                    // Snapping uses the total shift from the drag start, truncated toward zero to
                    // whole grid steps, so small moves leave the selection in place. With a 10 px
                    // step, 27 px becomes 20 px and -27 px becomes -20 px.
                    if (vd.layout.grid2 > 1 && vd.layout.zoom < 0.5f) {
                        float gridStep = getGridStep(vd.layout.zoom, vd.layout.grid2, context);
                        float selectionShiftX = pen_x - startDragSelection.x;
                        float selectionShiftY = pen_y - startDragSelection.y;

                        // round
                        selectionShiftX = gridStep * (int) (selectionShiftX / gridStep);
                        selectionShiftY = gridStep * (int) (selectionShiftY / gridStep);

                        pen_x = startDragSelection.x + selectionShiftX;
                        pen_y = startDragSelection.y + selectionShiftY;
                    }
                }

                // move selection
                shiftSelection(pen_x-lastDragSelection.x, pen_y-lastDragSelection.y);

                if(action == MotionEvent.ACTION_UP) {
                    // ensure that we support undo
                    undoManager.transformSelectionPostProcessing(
                            screenToAbsolute(selectionRect),
                            selectedStrokes);
                }

                // remember our last position in order to have a relative position
                lastDragSelection.set(pen_x, pen_y);

                if( action == MotionEvent.ACTION_UP ){
                    cur_mode = MODE_SELECTION;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Down commits any earlier selection and starts a rectangle. Moves span it between the start
     * and the current point. Up takes the strokes, records the selection for undo and, if the
     * toolbar's continuous recolouring is on, recolours them at once.
     */
    private boolean processSelection(int action, float pen_x, float pen_y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fix_drag_selection();
                // Set on down, so the frame is drawn as soon as it has a size.
                selectionRectEmpty = false;
                selectionStartPoint.x = pen_x;
                selectionStartPoint.y = pen_y;
                selectionEndPoint.x = pen_x;
                selectionEndPoint.y = pen_y;
                break;
            case MotionEvent.ACTION_UP:
                // In soft mode, the frame grows to cover the crossing strokes before it is
                // recorded.
                init_drag_selection(selectionHardMode);

                undoManager.addUndoSelect(getActiveLayer(),
                        screenToAbsolute(selectionRect),
                        selectedStrokes);

                if (toolbar2 != null) {
                    if (toolbar2.wfChangePenContinuousRecoloringActive()) {
                        toolbar2.wfChangePenOfSelection();
                    }
                }

                renderScreen();
                // A selection counts as a change, so the next save() reports it.
                sketchChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndPoint.x = pen_x;
                selectionEndPoint.y = pen_y;

                // Normalised, so dragging up or to the left still gives a valid rect.
                selectionRect.set(
                        min(selectionStartPoint.x, selectionEndPoint.x),
                        min(selectionStartPoint.y, selectionEndPoint.y),
                        max(selectionStartPoint.x, selectionEndPoint.x),
                        max(selectionStartPoint.y, selectionEndPoint.y)
                );

                invalidate();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Down and move set the target rect from the touch point, which becomes its top-right corner.
     * On up, the strokes get the matching scale in sketch space, the frame becomes the normalised
     * target, and the bitmap is redrawn.
     */
    private boolean processSelectionTransform(int type, float newRight, float newTop) {
        switch (type) {
            case MotionEvent.ACTION_DOWN:
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
                selectionTransformedRect.set(selectionRect.left, newTop, newRight, selectionRect.bottom);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                selectionTransformedRect.set(selectionRect.left, newTop, newRight, selectionRect.bottom);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The source is the frame from before the gesture, so selectionRect may be
                // replaced only after this matrix is built.
                Matrix preTransformMatrix = getTransformMatrix(true, selectionRect, selectionTransformedRect);

                transformSelectedStrokes(preTransformMatrix);

                selectionRect.set(getRightRect(selectionTransformedRect));

                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                saveSelectionBitmap();

                this.cur_mode = MODE_SELECTION; // release
                renderScreen();
                return true;
            default:
                return false;
        }
    }

    /**
     * On up, the strokes rotate about the frame centre in sketch space, and the frame becomes the
     * bounding box of the rotated frame; for example, a 100 x 100 frame turned 45 degrees becomes
     * about 141 x 141.
     */
    private boolean processSelectionRotate(int type, float newX, float newY) {
        switch (type) {
            case MotionEvent.ACTION_DOWN:
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect),
                        selectedStrokes);
                selectionRotateAngleStart = Math.atan2(newY - selectionRect.centerY(), newX - selectionRect.centerX());
                selectionRotateAngleCur = selectionRotateAngleStart;
                return true;
            case MotionEvent.ACTION_MOVE:
                selectionRotateAngleCur = Math.atan2(newY - selectionRect.centerY(), newX - selectionRect.centerX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                RectF selectionRectPrev = new RectF(selectionRect);

                Matrix preTransformMatrix = getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);

                transformSelectedStrokes(preTransformMatrix);
                Matrix m = new Matrix();
                double angleRadians = selectionRotateAngleCur - selectionRotateAngleStart;
                m.postRotate((float) Math.toDegrees(angleRadians), selectionRect.centerX(), selectionRect.centerY());
                m.mapRect(selectionRect);

                // The bitmap is rebuilt from the rotated strokes at the new frame size before the
                // undo record closes.
                saveSelectionBitmap();

                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                this.cur_mode = MODE_SELECTION; // release
                renderScreen();
                return true;
            default:
                return false;
        }
    }

    // region Public interface

    public void setModeHard(int mode) {
        // Unlike setMode, this does not commit a selection, and it notifies the selection listener
        // when it enters MODE_SELECTION.
        if (this.cur_mode == mode)
            return;

        this.cur_mode = mode;

        if (this.cur_mode == MODE_SELECTION && selectionSwitchListener!=null)
            selectionSwitchListener.select();
    }

    /**
     * Leaving MODE_SELECTION or MODE_DRAG_SELECTION first commits the selected strokes to the
     * layer. Leaving other modes switches directly.
     */
    public void setMode(int mode) {
        if (mode == this.cur_mode)
            return;

        if (this.cur_mode == MODE_DRAG_SELECTION || this.cur_mode == MODE_SELECTION) {
            fix_drag_selection();
            invalidate();
        }

        this.cur_mode = mode;
    }

    public void setSelectionHardMode(boolean selection_hard_mode) {
        selectionHardMode = selection_hard_mode;
    }

    // endregion

    private boolean touchEraser(MotionEvent event, float x, float y, int act) {
        // Down fills strokesCache with the strokes on screen and opens an undo record of the
        // active layer. Moves erase at every batched and current point and, in soft mode, paint
        // the trail into screen_bm. Up closes the record, re-renders and ends a temporary eraser.
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                EXPERIMENTALbuildStrokesCache();

                // dirtyRect grows over every point handled in an event, is invalidated once per
                // move event, and then starts again from the current point.
                Utils.expandDirtyRect(x, y, 1f, true, dirtyRect, penState.size, vd.layout.zoom);

                undoManager.transformStrokesCreate(activeLayer);

                drawEraser(x, y, true);

                break;
            case MotionEvent.ACTION_MOVE:
                pen_x = x;
                pen_y = y;

                // Batched samples are erased in order, so a fast movement leaves no gaps between
                // events.
                final int hn = event.getHistorySize();

                for (int h = 0; h < hn; h++) {
                    final float hx = event.getHistoricalX(h);
                    final float hy = event.getHistoricalY(h);
                    Utils.expandDirtyRect(hx, hy, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                    eraseAt(hx, hy);
                    drawEraser(hx, hy, false);
                }

                Utils.expandDirtyRect(pen_x, pen_y, 1f, false, dirtyRect, penState.size, vd.layout.zoom);
                eraseAt(pen_x, pen_y);
                drawEraser(pen_x, pen_y, false);
                invalidate(dirtyRect);
                Utils.expandDirtyRect(pen_x, pen_y, 1f, true, dirtyRect, penState.size, vd.layout.zoom);
                break;
            case MotionEvent.ACTION_UP:
                pen_x = -1;

                undoManager.transformStrokesPostProcessing(activeLayer);

                renderScreen();

                sketchChanged = true;


                // Ends a temporary eraser started by a button bound to the eraser, or by the
                // stylus eraser end.
                if (checkButtonVsFunction(this.modeTemporaryChanged, PEN_BUTTON_ACTION_LAST_ERASER)
                        || event.getToolType(0)==MotionEvent.TOOL_TYPE_ERASER
                ) {

                    deactivateTempEraser();
                }
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Finger input without speed variation uses pressure 1. With speed variation, pressure is 1 /
     * smoothed speed, capped at 1, starting from speed 5 (pressure 0.2) on down. Stylus input
     * keeps the reported pressure.
     */
    private boolean touchPen(MotionEvent event, float x, float y, float pressure, int act) {
        // finger input: width follows the drawing speed
        if (!SPenSupport.stylusActive(touchMode)) {
            if (vary_pen_size_finger) {

                final int hn = event.getHistorySize();

                if (act == MotionEvent.ACTION_DOWN) {
                    last_draw_t = System.currentTimeMillis();
                    double velocity = 5;
                    pressure = (float) Math.min(1 / velocity, 1);
                    lastVelocity = velocity;
                } else {
                    long cur_time = System.currentTimeMillis();
                    // The elapsed time is split over the batched samples plus the current one, and
                    // the distance is measured from the last recorded point. For example, 20 px in
                    // 10 ms with no batched samples is speed 2; smoothing gives 0.1 * 2 + 0.9 * 5
                    // = 4.7, so pressure is about 0.21.
                    float elapsed = cur_time - last_draw_t;
                    elapsed /= (hn + 1);
                    last_draw_t = cur_time;

                    double visual_dist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                    // A zero elapsed time uses the raw distance as the speed.
                    double velocity = elapsed != 0 ? visual_dist / elapsed : visual_dist;

                    velocity = velocity * 0.1 + 0.9 * lastVelocity;

                    pressure = (float) Math.min(1 / velocity, 1);

                    lastVelocity = velocity;
                }
            } else
                pressure = 1;
        }

        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // record_line's phase values match the MotionEvent actions: DOWN (0) starts a
                // stroke, UP (1) finishes it, and MOVE (2) appends.
                record_line(x, y, pressure, act, false);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                final int hn = event.getHistorySize();

                for (int h = 0; h < hn; h++) {
                    final float hx = event.getHistoricalX(h);
                    final float hy = event.getHistoricalY(h);
                    // Batched pressures are used only in stylus mode; finger input reuses the
                    // computed value.
                    float pr = ((SPenSupport.stylusActive(touchMode)) ? event.getHistoricalPressure(h) : pressure);
                    record_line(hx, hy, pr, MotionEvent.ACTION_MOVE, false);
                }
                // Only the final point of each event rebuilds the live preview path.
                record_line(x, y, pressure, act, true);
                if (act == MotionEvent.ACTION_UP) {
                    renderScreen();
                } else {
                    invalidate();
                }
                sketchChanged = true;

                break;
            case MotionEvent.ACTION_CANCEL:
                // a cancelled stroke is dropped, and its live path with it
                curStrokePath = null;
                return false;
            default:
                return false;
        }
        return true;
    }

    /**
     * Tests each pair of neighbouring points of every cached pen and marker stroke against the
     * eraser square in sketch space, then drops strokes left empty from the layer and from the
     * cache. Hard mode clears a touched stroke; soft mode cuts out the touched part, possibly
     * splitting the stroke.
     */
    private void eraseAt(float hx, float hy) {
        float eraser_width = RenderUtils.pressureToWidth(1f, penState.size, vd.layout.zoom);
        float eraser_r = eraser_width / 2f;
        // The square's side is the eraser width at pressure 1 for the current zoom, in screen
        // pixels, converted to sketch units.
        RectF eraserRect = screenToAbsolute(new RectF(hx - eraser_r, hy - eraser_r, hx + eraser_r, hy + eraser_r));

        // Scratch points reused for every crossing result, to avoid allocating per segment.
        PointF p1cross = new PointF();
        PointF p2cross = new PointF();

        Layer activeLayer = getActiveLayer();

        for (int istroke = 0; istroke < strokesCache.size(); istroke++) {
            PathSketchObject stroke = strokesCache.get(istroke);
            if (stroke instanceof PenStroke) {
                final PenStroke penStroke = (PenStroke) stroke;

                penStroke.iteratePointPairs((p1, p2, i) -> {
                    if (!penState.softMode) {
                        eraseStrokeHard(eraserRect, p1cross, p2cross, penStroke, p1.x, p1.y, p2.x, p2.y);
                    } else {
                        eraseStrokeSoft(eraserRect, p1cross, p2cross, activeLayer, penStroke, i, p1, p2);
                    }
                });
            } else if (stroke instanceof MarkerStroke) {
                final MarkerStroke markerStroke = (MarkerStroke) stroke;
                markerStroke.iteratePointPairs((p1, p2, i) -> {
                        if (!penState.softMode) {
                            eraseStrokeHard(eraserRect, p1cross, p2cross, markerStroke, p1.x, p1.y, p2.x, p2.y);
                        } else {
                            eraseStrokeSoft(eraserRect, p1cross, p2cross, activeLayer, markerStroke, i, p1, p2);
                        }
                    }
                );
            }
        }

        activeLayer.removeEmptyStrokes();

        for (int source_stroke = 0; source_stroke < strokesCache.size(); source_stroke++) {
            if (strokesCache.get(source_stroke).isEmpty()) {
                // The index steps back after a removal, so the element that moved into this slot
                // is not skipped.
                strokesCache.remove(source_stroke);
                --source_stroke;
            }
        }
    }

    /**
     * Hard mode removes the whole stroke when any of its segments touches the eraser. Only the
     * stroke's previous screen area is redrawn, queued on the UI thread.
     */
    private void eraseStrokeHard(RectF eraserRect, PointF p1cross, PointF p2cross, PathSketchObject stroke, float x1, float y1, float x2, float y2) {
        // Result 1 means the segment misses the eraser; any other result clears the whole stroke.
        int result = Utils.segmentCrossesRectEraser(eraserRect, x1, y1, x2, y2, p1cross, p2cross);
        if (result == 1) {
            return;
        }

        // The screen bounds are taken before clear() empties the stroke, and that area is redrawn
        // later on the UI thread.
        Rect activeRect = absoluteToScreen2(stroke.getRect());
        stroke.clear();
        renderAsync(activeRect);
    }

    /**
     * Segment i joins p1, point i - 1, and p2, point i, as the i == 1 and last-index cases show.
     * p1cross is where the segment enters the eraser and p2cross where it leaves. At an end of the
     * stroke, the touched point is moved to the crossing point. Otherwise, a new stroke seeded
     * with the crossing point is handed to movePoints with the index where the split happens.
     */
    private void eraseStrokeSoft(RectF eraserRect, PointF p1cross, PointF p2cross, Layer activeLayer, PathSketchObject stroke, int i, Coordinate p1, Coordinate p2) {
        int result = Utils.segmentCrossesRectEraser(eraserRect, p1.x, p1.y, p2.x, p2.y, p1cross, p2cross);
        if (result == 1) {   // none
            return;
        } else if (result == 2) {   // full
            stroke.movePoints(PathSketchObject.createEmpty(stroke),
                    i,
                    activeLayer, strokesCache);
        } else if (result == 3) {   // start
            // At the first segment, the stroke just starts later, at the exit point, and no split
            // is needed.
            if (i == 1) {
                p1.setCoords(p2cross);
            } else {
                PathSketchObject newStroke = PathSketchObject.createEmpty(stroke);
                newStroke.addPoint(Coordinate.copy(p2cross, p1));

                stroke.movePoints(newStroke, i, activeLayer, strokesCache);
            }

        } else if (result == 4) {   // end
            if (i == stroke.pointsCount() - 1) {
                p2.setCoords(p1cross);
            } else {
                PathSketchObject newStroke = PathSketchObject.createEmpty(stroke);
                newStroke.addPoint(Coordinate.copy(p2));
                p2.setCoords(p1cross);
                stroke.movePoints(newStroke, i + 1, activeLayer, strokesCache);
            }
        } else if (result == 5) {   // mid
            stroke.addPoint(i, Coordinate.copy(p1cross, p1));

            PathSketchObject rightStroke = PathSketchObject.createEmpty(stroke);
            rightStroke.addPoint(Coordinate.copy(p2cross, p2));
            stroke.movePoints(rightStroke, i + 1, activeLayer, strokesCache);
        }

        stroke.resetCalcStatus();

    }

    /**
     * Fills selectedStrokes from the active layer for selectionRect, then renders the selection
     * bitmap and enables the cut button.
     */
    private void init_drag_selection(boolean startSelection) {

        extractStrokesFromRect(selectionRect, startSelection, selectedStrokes);

        saveSelectionBitmap();

        feedbackSelectionButtons();
    }

    /**
     * Takes matching strokes out of the active layer into destStrokes. With startSelection, a
     * stroke needs at least one point and all its points inside the rect. Otherwise, any segment
     * crossing the rect is enough, so single-point strokes are never taken. rect is in screen
     * coordinates and may be changed in place.
     */
    private void extractStrokesFromRect(RectF rect, final boolean startSelection, List<PathSketchObject> destStrokes) {
        destStrokes.clear();

        RectF rectAbsolute = screenToAbsolute(rect);

        getActiveLayer().browseStrokesWithRemoval(stroke -> {
            if (startSelection)
            {
                // evaluate inclusion
                for (int ipoint = 0; ipoint < stroke.pointsCount(); ipoint++) {
                    boolean inside = rectAbsolute.contains(stroke.getPointX(ipoint), stroke.getPointY(ipoint));
                    if (!inside)
                        return false;
                }

                if (stroke.pointsCount() > 0) {
                    destStrokes.add(stroke);
                    return true;
                }
            }
            else {
                // evaluate intersection
                for (int ipoint = 0; ipoint < stroke.pointsCount() - 1; ipoint++) {
                    float x1 = stroke.getPointX(ipoint);
                    float y1 = stroke.getPointY(ipoint);
                    float x2 = stroke.getPointX(ipoint + 1);
                    float y2 = stroke.getPointY(ipoint + 1);
                    if (Utils.segmentCrossesRect(rectAbsolute, x1, y1, x2, y2)) {
                        destStrokes.add(stroke);
                        return true;
                    }
                }
            }

            return false;
        });

        if (destStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else {
            // The frame only widens: each edge moves out only if a taken stroke reaches past it.
            if (!startSelection) {
                // resize
                RectF extractedRect = new RectF(
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY,
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY);
                for (PathSketchObject stroke : destStrokes) {
                    stroke.getRect(extractedRect);
                }
                RectF extractedRectScreen = absoluteToScreen(extractedRect);

                if (rect.left > extractedRectScreen.left)
                    rect.left = extractedRectScreen.left;
                if (rect.right < extractedRectScreen.right)
                    rect.right = extractedRectScreen.right;
                if (rect.top > extractedRectScreen.top)
                    rect.top = extractedRectScreen.top;
                if (rect.bottom < extractedRectScreen.bottom)
                    rect.bottom = extractedRectScreen.bottom;
            }
        }
    }

    // region Save selection bitmap

    public void saveSelectionBitmap() {
        // Renders at the current layout into a bitmap the size of the frame.
        saveSelectionBitmap(selectionRect, vd.layout.x, vd.layout.y, vd.layout.zoom, width, height);
    }

    /**
     * A frame under one pixel in either direction keeps the previous bitmap. The canvas is shifted
     * by the frame's top-left so the strokes land inside it. Allocation and drawing failures are
     * reported as toasts instead of being thrown.
     */
    private void saveSelectionBitmap(
            RectF bmRect,
            float layoutX, float layoutY,
            float zoom,
            int width, int height) {
        if (((int) (bmRect.right - bmRect.left)) <= 0 || ((int) (bmRect.bottom - bmRect.top)) <= 0)
            return;
        try {
            selection_bm = Bitmap.createBitmap(
                    (int) (bmRect.right - bmRect.left),
                    (int) (bmRect.bottom - bmRect.top),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(selection_bm);
            drawSelectedStrokes(canvas, true,
                    -bmRect.left,
                    -bmRect.top,
                    layoutX, layoutY,
                    zoom,
                    width, height);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Selection is too large? Other: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets each stroke's calculation state, then has RenderUtils draw them with the visible
     * sketch rect from screenRect2Render, the view size and the shift.
     */
    private void drawSelectedStrokes(Canvas canvas, boolean clear, float shiftX, float shiftY, float layoutX, float layoutY, float zoom, int w, int h) {
        for (PathSketchObject stroke : this.selectedStrokes) {
            stroke.resetCalcStatus();
        }
        RenderUtils.drawSelectedStrokes2(canvas, this.selectedStrokes, screenRect2Render(), new PointF(w, h),
                new PointF(shiftX, shiftY), clear);

    }

    // endregion

    private void transformSelectedStrokes(Matrix matrix) {

        // The matrix works in sketch coordinates; the callers update the frame and the bitmap.
        for (PathSketchObject stroke : selectedStrokes) {
            stroke.transform(matrix);
        }
    }

    // region Undo/redo

    public void clearSelection() {
        // The undo record is made first, with the frame in sketch coordinates. finalizeDeselection
        // then empties selectedStrokes without moving the strokes back into the layer, so they
        // leave the sketch.
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        finalizeDeselection();
        invalidate();
    }

    /**
     * Undo and redo can change any layer, so the whole screen is re-rendered.
     */
    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

    // endregion

    // region Clipboard

    public void cut() {
        // Asks before overwriting a non-empty clipboard; answering No leaves both the selection
        // and the clipboard as they were.
        if (Utils.clipboardStrokes.size() > 0) {

            new AlertDialog.Builder(context).setTitle("Warning!")
                    .setMessage("Clipboard is not empty, " +
                            "\nwould you like to overwrite " +
                            "\ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        cut(true);
                    }).setNegativeButton("No", null).create().show();

        } else {
            cut(true);
        }
    }

    /**
     * Moves the selected strokes into the static clipboard, together with the frame in sketch
     * coordinates that paste uses to place them. The selection then ends up empty and the paste
     * button is enabled.
     */
    private void cut(boolean undoAware) {
        if (selectedStrokes.size() > 0) {
            if (undoAware)
                undoManager.addUndoCut(screenToAbsolute(selectionRect), selectedStrokes);
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);
            feedbackPasteButton(true);
            renderScreen();
        }
    }

    public void feedbackPasteButton(boolean has_items) {
        if (pasteCallback != null) {
            if (has_items)
                pasteCallback.positive();
            else
                pasteCallback.negative();
        }
    }

    public void paste() {
        paste(true, true);
    }

    public void pasteInPlace() {
        paste(true, false);
    }

    /**
     * Commits the current selection, then moves the clipboard strokes into a new selection at
     * their saved frame, optionally centred on screen. The saved frame is emptied and the paste
     * button disabled, because the strokes now belong to the selection.
     */
    private void paste(boolean undoAware, boolean moveToCenter) {
        if (Utils.clipboardStrokes.size() > 0) {

            fix_drag_selection();

            PathSketchObject.moveStrokes(Utils.clipboardStrokes, this.selectedStrokes);

            restoreSelectionRect(Utils.clipboardSelectionRect);

            // Emptied after use, so the frame is not reused for another paste.
            Utils.clipboardSelectionRect.setEmpty();

            if (moveToCenter)
                moveSelectionToTheCenter();

            // -------------------- Undo/redo --------------------
            if (undoAware)
                undoManager.addUndoPaste(screenToAbsolute(selectionRect), selectedStrokes);

            // --------------------------------------------------
            saveSelectionBitmap();
            feedbackSelectionButtons();
            feedbackPasteButton(false);

            // -------------------- Transition --------------------
            setModeHard(MODE_SELECTION);
            // --------------------------------------------------
            renderScreen();
        }
    }

    /**
     * Converts the saved sketch-space frame to the current view and turns the frame display on.
     */
    private void restoreSelectionRect(RectF selectionRectAbsolute) {
        selectionRect = absoluteToScreen(selectionRectAbsolute);
        selectionRectEmpty = false;
    }

    /**
     * Offset from the frame centre to the view centre, truncated to whole grid steps when snapping
     * applies; for example, 47 px with a 20 px step becomes 40 px.
     */
    private void moveSelectionToTheCenter() {

        float deltaX = width / 2f - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2f);
        float deltaY = height / 2f - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2f);

        if (snapSelectionToGrid && vd.layout.grid2 > 1 && vd.layout.zoom < 0.5f) {
            float gridStepScreen = getGridStep(vd.layout.zoom, vd.layout.grid2, context);

            deltaX /= gridStepScreen;
            deltaX = (int) deltaX;
            deltaX *= gridStepScreen;

            deltaY /= gridStepScreen;
            deltaY = (int) deltaY;
            deltaY *= gridStepScreen;
        }
        shiftSelection(deltaX, deltaY);
    }

    // endregion

    private void feedbackSelectionButtons() {

        // Only enables the cut button; finalizeDeselection disables it.
        if (selectedStrokes.size() > 0) {
            if (cutCallback != null) {
                cutCallback.positive();
            }
        }
    }

    // region Rendering

    private void renderScreen() {
        // Full redraw of screen_bm with background, then invalidation so that onDraw copies it.
        renderV2(screen_canvas, true, null);

        print_debug_info();

        invalidate();
    }

    /**
     * Redraws only rectScreen of screen_bm, going through bitmap2, and uses postInvalidate, which
     * may be called from any thread.
     */
    private void renderPartScreen(Rect rectScreen) {
        renderV2(screen_canvas, true, rectScreen);
        postInvalidate(rectScreen.left, rectScreen.top, rectScreen.right, rectScreen.bottom);
    }

    private void renderAsync(Rect rectScreen) {
        // Each call is queued on the UI thread, after the erasing that changes the strokes, so the
        // render never reads a layer while it is being changed.
        post(() -> renderPartScreen(rectScreen));
    }

    // endregion

    void shiftSelection(float dx, float dy) {

        // dx and dy are screen pixels, and the strokes move by the same distance divided by the
        // zoom; for example, 30 px at zoom 2 is 15 sketch units.
        selectionRect.offset(dx, dy);

        float ddx = dx / vd.layout.zoom;
        float ddy = dy / vd.layout.zoom;

        for (PathSketchObject stroke : this.selectedStrokes) {
            stroke.shiftPoints(ddx, ddy);
        }
    }

    // regular finalization when selection is not empty
    public void fix_drag_selection() {

        // Acts only when the frame is non-empty: it records the deselection for undo, then moves
        // the strokes into the active layer and clears the selection state. Without an active
        // layer, the strokes stay selected and only a render follows.
        if (!selectionRect.isEmpty()) {

            Layer activeLayer = getActiveLayer();
            if (activeLayer != null) {
                undoManager.deselectAdd(activeLayer, screenToAbsolute(selectionRect), selectedStrokes);

                for (PathSketchObject stroke : selectedStrokes) {
                    stroke.resetCalcStatus();
                }

                // The raw List cast lets the PathSketchObject list take the layer's objects list
                // as its destination.
                extractSelection(selectedStrokes, (List) activeLayer.objects, true);
            }
            renderScreen();
        }
    }

    /**
     * Moves or copies the strokes according to useMove, then clears the selection state in both
     * cases.
     */
    private void extractSelection(List<PathSketchObject> source, List<PathSketchObject> dest, boolean useMove) {
        if (useMove)
            PathSketchObject.moveStrokes(source, dest);
        else
            PathSketchObject.copyStrokes(source, dest);

        finalizeDeselection();
    }

    /**
     * Drops the selection state without touching the layers: it disables cut, recycles the bitmap,
     * and empties the stroke list and the frame.
     */
    public void finalizeDeselection() {

        if (cutCallback != null)
            cutCallback.negative();

        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }

        this.selectedStrokes.clear();
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    public List<PathSketchObject> getStrokesSelected() {
        List<PathSketchObject> ret = new ArrayList<>();
        PathSketchObject.copyStrokes(this.selectedStrokes, ret);

        return ret;
    }

    /**
     * rect is in screen coordinates, and it may be widened in place when fullyInside is false. The
     * matching strokes are taken out of the active layer, copied back into it with copyStrokes,
     * and the taken list is returned.
     */
    public List<PathSketchObject> getStrokesByRect(RectF selectionRect, boolean fullyInside) {
        List<PathSketchObject> ret = new ArrayList<>();

        extractStrokesFromRect(selectionRect, fullyInside, ret);

        Layer activeLayer = getActiveLayer();

        PathSketchObject.copyStrokes(ret, (List) activeLayer.objects);

        return ret;
    }

    /**
     * Copies the strokes in as a selection framed by their bounds, then commits them at once to
     * the active layer with an undo record. A null list is ignored.
     */
    public void addStrokes(List<PathSketchObject> strokes) {

        if (strokes != null) {
            PathSketchObject.copyStrokes(strokes, this.selectedStrokes);

            this.selectionRect = absoluteToScreen(Layer.getRect(selectedStrokes, null));

            fix_drag_selection();
        }
    }

    public void repaint() {
        renderScreen();
    }

    public void clear(String drawingName) {
        clear(drawingName, null);
    }

    public void clear(String drawingName, SimpleCallback cb) {
        clear();
        // An empty name keeps the current drawing name.
        if (!drawingName.equals("")) {
            vd.drawingName = drawingName;
            DEBUGtoast("New " + vd.drawingName);
        }
        if (cb != null)
            cb.action();

        reportZoomToParent();
        renderScreen();
    }

    public void clear() {
        // Resets to an empty sketch: drops the selection and the undo history, resets vd, applies
        // the default grid pattern and background, and makes the first layer active.
        finalizeDeselection();
        this.undoManager.clear();
        vd.reset();

        setDefaultBackgroundPattern();

        lastCounter = 0;

        initBackgroundColor();

        activeLayer = vd.firstLayer();

        updateLayerList();
    }

    public void giveANewName(String drawingName) {
        vd.drawingName = drawingName;
    }

    /**
     * Renders the current view without the grid into a view-sized bitmap, saves it as a PNG named
     * by the date in the public Pictures folder, and offers to open it. From API 24, the open
     * intent uses a FileProvider URI.
     */
    public void savePNG() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + Utils.getReverseDate() + ".png";
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap);
        renderV2(canvas1, false, null);
        // the background goes under the strokes, as renderV2 clears the canvas first
        canvas1.drawColor(vd.layout.backgroundColor, PorterDuff.Mode.DST_OVER);
        if (!RenderUtils.saveBitmap(bitmap, path)) {
            Toast.makeText(context, "Image not saved", Toast.LENGTH_LONG).show();
            return;
        }
        Utils.galleryAddPic(context, path);
        Snackbar.make(this, "Image saved", Snackbar.LENGTH_LONG)
                .setAction("Open", v -> {
                    File file = new File(path);
                    Uri uri = Build.VERSION.SDK_INT >= 24 ?
                            FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file) :
                            Uri.fromFile(file);
                    Intent intent = new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "image/*")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Open PNG..."));
                })
                .show();
    }

    public void test_action_outside_lines() {
        debug_lines_to_center();
        print_debug_info();

        invalidate();
    }

    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }

    /**
     * Zooms out by 1 / draw_map_ratio, so the default ratio of 2 halves the zoom.
     */
    private void zoom_thumb() {
        float zf = 1 / draw_map_ratio;
        float cx = width / 2;
        float cy = height / 2;

        vd.layout.x = vd.layout.x - cx + cx * zf;
        vd.layout.y = vd.layout.y - cy + cy * zf;

        zoom_with_center(width * zf / 2, height * zf / 2, vd.layout.zoom * zf);
    }

    /**
     * Sets the zoom while keeping the sketch point under the screen point (cx, cy) in place.
     * adjust_bm solves absolute_to_screen for the offset.
     */
    private void zoom_with_center(float cx, float cy, float nextZoom) {
        float zx = screen_to_absolute(cx, vd.layout.x, vd.layout.zoom, width);
        float zy = screen_to_absolute(cy, vd.layout.y, vd.layout.zoom, height);

        vd.layout.x = adjust_bm(cx, zx, nextZoom, width);
        vd.layout.y = adjust_bm(cy, zy, nextZoom, height);
        vd.layout.zoom = nextZoom;
    }

    /**
     * Fills the panel with the layers and routes each panel request to the matching layer method
     * here.
     */
    public void setLayersPanel(LayersLayout layersPanel) {
        this.layersPanel = layersPanel;
        updateLayerList();
        layersPanel.setListener(new LayersLayout.LayerPanelInterface() {
            @Override
            public void addLayerRequest() {
                addLayer();
            }

            @Override
            public void deleteLayerRequest() {
                deleteLayer();
            }

            @Override
            public void selectLayerRequest(int layerNumber) {
                setActiveLayer(layerNumber);
            }

            @Override
            public void switchLayerVisibilityRequest(int layerNumber, boolean visible) {
                switchLayerVisibility(layerNumber, visible);
            }

            @Override
            public void infoRequest() {
                new AlertDialog.Builder(context)
                        .setTitle("Sketch info")
                        .setMessage(showInfo())
                        .create().show();
            }

            @Override
            public void moveLayerUpRequest() {
                moveLayerUp();
            }

            @Override
            public void moveLayerDownRequest() {
                moveLayerDown();
            }

            @Override
            public void moveLayersRequest(int fromPosition, int toPosition) {
                VectorDrawableView.this.moveLayers(fromPosition, toPosition);
            }
        });
    }

    /**
     * Square around the view centre with a half-side of 3 * radius * draw_map_ratio screen pixels,
     * returned in sketch coordinates; for example, radius 10 px and ratio 2 give a 120 px square.
     */
    private RectF getTopicRectAbsolute() {
        return new RectF(screen_to_absolute((width / 2 - (radius * 2 * 1.5f) * draw_map_ratio), vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute((height / 2 - radius * 2 * 1.5f * draw_map_ratio), vd.layout.y, vd.layout.zoom, height),
                screen_to_absolute((width / 2 + radius * 2 * 1.5f * draw_map_ratio), vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute((height / 2 + radius * 2 * 1.5f * draw_map_ratio), vd.layout.y, vd.layout.zoom, height));
    }

    /**
     * Writes one page the size of the view, without the grid, to a timestamped file in
     * Utils.getOutputDir. The stream is closed and the document released on every path, and a
     * failure ends with a toast instead of the saved snackbar.
     */
    public void savePDF() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dir = Utils.getOutputDir();
            String fileName = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";

            File file = new File(dir, fileName);
            PdfDocument document = new PdfDocument();
            try {

                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();

                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas pageCanvas = page.getCanvas();
                boolean renderBackground = false;
                renderV2(pageCanvas, renderBackground, null);

                document.finishPage(page);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    document.writeTo(fos);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "PDF " + fileName + " not saved", Toast.LENGTH_LONG).show();
                return;
            } finally {
                document.close();
            }

            Snackbar.make(this, "PDF " + fileName + " saved", Snackbar.LENGTH_LONG)
                    .setAction("Open", v -> {
                        File pdf_file = new File(file.getAbsolutePath());
                        Uri uri = Build.VERSION.SDK_INT >= 24 ?
                                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdf_file) :
                                Uri.fromFile(pdf_file);
                        Intent intent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
                    })
                    .show();
        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the selection and its frame to the clipboard, then commits the selection back to the
     * layer, so the strokes stay in the sketch.
     */
    public void copy() {
        if (selectedStrokes.size() > 0) {
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            PathSketchObject.copyStrokes(selectedStrokes, Utils.clipboardStrokes);
            fix_drag_selection();
            feedbackPasteButton(true);
            renderScreen();
            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }

    // returns whether the sketch had changed since the last save
    public boolean save() {
        // Committed first so the selected strokes are part of what is written.
        fix_drag_selection();
        boolean saved = saveMain();
        if (saveDrawingNameInAnyCase || saved) {
            prefs.edit().putString("lastDrawing", vd.drawingName).apply();
        }

        // The flag is cleared even when saveMain wrote nothing.
        boolean changed = sketchChanged;
        sketchChanged = false;

        return changed;
    }

    public String getDrawingName() {
        return (new File(vd.drawingName).getName());
    }

    public String getDrawingNameFull() {
        return vd.drawingName;
    }

    /*
     * If empty: if sketch exists -> save anyway, otherwise avoid noise files.
     */
    public boolean saveMain() {
        boolean sketch_exists = VectorData.checkDrawingExists(vd.drawingName);

        if ((!sketch_exists) && isEmpty()) {
            return false;
        }

        log("Save3 start " + vd.drawingName, false);

        // A view that has never been laid out has no bitmap and zero size, so nothing is saved.
        if (screen_bm == null) {
            return false; // nothing rendered yet
        }

        // The thumbnail is rendered at the view size.
        RenderUtils.saveThumb(vd.drawingName, vd.layout, vd.vectorData, new Point(width, height));
        vd.save();

        log("Save3 end", true);

        return true;
    }

    public void save2() {
        save2(null);
    }

    /**
     * Like save, it commits the selection, but it always writes and lets the caller choose the
     * thumbnail size. It neither records the last drawing nor clears sketchChanged.
     */
    public void save2(Point size) {
        fix_drag_selection();

        if (size == null) {
            size = new Point(width, height);
        }

        RenderUtils.saveThumb(vd.drawingName, vd.layout, vd.vectorData, size);

        vd.save();
    }

    /**
     * preloadByName replaces vd and runs loadMain, which may wait for onLayout. loadStep2 is a
     * hook for subclasses and is empty here.
     */
    public void load(String name) {
        preloadByName(name);
        loadStep2();
    }

    public void load() {
        load(vd.drawingName);
    }

    /**
     * The callback runs once after loadMain succeeds, including a load that waited for onLayout,
     * but not after a load error.
     */
    public void load2(String drawingName, SimpleCallback afterLoad) {
        this.afterLoadAction = afterLoad;
        load(drawingName);
    }

    public void load2(SimpleCallback afterLoad) {
        this.load2(vd.drawingName, afterLoad);
    }

    public void preloadByName(String drawingName) {
        vd = new VectorData(drawingName, true);
        loadMain();
    }

    public void preloadLast(VectorDrawableView.IGiveNewName giveName) {
        // Falls back to the supplier's name, or to "sketch" when there is no supplier, if no last
        // drawing is stored.
        String lastDrawing = prefs.getString("lastDrawing", giveName != null ? giveName.newName() : "sketch");
        vd = new VectorData(lastDrawing, true);
        loadMain();
    }

    // Loads the sketch in vd; deferred while the view has no size yet
    private void loadMain() {
        // Width is 0 until the first layout, so the load is postponed to onLayout.
        if (width == 0) {
            loadDeferred = true;
            return;
        }

        sketchChanged = false;
        lastCounter = 0;
        finalizeDeselection();
        try {
            lastCounter = VectorData.numerateStrokesInit(vd.vectorData);
            // A sketch without layers counts as a load error, and the catch below clears to an
            // empty sketch that keeps the name.
            if (vd.vectorData.size() == 0) throw new Exception("error data");

            activeLayer = null;

            initBackgroundColor();

            // the rest of the setup runs on the UI thread after this call
            post(() -> {
                undoManager.clear();
                setActiveLayer(vd.layout.selectedLayer);
                updateLayerList();
                reportZoomToParent();
                renderScreen();
                repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
            });

        } catch (Exception e) {
            Log.e("MyApp", "Error loadMain: " + e.toString());
            DEBUGtoast("Load error " + e.toString());
            clear(vd.drawingName);
            return;
        }
        if (afterLoadAction != null) {
            afterLoadAction.action();
            afterLoadAction = null;
        }
    }

    private void updateLayerList() {
        if (layersPanel != null) {
            layersPanel.updateList(vd.vectorData);
        }
    }

    /**
     * Main rendering method
     *
     * @param updateArea       Supplied for performance reasons.
     *                         Instead of repainting the whole sketch, it's only updated in this area
     *                         via a separate bitmap.
     */
    private void renderV2(Canvas canvas, boolean renderBackground, Rect updateArea) {
        // No canvas exists before the first layout.
        if (canvas == null)
            return;

        // ensure only one render method active at a time
        synchronized (renderLock) {
            if (updateArea == null) {
                // whole screen area
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                // only partial (optimize painting time)
                canvas.drawRect(updateArea, paintEraser);
            }

            // The grid covers only the area being redrawn. The thumbnail frame, when set, is drawn
            // with the grid paint on top.
            if (renderBackground) {
                if (!staticGrid)
                    drawBackgroundGrid(canvas, vd.layout.x, vd.layout.y, vd.layout.zoom, updateArea == null ? screenRect : updateArea, vd.layout.grid2, width, height, context, paint_grid_line, false);
                if (!vd.layout.thumbRect.isEmpty()) {
                    paintGridLineStroke(vd.layout.zoom, context, paint_grid_line, false);
                    canvas.drawRect(absoluteToScreen(vd.layout.thumbRect), paint_grid_line);
                }
            }

            Matrix m = sketchToScreenMatrix();
            if (updateArea == null) {
                RenderUtils.renderVisibleLayers(canvas, vd.vectorData, m);
            } else {
                // render sketch via separate bitmap
                canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // A partial render draws the whole sketch into bitmap2 and copies only updateArea,
                // so the rest of screen_bm, such as an eraser trail, keeps its pixels.
                RenderUtils.renderVisibleLayers(canvas2, vd.vectorData, m);
                canvas.drawBitmap(bitmap2, updateArea, updateArea, null);
            }

            if (showDynamicDebugInfo) {
                DEBUGdrawDynamicDebugInfo(canvas);
            }
        }
    }

    /**
     * Matrix mapping sketch coordinates to the screen (zoom and offset)
     *
     * @return matrix
     */
    private Matrix sketchToScreenMatrix() {
        // Scale by the zoom, then translate by the offset plus half the view: the matrix form of
        // absolute_to_screen.
        Matrix c = new Matrix();
        c.postScale(vd.layout.zoom, vd.layout.zoom);
        float cx1 = vd.layout.x + width / 2.0f;
        float cy1 = vd.layout.y + height / 2.0f;
        c.postTranslate(cx1, cy1);
        return c;
    }

    /**
     * rectangle covering the screen area in sketch coordinates
     */
    private RectF screenRect2Render() {
        // This is the inverse of sketchToScreenMatrix: screen = sketch * zoom + offset + half the screen
        // size, so sketch = (screen - offset - half size) / zoom. The zoom must be non-zero.
        return new RectF((-vd.layout.x - width / 2.0f) / vd.layout.zoom, (-vd.layout.y - height / 2.0f) / vd.layout.zoom,
                (-vd.layout.x + width / 2.0f) / vd.layout.zoom, (-vd.layout.y + height / 2.0f) / vd.layout.zoom);
    }

    // Development support / debug display
    private void DEBUGdrawDynamicDebugInfo(Canvas canvas) {
        // show 0:0 for debugging
        float px = absoluteXtoScreen(0);
        float py = absoluteYtoScreen(0);
        // Draws the sketch axes through 0:0, each visible non-empty layer's stroke count at its
        // centre, each stroke's bounds with a [1] at its first point, and the number of selected
        // strokes.
        canvas.drawLine(0, py, width, py, paint_debug_line);
        canvas.drawLine(px, 0, px, height, paint_debug_line);

        // stroke rects and their first points
        for (Layer layer : vd.vectorData) {
            if (!layer.visible || layer.isEmpty())
                continue;

            List<PathSketchObject> strokes = layer.getStrokes();
            RectF bb = layer.getRect(null);
            canvas.drawText("[" + strokes.size() + " total]", absoluteXtoScreen(bb.centerX()), absoluteYtoScreen(bb.centerY()), paint_debug_text);

            absoluteToScreen(strokes.get(0).getRect());
            for (int i = 0; i < strokes.size(); i++) {
                PathSketchObject pso = strokes.get(i);
                RectF r = absoluteToScreen(pso.getRect());
                canvas.drawRect(r, paint_debug_line);
                if (pso.pointsCount() > 0) {
                    float px2 = absoluteXtoScreen(pso.getPointX(0));
                    float py2 = absoluteYtoScreen(pso.getPointY(0));
                    canvas.drawText("[" + 1 + "]", px2, py2, paint_debug_text);
                }
            }
        }
        if (!selectionRect.isEmpty()) {
            canvas.drawText("[" + selectedStrokes.size() + " selected]", selectionRect.centerX(), selectionRect.top, paint_debug_text);
        }
    }

    /**
     * Static, so printing can call it with its own layout and paint. The first line or dot is
     * aligned to the grid through sketch 0:0 near the area's top-left, then repeats at the grid
     * step across rect. Nothing is drawn for mode 0 or a zoom below 0.25.
     */
    public static void drawBackgroundGrid(Canvas canvas, float screenX, float screenY, float zoom, Rect rect, int gridMode, int width, int height, Context context, Paint paint, boolean printMode) {
        if (gridMode == 0 || zoom < 0.25) {
            return; // performance
        }

        // convert to relative screen coordinates
        float offsetX = absolute_to_screen(0, screenX, zoom, width);
        float offsetY = absolute_to_screen(0, screenY, zoom, height);

        float size = getGridStep(zoom, gridMode, context);

        float startX, startY;
        float left = rect.left;
        float right = rect.right;
        float top = rect.top;
        float bottom = rect.bottom;

        // Grid phase: offset / size % 1 is the fraction of a step by which the grid origin is
        // shifted, added to the whole steps up to left. For size 20, offset 250 and left 0, this
        // gives (12.5 % 1 + 0) * 20 = 10, so lines fall at 10, 30, 50, ... and 250 is one of them.
        float myFloorLeft = (float) Math.floor(left / size);
        startX = (offsetX / size % 1 + myFloorLeft) * size;

        float myFloorTop = (float) Math.floor(top / size);
        startY = (offsetY / size % 1 + myFloorTop) * size;

        // Java's % keeps the sign, so a negative offset can start before left; stepping forward
        // fixes that.
        while (startX < left)
            startX += size;
        while (startY < top)
            startY += size;

        switch (gridMode) {
            case 2:
            case 3: {
                // square line grid
                paintGridLineStroke(zoom, context, paint, printMode);

                for (float x = startX; x < right; x += size) {
                    canvas.drawLine(x, top, x, bottom, paint);
                }

                for (float y = startY; y < bottom; y += size) {
                    canvas.drawLine(left, y, right, y, paint);
                }
                break;
            }
            case 4:
            case 5: {
                // square dot grid
                paintGridLineFill(paint);

                float r = (float) Utils.convertMmToPixel(context, GRID_DOT_RADIUS) * zoom * (printMode ? 4 : 1);

                for (float x = startX; x < right; x += size) {
                    for (float y = startY; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }
                break;
            }

            case 6: {
                // dot grid with every other column shifted by half a step
                paintGridLineFill(paint);

                float r = (float) Utils.convertMmToPixel(context, GRID_DOT_RADIUS) * zoom * (printMode ? 4 : 1);
                // Columns are sqrt(0.75) * 2 steps apart, about 1.732, and the second set is
                // offset by half a column and half a row. Each dot is therefore exactly one step
                // from its diagonal neighbours: sqrt(0.75 + 0.25) = 1.
                float stepX = (float) (Math.sqrt(0.75) * 2 * size);
                float myFloor = (float) Math.floor(left / stepX);
                startX = (offsetX / stepX % 1 + myFloor) * stepX;
                while (startX < left)
                    startX += stepX;

                for (float x = startX; x < right; x += stepX) {
                    for (float y = startY; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }

                // The offset rows and columns start half a step before the main ones if that is
                // still inside the area, otherwise half a step after.
                float startY2 = startY - size / 2;
                if (!(startY2 > top))
                    startY2 = startY + size / 2;
                float startX2 = startX - stepX / 2;
                if (!(startX2 > left))
                    startX2 = startX + stepX / 2;

                for (float x = startX2; x < right; x += stepX) {
                    for (float y = startY2; y < bottom; y += size) {
                        canvas.drawCircle(x, y, r, paint);
                    }
                }
                break;
            }

            case 7: {
                // horizontal lines
                paintGridLineStroke(zoom, context, paint, printMode);

                for (float y = startY; y < bottom; y += size) {
                    canvas.drawLine(left, y, right, y, paint);
                }
                break;
            }

            case 8: {
                // pairs of lines, one step apart, repeating every four steps
                float bigSize = 4 * size;
                paintGridLineStroke(zoom, context, paint, printMode);

                float myFloorTop2 = (float) Math.floor(top / bigSize);
                startY = (offsetY / bigSize % 1 + myFloorTop2) * bigSize;
                while (startY < top)
                    startY += bigSize;

                for (float y = startY; y < bottom; y += bigSize) {
                    canvas.drawLine(left, y, right, y, paint);
                }

                float startY2;
                // The second line of each pair is drawn one step below a base line. If a base line
                // three steps above the first visible one still lies inside the area, start the
                // second series one big step earlier so the pair straddling the top edge keeps its
                // lower line. Otherwise start with the first visible base line.
                if (startY - 3 * size > top) {
                    startY2 = startY - bigSize;
                } else {
                    startY2 = startY;
                }

                for (float y = startY2; y < bottom; y += bigSize) {
                    canvas.drawLine(left, y + size, right, y + size, paint);
                }
                break;
            }
        }
    }

    /**
     * Grid step in screen pixels
     * Absolute size 5mm, doubled for grid types 3, 5 and 7
     */
    private static float getGridStep(float zoom, int gridType, Context context) {
        // For example, if 5 mm is 32 px, zoom 2 gives a 64 px step, and 128 px for the doubled
        // types.
        float size = (float) Utils.convertMmToPixel(context, 5) * zoom;
        if (gridType == 3 || gridType == 5 || gridType == 7)
            size = size * 2;
        return size;
    }

    /**
     * Line width is 0.2 mm scaled by the zoom, and four times that for print output.
     */
    private static void paintGridLineStroke(float zoom, Context context, Paint paint, boolean printMode) {
        paint.setStyle(Paint.Style.STROKE);
        float lw = (float) Utils.convertMmToPixel(context, GRID_LINE_WIDTH) * zoom;
        paint.setStrokeWidth(lw * (printMode ? 4 : 1));
    }

    private static void paintGridLineFill(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    /**
     * Debug drawing made straight into screen_bm. For every visible stroke it draws lines from the
     * view centre to both end points and finds where those lines cross a centred half-size
     * rectangle. It then merges the crossing pairs whose angle ranges overlap and outlines the
     * merged stretches of the rectangle, including the corners that fall within each range.
     */
    private void debug_lines_to_center() {
        Rect vr = new Rect(width/4,
                height/4,
                width * 3 / 4,
                height * 3 / 4);
        screen_canvas.drawRect(vr, paint_debug_line);
        log("Test action", false);
        PointF center = new PointF(width / 2.f, height / 2.f);
        final float dotR = 10;
        PointF a, b, a_sect1 = new PointF(), b_sect2 = new PointF();
        List<PointF> visibleSegments = new ArrayList<>();
        for (Layer l: vd.vectorData)
            if (l.visible)
                for (PathSketchObject pt: l.getStrokes()) {
                    if (pt.pointsCount() <= 1) continue;
                    a = new PointF(
                            absolute_to_screen(pt.getPointX(0),vd.layout.x ,vd.layout.zoom, width),
                            absolute_to_screen(pt.getPointY(0),vd.layout.y ,vd.layout.zoom, height));
                    boolean aIntersecR = checkIntersectionsFilter(vr, center, a.x, a.y, a_sect1);
                    screen_canvas.drawLine(center.x, center.y, a.x, a.y, paint_debug_line);
                    b = new PointF(
                            absolute_to_screen(pt.getPointX(pt.pointsCount()-1),vd.layout.x ,vd.layout.zoom, width),
                            absolute_to_screen(pt.getPointY(pt.pointsCount()-1),vd.layout.y ,vd.layout.zoom, height));
                    boolean bIntersecR = checkIntersectionsFilter(vr, center, b.x, b.y, b_sect2);
                    screen_canvas.drawLine(center.x, center.y, b.x, b.y, paint_debug_line);
                    if (aIntersecR && bIntersecR) {
                        visibleSegments.add(new PointF(a_sect1.x, a_sect1.y)); //segment a1a2
                        visibleSegments.add(new PointF(b_sect2.x, b_sect2.y));
                    }
                }
        // Orders each pair so that p1 has the smaller angle around the centre.
        for (int i = 0; i+1<visibleSegments.size(); i+=2) {
            PointF p1 = visibleSegments.get(i);
            PointF p2 = visibleSegments.get(i+1);
            if (calcAngle(center, p1) > calcAngle(center, p2)) { // need to swap p1 & p2
                PointF p_sw = new PointF();
                p_sw.set(p1);
                p1.set(p2);
                p2.set(p_sw);
            }
            screen_canvas.drawCircle(p1.x, p1.y, dotR, paint_debug_line);
            screen_canvas.drawCircle(p2.x, p2.y, dotR, paint_debug_line2);
        }
        // Merges overlapping angle ranges into the earlier pair and removes the later pair,
        // stepping the inner index back so the next pair is not skipped.
        for (int pivotIdx = 0; pivotIdx+1<visibleSegments.size(); pivotIdx+=2) { //for pivot segment of these segments
            PointF p1 = visibleSegments.get(pivotIdx);
            PointF p2 = visibleSegments.get(pivotIdx+1);
            float alpha1 = calcAngle(center, p1), alpha2 = calcAngle(center, p2);
            for (int anotherPivotIdx = pivotIdx+2; anotherPivotIdx+1<visibleSegments.size(); anotherPivotIdx+=2) { //for another segment
                PointF p3 = visibleSegments.get(anotherPivotIdx);
                PointF p4 = visibleSegments.get(anotherPivotIdx+1);
                float alpha3 = calcAngle(center, p3), alpha4 = calcAngle(center, p4);
                boolean cut = false;
                if (alpha1 <= alpha3 && alpha3 <= alpha2) { // p3 in angle1-2
                    if (alpha1 <= alpha4 && alpha4 <= alpha2) { //                  p4 in angle1-2
                        //segment p3,p4 will be enclosed by p1,p2
                    } else { //                                                    p4 out of angle1-2
                        p2.set(p4); // extend pivot.p2 to p4
                    }
                    cut = true;
                } else if (alpha3 <= alpha1 && alpha1 <= alpha4) { // p1 in angle3-4
                    if (alpha3 <= alpha2 && alpha2 <= alpha4) { //                  p2 in angle3-4
                        p1.set(p3);
                        p2.set(p4);
                    } else { //                                                    p2 out of angle3-4
                        p1.set(p3);    // extend pivot.p1 to p3
                    }
                    cut = true;
                }
                if (cut) {
                    //calc new angles for pivot segment
                    alpha1 = calcAngle(center, p1);
                    alpha2 = calcAngle(center, p2);
                    // drop the merged segment
                    visibleSegments.remove(anotherPivotIdx);
                    visibleSegments.remove(anotherPivotIdx);
                    anotherPivotIdx-=2; // in FOR-loop will be done +=2, so now drop to decrease
                }
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", visibleSegments.size()));
        // Trying to calculate and add rect corners
        float alpha1, alpha2;
        float alphaLT = calcAngle(center, new PointF(vr.left, vr.top));
        float alphaRT = calcAngle(center, new PointF(vr.right, vr.top));
        float alphaRB = calcAngle(center, new PointF(vr.right, vr.bottom));
        float alphaLB = calcAngle(center, new PointF(vr.left, vr.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", alphaLT, alphaRT, alphaRB, alphaLB));
        for (int idx = 0; idx+1<visibleSegments.size(); idx+=2) {
            PointF p1 = visibleSegments.get(idx);
            PointF p2 = visibleSegments.get(idx+1);
            alpha1 = calcAngle(center, p1);
            alpha2 = calcAngle(center, p2);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", alpha1, alpha2));
            List<Float> flArray = new ArrayList<>();
            flArray.add(p1.x);
            flArray.add(p1.y);
            // Each corner in range is added twice, because drawLines takes separate start and end
            // pairs. The points p1, corner, corner, p2 draw p1 to the corner and the corner to p2.
            if (alpha1 <= alphaLT && alphaLT <= alpha2) { //check left-top corner
                flArray.add((float) vr.left); flArray.add((float) vr.top);
                flArray.add((float) vr.left); flArray.add((float) vr.top);
            }
            if (alpha1 <= alphaRT && alphaRT <= alpha2) { //check right-top corner
                flArray.add((float) vr.right); flArray.add((float) vr.top);
                flArray.add((float) vr.right); flArray.add((float) vr.top);
            }
            if (alpha1 <= alphaRB && alphaRB <= alpha2) { //check right-bottom corner
                flArray.add((float) vr.right); flArray.add((float) vr.bottom);
                flArray.add((float) vr.right); flArray.add((float) vr.bottom);
            }
            if (alpha1 <= alphaLB && alphaLB <= alpha2) { //check left-bottom corner
                flArray.add((float) vr.left); flArray.add((float) vr.bottom);
                flArray.add((float) vr.left); flArray.add((float) vr.bottom);
            }
            flArray.add(p2.x);
            flArray.add(p2.y);
            float[] pts = new float[flArray.size()];
            for (int i = 0; i < flArray.size(); i++) {
                pts[i] = flArray.get(i);
            }
            screen_canvas.drawLines(pts, paint_outside_line);
        }
        debug_text1 = "Test " + log("Test action", true);
    }

    /**
     * Picks the rectangle edge facing the point: top or bottom by y, then, if that gives no
     * intersection, left or right by x. A point inside the rectangle gets no intersection.
     */
    private boolean checkIntersectionsFilter(Rect vr, PointF center, float x, float y, PointF sect) {
        boolean res = false;
        if (y < vr.top) {
            res = checkIntersections(x, y, center, vr.left, vr.top, vr.right, vr.top, sect);
        } else if (y > vr.bottom) {
            res = checkIntersections(x, y, center, vr.left, vr.bottom, vr.right, vr.bottom, sect);
        }
        if (!res) {
            if (x < vr.left) {
                res = checkIntersections(x, y, center, vr.left, vr.top, vr.left, vr.bottom, sect);
            } else if (x > vr.right) {
                res = checkIntersections(x, y, center, vr.right, vr.top, vr.right, vr.bottom, sect);
            }
        }
        return res;
    }

    private boolean checkIntersections(float x, float y,
                                       PointF center,
                                       float pt1x, float pt1y,
                                       float pt2x, float pt2y,
                                       PointF intersect) {
        return Utils.getLineIntersection(center.x, center.y, x, y,
                pt1x, pt1y, pt2x, pt2y, intersect);
    }

    private boolean pointInsideRect(Rect vr, PointF pt) {
        return (vr.left < pt.x && pt.x < vr.right) &&
                (vr.top < pt.y && pt.y < vr.bottom);
    }

    /**
     * Direction from b to a, mapped into the range 0 to 2π: a to the right of b gives 0, and a
     * above b (smaller y) gives 3π/2.
     */
    private float calcAngle(PointF a, PointF b) {
        float angle = (float) Math.atan2(a.y - b.y, a.x - b.x);
        if (angle < 0) angle =(float)(angle + 2 * Math.PI);
        return angle;
    }

    private PointF getPoint(PenPoint point) {
        return new PointF(absolute_to_screen(point.x, vd.layout.x, vd.layout.zoom, width),
                absolute_to_screen(point.y, vd.layout.y, vd.layout.zoom, height));
    }

    /**
     * Appends a screen point, converted to sketch coordinates, to the stroke being recorded. Phase
     * 0 starts a stroke with the current tool's size and colour. Phase 1 also simplifies the
     * stroke and adds it to the active layer, as a marker stroke when the tool is not a pen, with
     * an undo record. Other phases append and, with live_update, rebuild the preview from a
     * simplified copy.
     */
    private void record_line(float x1, float y1, float p, int phase, boolean live_update) {
        Layer lay = null;
        if (phase == 0) { // start line
            curStroke = new PenStroke(penState.size, penState.color);
            // refresh the view matrix for the live path
            liveStrokeMatrix = sketchToScreenMatrix();
        }
        last2_draw_x1 = x1; // save scaled and panned pixel X-coordinate
        last2_draw_y1 = y1; // save scaled and panned pixel Y-coordinate
        last2_draw_p = p; // save pressure
        // With no stroke started, a point only updates the remembered positions.
        if (curStroke != null) {
            curStroke.points.add
                (new PenPoint(screen_to_absolute(x1, vd.layout.x, vd.layout.zoom, width),
                        screen_to_absolute(y1, vd.layout.y, vd.layout.zoom, height), p));
            float curZoom = vd.layout.zoom;
            // Tolerance in sketch units: tolerance 1, density 2 and zoom 0.5 give 1 * 2 / (4 *
            // 0.5) = 1.
            float tol = simplificationTolerance * Utils.density / (4 * curZoom);
            if (phase == 1) {  // end line
                curStrokePath = null; // release strokePath after stroke finish
                if (!simplificationDisabled) {
                    Simplify.simplify2(curStroke, tol);
                }
                lay = getActiveLayer();
                if (penState.isPen()) {
                    lay.addStroke(curStroke);
                    undoManager.addUndoStroke(lay, curStroke);
                } else {
                    MarkerStroke markerStroke;
                    markerStroke = new MarkerStroke(curStroke);
                    lay.objects.add(markerStroke);
                    undoManager.addUndoStroke(lay, markerStroke);
                }
                curStroke = null;
            } else if (live_update) {
                PenStroke simplStroke;
                Path strokePath;
                if (!simplificationDisabled) {
                    simplStroke = new PenStroke(curStroke);
                    Simplify.simplify2(simplStroke, tol);
                } else {
                    simplStroke = curStroke;
                }
                if (penState.isPen()) {
                    strokePath = PenStrokeCalc.calcPath(simplStroke);
                } else {
                    MarkerStroke markerStroke = new MarkerStroke(simplStroke);
                    strokePath = MarkerStrokeCalc.calcPath(markerStroke);
                }
                // The preview is built in sketch space and moved to screen space with the matrix
                // captured at stroke start.
                strokePath.transform(liveStrokeMatrix);
                curStrokePath = strokePath;
            }
        }
        last_x1 = x1;
        last_y1 = y1;
    }

    /**
     * Paints the trail segment from the last point to this one into screen_bm with the CLEAR
     * paint, so soft erasing shows before the re-render. fin = true only sets the starting point.
     */
    private void drawEraser(float x, float y, boolean fin) {
        if (!penState.softMode) {
            return; // only used in soft mode
        }
        if (fin) {
            last_x1 = x;
            last_y1 = y;
        } else {
            float w = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom);
            RenderUtils.drawEraser(last_x1, last_y1, x, y, screen_canvas, w / 2, paintEraser);
            last_x1 = x;
            last_y1 = y;
        }
    }

    /**
     * Moves every buffered raw stroke into a fresh VectorData and empties the buffer, then names
     * the data with a timestamp in a debuginfo folder next to the drawing on a background thread
     * and saves it (save() stores the coordinates divided by density).
     */
    private void DEBUGsaveUnsimplifiedStrokes() {
        if (debugLastUnsimplifiedStrokes2.size() == 0) {
            return;
        }
        VectorData vd_unsimpl = new VectorData();
        Layer lay = vd_unsimpl.firstLayer();
        while (debugLastUnsimplifiedStrokes2.size() > 0) {
            lay.addStroke(debugLastUnsimplifiedStrokes2.remove(0));
        }
        Toast.makeText(context,
                "saveUnsimplifiedStrokes " + lay.numberStrokes(), Toast.LENGTH_LONG).show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                File dir = new File(new File(vd.drawingName).getParentFile(),"debuginfo");
                if (!dir.exists())
                    dir.mkdirs();
                vd_unsimpl.drawingName = new File(dir,
                        new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.ROOT)
                                .format(new Date())).getAbsolutePath();
                vd_unsimpl.save();
            } catch (Exception e) {
                Log.e("MyApp", "Save vector file thread error " + e.toString());
            }
        });
        executor.shutdown(); // no more tasks; thread ends after this one
    }

    public boolean EXPERIMENTALSwitchAutoSelect() {
        autoSelectEnabled = !autoSelectEnabled;
        Toast.makeText(context,
                "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"),
                Toast.LENGTH_LONG).show();
        return autoSelectEnabled;
    }

    /**
     * With a selection, it sets the thumbnail frame if none is stored, asks before clearing when
     * the selection equals the frame, and otherwise offers to restore or replace it. Without a
     * selection, it restores the stored frame as a selection if there is one.
     */
    public void thumbnailToggle() {
        if (!selectionRectEmpty) { // is somethings selected
            if (vd.layout.thumbRect.isEmpty()) { // thumbnailRect was unset before
                thumbnailSetFromSelection();
            } else { // thumbnailRect is set and something selected. need play with thumbnail
                // RectF.equals compares the four floats exactly, in current screen coordinates.
                if ( this.selectionRect.equals(
                        absoluteToScreen(vd.layout.thumbRect) ) ) { // same selection like  thumbnailRect
                    thumbnailClear();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("Thumbnail")
                            .setMessage("Would you like to restore selection or save a new thumbnail rectangle?")
                            .setPositiveButton("Restore", (dialog, which) -> thumbnailRestoreSelection())
                            .setNegativeButton("Save", (dialog, which) -> thumbnailSetFromSelection())
                            .create().show();
                }
            }
        } else {
            if (!vd.layout.thumbRect.isEmpty()) {
                thumbnailRestoreSelection();
            } else {
                Toast.makeText(context, "Selection and thumbnail rectangualar are empty",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stored in sketch coordinates so it survives panning and zooming; the selection is then
     * committed.
     */
    private void thumbnailSetFromSelection() {
        vd.layout.thumbRect = screenToAbsolute(this.selectionRect);
        fix_drag_selection();
        renderScreen();
        Toast.makeText(context, "Thumbnail rectangle has been set",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Commits any current selection, then selects the strokes lying fully inside the stored frame.
     */
    public void thumbnailRestoreSelection() {
        fix_drag_selection();
        this.selectionRect = absoluteToScreen(vd.layout.thumbRect);
        this.selectionRectEmpty = false;
        init_drag_selection(true);
        renderScreen();
        Toast.makeText(context, "Thumbnail selection has been restored",
                Toast.LENGTH_LONG).show();
    }

    public boolean thumbnailIsSet() {
        return ! vd.layout.thumbRect.isEmpty() ;
    }

    public void thumbnailClear() {
        new AlertDialog.Builder(context)
                .setTitle("Question")
                .setMessage("Would you like to clear thumbnail rectangle?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    vd.layout.thumbRect.setEmpty();
                    renderScreen();
                    Toast.makeText(context, "Thumbnail rectangle has been cleared",
                            Toast.LENGTH_LONG).show();
                } )
                .setNegativeButton("No", null)
                .create().show();
    }

    /**
     * Records a closed stroke around the frame at pressure 0.5 through record_line. Phase 0 starts
     * at the top-left, phase 2 adds the other corners, and phase 1 closes the stroke at the
     * top-left and commits it to the active layer.
     */
    public void EXPERIMENTALSelectionToStroke() {
        if (!selectionRectEmpty) {
            RectF tmpRect = new RectF(selectionRect);
            record_line(tmpRect.left, tmpRect.top, 0.5f, 0, false);
            record_line(tmpRect.right, tmpRect.top, 0.5f, 2, false);
            record_line(tmpRect.right, tmpRect.bottom, 0.5f, 2, false);
            record_line(tmpRect.left, tmpRect.bottom, 0.5f, 2, false);
            record_line(tmpRect.left, tmpRect.top, 0.5f, 1, false);
            invalidate();
        }
    }

    public void DEBUGswitchSaveUnsimplifiedStrokes() {
        debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
        Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes,
                Toast.LENGTH_LONG).show();
    }

    private int getDefaultBackgroundColor() {
        int result = Color.WHITE;
        if (!Utils.isDefaultBackgroundColorWhite(prefs)) {
            result = Color.BLACK;
        }
        return result;
    }

    /**
     * The stored background is the policy's result if a policy is set, else the default colour
     * when filling, else transparent. Any value other than transparent, white or black becomes
     * white. The method then sets the grid and guideline colours for the theme and notifies the
     * dark-mode callback.
     */
    private void initBackgroundColor() {
        int bcgColor = Color.TRANSPARENT;
        if (backgroundColorPolicy != null) {
            bcgColor = backgroundColorPolicy.action(vd.layout.backgroundColor, getDefaultBackgroundColor());
        } else if (fillBackground) {
            bcgColor = getDefaultBackgroundColor();
        }
        if (bcgColor != Color.TRANSPARENT &&
                bcgColor != Color.WHITE &&
                bcgColor != Color.BLACK)
            bcgColor = Color.WHITE;

        // With auto recolouring on, the strokes are recoloured and a filled background follows the
        // theme.
        if (autoRecolorOnSwitchTheme) {
            vd.recolorStrokesAccordingDarkMode(applyLightIcons);
            if (fillBackground) {
                bcgColor = applyLightIcons? Color.BLACK : Color.WHITE;
            }
        }

        vd.layout.backgroundColor = bcgColor;
        vd.layout.darkTheme = applyLightIcons;
        paint_background.setColor(vd.layout.backgroundColor);

        if (applyLightIcons) {
            gridLineColor = getResources().getColor(R.color.colorGridLineDark);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextDark));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillDark));
        } else {
            gridLineColor = getResources().getColor(R.color.colorGridLineLight);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextLight));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillLight));
        }
        paint_grid_line.setColor(gridLineColor);
        // The icons are reapplied here only when a callback is registered.
        if (changeDarkModeCallback != null) {
            changeDarkModeCallback.onChange(applyLightIcons);
            applyLightIcons(applyLightIcons);
        }
    }

    public int getBackgroundColor() {
        return vd.layout.backgroundColor;
    }

    public void setChangeDarkModeCallback(ChangeDarkModeCallback changeDarkModeCallback) {
        this.changeDarkModeCallback = changeDarkModeCallback;
    }

    /**
     * Inverts the selection and its bitmap when strokes are selected, otherwise every layer.
     */
    public void invert() {
        if (selectedStrokes.size() > 0) {
            PathSketchObject.invertList(selectedStrokes);
            selection_bm = Utils.invert(selection_bm);
        } else
            VectorData.invert(vd.vectorData);
        this.renderScreen();
    }

    public boolean anyStrokesSelected() {
        return selectedStrokes.size() > 0;
    }

    /**
     * Sets the layout without re-rendering or reporting the zoom; the caller repaints.
     */
    public void setScreenLayout(float x, float y, float zoom) {
        this.vd.layout.x = x;
        this.vd.layout.y = y;
        this.vd.layout.zoom = zoom;
    }

    public void pause() {
        if (DEBUGautoSave)
            DEBUGstopAutoSave();

        if (toolbar2 != null) {
            toolbar2.saveToolbarState();
        }
    }

	public void resume() {
		if (DEBUGautoSave) DEBUGstartAutoSave();

		if (toolbar2 != null) toolbar2.selectActiveButton(false);
	}

	public String getDEBUGstring() {
		return vd.layout.toString();
	}

	public void setAutoRecolorOnSwitchTheme(boolean autoRecolorOnSwitchTheme) {
		this.autoRecolorOnSwitchTheme = autoRecolorOnSwitchTheme;
	}

	public boolean isDarkModeOn() {
		return applyLightIcons;
	}

	/**
	 * Nothing happens when the flag is unchanged. Otherwise the backgrounds, grid and icons are
	 * recomputed and the screen is re-rendered.
	 */
	public void changeDarkMode(boolean applyLightIcons) {
		if (applyLightIcons != this.applyLightIcons) {
			this.applyLightIcons = applyLightIcons;
			initBackgroundColor();
			renderScreen();
		}
	}

	// DEBUG recalculate strokes
	public void DEBUGrecalcStrokes() {
		vd.resetStrokes();
		renderScreen();
	}

	/*
	 * Use light icons in selection panels, edit panel, toolbar and layers panel
	 */
	public void applyLightIcons(boolean applyLightIcons) {
		this.applyLightIcons = applyLightIcons;
		applyLightColorSelectionPanel(applyLightIcons, selectionPanel);
		applyLightColorSelectionPanel(applyLightIcons, selectionPanel2);
		
		if (editPanel != null) editPanel.changeDarkMode(applyLightIcons);
		if (toolbar2 != null) toolbar2.applyLightIcons(applyLightIcons);
		if (layersPanel != null) layersPanel.applyLightIcons(applyLightIcons);
	}

	/*
	 * Use light icons and matching background in selection panel
	 */
	public static void applyLightColorSelectionPanel(boolean applyLightIcons, View selectionPanel) {
		if (selectionPanel == null) return;
		// Half-transparent black or white behind the buttons, with alpha 0x80.
		selectionPanel.setBackgroundColor(applyLightIcons ? 0x80000000 : 0x80FFFFFF);

		// Each row holds a view id, its light icon and its normal icon. Buttons missing from the
		// panel are skipped.
		int[][] buttons_ids = {
				{R.id.stClearSelection, R.drawable.ic_clear_selection_light, R.drawable.ic_clear_selection},
				{R.id.stCut, R.drawable.ic_cut_enabled_light, R.drawable.ic_cut_enabled},
				{R.id.stDuplicate, R.drawable.ic_duplicate_light, R.drawable.ic_duplicate},
				{R.id.stSelectionToStroke, R.drawable.ic_selection2stroke_light, R.drawable.ic_selection2stroke},
		};
		
		for (int i = 0; i < buttons_ids.length; i++) {
			int button_view_id = buttons_ids[i][0];
			int image_resource_light_id = buttons_ids[i][1];
			int image_resource_id = buttons_ids[i][2];
			ImageButton btn = selectionPanel.findViewById(button_view_id);
			if (btn != null) btn.setImageResource(applyLightIcons ? image_resource_light_id : image_resource_id);
		}
		
		int[][] radio_buttons_ids = {
				{R.id.stChangeColor, R.drawable.ic_tool_change_color_stated_light, R.drawable.ic_tool_change_color_stated},
				{R.id.stPicker, R.drawable.ic_picker_stated_light, R.drawable.ic_picker_stated},
		};
		
		for (int i = 0; i < radio_buttons_ids.length; i++) {
			int button_view_id = radio_buttons_ids[i][0];
			int drawable_light_id = radio_buttons_ids[i][1];
			int drawable_id = radio_buttons_ids[i][2];
			RadioButton radio = selectionPanel.findViewById(button_view_id);
			if (radio != null) radio.setButtonDrawable(applyLightIcons ? drawable_light_id : drawable_id);
		}
		
	}

	public void changeStrokesColor(VectorData.ChangeColorCallback cb) {
		vd.changeStrokesColor(cb);
	}

	/**
	 * Copies the tool into penState, so every holder of the reference sees the change, and
	 * switches to drawing, which commits a pending selection.
	 */
	private void activatePenState(PenState newPenState) {
		penState.copyContents(newPenState);
		paint_path_record.setXfermode(penState.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
		setMode(MODE_DRAWING);
	}

	/**
	 * lastPen is set before activation, so a temporary eraser or a button-started selection
	 * returns to this pen.
	 */
	public void setPen(PenState pen) {
		lastPen = new PenState(pen);
		activatePenState(pen);  // activate pen after changing last pen
	}

	/**
	 * Rejects a missing pen or one with colour 0 or size 0. Otherwise, it recolours every selected
	 * stroke under a single undo record and commits them to the layer.
	 */
	public void changePenOfSelection(PenState newPenState) {
		if (newPenState == null || newPenState.color == 0 || newPenState.size == 0) {
			Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
		}
		else {
			undoManager.addUndoChangeColor(selectedStrokes, newPenState.color, newPenState.size);
			for (PathSketchObject stroke : selectedStrokes) {
				stroke.recolor(newPenState.color, newPenState.size);
			}
			fix_drag_selection();
			invalidate();
		}
	}

	/**
	 * The eraser is also saved to the preferences, so init can load it again.
	 */
	public void setEraser(float brush_width, boolean hard_edge) {
		lastEraser = PenState.createEraser(brush_width, hard_edge);
		lastEraser.save(prefs);
		activatePenState(lastEraser);  // activate eraser after changing eraser value
	}

	////////////////////////////////////////////////
	// Layer visibility 
	////////////////////////////////////////////////
	public class UndoLayerVisibility implements UndoManager.UndoAction {

		/**
		 * Layer index and visibility after the change. Undo applies the opposite and redo
		 * reapplies it, both without recording a new action.
		 */
		private final int index;
		private final boolean visible;

		UndoLayerVisibility(int index, boolean visible) {
			this.index = index;
			this.visible = visible;
		}
		
		@Override
		public void undo() {
			switchLayerVisibility(false, index, !visible);
		}

		@Override
		public void redo() {
			switchLayerVisibility(false, index, visible);
		}

		@Override
		public String getDetails() {
			return "Layer visibility, no details";
		}
	}

	public class UndoDeleteLayer implements UndoManager.UndoAction {

		/**
		 * The layer object and its index at deletion. Undo inserts the same object at that index
		 * again.
		 */
		private final Layer layer;
		private final List<Layer> vectorData;
		private final int index;

		UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
			this.vectorData = vectorData;
			this.layer = layer;
			// Must be built before the layer is removed, because indexOf returns -1 afterwards;
			// deleteLayer creates it first.
			this.index = vectorData.indexOf(layer);
		}
		
		@Override
		public void undo() {
			addLayer(false, layer, index);
		}

		@Override
		public void redo() {
			// Redo and undo of add both make the stored layer active and delete it.
			setActiveLayer(layer);
			deleteLayer(false);
		}

		@Override
		public String getDetails() {
			return "Delete layer, no details";
		}
	}

	public class UndoAddLayer implements UndoManager.UndoAction {

		/**
		 * Undo makes the added layer active and deletes it without recording; redo inserts it
		 * again at its index.
		 */
		private final Layer layer;
		private final int index;

		UndoAddLayer(Layer layer, int index) {
			this.layer = layer;
			this.index = index;
		}
		
		@Override
		public void undo() {
			setActiveLayer(layer);
			deleteLayer(false);
		}

		@Override
		public void redo() {
			addLayer(false, layer, index);
		}

		@Override
		public String getDetails() {
			return "Add layer, no details";
		}
	}

	////////////////////////////////////////////////
	// Change layer order
	////////////////////////////////////////////////
	public class UndoMoveLayers implements UndoManager.UndoAction {

		/**
		 * Undo moves the layer from newIndex back to oldIndex, which reverses a single
		 * remove-and-insert move.
		 */
		private final int oldIndex;
		private final int newIndex;

		UndoMoveLayers(int oldIndex, int newIndex) {
			this.oldIndex = oldIndex;
			this.newIndex = newIndex;
		}
		
		@Override
		public void undo() {
			moveLayers(false, newIndex, oldIndex);			
		}

		@Override
		public void redo() {
			moveLayers(false, oldIndex, newIndex);			
		}

		@Override
		public String getDetails() {
			return "Move layers, no details";
		}
	}

	//////////////////////////////////////////////////////////////
	// 										Debug
	//////////////////////////////////////////////////////////////

	private void print_debug_info() {
		if (display_debug_info < 5) return;

		// Builds the status line from the layout, the delay and the stroke counts, and invalidates
		// only its area; onDraw draws the text.
		debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
				vd.layout.x, vd.layout.y, vd.layout.zoom, debug_update_delay,
				strokesNumber, linesDrawn, linesTotal, debug_text1);

		Rect bounds = new Rect();
		// The text bounds are relative to the baseline, so they are moved to the debug text
		// position.
		paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
		bounds.top += debug_text_bottom;
		bounds.bottom += debug_text_bottom;
		bounds.left += debug_text_left;
		bounds.right += debug_text_left;

		invalidate(bounds);  // only need repaint "debug text" area
	}

	private double calculate_distance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1; 
		return Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * atan2 is given x first, so angles are measured from the y axis. The result is angle1 -
	 * angle2 in degrees, not normalised.
	 */
	private double angleBetween(double x1, double y1, double x2, double y2, double x3, double y3) {
		double angle1 = Math.atan2(x1 - x2, y1 - y2);
		double angle2 = Math.atan2(x3 - x2, y3 - y2);
		return Math.toDegrees(angle1 - angle2);
	}

	void log(String info) {
		log(info, true);
	}

	/**
	 * Logs and returns the milliseconds since the previous call, or 0 on the first call, then
	 * restarts the timer, so consecutive calls time the steps between them.
	 */
	long log(String info, boolean show_delay) {
		String tag = "MyApp";

		if (start_time == 0) start_time = System.currentTimeMillis();
		long delay = System.currentTimeMillis() - start_time;
		Log.d(tag, show_delay ? String.format(Utils.LCLFMT, "%s [%d]", info, delay) : info);
		start_time = System.currentTimeMillis();
		
		return delay;
	}

	/**
	 * Falls back to the last layer and stores its index as the selected layer. It returns null
	 * only when there are no layers.
	 */
	private Layer getActiveLayer() {
		if (activeLayer == null && vd.vectorData.size() > 0) {
			activeLayer = vd.vectorData.get(vd.vectorData.size()-1);
			vd.layout.selectedLayer = vd.vectorData.size()-1;
		}
		return activeLayer;
	}

	private int getActiveLayerIndex() {
		return vd.vectorData.indexOf(activeLayer);
	}

	private void setActiveLayer(Layer layer) {
		setActiveLayer(vd.vectorData.indexOf(layer));
	}

	/**
	 * Out-of-range indexes select layer 0. fix_drag_selection puts the strokes into the current
	 * active layer, so it runs before the switch.
	 */
	private void setActiveLayer(int index) {
		if (vd.vectorData.size() == 0) {
			activeLayer = null;
			return;
		}
		if (index < 0 || index >= vd.vectorData.size()) index = 0;
		if (getActiveLayerIndex() != index) {
			fix_drag_selection();
			invalidate();

			activeLayer = vd.vectorData.get(index);
			vd.layout.selectedLayer = index;
			if (vd.vectorData.size() > 1) DEBUGtoast("Layer selected: " + getActiveLayer().name);
		}
		// The panel is told the selection every time, even when the index was already active.
		if (layersPanel != null) layersPanel.selectLayer(getActiveLayerIndex());
	}

	public void addLayer() {
		addLayer(true, null, -1);
	}

	/**
	 * A new layer goes right after the active one when that layer is neither first nor last,
	 * otherwise at the end. It is named one above the highest "Layer N" number, so "Layer 2" and
	 * "Layer 7" give "Layer 8". A layer passed in, as from undo or redo, is inserted at its index.
	 * Either way it becomes active.
	 */
	public void addLayer(boolean recordUndo, Layer layer, int index) {
		if (layer == null) {
			layer = new Layer();
			int layerIndex = vd.vectorData.indexOf(getActiveLayer());
			if (layerIndex > 0 && layerIndex < vd.vectorData.size()-1) {
				vd.vectorData.add(layerIndex+1, layer);
			}
			else vd.vectorData.add(layer);

	        int layer_number = 0;
	        for (Layer l : vd.vectorData) {
	        	if (l.name.indexOf("Layer ") == 0) {
	        		int current_layer_number = Utils.strToIntOrZero(l.name.substring(6));  // 6 is length of "Layer "
	        		if (layer_number < current_layer_number) layer_number = current_layer_number;
	        	}
	        }
	        layer_number++;
	        layer.name = "Layer " + layer_number;

			if (recordUndo) undoManager.addAction(new UndoAddLayer(layer, vd.vectorData.indexOf(layer)));
		}
		else {
			vd.vectorData.add(index, layer);
		}

		setActiveLayer(vd.vectorData.indexOf(layer));
		if (vd.vectorData.size() > 1) DEBUGtoast("Layer added and selected: " + layer.name);
		updateLayerList();
	}

	public void deleteLayer() {
		deleteLayer(true);
	}

	/**
	 * The last remaining layer is kept. After a removal, the layer now at the same index becomes
	 * active, or layer 0 if the deleted layer was last.
	 */
	public void deleteLayer(boolean recordUndo) {

		// don't allow to delete the last layer
		if (vd.vectorData.size() > 1) {
			String deleted_layer = getActiveLayer().name;
			if (recordUndo) undoManager.addAction(new UndoDeleteLayer(vd.vectorData, getActiveLayer()));
			int layerIndex = vd.vectorData.indexOf(getActiveLayer());
			vd.vectorData.remove(getActiveLayer());
			setActiveLayer(layerIndex);  // select layer at the same position, or the first one
			DEBUGtoast("Layer deleted: " + deleted_layer + ", Layer selected: " + getActiveLayer().name);
			renderScreen();
		}
		else {
			Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
		}
		updateLayerList();
	}

	/**
	 * Past the last layer, setActiveLayer falls back to layer 0.
	 */
	public void selectNextLayer() {
		setActiveLayer(vd.vectorData.indexOf(getActiveLayer())+1);
		if (vd.vectorData.size() > 1) DEBUGtoast("Layer selected: " + getActiveLayer().name);
	}

	private void DEBUGtoast(String text) {
		if (display_debug_info >= 5) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public void hideShowLayer() {
		getActiveLayer().visible = !getActiveLayer().visible;
		DEBUGtoast("Layer " + (getActiveLayer().visible ? "displayed" : "hidden") + ": "+ getActiveLayer().name);
		renderScreen();
	}

	public void switchLayerVisibility(int index, boolean visible) {
		switchLayerVisibility(true, index, visible);
	}

	/**
	 * Indexes at or past the end are ignored. When an action is recorded, the panel is not
	 * refreshed here; undo and redo refresh it.
	 */
	public void switchLayerVisibility(boolean recordUndo, int index, boolean visible) {

		if (index < vd.vectorData.size()) {
			if (getActiveLayerIndex() == index) fix_drag_selection();
			Layer layer = vd.vectorData.get(index);
			layer.visible = visible;
			if (recordUndo) undoManager.addAction(new UndoLayerVisibility(index, visible));
			else updateLayerList();
			DEBUGtoast("Layer " + (layer.visible ? "displayed" : "hidden") + ": " + layer.name);
			renderScreen();
		}
	}

	////////////////////////////////////////////////
	// Change layer order
	////////////////////////////////////////////////
	private void moveLayer(boolean moveUp) {
		
		// move layer with lower index - up
		int from_index = getActiveLayerIndex(); 
		// Swaps the active layer with the one above (up) or below (down) by rotating a two-element
		// sublist. The panel's selection follows, so moving layer 2 up swaps layers 2 and 3 and
		// selects 3.
		int index = from_index + (moveUp ? 0 : -1);  // up or down
		if (index >= 0 && index+1 < vd.vectorData.size()) {
			
			Collections.rotate(vd.vectorData.subList(index, index+2), -1);
			
			if (layersPanel != null) {
				layersPanel.updateList(vd.vectorData);
				int layer_index = from_index + (moveUp ? 1 : -1);
				layersPanel.selectLayer(layer_index);
			}
			renderScreen();
		}
	}

	public void moveLayerUp() {
		moveLayer(true);
	}

	public void moveLayerDown() {
		moveLayer(false);
	}

	private void moveLayers(int from_index, int to_index) {
		moveLayers(true, from_index, to_index);
	}

	/**
	 * Moves the layer at from_index to to_index by removing and reinserting it. The panel's
	 * highlight shifts by the offset the move causes; for example, with layer 3 active, a move
	 * from 1 to 4 selects 2.
	 */
	private void moveLayers(boolean recordUndo, int from_index, int to_index) {
		if (recordUndo) undoManager.addAction(new UndoMoveLayers(from_index, to_index));
		
		int active_layer_index = getActiveLayerIndex();
		Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", from_index, to_index, active_layer_index));
		Layer layer = vd.vectorData.get(from_index);
		vd.vectorData.remove(from_index);
		vd.vectorData.add(to_index, layer);
		// activeLayer still refers to the same object, so its new index is stored as the selected
		// layer.
		vd.layout.selectedLayer = getActiveLayerIndex();

		if (layersPanel != null) {
			if (from_index == active_layer_index) {
				Log.d("MyApp", "active layer moved");
				layersPanel.selectLayer(to_index);
			}
			else if (from_index < active_layer_index && active_layer_index <= to_index) {
				Log.d("MyApp", "layers moved through active layer down");
				layersPanel.selectLayer(active_layer_index-1);
			}
			else if (to_index <= active_layer_index && active_layer_index < from_index) {
				Log.d("MyApp", "layers moved through active layer up");
				layersPanel.selectLayer(active_layer_index+1);
			}
			else {
				Log.d("MyApp", "layers moved on one side");
			}
		}
		renderScreen();
	}

	/////////////////////////////////////////////////////

	private void reportZoomToParent() {
		if (zoomChangeCallback != null) zoomChangeCallback.onChange(vd.layout.zoom);
	}

	private void setZoomCallback(ZoomChangeCallback cb) {
		zoomChangeCallback = cb;
	}

	public void setSelectionSwitchListener(ButtonBackclickListener buttonBackclickListener) {
		this.selectionSwitchListener = buttonBackclickListener;
	}

	/**
	 * Lists the file name, the folder, stroke and line counts for the whole sketch and for the
	 * screen, the eraser cache size and the selection size. The full data goes to the log.
	 */
	public String showInfo() {
		RectF rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		vd.getRect(rect);
		absoluteToScreen(rect);

		// The stats array is read as total lines, lines on screen, total strokes and strokes on
		// screen.
		int[] stats = vd.getStats(screenToAbsolute(screenRect2));
		int total_lines = stats[0];
		int screen_lines = stats[1];
		int total_strokes = stats[2];
		int screen_strokes = stats[3];
		
		
		StringBuilder info = new StringBuilder();
		File f = new File(vd.drawingName);
		info.append(f.getName()).append("\n");
		info.append("(").append(f.getParent()).append(")\n");
		info.append("Strokes (lines):\n");
		info.append("  Total: "+total_strokes+" ("+total_lines+")\n");
		info.append("  Screen: "+screen_strokes+" ("+screen_lines+"), cached "+strokesCache.size()+"\n");
		
		if (selectedStrokes.size() > 0) {
			info.append("  Selected: "+	selectedStrokes.size()+"\n");
		}
		else {
			info.append("  No selection\n");
		}

		Log.d("MyApp3", vd.toFullString());

		return info.toString();
	}

	/**
	 * Rebuilds strokesCache from the active layer's strokes within the visible sketch area, which
	 * limits the eraser's tests to those strokes.
	 */
	public void EXPERIMENTALbuildStrokesCache() {
		strokesCache.clear();
		getActiveLayer().extractScreenStrokes(screenToAbsolute(screenRect2), strokesCache);
	}

	/**
	 * Fills selectedStrokes through copyStrokes without taking anything out of the layers, frames
	 * acceptedRect (sketch coordinates), and enters MODE_SELECTION without committing.
	 */
	void makeSelection(RectF acceptedRect, List<PathSketchObject> selectedStrokesSource) {
		selectedStrokes.clear();
		PathSketchObject.copyStrokes(selectedStrokesSource, selectedStrokes);	
		selectionRect = absoluteToScreen(acceptedRect);
		selectionRectEmpty = false; // turn ON rectangle frame
		saveSelectionBitmap();
		feedbackSelectionButtons();
		setModeHard(MODE_SELECTION);
	}

	///////////////////////////////////////////////////////////////////
	// Configurable keymapping
	///////////////////////////////////////////////////////////////////
	private void initKeymapping() {
		// The arrow keys pan by 25 dp per press. = and - multiply or divide the zoom by 1.2
		// without changing the offset, so sketch point 0:0 keeps its screen position.
		keyMapping = new KeyMapping();
		final float delta = 25 * Utils.density;
		
		keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.y -= delta;
						renderScreen();
					}
				});

		keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.y += delta;
						renderScreen();
					}
				});
		
		keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.x -= delta;
						renderScreen();
					}
				});

		keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.x += delta;
						renderScreen();
					}
				});
		
		keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.zoom *= 1.2f;
						reportZoomToParent();
						renderScreen();
					}
				});

		keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.zoom /= 1.2f;
						reportZoomToParent();
						renderScreen();
					}
				});

	}

	public boolean processKeymapping(KeyEvent event) {
		return keyMapping.processKeymapping(event);
	}

	////////////////////////////////////////////////

	
	private RectF screenToAbsolute(RectF screen) {
		// Inverse of absoluteToScreen, edge by edge. At zoom 2, offset 0 and width 1000, screen x
		// 700 maps to (700 - 500) / 2 = 100.
		RectF r = new RectF();
		r.left = screen_to_absolute(screen.left, vd.layout.x, vd.layout.zoom, width);
		r.right = screen_to_absolute(screen.right, vd.layout.x, vd.layout.zoom, width);
		r.top = screen_to_absolute(screen.top, vd.layout.y, vd.layout.zoom, height);
		r.bottom = screen_to_absolute(screen.bottom, vd.layout.y, vd.layout.zoom, height);
		return r;
	}

    public void set_pen_friendly(boolean pen_friendly_) {
    }

    // Layout positioning
    public RectF absoluteToScreen(RectF rect) {
        RectF result = new RectF();
        result.left = absolute_to_screen(rect.left, vd.layout.x, vd.layout.zoom, width);
        result.right = absolute_to_screen(rect.right, vd.layout.x, vd.layout.zoom, width);
        result.top = absolute_to_screen(rect.top, vd.layout.y, vd.layout.zoom, height);
        result.bottom = absolute_to_screen(rect.bottom, vd.layout.y, vd.layout.zoom, height);
        return result;
    }

    /**
     * roundOut makes the integer rect cover the float one; for example, 10.4..20.2 becomes 10..21.
     */
    public Rect absoluteToScreen2(RectF rect) {
        Rect result = new Rect();
        RectF resultf = absoluteToScreen(rect);
        resultf.roundOut(result);
        return result;
    }

    /**
     * screen = offset + coordinate * zoom + half the view side, so the offset is measured from the
     * view centre.
     */
    protected static float absolute_to_screen(float x, float device_zero, float zoom, float bm_side_dimension) {
        return device_zero + x * zoom + bm_side_dimension / 2.0f;
    }

    /**
     * Offset that puts sketch coordinate device_zero at screen position x at the given zoom, found
     * by solving absolute_to_screen for the offset.
     */
    protected static float adjust_bm(float x, float device_zero, float zoom, float bm_side_dimension) {
        return x - device_zero * zoom - bm_side_dimension / 2.0f;
    }

    /**
     * Inverse of absolute_to_screen; a zoom of 0 divides by zero.
     */
    protected static float screen_to_absolute(float x, float device_zero, float zoom, float bm_side_dimension) {
        return ((x - device_zero - bm_side_dimension / 2.0f)) / zoom;
    }

    private double calcualte_mean_distance() {
        return 0.0;
    }

    /**
     * Sends the selection, or else the clipboard, or else the whole active layer, serialised as
     * one layer, to the class PackageName + ClassNameMore in the named package. The context must
     * be an Activity.
     */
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

    /**
     * Accepts ACTION_SEND with the sketch stream type and puts the received strokes on the
     * clipboard, with their bounds as the frame, ready for paste. Any exception, such as one from
     * a null type, ends with a toast.
     */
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
                            Utils.clipboardSelectionRect = PathSketchObject.getRect(strokes);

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

    /**
     * Printing needs API 19. An opaque black background (0xff000000) offers colour conversions for
     * paper; any other background prints unchanged.
     */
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

        // Works on a copy of vd, so the colour conversions never touch the sketch; the page area
        // is the view size.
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

    public void DEBUGswitchDrawDynamicInfo() { // Toggles the dynamic debug info display
        showDynamicDebugInfo = !showDynamicDebugInfo;

        Toast.makeText(getContext(), "Dynamic debug info ["
                + (showDynamicDebugInfo ? "displayed" : "off") + "]", Toast.LENGTH_LONG).show();

        invalidate();
    }

    /**
     * Copies the buffered raw strokes to the clipboard, with their combined bounds as the frame.
     */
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
        // Rows of wave strokes 3 * width / 16 apart. Each stroke randomly uses either an opaque 1
        // mm tool or a half-transparent 5 mm tool with third argument 2, and is drawn through
        // record_line as one start, many moves and an end.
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
                // xphase grows by 0.1 per point, and x advances by a random 0.04 to 0.16 of a
                // column step, so the wave drifts to the right.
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

    /**
     * Hooks for subclasses with embedded objects; here they do nothing or report none. loadStep2
     * runs after each load.
     */
    protected boolean checkAnyEmbeddedObjectOnScreen(PointF screen_point) {return false;}
    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y) {return null;}
    protected boolean processDragEmbeddedObject(int id, float x, float y, MotionEvent event) {return false;}
    protected EmbeddedObject getSelectedEmbeddedObject() {return null;}
    protected void repaintEmbeddedObjects(float xDiff, float yDiff, float scale) {}
    protected void dynamicRepaintEmbeddedObjects(float xDiff, float yDiff, float scale) {}
    public void loadStep2(){}

    public void setBackgroundColorPolicy(BackgroundColorPolicy backgroundColorPolicy) {
        this.backgroundColorPolicy = backgroundColorPolicy;
    }

    private void storeImage(Bitmap image) {
    }

    /**
     * Selected strokes are counted too, as they are not in vd.
     */
    public boolean isEmpty() {
        return vd.isEmpty() && selectedStrokes.size() == 0;
    }

    /**
     * Autosave runs only between DEBUGstartAutoSave and DEBUGstopAutoSave; resume and pause call
     * these when DEBUGautoSave is set.
     */
    public void DEBUGstartAutoSave() { handlerAutoSave.postDelayed(runnableAutoSave, AUTOSAVE_INTERVAL); } // start timed task
    public void DEBUGstopAutoSave() { handlerAutoSave.removeCallbacks(runnableAutoSave); }

    /////// Section with complex editing of a group of strokes below the straight line ///////

    public void EXPERIMENTALshiftStrokes() {
        // Opens a gap at the frame's top edge. Every active-layer stroke for which liesBelow is
        // true moves down by the frame's height in sketch units, under one undo record.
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

    /**
     * Serialises the active layer plus any selection into one layer; with no strokes, the result
     * is an empty array.
     */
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

    /**
     * Receives the pinch events that processDragCanvas forwards.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        /**
         * Clamps the new zoom to MIN_ZOOM..MAX_ZOOM by adjusting the factor, then scales the
         * offset about the focus point. Moving the frame of reference to the focus, scaling and
         * moving back keeps the sketch point under the fingers still; with the focus at the view
         * centre, this reduces to offset *= factor.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Keep the selection attached to the drawing while zooming
            RectF absoluteSelection;
            // The frame is saved in sketch space first and mapped back afterwards, so it follows
            // the zoom. Its bitmap is rebuilt at scale end.
            if (!selectionRect.isEmpty()) {
                absoluteSelection = screenToAbsolute(selectionRect);
            } else {
                absoluteSelection = null;
            }

            float scaleFactor = detector.getScaleFactor();
            float newZoom = vd.layout.zoom * scaleFactor;
            if (newZoom < MIN_ZOOM) {
                scaleFactor = MIN_ZOOM / vd.layout.zoom;
            }
            if (MAX_ZOOM < newZoom) {
                scaleFactor = MAX_ZOOM / vd.layout.zoom;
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

            // The drag preview rect is scaled about the focus too, so the stretched bitmap matches
            // the new zoom until the fingers lift.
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
}
