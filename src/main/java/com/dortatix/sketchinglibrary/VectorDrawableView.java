package com.dortatix.sketchinglibrary;
import android.content.Context;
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
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.preference.PreferenceManager;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView extends View {

    public interface BackgroundColorPolicy {
        int action(int p0, int p1);
    }

    public interface SimpleCallback {
        void action();
    }

    public interface ButtonBackclickListener {
        void select();
    }

    public interface ZoomChangeCallback {
        void onChange(float p0);
    }

    public interface ChangeDarkModeCallback {
        void onChange(boolean p0);
    }

    // moves the canvas (and the selection, if any) while scrolling
    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // An empty selection rectangle is left alone so it keeps meaning "no selection".
            if (!selectionRect.isEmpty())
                selectionRect.offset(-distanceX, -distanceY);
            vd.layout.x -= distanceX;
            vd.layout.y -= distanceY;
            // The drag rectangle exists only while a canvas drag is shown, hence the null check.
            if (dragCanvasRect != null)
                dragCanvasRect.offset(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }

    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1; // default mode

    public static final int MODE_DRAG_CANVAS = 2; //when canvas dragging is active
    public static final int MODE_SELECTION = 3; //when user draws rectangle, selection of strokes is active; user now can drag selection, rotate or scale
    public static final int MODE_DRAG_SELECTION = 4; // when dragging selection
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;

    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;

    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;

    public static final float MIN_ZOOM = 0.1f;
    public static final float MAX_ZOOM = 100.0f;

    /**
     * 1 × 60 × 1000 = 60000 ms.
     */
    public static final long AUTOSAVE_INTERVAL = 1 * 60 * 1000; //in milliseconds = 1 minute

    public static final float GRID_LINE_WIDTH = 0.2f;
    public static final float GRID_DOT_RADIUS = 0.25f;

    public boolean autoSelectEnabled;
    private boolean lastSelectionAutomatic;

    // selection toolbar
    private int selectionToolbarHolderID;

    private boolean saveDrawingNameInAnyCase;

    private boolean fillBackground;

    protected SharedPreferences prefs;
    protected float radius, draw_map_ratio;
    protected VectorData vd;
    protected Context context;
    private final Object renderLock = new Object();
    // Controlling view size
    protected int width, height;
    private String debug_text = "", debug_text1 = "";
    private RectF selectionRect;
    double selectionRotateAngleStart, selectionRotateAngleCur;
    private boolean showDynamicDebugInfo;
    private boolean invertedColors;
    private Rect screenRect;
    private RectF screenRect2;
    private Bitmap bitmap2;
    private Canvas canvas2;
    private Matrix matrix2;
    private boolean staticGrid;
    private RectF dragCanvasRect;
    private boolean loadDeferred = false;
    private boolean lockCanvas;
    private GestureDetector mPanDetector;
    private ScaleGestureDetector mScaleDetector;
    private boolean autoRecolorOnSwitchTheme;
    protected UndoManager undoManager;
    private EditPanel editPanel1;
    private int editPanelID;
    public EditButtonCallbackListener undoCallback, redoCallback;
    private EditButtonCallbackListener cutCallback, pasteCallback;
    private int layersPanelID;
    private LayersLayout layersPanel;
    private Layer activeLayer;
    private ZoomChangeCallback zoomChangeCallback;
    private int zoomDialID;
    private float zoom_corr;
    private ChangeDarkModeCallback changeDarkModeCallback;
    private boolean applyLightIcons;
    private int toolbarID;
    private ToolbarLayout toolbar2;
    private View selectionPanel, selectionPanel2;
    private KeyMapping keyMapping;


    private boolean vary_pen_size_finger;

    private Path curStrokePath;
    private PenStroke curStroke;

    private int buttonPressedOnHover;
    private Canvas screen_canvas;
    private Bitmap screen_bm = null;
    private Paint paint_text;
    private Paint paint_debug_text;

    // colors:
    private int color_debug;
    private PenState penState;
    private Paint paint_eraser_outline;
    private Paint paintEraser;
    private Paint paint_debug_line;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    private Paint paint_background;
    private Paint paintSelectionGuidelineText;
    private Paint paintSelectionGuidelineFill;
    private Paint paint_debug_desaturate;
    private int color_eraser_outline;
    private Paint paint_path;
    private Paint paint_path_record;
    private Paint paint_debug;
    // For selection:
    private Paint paint_sel_path, paint_sel_path2;
    float selection_path_stroke_width;
    Bitmap selection_bm = null;
    private RectF selectionTransformedRect;
    private PointF selectionDragStartPoint;
    private PointF selectionStartPoint, selectionEndPoint;
    private boolean selectionRectEmpty;
    private List<PathSketchObject> selectedStrokes;
    private boolean sketchChanged;
    private int touchMode;
    private int cur_mode = MODE_DRAWING;

    // Stats:
    private long last_draw_t;
    protected float last_x1, last_y1;
    private float last_x2, last_y2;
    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    float pen_x, pen_y;
    private int lastCounter;
    private boolean extendedButtonsOnSelectionToolbar;
    private int selectionGuidelines;
    private int gridLineColor;
    private boolean snapSelectionToGrid;
    public boolean debugSaveUnsimplifiedStrokes;
    private boolean simplificationDisabled;
    List<PenStroke> debugLastUnsimplifiedStrokes, debugLastUnsimplifiedStrokes2;
    private int debug_text_left, debug_text_bottom;
    private long debug_update_delay;

    static final int RENDER_DEFAULT=0, RENDER_OUTLINE_PATH=2,
            RENDER_PATH=3,
            RENDER_PATH_PLUS=4,
            RENDER_PATH2=5,
            RENDER_PATH2_WITH_DEBUG_LINES=6,
            RENDER_PATH3 = 7;
    PointF startDragSelection;
    PointF lastDragSelection;
    private float lastFocusX, lastFocusY;
    long start_time = 0;
    private List<PathSketchObject> strokesCache;
    private int display_debug_info;
    private float simplificationTolerance;
    private boolean selectionHardMode;
    private double lastVelocity;
    int linesDrawn, linesTotal, strokesNumber;

    private Rect dirtyRect;

    // Auto-backup:
    private final Handler handlerAutoSave = new Handler();
    /**
     * Each run saves and then schedules itself again, so once posted it repeats every
     * AUTOSAVE_INTERVAL until removed from handlerAutoSave.
     */
    private final Runnable runnableAutoSave = new Runnable() {
        @Override
        public void run() {
            log("auto save start " + vd.drawingName, false);
            vd.save();
            log("auto save end " + vd.drawingName, false);
            handlerAutoSave.postDelayed(this, AUTOSAVE_INTERVAL);
        }
    };
    protected boolean EXPERIMENT_SVG;
    public boolean DEBUGautoSave = false;
    private PenState lastEraser;
    private PenState lastPen;
    private BackgroundColorPolicy backgroundColorPolicy;
    private SimpleCallback afterLoadAction;

    private TwoFingerDrag twoFingerDrag;

    // one finger goes to the current mode, two fingers drag the canvas
    TwoFingerDrag.Listener twoFingerDragListener = new TwoFingerDrag.Listener() {
        @Override
        public void onOneFinger(MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            // The mode may switch between selection and dragging the selection before dispatch, so
            // the switch below sees the updated cur_mode.
            switchBetweenSelectionAndDragSelection(action, x, y);
            // MODE_NOTHING, MODE_DRAG_CANVAS and MODE_DRAG_OBJECT have no case, so one-finger
            // events are ignored in those modes.
            switch (cur_mode) {
                case MODE_DRAWING:
                    // In drawing mode the pen state decides between erasing and drawing; the
                    // pressure value is passed only to the pen.
                    if (penState.isEraser())
                        touchEraser(event, x, y, event.getAction());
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

        @Override
        public void onTwoFingers(MotionEvent event) {
            processDragCanvas(event);
        }
    };

    private float selManupSize;
    private int penButtonFunction1, penButtonFunction2;
    private int modeTemporaryChanged;
    private int modeBeforeTempEraser;
    private Paint paintDragRect;
    private Bitmap ic_rotate;
    private Bitmap ic_scale;

    ButtonBackclickListener selectionSwitchListener;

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

    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        // The undo manager is created before read_settings(), which calls setLimit on it;
        // reversing the order would throw a NullPointerException.
        undoManager = new UndoManager(this);

        // attrs may be null when built from code; then every attribute below takes its default
        // (false or -1).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute sets both flags, so a static grid and always saving the drawing name are
        // switched on or off together.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);
        // A missing panel reference stays -1, so later lookups must treat -1 as "no panel
        // attached".
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        a.recycle();

        autoRecolorOnSwitchTheme = false;
        // vd must exist before read_settings() and the paints below, since paint_background and
        // the dpi assignment read vd.layout.
        vd = new VectorData();
        penState = new PenState();

        // Settings are read before the paints are built, because paint_grid_line and the debug
        // paints copy gridLineColor and color_debug at construction time; later changes to those
        // fields do not reach the paints.
        read_settings();

        selectedStrokes = new ArrayList<>();

        Utils.density = getResources().getDisplayMetrics().density;
        // The drawing records the screen dpi it was made at, and Utils.dpi holds the same value
        // for the conversions that follow.
        Utils.dpi = vd.layout.drawingDpi = getResources().getDisplayMetrics().densityDpi;
        final float text_size = Utils.convertPtToPixel(getContext(), 6);

        twoFingerDrag = new TwoFingerDrag(getContext(), twoFingerDragListener);
        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale (double-tap then drag) is turned off where the platform offers it, API 19
        // and up, so a second tap cannot start a zoom while drawing.
        if (Build.VERSION.SDK_INT >= 19)
            mScaleDetector.setQuickScaleEnabled(false);

        // The text paint takes penState.color only once, here; a later pen colour change does not
        // update it.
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
                // CLEAR mode turns covered pixels transparent rather than painting a colour, which
                // is how this paint erases.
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

        // The layout editor preview skips background colour setup, which depends on runtime state.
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
        // The copy starts with the same colour, joins, caps and anti-aliasing as paint_path, but
        // the two can then change independently.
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
        // 0.2 mm converted to pixels at the screen density, shared by both selection outline
        // paints.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276.0f, 0.91f, 0.96f});
        paint_sel_path = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(selection_path_stroke_width);
                final float size0 = (float) Utils.convertMmToPixel(getContext(), 1);
                final float size = (float) Utils.convertMmToPixel(getContext(), 2);
                // Dash pattern of 1 mm drawn, 2 mm gap, in pixels.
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

        // Handle size is twice 1 mm, so about 2 mm on screen.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;
        // -1 marks that no pen position is known yet.
        pen_x = -1;
        loadDeferred = false;

        initKeymapping();

        layersPanel = null;

        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        selectionHardMode = true;

        // A saved eraser is restored from preferences; when none is stored a new one is made from
        // the current pen size.
        lastEraser = PenState.load(prefs);
        dirtyRect = new Rect();

        if (lastEraser == null)
            lastEraser = PenState.createEraser(penState.size, false);
        // lastPen is never assigned before this point, so a default pen is always created here,
        // four times the current size.
        if (lastPen == null)
            lastPen = PenState.createPen(penState.color, penState.size * 4);

        // The default eraser is set before the default black pen, so drawing mode starts with the
        // pen active and the eraser remembered.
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

    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        invertedColors = false;
        color_debug = Color.MAGENTA;
        // Preference strings are parsed with a fallback; a missing or unparsable value gives 2.
        draw_map_ratio = Utils.StrToFloat(
                prefs.getString("DrawMapRatio", "2"),
                2);
        // The circle radius preference is in millimetres on the map and is divided by
        // draw_map_ratio; with the defaults 20 / 2 gives 10 mm, then converted to pixels.
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(
                        prefs.getString("CircleRadius", "20"),
                        20) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);

        // The undo limit is stored as a string and may hold a decimal; it is parsed as a float and
        // truncated, so "100.7" gives 100.
        int undoLimitInVSketch = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoLimitInVSketch);
        // Reads back from preferences each call, so calling read_settings() again after the user
        // edits settings applies the new values.
        touchMode = SPenSupport.getTouchMode(prefs);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", false);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        penButtonFunction1 = Utils.readStrInt("PenButtonFunction1", PEN_BUTTON_ACTION_LAST_ERASER, prefs);
        penButtonFunction2 = Utils.readStrInt("PenButtonFunction2", 0, prefs);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);
        // The grid colour comes from the stored default colour, with light grey when none is set.
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        // Re-reading settings also resets the changed flag, so any unsaved-change marker is
        // cleared here.
        sketchChanged = false;
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);
        selectionGuidelines = Utils.readStrInt("SelectionGuidelines", 0, prefs);
    }
}
