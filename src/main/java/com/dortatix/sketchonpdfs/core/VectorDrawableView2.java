/*
 * Shows PDF pages held by a Pages object, with a vector sketch layer on each page, and turns
 * touch, stylus, hover and key input into drawing, erasing, rectangle selection, panning and
 * zooming. Two matrices drive the view: matrixFine is the current page-to-screen transform, and
 * matrixRough is the extra transform onDraw applies to the last rendered bitmap. Gestures
 * therefore move the old picture at once, until renderFine draws a new one and resets matrixRough.
 * bm_x, bm_y and zoom are cached from matrixFine by retrieveMatrixValues, which has to run after
 * every matrix change before the screen_to_absolute helpers are used. Edits are wrapped in
 * UndoManager calls, a start or snapshot call before and a post-processing call after, and
 * selected strokes are taken out of their layers until fix_drag_selection moves them back.
 */
package com.dortatix.sketchonpdfs.core;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.EditButtonCallbackListener;
import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.TwoFingerDrag;
import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.EmbeddedObject;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.MarkerStrokeCalc;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchinglibrary.utils.Simplify;
import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.db.Doc;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

/**
 * A software-layer View that owns the rendered bitmaps, the gesture detectors, the pen state and
 * the selection, and hands page loading, rendering and saving to the Pages object.
 */
public class VectorDrawableView2 extends View {
    /**
     * Upper and lower bounds on the matrix scale that ScaleListener.onScale clamps a pinch to; 1
     * means one page pixel per screen pixel.
     */
    public static final float MAX_ZOOM = 100f;
    public static final float MIN_ZOOM = 0.1f;
    static final int RENDER_DEFAULT = 0;
    static final int RENDER_OUTLINE_PATH = 2;
    static final int RENDER_PATH = 3;
    static final int RENDER_PATH2 = 5;
    static final int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    static final int RENDER_PATH3 = 7;
    static final int RENDER_PATH_PLUS = 4;
    /**
     * Values returned by buttonPressed; TIP is only used to record that the stylus eraser end, not
     * a barrel button, switched to the eraser.
     */
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;
    /**
     * Functions a stylus button can be given; checkButtonVsFunction compares them with
     * penButtonFunction1 and penButtonFunction2, which read_settings loads from preferences.
     */
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;
    /**
     * Values of cur_mode; the touch handlers dispatch on it, and
     * switchBetweenSelectionAndDragSelection swaps SELECTION and DRAG_SELECTION when a touch
     * starts.
     */
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_DRAG_CANVAS = 2;
    public static final int MODE_SELECTION = 3;
    public static final int MODE_DRAG_SELECTION = 4;
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;
    public static final int BKGRID_GRAPH_5MM = 2;
    public static final int BKGRID_GRAPH_10MM = 3;
    public static final int BKGRID_DOTS_5MM = 4;
    public static final int BKGRID_DOTS_10MM = 5;
    public static final int BKGRID_DOTS_ISOM_5MM = 6;
    public static final int BKGRID_RULED_10MM = 7;
    public static final int BKGRID_RULED_15_5MM = 8;
    public static final int ACTION_MC_UP = 1;
    public static final int ACTION_MC_DOWN = 2;
    public static final int ACTION_MC_LEFT = 3;
    public static final int ACTION_MC_RIGHT = 4;
    public static final int ACTION_MC_ZOOM_IN = 5;
    public static final int ACTION_MC_ZOOM_OUT = 6;
    /**
     * Preference keys pause() uses to store the matrixFine translation and scale.
     */
    protected static final String POSITION_X = "POSITION_X";
    protected static final String POSITION_Y = "POSITION_Y";
    protected static final String POSITION_ZOOM = "POSITION_ZOOM";
    /**
     * States of renderAfterStrokeFinishedStatus: touchPen sets STROKE_FINISHED when a stroke ends,
     * renderFine's callback turns that into RENDER_FINISHED once the bitmap holds the stroke, and
     * onDraw then drops the live path and goes back to STATUS_OTHER.
     */
    private static final int STROKE_FINISHED = 2;
    private static final int STATUS_OTHER = 1;
    private static final int RENDER_FINISHED = 3;
    /**
     * Guards mBitmap while renderFine's callback clears and redraws it and while onDraw copies it
     * to the screen.
     */
    private final Object finalBitmapLock = new Object();
    protected Context context;
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;
    int linesDrawn;
    int linesTotal;
    int strokesNumber;
    private int debug_text_bottom;
    private int debug_text_left;
    private int debugRenderer;
    private Paint paint_text;
    private Paint paint_eraser_outline;
    private Paint paintEraser;
    private Paint paint_debug_text;
    private int color_debug;
    private Paint paint_debug;
    private Paint paint_debug_line;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_desaturate;
    private Paint paint_debug_fill;
    private Paint paint_background;
    private Paint paint_path;
    private Paint paint_path_record;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paintSelectedStroke;
    private String debug_text = "";
    private String debug_text1 = "";
    /**
     * The stroke being recorded; record_line creates it on ACTION_DOWN, and onDraw reads its
     * colour while curStrokePath is shown.
     */
    private PenStroke curStroke;
    /**
     * Screen-space path of the stroke being drawn, rebuilt on each move; it stays on screen until
     * the rendered bitmap contains the finished stroke.
     */
    private Path curStrokePath;
    private int eraser_stroke_width = 4;
    private Rect dirtyRect;
    public EditButtonCallbackListener undoCallback;
    public EditButtonCallbackListener redoCallback;
    protected UndoManager undoManager;
    private Rect screenRect;
    private boolean loadDeferred = false;
    private final Object object = new Object();
    /**
     * Atomic because renderFine's completion callback updates it and the touch and draw code reads
     * it.
     */
    private final AtomicInteger renderAfterStrokeFinishedStatus = new AtomicInteger(STATUS_OTHER);
    private KeyMapping keyMapping;
    /**
     * matrixFine maps absolute sketch coordinates to the screen; matrixRough gets the same pans
     * and zooms but is reset after each finished render, so it holds only the movement the current
     * mBitmap does not show yet.
     */
    protected Matrix matrixFine;
    protected Matrix matrixRough;
    /**
     * Screen position of the absolute origin, copied from matrixFine's translation by
     * retrieveMatrixValues; zoom below is copied from its X scale.
     */
    protected float bm_x;
    protected float bm_y;
    protected int width;
    protected int height;
    protected float radius;
    protected float draw_map_ratio;
    /**
     * mBitmap is the bitmap shown in onDraw; intermediateBitmap receives the pages from
     * Pages.renderPDF and is copied into mBitmap by renderFine.
     */
    protected Bitmap mBitmap;
    protected Canvas mCanvas;
    protected Bitmap intermediateBitmap;
    protected boolean EXPERIMENT_SVG;
    protected SharedPreferences prefs;
    protected Canvas intermediateCanvas;
    private boolean isScroll;
    private float totalScrollX;
    private float totalScrollY;
    protected GestureDetector mPanDetector;
    protected ScaleGestureDetector mScaleDetector;
    protected float zoom = 1f;
    protected float last_x1;
    protected float last_y1;
    private float last_x2;
    private float last_y2;
    /**
     * Current interaction mode; it starts in drawing mode.
     */
    private int cur_mode = MODE_DRAWING;
    /**
     * Mode to return to when a one-finger canvas drag ends; processDragCanvas saves it on the
     * first finger down.
     */
    int mode_before_drag_canvas;
    private PenState penState;
    private EditPanel editPanel;
    private int editPanelID;
    private LayersLayout layersPanel;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;
    private boolean staticGrid;
    private PenState lastEraser;
    private PenState lastPen;
    /**
     * Stylus button that switched the view into a temporary eraser or selection; it is reset to
     * PEN_BUTTON_PRESSED_NOTHING when the pen comes back.
     */
    private int modeTemporaryChanged;
    private ToolbarLayout toolbar2;
    private boolean fillBackground;
    private float zoom_corr;
    private long last_draw_t;
    private double lastVelocity;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    /**
     * Whether or not to select only the strokes which lay totally inside rect
     */
    private boolean selectionHardMode;
    private PointF selectionStartPoint;
    private PointF selectionEndPoint;
    /**
     * Strokes lifted out of the page layers by a selection, with y coordinates relative to the
     * selected page; they are drawn from selection_bm and go back into the active layer through
     * fix_drag_selection.
     */
    private List<PathSketchObject> selectedStrokes;
    /**
     * Hides the selection frame separately from selectionRect, so a canvas drag can hide it and
     * show it again without losing the rectangle.
     */
    private boolean selectionRectEmpty;
    float selection_path_stroke_width;
    float start_drag_selection_x1;
    float start_drag_selection_y1;
    float start_x1;
    float start_y1;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    private float selManupSize;
    float pen_x;
    float pen_y;
    private boolean debugDrawStrokeRects;
    boolean threeFingersDown = false;
    private int display_debug_info;
    Rect dragCanvasRect;
    private Pages pagesh;
    /**
     * Picture of the selected strokes at selectionRect's size, drawn at the rectangle's top-left
     * corner while the selection is shown or dragged.
     */
    Bitmap selection_bm = null;
    private int backgroundPattern;
    private boolean individualBackgroundPattern;
    private int deviceDpi;
    private int drawingDpi;
    float lastFocusX;
    float lastFocusY;
    private String drawingName = "points";
    /**
     * Gives UndoManager access to pages and a visibility test: isVisible maps a page-relative
     * rectangle to the screen and intersects it with the view bounds, with RectF.intersect
     * returning whether they overlap.
     */
    UndoManager.GetPage getPage = new UndoManager.GetPage() {
        @Override
        public PDFPage get(int page) {
            return pagesh.getPage(page);
        }

        @Override
        public boolean isVisible(RectF rect, int page) {
            RectF rectOnScreen = pageAbsoluteToScreen(rect, page);
            return new RectF(0, 0, width, height).intersect(rectOnScreen);
        }
    };
    private int penButtonFunction2;
    private int penButtonFunction1;
    /**
     * Button state seen at the previous hover event, so a hover-time undo fires once per press and
     * not on each hover move.
     */
    private int buttonPressedOnHover;
    long start_time = 0;
    /**
     * Touch mode read from preferences; SPenSupport.stylusActive decides from it whether stylus
     * and finger events are split, and onTouchEvent sets it to 2 on the first stylus event while
     * it is 0.
     */
    private int touchMode;
    private boolean limitZoom;
    private TwoFingerDrag twoFingerDrag;
    /**
     * Used outside stylus mode: TwoFingerDrag passes one-finger gestures to the drawing, erasing
     * or selection handlers and two-finger gestures to panning and zooming.
     */
    TwoFingerDrag.Listener twoFingerDragListener = new TwoFingerDrag.Listener() {
        @Override
        public void onOneFinger(MotionEvent ev) {
            // A cancelled gesture (a second finger landed) ends an erase or a selection as a lift
            // does; touchPen drops a cancelled stroke.
            int action = ev.getAction() == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : ev.getAction();
            float x = ev.getX();
            float y = ev.getY();

            // Done before the mode switch below, so that a touch landing inside an existing
            // selection is handled as a drag of that selection.
            switchBetweenSelectionAndDragSelection(action, x, y);

            switch (cur_mode) {
                case MODE_DRAWING:
                    if (penState.isEraser()) {
                        touchEraser(ev, x, y, action);
                    } else {
                        // touchPen gets the raw action so that a cancelled stroke reaches its
                        // ACTION_CANCEL branch and is dropped.
                        touchPen(ev, x, y, ev.getPressure(), ev.getAction());
                    }
                    break;
                case MODE_SELECTION:
                    processSelection(action, x, y);
                    break;
                case MODE_DRAG_SELECTION:
                    processSelectionDrag(action, x, y);
                    break;
            }
        }

        @Override
        public void onTwoFingers(MotionEvent ev) {
            // Two fingers always pan and zoom, whatever cur_mode is.
            processDragCanvas(ev);
        }
    };

    private View selectionPanel;
    private boolean vary_pen_size_finger;
    private boolean invertedColors;
    private int color_eraser_outline;
    private Bitmap ic_scale;
    private Bitmap ic_rotate;
    protected UpdatePageInterface updatePageInterface;
    private boolean darkMode;
    private Paint paintDragRect;
    private long debug_update_delay;

    public int getPageCount() {
        return pagesh.getPageCount();
    }

    ButtonBackclickListener selectionSwitchListener;
    private boolean saveDrawingNameInAnyCase;
    private VectorDrawableView.ZoomChangeCallback zoomChangeCallback;
    private FlingAnimation fling;

    public void setUpdatePage(UpdatePageInterface updatePageInterface) {
        this.updatePageInterface = updatePageInterface;
    }

    public interface UpdatePageInterface {
        void update(int page, int pages);
    }

    /**
     * The reported zoom is matrixFine's X scale as a percentage, e.g. 0.75 gives "Zoom: 75.0".
     */
    public String getInfo() {
        float[] matrixValues = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
        return "Zoom: " + matrixValues[Matrix.MSCALE_X] * 100 + "; Selection strokes: " + selectedStrokes.size() +
                "\n" +
                pagesh.getInfo()
                ;
    }

    public void set_pen_friendly(boolean friendly) {
    }

    public VectorDrawableView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public VectorDrawableView2(Context context) {
        super(context);
        init(context, null);
    }

    public VectorDrawableView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    /**
     * The order of steps matters: undoManager and penState must exist before read_settings, which
     * sets the undo limit and pen colour; prefs comes from read_settings and is needed by
     * PenState.load; and matrixFine, matrixRough and pagesh must exist before clear(path), which
     * reads the matrix and clears sketches.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager(this);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.VectorDrawableView2);
        // The single_mindmap_topic attribute both fills staticGrid and decides whether the drawing
        // name is always saved.
        staticGrid = ta.getBoolean(R.styleable.VectorDrawableView2_single_mindmap_topic, false);
        saveDrawingNameInAnyCase = staticGrid;
        fillBackground = ta.getBoolean(R.styleable.VectorDrawableView2_fill_background, false);
        editPanelID = ta.getResourceId(R.styleable.VectorDrawableView2_editPanel, NO_ID);
        layersPanelID = ta.getResourceId(R.styleable.VectorDrawableView2_layerPanel, NO_ID);
        zoomDialID = ta.getResourceId(R.styleable.VectorDrawableView2_zoomDial, NO_ID);
        toolbarID = ta.getResourceId(R.styleable.VectorDrawableView2_toolbarPanel, NO_ID);
        ta.recycle();

        penState = new PenState();
        read_settings();

        bm_x = 0;
        bm_y = 0;
        darkMode = false;
        selectedStrokes = new ArrayList<PathSketchObject>();
        // Screen density and dpi are kept in static fields of the sketching library's Utils, so
        // they apply to every user of that class.
        Utils.density = getResources().getDisplayMetrics().density;
        deviceDpi = getResources().getDisplayMetrics().densityDpi;
        drawingDpi = deviceDpi;
        Utils.dpi = deviceDpi;
        // Six points converted to pixels, used as the size of debug and info text.
        float text_size = Utils.convertPtToPixel(getContext(), 6);

        twoFingerDrag = new TwoFingerDrag(getContext(), twoFingerDragListener);

        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mScaleDetector.setQuickScaleEnabled(false);

        // penState.color is already black here because read_settings ran above; the same holds for
        // color_debug, used by the debug paints.
        paint_text = new Paint(){{
            setColor(penState.color);
            setTextSize(text_size);
        }};

        paint_debug_text = new Paint(){{
            setColor(color_debug);
            setStyle(Style.FILL);
            setTextSize(text_size);
        }};
        int color_eraser_outline = Color.HSVToColor(new float[]{33,0.91f,0.96f});
        paint_eraser_outline = new Paint() {{
            setColor(color_eraser_outline);
            setStyle(Style.STROKE);
            setStrokeWidth((float)Utils.convertMmToPixel(context, 0.2));
        }};
        paintEraser = new Paint();
        // The CLEAR transfer mode makes anything drawn with this paint erase pixels to
        // transparent.
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paint_debug_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth(2f);
            }
        };
        paint_grid_line = new Paint() {
            {
                setColor(getResources().getColor(R.color.backgroundGridColor));
                setStyle(Style.STROKE);
                setStrokeWidth(2f);
                setAntiAlias(true);
            }
        };
        paint_outside_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth((float)Utils.convertMmToPixel(context, 1));
            }
        };
        paint_debug_line2 = new Paint() {
            {
                setColor(Color.BLUE);
                setStyle(Style.STROKE);
                setStrokeWidth(2f);
            }
        };
        paint_debug_line3 = new Paint() {
            {
                setColor(Color.LTGRAY);
                setStyle(Style.STROKE);
                setStrokeWidth(2f);
            }
        };
        paint_debug_line4 = new Paint() {
            {
                setColor(Color.parseColor("#aa0000"));
                setStyle(Style.STROKE);
                setStrokeWidth(2f);
            }
        };
        paint_debug_fill = new Paint() {
            {
                setColor(Color.CYAN);
                setStyle(Style.FILL);
                setStrokeWidth(0f);
            }
        };
        paint_background = new Paint() {
            {
                setColor(Color.TRANSPARENT);
                setStyle(Style.FILL);
                setStrokeWidth(0f);
            }
        };

        paint_debug_desaturate = new Paint() {
            {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0f);
                setColorFilter(new ColorMatrixColorFilter(cm));
            }
        };

        paint_path = new Paint() {
            {
                setColor(penState.color);
                setPathEffect(null);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setAntiAlias(true);
                setStyle(Style.FILL);
            }
        };

        // A separate copy of the stroke paint whose transfer mode activatePenState switches to
        // CLEAR for an eraser pen.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth(0f);
                setAntiAlias(false);
                setTextSize(10 * Utils.density);
            }
        };

        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        selection_bm = null;
        // The selection outline is 0.2 mm wide, converted to pixels for this screen.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        int color_sel_path = Color.HSVToColor(new float[]{276,0.91f,0.96f});
        paint_sel_path = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Style.STROKE);
                setStrokeWidth(selection_path_stroke_width);
                float on = (float)Utils.convertMmToPixel(getContext(), 1);
                float off = (float)Utils.convertMmToPixel(getContext(), 2);
                // The selection rectangle is dashed, 1 mm on and 2 mm off.
                setPathEffect(new DashPathEffect(new float[]{on,off}, 0));
            }
        };
        paint_sel_path2 = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Style.STROKE);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setStrokeWidth(selection_path_stroke_width);
            }
        };

        paintSelectedStroke = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Style.STROKE);
                setStrokeWidth(selection_path_stroke_width);
            }
        };

        // Half the side of the selection handle squares: 1 mm doubled, so each handle is 4 mm
        // wide.
        selManupSize = (float)Utils.convertMmToPixel(context, 1) * 2f;
        // A negative pen_x tells onDraw not to draw the eraser outline.
        pen_x = -1;
        loadDeferred = false;
        initKeymapping();

        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        selectionHardMode = true;
        // The last eraser is restored from preferences; when none was saved, an eraser of the
        // current pen size is built.
        lastEraser = PenState.load(prefs);
        dirtyRect = new Rect();
        matrixFine = new Matrix();
        matrixRough = new Matrix();

        if (lastEraser == null) {
            lastEraser = PenState.createEraser(penState.size, false);
        }
        // lastPen has not been set yet at this point, so a default pen of the current colour and
        // four times the base size is always created here.
        if (lastPen == null) {
            lastPen = PenState.createPen(penState.color, penState.size * 4);
        }

        // The number of cached pages comes from the NumberCachePages preference (3 by default);
        // the first callback posts renderFine to the UI thread, and the second lets Pages ask for
        // a full screen update with or without high-resolution rendering.
        pagesh = new Pages(getContext(), Utils.readStrInt("NumberCachePages", 3, prefs), () -> post(this::renderFine),
                (hrMode) -> renderScreen(hrMode));

        // A timestamp under the app's files folder becomes the first drawing name through
        // clear(path).
        String path = context.getFilesDir().getAbsolutePath() + File.separator + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                Locale.ROOT).format(new Date());
        clear(path);
        setWillNotDraw(false);
        // Software rendering is forced for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity activity = (Activity) context;
        EditPanel panel = activity.findViewById(editPanelID);
        editPanel = panel;
        // The instanceof test also fails when no view has that id and findViewById returned null.
        if (panel instanceof EditPanel) {
            panel.setCallbacks(EditPanel.ACTION_CUT, null, null, null)
                    .setCallbacks(EditPanel.ACTION_PASTE, null, null, null)
                    .setCallbacks(EditPanel.ACTION_UNDO, this::undo, null, undoCallback -> this.undoCallback = undoCallback)
                    .setCallbacks(EditPanel.ACTION_REDO, this::redo, null, redoCallback -> this.redoCallback = redoCallback);
            if (Utils.clipboardStrokes.size() > 0) {
                if (pasteCallback != null) {
                    pasteCallback.positive();
                }
            }
        }
        View layersView = activity.findViewById(layersPanelID);
        if (layersView instanceof LayersLayout) {
            setLayersPanel((LayersLayout) layersView);
        }
        View zoomDial = activity.findViewById(zoomDialID);
        if (zoomDial instanceof TextView) {
            TextView zoomText = (TextView) zoomDial;
            // Zoom below 1% is shown with two decimals and larger zoom as a whole percentage:
            // 0.005 shows "0.50%" and 0.25 shows "25%".
            setSketchEvents(value -> zoomText.setText(value < 0.01
                    ? String.format(Locale.ROOT, "%.2f%%", value * 100)
                    : String.format(Locale.ROOT, "%.0f%%", value * 100)));
            reportZoomToParent(zoom);
            // Tapping the zoom label runs the same zoom cycle as a double tap.
            zoomText.setOnClickListener(v -> action_reset_zoom());
        }
        View toolbarView = activity.findViewById(toolbarID);
        if (toolbarView instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) toolbarView;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(PenState state) {
                    VectorDrawableView2.this.setPen(state);
                }

                @Override
                public void setEraser(float size, boolean softMode) {
                    VectorDrawableView2.this.setEraser(size, softMode);
                }

                // Only the toolbar's selection and canvas-drag modes are forwarded; other values
                // are ignored.
                @Override
                public void setMode(int mode) {
                    if (mode == ToolbarLayout.ClickButtonsListener.MODE_SELECTION) {
                        VectorDrawableView2.this.setMode(VectorDrawableView2.MODE_SELECTION);
                    } else if (mode == ToolbarLayout.ClickButtonsListener.MODE_DRAG_CANVAS) {
                        VectorDrawableView2.this.setMode(MODE_DRAG_CANVAS);
                    }
                }

                @Override
                public void setSelectionHardMode(boolean hard) {
                    VectorDrawableView2.this.setSelectionHardMode(hard);
                }

                @Override
                public void clearAction() {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dlg_clear_action_title)
                            .setMessage(R.string.dlg_clear_action_msg)
                            .setPositiveButton(R.string.dlg_clear_action_clear, (dialog, which) -> {
                                // Clearing is recorded for undo as a strokes snapshot before the
                                // layer is emptied and another after it, so undo can restore the
                                // strokes.
                                undoManager.eraseCreate(pagesh.prepareStrokesForEraser());
                                getActiveLayer().clearStrokes();
                                undoManager.erasePostProcessing(getPageIndex(), pagesh.prepareStrokesForEraser());
                                renderFine();
                            })
                            .setNegativeButton(R.string.dlg_clear_action_cancel, null)
                            .show();
                }

                @Override
                public void changePenOfSelection(PenState state) {
                }
            });
            // The selection panel is inflated once the parent layout exists, and entering
            // selection mode from code selects the toolbar's selection tool too.
            inflateSelectionPanel();
            setSelectionSwitchListener(() -> toolbar2.clickToolButton(ToolButton.TOOL_SELECTION));
            toolbar2.selectActiveButton(false);
        }
        // Applied again here because the panels and toolbar this touches have only just been
        // found.
        setDarkMode(darkMode);
    }

    /**
     * When the open document's file has disappeared, the view is cleared and the path is passed to
     * the callback; nothing happens when no document is open.
     */
    public void checkFile(StringCallback callback) {
        if (pagesh == null) {
            return;
        }
        Uri uri = pagesh.getURI();
        if (uri == null) { // no file yet
            return;
        }
        File file = new File(uri.getPath());
        if (!file.exists()) {
            clear(); // forget the current document
            callback.action(uri.getPath());
        }
    }

    public interface StringCallback {
        void action(String errorMessage);
    }

    public interface SimpleCallback {
        void action();
    }

    /**
     * Resets both matrices to identity, so zoom becomes 1 and the origin sits at the top-left,
     * then empties pages and undo history. updatePageInterface has to be set first, as it is
     * called without a null check.
     */
    public void clear() {
        matrixFine.reset();
        matrixRough.reset();
        retrieveMatrixValues();
        reportZoomToParent(zoom);
        updatePageInterface.update(-1, 0);
        pagesh.clear();
        undoManager.clear();
        renderFine();
    }

    /**
     * An empty name keeps the previous drawing name; unlike clear(), the matrices stay as they are
     * and only the sketches are dropped.
     */
    public void clear(String name) {
        if (!name.equals("")) {
            drawingName = name;
            if (display_debug_info >= Utils.DEBUG_LEVEL_5_TEXTS) {
                Toast.makeText(context, "New " + drawingName, Toast.LENGTH_SHORT).show();
            }
        }

        retrieveMatrixValues();

        drawingDpi = deviceDpi;
        reportZoomToParent(zoom);
        pagesh.clearSketches();
    }

    public void reopen() {
        pagesh.reopen();
    }


    private void setSketchEvents(VectorDrawableView.ZoomChangeCallback zoomChangeCallback) {
        this.zoomChangeCallback = zoomChangeCallback;
    }

    /**
     * Zooms out by draw_map_ratio about the centre of the reduced area: with ratio 2 and width
     * 1000, divider is 0.5, bm_x moves by -500 + 250 = -250, and zoom halves. It works on the
     * cached fields, not on matrixFine.
     */
    private void zoom_thumb() {
        float divider = 1 / draw_map_ratio;
        bm_x = bm_x - width / 2 + width / 2 * divider;
        bm_y = bm_y - height / 2 + height / 2 * divider;
        zoom_with_center(width * divider / 2, height * divider / 2, zoom * divider);
    }

    /**
     * Finds the absolute point under (x, y) at the current zoom, then computes the new offsets
     * through adjust_bm for the requested zoom.
     */
    private void zoom_with_center(float x, float y, float the_zoom) {
        float x1 = screen_to_absolute(x, bm_x, zoom, width);
        float y1 = screen_to_absolute(y, bm_y, zoom, height);
        bm_x = adjust_bm(x, x1, the_zoom, width);
        bm_y = adjust_bm(y, y1, the_zoom, height);
        zoom = the_zoom;
    }


    /**
     * Inverse of absolute_to_screen; width is not used. Example: x 300, bm_x 100, zoom 2 gives
     * (300 - 100) / 2 = 100.
     */
    protected static float screen_to_absolute(float x, float bm_x, float zoom, float width) {
        return (x - bm_x) / zoom;
    }

    /**
     * Example: absolute 100 at zoom 2 with bm_x 100 lands on screen at 300; width is not used.
     */
    protected static float absolute_to_screen(float x, float bm_x, float zoom, float width) {
        return x * zoom + bm_x;
    }

    /**
     * Computes x_screen - x_absolute * zoom_desired - width / 2, e.g. 300 - 100 * 2 - 500 = -400
     * for a width of 1000.
     */
    protected static float adjust_bm(float x_screen, float x_absolute, float zoom_desired, float width) {
        return x_screen - x_absolute * zoom_desired - width / 2f;
    }

    public int getPageIndex() {
        return pagesh.getPageIndex();
    }


    /**
     * Pages renders into intermediateBitmap and hands back the matrix it used. The callback builds
     * mm from matrixRough, scaled by the inverse of that matrix's scale about matrixRough's
     * translation and then shifted back by the render translation, and copies the render into
     * mBitmap through mm. Before the first layout mCanvas is null and the result is dropped.
     */
    public void renderFine() {
        pagesh.renderPDF(intermediateCanvas, matrixFine, matrixRough, (rough) -> {
            if (mCanvas != null) {
                Matrix mm = new Matrix(matrixRough);
                float[] r = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixRough);
                float[] m = com.dortatix.sketchonpdfs.Utils.getMatrixValues(rough);
                mm.postScale(1 / m[Matrix.MSCALE_X], 1 / m[Matrix.MSCALE_X], r[Matrix.MTRANS_X], r[Matrix.MTRANS_Y]);
                mm.postTranslate(-m[Matrix.MTRANS_X], -m[Matrix.MTRANS_Y]);

                synchronized(finalBitmapLock) {
                    // The previous frame is cleared first, because the pages may leave transparent
                    // areas that would show stale content.
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mCanvas.drawBitmap(intermediateBitmap, mm, null);
                }

                // Only a stroke that touchPen marked finished is promoted, so onDraw drops the
                // live path only once this render contains it.
                renderAfterStrokeFinishedStatus.compareAndSet(STROKE_FINISHED, RENDER_FINISHED);
                // mBitmap now matches matrixFine, so onDraw must not apply the earlier pan or zoom
                // again.
                matrixRough.reset();
                // postInvalidate can be called from any thread, unlike invalidate.
                postInvalidate();
            }
        });
    }

    public void renderHighResCurrent() {
        pagesh.renderHighRes(matrixFine);
    }


    /**
     * Asks for a high-resolution render of the view shifted by (dx, dy), so the area a fling or
     * page jump will reach can be prepared before the motion ends.
     */
    public void renderHighResDelta(float dx, float dy) {
        Matrix cur = new Matrix(matrixFine);
        cur.postTranslate(dx, dy);
        pagesh.renderHighRes(cur);
    }

    /**
     * Called by Pages: it refreshes the page counter, re-renders, and in high-resolution mode also
     * asks for a sharp render of the current view.
     */
    private void renderScreen(boolean hrMode) {
        updatePage();
        renderFine();
        if (hrMode) {
            renderHighResCurrent();
        }

    }

    /**
     * Only redraws the old mBitmap through matrixRough; no new page content is rendered.
     */
    protected void renderRough() {
        invalidate();
    }

    /**
     * A copy of matrixFine is passed so that later pans cannot change the matrix Pages is working
     * with.
     */
    private void detectPages(boolean hrMode) {
        pagesh.detect(new Matrix(matrixFine), new RectF(0,0, width, height), hrMode);
    }

    public void setDarkMode(boolean value) {
        darkMode = value;
        pagesh.setDarkMode(darkMode);
        VectorDrawableView.applyLightColorSelectionPanel(darkMode, selectionPanel);
        if (editPanel != null) {
            editPanel.changeDarkMode(darkMode);
        }
        if (toolbar2 != null) {
            toolbar2.applyLightIcons(darkMode);
        }
    }

    /**
     * Saves the sketches and toolbar, then stores matrixFine's translation and X scale under the
     * POSITION_* keys.
     */
    public void pause() {
        save();
        if (toolbar2 != null) {
            toolbar2.saveToolbarState();
        }
        float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
        prefs.edit().putFloat(POSITION_X, values[Matrix.MTRANS_X])
                .putFloat( POSITION_Y, values[Matrix.MTRANS_Y])
                .putFloat( POSITION_ZOOM, values[Matrix.MSCALE_X])
                .apply();
    }

    public void save() {
        // Any lifted selection is put back into its layer first; otherwise the selected strokes
        // would not be in the saved sketches.
        fix_drag_selection();
        renderFine();
        try {
            pagesh.saveSketches();
        } catch (Exception e) {
            Log.d("MyApp", "Save VectorFile error " + e.toString());
            Toast.makeText(getContext(), "Error on saving the sketches " + e, Toast.LENGTH_LONG).show();
        }
    }

    public void updateSketchName(UpdateSketchName callback) {
        sketchNameCallback = callback;
    }



    public void page(int page) {
        page(page, null);
    }

    /**
     * Pages outside 0..count-1 are refused with a toast. The current page is saved and the view
     * normalised before initPages loads the target on a computation thread; on completion the
     * visible pages are detected in high resolution and the callback runs, and on error the page
     * counter is reset with -1.
     */
    public void page(int page, SimpleCallback callback) {
        if (page < 0 || getPageCount() <= page) {
            Toast.makeText(getContext(), "Impossible page " + page + " total " + getPageCount(), Toast.LENGTH_LONG).show();
            return;
        }
        save();
        adjustPageScreen();
        if (page == 0) {
            pagesh.setSelectedFirst();
        } else if (page == getPageCount() - 1) {
            pagesh.setSelectedLast();
        }
        pagesh.initPages(page).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(diff -> {
        }, (throwable) -> {
            Toast.makeText(getContext(), "Error on opening a page " + page, Toast.LENGTH_LONG).show();
            Log.e("MyApp", "page error " + throwable);
            updatePageInterface.update(-1, 0);
        }, () -> {
            detectPages(true);
            if (callback != null) {
                callback.action();
            }
        });
    }

    /**
     * A saved zoom above 0 restores the saved matrix at once; otherwise the page is fitted once
     * its first part has loaded. Any failure, synchronous or from the stream, goes through
     * reportError.
     */
    public void openDoc(Doc doc, SimpleCallback callback, StringCallback missingFileCallback) {
        clear();
        File file = null;
        try {
            if (doc.zoom > 0) {
                initMatrix(doc.x, doc.y, doc.zoom);
            }
            file = new File(doc.filename);
            Uri uri = Uri.fromFile(file);
            pagesh.openDoc(uri);
            // An out-of-range saved page index falls back to the first page.
            if (doc.pageIndex < 0 || getPageCount() <= doc.pageIndex) {
                doc.pageIndex = 0;
            }
            // Both subscribers join before the pages open, so the first one leaving after its first
            // page cannot stop the stream and have the second open the pages again.
            Observable<?> obs = pagesh.initPages(doc.pageIndex).publish().autoConnect(2);
            // Only the first emission is needed here, to size the page for the fit-to-page zoom.
            obs.subscribeOn(Schedulers.computation()).firstElement().observeOn(AndroidSchedulers.mainThread()).subscribe((diff) -> {
                if (doc.zoom <= 0) {
                    TargetXYZ target = getTargetXYZ();
                    initMatrix(doc.x, doc.y, target.zoom);
                }
            }, (throwable) -> {
                // The second subscriber reports the error.
            });
            File finalFile = file;
            obs.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(diff -> {
            }, (throwable) -> {
                reportError(callback, missingFileCallback, finalFile, throwable);
            }, () -> {
                // The second subscriber sees the end of loading and then runs the caller's
                // callback.
                detectPages(true);
                callback.action();
            });
        } catch (Exception e) {
            reportError(callback, missingFileCallback, file, e);
        }

    }

    /**
     * A missing file is passed to missingFileCallback with its path, or "unknown" when the file
     * was never built; any other error shows a dialog. Both cases clear the view and still run the
     * callback.
     */
    private void reportError(SimpleCallback callback, StringCallback missingFileCallback, File file, Throwable e) {
        if (e instanceof FileNotFoundException) {
            missingFileCallback.action(file != null ? file.getAbsolutePath() : "unknown");
        } else {
            new AlertDialog.Builder(getContext()).setTitle("Error").setMessage("Error on opening a document \""
                    + (file != null ? file.getName() : "unknown") + "\"").setPositiveButton("Ok", null).show();
        }
        Log.e("MyApp", "openDoc error " + e.toString());
        clear();
        callback.action();
    }

    /**
     * Fits the whole selected page: zoom = min(width / pageWidthPx, height / pageHeightPx), e.g. a
     * 600 x 800 px page in a 1200 x 1200 view gives min(2, 1.5) = 1.5. Without a page size the
     * zoom is 1. y moves the selected page to the top.
     */
    protected TargetXYZ getTargetXYZ() {
        TargetXYZ targetXYZ = new TargetXYZ();
        PointF size = pagesh.getSelectedPageSize();
        if (size != null && size.x > 0 && size.y > 0) {
            targetXYZ.zoom = Math.min(width / (size.x * Utils.pt2px()), height / (size.y * Utils.pt2px()));
        } else {
            targetXYZ.zoom = 1.f;
        }
        targetXYZ.x = 0;
        targetXYZ.y = -getMainPageOffset() * targetXYZ.zoom;
        return targetXYZ;
    }

    /**
     * Builds scale-then-translate, so (x, y) is the screen position of the absolute origin, and
     * sets both matrices to it. The zoom report is posted because this can run before the zoom
     * label is attached.
     */
    protected void initMatrix(float x, float y, float zoom) {
        Matrix mm = new Matrix();
        mm.postScale(zoom, zoom);
        mm.postTranslate(x, y);
        matrixFine.reset();
        matrixRough.reset();
        matrixFine.postConcat(mm);
        matrixRough.postConcat(mm);
        retrieveMatrixValues();
        post(()-> reportZoomToParent(zoom));
    }

    /**
     * Nothing is saved while no page is selected; the view is normalised first so the saved
     * translation matches the selected page.
     */
    public void pause2(SavePositionInterface savePositionInterface) {

        int page = pagesh.getPageIndex();
        if (page >= 0) {
            adjustPageScreen();
            float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
            savePositionInterface.savePosition(page, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X]);
        }
    }

    private void DEBUGprintoutrp(String s) {
        float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
        Log.d("MyApp2", String.format(Locale.ROOT, " %s (%.0f, %.0f) %.2f%%", s, values[Matrix.MTRANS_X],
                values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X] * 100));
    }

    public interface SavePositionInterface {
        void savePosition(int page, float x, float y, float scale);
    }

    /**
     * Takes the selected page's y position and shifts the pages by it, moving matrixFine by the
     * same distance in screen pixels (dy * pt2px * scale), then refreshes the cached values.
     */
    private void adjustPageScreen() {
        float dy = pagesh.getYSelectedPage();
        pagesh.shiftY(dy);
        matrixFine.postTranslate(0, dy * getScreenMultiplier());
        this.retrieveMatrixValues();
    }

    public void setSelectionHardMode(boolean hard) {
        selectionHardMode = hard;
    }

    protected float absoluteXToScreen(float x) {
        return absolute_to_screen(x, bm_x, zoom, width);
    }

    protected float absoluteYToScreen(float y) {
        return absolute_to_screen(y, bm_y, zoom, height);
    }

    private PointF absoluteToScreen(PointF point) {
        return absoluteToScreen(point.x, point.y);
    }

    private PointF absoluteToScreen(float x, float y) {
        return new PointF(
                absolute_to_screen(x, bm_x, zoom, width),
                absolute_to_screen(y, bm_y, zoom, height)
        );
    }


    protected float screenXToAbsolute(float x) {
        return screen_to_absolute(x, bm_x, zoom, width);
    }

    protected float screenYToAbsolute(float y) {
        return screen_to_absolute(y, bm_y, zoom, height);
    }

    private PointF screenToAbsolute(float x, float y) {
        return new PointF(
                screen_to_absolute(x, bm_x, zoom, width),
                screen_to_absolute(y, bm_y, zoom, height)
        );
    }

    /**
     * The part of the absolute plane the view currently shows, from corner (0, 0) to (width,
     * height).
     */
    private static RectF getScreenRectAbsolute(float bm_x, float bm_y, float zoom, int width, int height) {
        return new RectF(screen_to_absolute(0, bm_x, zoom, width),
                screen_to_absolute(0, bm_y, zoom, height),
                screen_to_absolute(width, bm_x, zoom, width),
                screen_to_absolute(height, bm_y, zoom, height)
        );
    }

    /**
     * A square of half-side radius * 2 * draw_map_ratio screen pixels around the view centre, in
     * absolute coordinates.
     */
    private RectF getTopicRectAbsolute() {
        return new RectF(screen_to_absolute(width / 2 - radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 - radius * 2 * draw_map_ratio, bm_y, zoom, height),
                screen_to_absolute(width / 2 + radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 + radius * 2 * draw_map_ratio, bm_y, zoom, height)
        );
    }


    /**
     * Swaps edges so that left <= right and top <= bottom, e.g. (10, 50, 0, 20) becomes (0, 20,
     * 10, 50).
     */
    private RectF getRightRect(RectF rectF) {
        PointF start = new PointF(rectF.left, rectF.top);
        PointF end = new PointF(rectF.right, rectF.bottom);
        return new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y),
                Math.max(start.x, end.x), Math.max(start.y, end.y)
        );
    }

    /**
     * In absolute mode, rotates by the angle change about the selection centre converted to
     * absolute coordinates; otherwise it moves to the rectangle's top-left and rotates about its
     * screen centre. Angles are in radians and converted to degrees.
     */
    private Matrix getRotationMatrix(boolean to_absolute, double startAngle, double angle, RectF selectionRect2) {
        Matrix mm = new Matrix();
        if (to_absolute) {
            mm.postRotate((float)Math.toDegrees(angle - startAngle),
                    screenXToAbsolute(selectionRect2.centerX()),
                    screenYToAbsolute(selectionRect2.centerY()));
        } else {
            mm.postTranslate(selectionRect2.left, selectionRect2.top);
            mm.postRotate((float)Math.toDegrees(angle - startAngle), selectionRect2.centerX(), selectionRect2.centerY());
        }
        return mm;
    }

    /**
     * Scale ratios are target size over source size, e.g. a width going from 100 to 150 gives 1.5;
     * a source with zero width or height gives an infinite ratio.
     */
    private Matrix getTransformMatrix(boolean to_absolute, RectF from, RectF to) {
        Matrix mm = new Matrix();
        float dx_ratio = (to.right - to.left) / (from.right - from.left);
        float dy_ratio = (to.bottom - to.top) / (from.bottom - from.top);
        if (to_absolute) {
            mm.postScale(dx_ratio, dy_ratio, screenXToAbsolute(to.left), screenYToAbsolute(to.bottom));
        } else {
            mm.postScale(dx_ratio, dy_ratio);
            mm.postTranslate(to.left, to.top);
        }
        return mm;
    }

    /**
     * Works on the cached fields only. A zoom within 0.01 of 1 snaps to 1, and results below 0.01
     * or above 10 are ignored. bm is moved so that the point under the focus stays there, shifted
     * by (dx, dy): zoom 1, bm_x 0, factor 2 and fx 100 give bm_x = -100, and absolute 100 still
     * lands at 100.
     */
    private void zoom(float factor, float fx, float fy, float dx, float dy) {
        float newZoom = factor * zoom;
        if (Math.abs(1f - newZoom) < 0.01) {
            newZoom = 1f;
        }
        if (newZoom < 0.01) {
            return;
        }
        if (newZoom > 10) {
            return;
        }
        fx += -bm_x;
        fy += -bm_y;
        bm_x -= fx * newZoom / zoom - fx - dx;
        bm_y -= fy * newZoom / zoom - fy - dy;
        zoom = newZoom;
    }

    /**
     * Cycles the zoom: any zoom other than actual size goes to actual size (1), actual size goes
     * to fit-width, fit-width goes to fit-whole-page, and fit-whole-page goes back to 1. Without a
     * known page size it always goes to 1.
     */
    public void action_reset_zoom() {

        PointF size = pagesh.getSelectedPageSize();
        float zoom1, zoom2;
        float widthndpi, heightndpi;
        if (size != null && size.x > 0 && size.y > 0) {
            widthndpi = size.x * Utils.pt2px();
            heightndpi = size.y * Utils.pt2px();
            zoom1 = Math.min(width / widthndpi, height / heightndpi);
            zoom2 = width / widthndpi;
        } else {
            zoom1 = 0;
            zoom2 = 0;
            widthndpi = 0;
            heightndpi = 0;
        }
        boolean zoomToActualSize = Math.abs(zoom - 1) < 0.001;
        boolean zoomToFitWidth = Math.abs(zoom - zoom2) < 0.001;
        boolean zoomToFitEverything = Math.abs(zoom - zoom1) < 0.001;

        // zoom1 fits the whole page, zoom2 fits its width; the 0.001 tolerance absorbs float error
        // from earlier animations.
        if ((!zoomToActualSize && (!zoomToFitWidth || zoomToFitEverything)) || !(widthndpi > 0)) {
            animateZoom(1.f, width / 2f, height / 2f);
        } else {
            adjustPageScreen();
            // The view is normalised first so that the target rectangle computed below is in
            // selected-page coordinates.
            RectF screen = screenToAbsolute(new RectF(0, 0, width, height));
            RectF target;
            // When moving from fit-width to fit-page on a screen wider than the page, the target
            // is full page height with the screen's aspect ratio, centred; otherwise it is full
            // page width at the screen's aspect ratio, vertically centred on the current view.
            if (!zoomToActualSize && !((float) width / height < widthndpi / heightndpi)) {
                target = new RectF(0, 0, width * heightndpi / height, heightndpi);
                target.offset(screen.centerX() - target.width() / 2, screen.centerY() - target.height() / 2);
            } else {
                target = new RectF(0, 0, widthndpi, height * widthndpi / width);
                target.offset(0, screen.centerY() - target.height() / 2);
            }

            // anchor point of the zoom which maps the current screen rectangle onto the target page rectangle
            float bottomDiff = target.bottom - screen.bottom;
            // The anchor splits the screen in the ratio of the overhangs, so that scaling about it
            // moves the screen edges onto the target edges.
            float leftDiff = screen.left - target.left;
            float topDiff = screen.top - target.top;
            float anchorY = screen.height() / (bottomDiff / topDiff + 1);

            animateZoom(zoomToFitWidth ? zoom1 : zoom2, absoluteXToScreen(leftDiff * anchorY / topDiff + screen.left),
                    absoluteYToScreen(anchorY + screen.top));
        }
    }



    /**
     * Runs 250 ms. Each frame computes the zoom for its fraction and scales matrixFine by that
     * over the matrix's present scale, so frames do not add up: start 1, target 2, fraction 0.5
     * and current 1.2 give a step of 1.5 / 1.2 = 1.25. Each frame re-renders fully, and the last
     * one also asks for high resolution.
     */
    private void animateZoom(float to_zoom, float anchor_x, float anchor_y) {
        float start_zoom = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine)[Matrix.MSCALE_X];
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.setDuration(250);
        animator.addUpdateListener(anim -> {
            float coef = anim.getAnimatedFraction();
            float zoom1 = start_zoom + (to_zoom - start_zoom) * coef;
            float corr = zoom1 / com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine)[Matrix.MSCALE_X];
            matrixFine.postScale(corr, corr, anchor_x, anchor_y);
            retrieveMatrixValues();
            reportZoomToParent(zoom);
            renderFine();
            if (coef == 1f) { // prepare high resolution image after animation
                renderHighResCurrent();
            }
        });
        animator.start();
    }

    private int getActiveLayerIndex() {
        return 0;
    }

    private void setActiveLayer(int i) {
    }

    private void setActiveLayer(Layer layer) {
    }

    /**
     * rect is in screen pixels and is changed in place. Strokes are taken out of every loaded
     * page's layer when chosen: in soft mode a stroke is chosen when any segment crosses the
     * rectangle, in hard mode when all its points are inside. Chosen strokes are moved to
     * selected-page coordinates and their page is marked changed.
     */
    private void extractStrokesFromRect(RectF rect, boolean hardMode) {
        float x1 = screen_to_absolute(rect.left, bm_x, zoom, width);
        float x2 = screen_to_absolute(rect.right, bm_x, zoom, width);
        float y1 = screen_to_absolute(rect.top, bm_y, zoom, height);
        float y2 = screen_to_absolute(rect.bottom, bm_y, zoom, height);
        RectF rectAbsolute = new RectF(x1, y1, x2, y2);

        {
            selectedStrokes.clear();
            for (PDFPage page: pagesh.getList()) {
                // Page top in absolute pixels; adding it to stroke y values compares them with the
                // screen rectangle in absolute coordinates.
                float y_offset = Utils.pt2px() * page.yPos;
                Layer layer = page.getSketchLayer();
                if (layer != null) {
                    layer.browseStrokesWithRemoval((PathSketchObject stroke) -> {
                        boolean select = false;
                        if (!hardMode) {
                            // Soft mode tests segments, so a stroke with a single point is never
                            // chosen this way.
                            for (int i = 0; i < stroke.pointsCount() - 1; ++i) {
                                if (Utils.segmentCrossesRect(rectAbsolute,
                                        stroke.getPointX(i), stroke.getPointY(i) + y_offset,
                                        stroke.getPointX(i + 1), stroke.getPointY(i + 1) + y_offset)) {
                                    select = true;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < stroke.pointsCount(); ++i) {
                                if (rectAbsolute.contains(stroke.getPointX(i), stroke.getPointY(i) + y_offset)) {
                                    select = true;
                                } else {
                                    select = false;
                                    break;
                                }
                            }
                            // A stroke with no points would pass the containment loop untouched,
                            // so it is excluded here.
                            if (stroke.pointsCount() <= 0) {
                                select = false;
                            }
                        }
                        if (select) {
                            // Points are rebased from their own page to the selected page, so the
                            // selection can be put back into the active layer as it is.
                            stroke.shiftPointsVert((page.yPos - pagesh.getYSelectedPage()) * Utils.pt2px());
                            selectedStrokes.add(stroke);
                            page.sketchChanged = true;
                            return true;
                        }
                        return false;
                    });
                }
            }
        }

        // In soft mode the rectangle grows to take in the full bounds of strokes that only cross
        // it.
        if (selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else if (!hardMode) {
            // extend the selection to strokes which go outside of it
            RectF rect1 = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject stroke: selectedStrokes) {
                stroke.getRect(rect1);
            }
            rect1 = absoluteToScreen(rect1);
            // Selected strokes are relative to the selected page, so the page's screen offset is
            // added to bring their bounds back to screen position.
            float dy = getMainPageOffset();
            rect1.top = rect1.top + dy;
            rect1.bottom = rect1.bottom + dy;

            if (rect.left > rect1.left) {
                rect.left = rect1.left;
            }
            if (rect.right < rect1.right) {
                rect.right = rect1.right;
            }
            if (rect.top > rect1.top) {
                rect.top = rect1.top;
            }
            if (rect.bottom < rect1.bottom) {
                rect.bottom = rect1.bottom;
            }
        }
    }

    /**
     * Selected page's top in screen pixels at the current scale, e.g. yPos 800 pt at scale 0.5
     * gives 400 * pt2px.
     */
    private float getMainPageOffset() {
        return pagesh.getYSelectedPage() * getScreenMultiplier();
    }

    /**
     * Converts page points to screen pixels: pt2px times matrixFine's X scale.
     */
    private float getScreenMultiplier() {
        return Utils.pt2px() * com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine)[Matrix.MSCALE_X];
    }

    /**
     * The bitmap has the rectangle's size, and the strokes are drawn shifted by its top-left
     * corner and by the page offset, so they line up when the bitmap is drawn at that corner. A
     * rectangle narrower or lower than one pixel makes no new bitmap, and memory or other errors
     * only show a toast.
     */
    private void saveSelectionBitmap(RectF rect) {
        if ((int) (rect.right - rect.left) > 0 && (int) (rect.bottom - rect.top) > 0) {
            try {
                selection_bm = Bitmap.createBitmap((int) (rect.right - rect.left),
                        (int) (rect.bottom - rect.top),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(selection_bm);
                drawSelectedStrokes(canvas, true, -rect.left, -rect.top + getMainPageOffset());
            } catch (OutOfMemoryError e) {
                Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, "Selection is too large? Other: " + e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With the selected style each stroke first gets the selection-coloured outline and then its
     * own colour on top. paint_path is shared, and its colour is changed here.
     */
    private void drawSelectedStrokes(Canvas canvas, boolean selectedStyle, float dx, float dy) {
        Matrix matrix = new Matrix(matrixFine);
        matrix.postTranslate(dx, dy);
        for (PathSketchObject stroke1 : selectedStrokes) {
            if (selectedStyle) {
                RenderUtils.renderStroke3(canvas, stroke1, paintSelectedStroke, matrix);
            }
            paint_path.setColor(stroke1.color);
            RenderUtils.renderStroke3(canvas, stroke1, paint_path, matrix);

        }
    }

    /**
     * The selected strokes are already out of their layers and finalizeDeselection discards them
     * without moving them back, so this deletes them; the undo entry keeps them with their
     * page-relative rectangle.
     */
    public void clearSelection() {
        undoManager.addUndoClearSelection(getPageIndex(), screenToPageAbsolute(selectionRect, getPageIndex()), selectedStrokes);
        finalizeDeselection();
        renderFine();
    }

    /**
     * When the next action belongs to another page, that page is opened, the view is moved to the
     * action's area, and undo runs again, this time on the page it needs.
     */
    public void undo() {
        undoManager.undo(getPage, this::renderFine, (result) -> {
            page(result.getRequiredPage(), () -> {
                reopenPageForUndoAction(result);
                undo();
            });
        });
    }

    public void redo() {
        undoManager.redo(getPage, this::renderFine, (result) -> {
            page(result.getRequiredPage(), () -> {
                reopenPageForUndoAction(result);
                redo();
            });
        });
    }

    /**
     * Nothing moves when the action area overlaps the view. Otherwise it is centred vertically,
     * and horizontally only when it lies wholly left or right of the view: an area centred at y
     * 2500 in a 2000 px tall view gives dy = 1000 - 2500 = -1500.
     */
    private void reopenPageForUndoAction(UndoManager.ActionResult result) {
        RectF actionScreenRect = pageAbsoluteToScreen(result.getActionRect(), result.getRequiredPage());
        RectF screenRect = new RectF(0, 0, width, height);
        if (!screenRect.intersect(actionScreenRect)) {
            float dx = 0;
            if (screenRect.left > actionScreenRect.right || actionScreenRect.left > screenRect.right) {
                dx = screenRect.centerX() - actionScreenRect.centerX();
            }
            float dy = screenRect.centerY() - actionScreenRect.centerY();
            panView(dx, dy);
            detectPages(true);
        }
    }

    public interface UpdateSketchName {
        String back(int page, String filename);
    }

    protected UpdateSketchName sketchNameCallback;

    /**
     * Enables the cut button only when the selection holds strokes.
     */
    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (cutCallback != null) {
                cutCallback.positive();
            }
        }
    }

    public interface ButtonBackclickListener {
        void select();
    }

    public void setSelectionSwitchListener(ButtonBackclickListener buttonBackListener) {
        selectionSwitchListener = buttonBackListener;
    }

    /**
     * Only runs when a selection rectangle exists. The deselection is recorded for undo, the
     * strokes are drawn straight into mBitmap so they stay visible before the next render, and
     * then they are moved into the active layer and the selection is emptied.
     */
    public void fix_drag_selection() {
        if (!selectionRect.isEmpty()) {
            undoManager.deselectAdd(
                    getPageIndex(),
                    selectedStrokes,
                    screenToPageAbsolute(selectionRect, getPageIndex())
            );
            Layer layer = getActiveLayer();
            if (layer != null) {
                for (PathSketchObject stroke: selectedStrokes) {
                    stroke.resetCalcStatus(); // selected strokes were changed by the selection processing
                }
                drawSelectedStrokes(mCanvas, false, 0, 0);

                // The selection is the source and the layer's list is the target.
                extractSelection(selectedStrokes, (List) layer.objects, true);
            }
        }
    }

    private Layer getActiveLayer() {
        return pagesh.getSketchLayer();
    }

    /**
     * Moving or copying puts the strokes into dest; either way the selection is then emptied.
     */
    private void extractSelection(List<PathSketchObject> source, List<PathSketchObject> dest, boolean useMove) {
        if (useMove) {
            PathSketchObject.moveStrokes(source, dest);
        } else {
            PathSketchObject.copyStrokes(source, dest);
        }
        finalizeDeselection();
    }

    /**
     * Strokes still in the list are dropped, not returned to a layer; the selection bitmap is
     * recycled and released.
     */
    public void finalizeDeselection() {
        if (cutCallback != null) {
            cutCallback.negative();
        }
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }
        selectedStrokes.clear();
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    public interface IGiveNewName {
        String newName();
    }

    /**
     * Rebuilds a selection from stored strokes: copies are shifted from each stroke's tmpPage to
     * the selected page, the page-relative rectangle is mapped to the screen, and the view
     * switches to selection mode without committing anything.
     */
    void makeSelection(List<PathSketchObject> sel, RectF rect, int page) {
        selectedStrokes.clear();
        PathSketchObject.copyStrokes(sel, selectedStrokes);
        for (PathSketchObject stroke: selectedStrokes) {
            stroke.shiftPointsVert((pagesh.getY(stroke.tmpPage) - pagesh.getYSelectedPage()) * Utils.pt2px());
        }
        selectionRect = pageAbsoluteToScreen(rect, page);
        selectionRectEmpty = false;
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
        setModeHard(MODE_SELECTION);
    }

    /**
     * Unlike setMode, this does not commit a current selection; entering selection mode also
     * notifies the listener, which selects the toolbar's selection tool.
     */
    public void setModeHard(int mode) {
        if (cur_mode != mode) {
            cur_mode = mode;
            if (mode == MODE_SELECTION && selectionSwitchListener != null) {
                selectionSwitchListener.select();
            }
        }
    }

    /**
     * Leaving either selection mode puts the selected strokes back and re-renders before the mode
     * changes.
     */
    public void setMode(int mode) {
        if (mode == cur_mode) {
            return;
        }
        if (cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_SELECTION) {
            fix_drag_selection();
            renderFine();
        }
        cur_mode = mode;
    }

    private void initKeymapping() {
        keyMapping = new KeyMapping();
        // Arrow keys move the view by 25 density-independent pixels.
        float v = 25 * Utils.density;
        keyMapping.addKey(ACTION_MC_UP, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // Moved and zoomed through the matrices, as the touch gestures do.
                keyAction(0, -v, 1);
            }
        });
        keyMapping.addKey(ACTION_MC_DOWN, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                keyAction(0, v, 1);
            }
        });
        keyMapping.addKey(ACTION_MC_LEFT, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                keyAction(-v, 0, 1);
            }
        });
        keyMapping.addKey(ACTION_MC_RIGHT, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                keyAction(v, 0, 1);
            }
        });
        keyMapping.addKey(ACTION_MC_ZOOM_IN, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // Zoom keys scale by 1.2 and by its inverse, so pressing one and then the other
                // gives back the same zoom.
                keyAction(0, 0, 1.2f);
            }
        });
        keyMapping.addKey(ACTION_MC_ZOOM_OUT, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                keyAction(0, 0, 1 / 1.2f);
            }
        });

    }

    // The zoom keeps the absolute origin (bm_x, bm_y) in place, as changing zoom alone did.
    private void keyAction(float dx, float dy, float factor) {
        // Both matrices get the same scale so the shown bitmap follows until re-render; panView
        // also refreshes the cached zoom before it is reported. Example: factor 1.2 at zoom 0.5
        // gives 0.6.
        matrixFine.postScale(factor, factor, bm_x, bm_y);
        matrixRough.postScale(factor, factor, bm_x, bm_y);
        panView(dx, dy);
        reportZoomToParent(zoom);
        detectPages(true);
    }

    public boolean processKeymapping(KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The first stylus event while touchMode is 0 records stylus support;
        // adaptToolbarForStylus sets touchMode to 2, so this runs once.
        if (touchMode == 0 && ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            SPenSupport.confirmStylusSupport(prefs);
            adaptToolbarForStylus();
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }
        if (ev.getPointerCount() == 0) {
            return false;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        float pressure = ev.getPressure();
        int action = ev.getAction();

        // Embedded objects get the event first; the base implementation never takes it.
        if (processDragEmbeddedObject(action, x, y, ev)) {
            return true;
        }

        // In stylus mode the stylus and its eraser end draw, erase or select, and fingers only pan
        // and zoom. Otherwise the canvas-drag mode pans directly and the other modes go through
        // TwoFingerDrag.
        if (SPenSupport.stylusActive(touchMode)) {

            int toolType = ev.getToolType(0);
            switch (toolType) {
                case MotionEvent.TOOL_TYPE_ERASER:
                case MotionEvent.TOOL_TYPE_STYLUS:
                    if (SPenSupport.isSPenSupported(context)) {
                        // The event's action is converted by SPenSupport when the device supports
                        // it, before the ACTION_DOWN tests below.
                        action = SPenSupport.convertSPenEventAction(action);
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Buttons are only read when the pen touches down, so pressing or
                        // releasing one mid-stroke does not change the tool.
                        int button = buttonPressed(ev);

                        if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                            activateTempEraser(PEN_BUTTON_PRESSED_TIP);
                        } else if (button == PEN_BUTTON_PRESSED_NOTHING) {
                            // A pen that was switched to selection by a button returns to the last
                            // pen when it touches outside the selection.
                            if (checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_SELECTION) &&
                                    !selectionRect.contains(x, y)) {
                                // back to normal mode without starting a new selection
                                activatePenState(lastPen);
                                modeTemporaryChanged = PEN_BUTTON_PRESSED_NOTHING;
                            }
                        } else if (button == PEN_BUTTON_PRESSED_FIRST || button == PEN_BUTTON_PRESSED_SECOND) {
                            // The button's configured function decides between a temporary eraser
                            // and temporary selection; other functions change nothing here.
                            if (checkButtonVsFunction(button, PEN_BUTTON_ACTION_LAST_ERASER)) {
                                activateTempEraser(button);
                            } else if (checkButtonVsFunction(button, PEN_BUTTON_ACTION_SELECTION)) {
                                modeTemporaryChanged = button;
                                setMode(MODE_SELECTION);
                            }
                        }
                    }
                    switchBetweenSelectionAndDragSelection(action, x, y);
                    switch (cur_mode) {
                        case MODE_DRAWING:
                            if (penState.isEraser()) {
                                return touchEraser(ev, x, y, action);
                            } else {
                                return touchPen(ev, x, y, pressure, action);
                            }
                        case MODE_SELECTION:
                            return processSelection(action, x, y);
                        case MODE_DRAG_SELECTION:
                            return processSelectionDrag(action, x, y);
                    }

                    // Other modes give no handler for the stylus, and the event is reported as not
                    // handled.
                    break;
                case MotionEvent.TOOL_TYPE_FINGER:
                    return processDragCanvas(ev);
            }
        } else {
            switchBetweenSelectionAndDragSelection(action, x, y);
            switch (cur_mode) {
                case MODE_DRAG_CANVAS:
                    return processDragCanvas(ev);
                case MODE_DRAWING:
                case MODE_DRAG_SELECTION:
                case MODE_SELECTION:
                    twoFingerDrag.onTouchEvent(ev);
                    return true;
            }
        }

        return false;
    }

    /**
     * Primary stylus and secondary buttons both count as the first button, and tertiary as the
     * second; when several are held the first match in this order wins.
     */
    private int buttonPressed(MotionEvent ev) {
        int button = PEN_BUTTON_PRESSED_NOTHING;
        if ((ev.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) {
            button = PEN_BUTTON_PRESSED_FIRST;
        } else if ((ev.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) {
            button = PEN_BUTTON_PRESSED_FIRST;
        } else if ((ev.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) {
            button = PEN_BUTTON_PRESSED_SECOND;
        }
        return button;
    }

    /**
     * Only a touch start switches: inside a non-empty selection it becomes a drag, anywhere else a
     * drag mode falls back to plain selection, which then starts a new rectangle.
     */
    private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION) {
                if (!selectionRectEmpty && selectionRect.contains(x, y)) {
                    cur_mode = MODE_DRAG_SELECTION;
                } else if (cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                    cur_mode = MODE_SELECTION;
                }
            }
        }

    }

    /**
     * Nothing happens when the pen is already an eraser or no eraser is stored; otherwise the
     * button is remembered so lifting the pen returns to lastPen.
     */
    private void activateTempEraser(int button) {
        if (!penState.isEraser() && lastEraser != null) {
            modeTemporaryChanged = button;
            activatePenState(lastEraser);
        }
    }

    /**
     * PEN_BUTTON_PRESSED_NOTHING and PEN_BUTTON_PRESSED_TIP never match a function.
     */
    private boolean checkButtonVsFunction(int button, int function) {
        return (button == PEN_BUTTON_PRESSED_FIRST && penButtonFunction1 == function) ||
               (button == PEN_BUTTON_PRESSED_SECOND && penButtonFunction2 == function);
    }

    /**
     * Squares of side 2 * selManupSize centred on the selection's top-left and top-right corners.
     */
    private RectF getSelectionManipLeftRect() {
        return new RectF(selectionRect.left - selManupSize, selectionRect.top - selManupSize,
                selectionRect.left + selManupSize, selectionRect.top + selManupSize);
    }

    private RectF getSelectionManipRightRect() {
        return new RectF(selectionRect.right - selManupSize, selectionRect.top - selManupSize,
                selectionRect.right + selManupSize, selectionRect.top + selManupSize);
    }


    /**
     * Touch down stores the start point and opens an undo move entry. Each move or lift shifts the
     * selection by the change since the previous event, so the shifts add up to the total drag;
     * lift closes the undo entry and returns to selection mode.
     */
    private boolean processSelectionDrag(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                start_drag_selection_x1 = x;
                start_drag_selection_y1 = y;
                undoManager.moveSelectionCreate(getPageIndex(), this.selectedStrokes, screenToPageAbsolute(selectionRect, getPageIndex()));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                shiftSelection(x - start_drag_selection_x1, y - start_drag_selection_y1);
                // Moved strokes have to rebuild their cached shapes.
                PathSketchObject.resetCalcStrokes(selectedStrokes);
                if (action == MotionEvent.ACTION_UP) {
                    undoManager.moveSelectionPostProcessing(getPageIndex(), this.selectedStrokes, screenToPageAbsolute(selectionRect, getPageIndex()));
                }
                start_drag_selection_x1 = x;
                start_drag_selection_y1 = y;
                if (action == MotionEvent.ACTION_UP) {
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
     * The rectangle moves in screen pixels while the strokes are in absolute units, so the delta
     * is divided by zoom: 20 px at zoom 2 moves the points by 10.
     */
    void shiftSelection(float dx, float dy) {
        selectionRect.offset(dx, dy);
        dx = dx / zoom;
        dy = dy / zoom;
        for (PathSketchObject stroke: selectedStrokes) {
            stroke.shiftPoints(dx, dy);
        }
    }


    /**
     * Touch down puts back any earlier selection and snapshots strokes for undo; moves keep the
     * rectangle normalised between start and current point whichever way the finger goes; lift
     * takes the strokes out of the layers and completes the undo entry.
     */
    private boolean processSelection(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fix_drag_selection();
                undoManager.selectCreate(pagesh.prepareStrokesForEraser());
                renderFine();
                selectionRectEmpty = false;
                selectionStartPoint.x = x;
                selectionStartPoint.y = y;
                selectionEndPoint.x = x;
                selectionEndPoint.y = y;
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndPoint.x = x;
                selectionEndPoint.y = y;
                selectionRect.set(Math.min(selectionStartPoint.x, selectionEndPoint.x),
                        Math.min(selectionStartPoint.y, selectionEndPoint.y),
                        Math.max(selectionStartPoint.x, selectionEndPoint.x),
                        Math.max(selectionStartPoint.y, selectionEndPoint.y));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                init_drag_selection(selectionRect, selectionHardMode);
                undoManager.selectPostProcessing(getPageIndex(), pagesh.prepareStrokesForEraser(),
                        selectedStrokes, screenToPageAbsolute(selectionRect, getPageIndex()));
                renderFine();
                pagesh.setSketchChanged();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Touch down starts a stroke with the current pen size and colour; each call adds one point in
     * absolute coordinates. Lift simplifies it, moves it to selected-page coordinates and adds it
     * to the layer with an undo entry; a move may instead rebuild the live screen path from a
     * simplified copy.
     */
    private void record_line(float x, float y, float pressure, int action, boolean drawIntermediate) {
        if (action == MotionEvent.ACTION_DOWN) {
            curStroke = new PenStroke(penState.size, penState.color);
        }
        last2_draw_x1 = x;
        last2_draw_y1 = y;
        last2_draw_p = pressure;
        if (curStroke != null) {
            curStroke.points.add(new PenPoint(
                    screen_to_absolute(x, bm_x, zoom, width),
                    screen_to_absolute(y, bm_y, zoom, height),
                    pressure
            ));
            // Simplification tolerance shrinks as zoom grows, keeping detail drawn close up:
            // density 2 at zoom 0.5 gives 2 / 2 = 1.
            float simplify_coef = (Utils.density / ((zoom * 4f)));
            if (action == MotionEvent.ACTION_UP) {
                Simplify.simplify2(curStroke, simplify_coef);
                // make the points relative to the selected page
                float yOffset = getMainPageOffset();
                for (PenPoint p: curStroke.points) {
                    // Same as p.y - yOffset / zoom: the screen offset is turned into absolute
                    // units, e.g. 400 px at zoom 2 subtracts 200.
                    p.y = (p.y * zoom - yOffset) / zoom;
                }
                Layer layer = getActiveLayer();
                if (layer != null) {
                    // Pen strokes are stored as they are; any other pen state becomes a
                    // MarkerStroke built from the recorded points.
                    if (penState.isPen()) {
                        layer.addStroke(curStroke);
                        undoManager.addUndoStroke(getPageIndex(), curStroke);
                    } else {
                        MarkerStroke markerStroke = new MarkerStroke(curStroke);
                        layer.objects.add(markerStroke);
                        undoManager.addUndoStroke(getPageIndex(), markerStroke);
                    }
                }
            } else if (drawIntermediate) {
                // The live path is built from a copy, so simplifying it leaves the recorded points
                // as they are.
                PenStroke stroke = new PenStroke(curStroke);
                Simplify.simplify2(stroke, simplify_coef);
                Path path;
                if (penState.isPen()) {
                    path = PenStrokeCalc.calcPath(stroke);
                } else {
                    path = MarkerStrokeCalc.calcPath(new MarkerStroke(stroke));
                }
                path.transform(matrixFine);
                curStrokePath = path;
            }
        }

        last_x1 = x;
        last_y1 = y;
    }

    /**
     * Takes the strokes out, draws their bitmap for the possibly grown rectangle, and updates the
     * cut button, in this order because each step uses the previous result.
     */
    private void init_drag_selection(final RectF rect, boolean hardMode) {
        extractStrokesFromRect(rect, hardMode);
        saveSelectionBitmap(rect);
        feedbackSelectionButtons();
    }

    /**
     * Touch down starts the dirty rectangle and snapshots strokes for undo. Each move erases at
     * every historical sample and the current point, re-renders and invalidates the area covered;
     * lift hides the outline, completes the undo entry and returns to the last pen after a
     * temporary or eraser-end erase.
     */
    private boolean touchEraser(MotionEvent ev, float x, float y, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, zoom);
                undoManager.eraseCreate(pagesh.prepareStrokesForEraser());
                return true;
            case MotionEvent.ACTION_MOVE:
                pen_x = x;
                pen_y = y;
                int historySize= ev.getHistorySize();
                // Historical samples are erased too, so a fast stroke leaves no gaps between
                // events.
                for (int i = 0; i < historySize; i++) {
                    float x1=ev.getHistoricalX(i);
                    float y1=ev.getHistoricalY(i);
                    Utils.expandDirtyRect(x1, y1, 1, false, dirtyRect, penState.size, zoom);
                    eraseAt(x1, y1);
                }
                Utils.expandDirtyRect(x, y, 1, false, dirtyRect, penState.size, zoom);
                eraseAt(x, y);

                renderFine();
                invalidate(dirtyRect);
                // Called with true after the invalidation, as on touch down, so the next move
                // starts its dirty area at the current point.
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, zoom);

                return true;
            case MotionEvent.ACTION_UP:
                pen_x = -1;
                undoManager.erasePostProcessing(getPageIndex(), pagesh.prepareStrokesForEraser());
                renderFine();

                if (checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_LAST_ERASER) ||
                        ev.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                    modeTemporaryChanged = PEN_BUTTON_PRESSED_NOTHING;
                    activatePenState(lastPen);
                }
                pagesh.setSketchChanged();
                return true;
            default:
                return false;
        }

    }

    /**
     * The screen point is moved up by each page's screen offset before the test, because every
     * layer holds coordinates relative to its own page top.
     */
    private void eraseAt(float x1, float y1) {
        for (PDFPage page: pagesh.getList()) {
            float y_offset = getScreenMultiplier() * page.yPos;
            if (eraseInLayer(x1, y1 - y_offset, page.getSketchLayer())) {
                page.sketchChanged = true;
            }
        }
    }

    /**
     * The eraser is a square of pressureToWidth(1, size, zoom) screen pixels around the point,
     * turned into absolute units, and both stroke types have each segment tested against it.
     * Strokes left without points are removed after the scan; the result tells whether the erase
     * was flagged.
     */
    private boolean eraseInLayer(float x1, float y1, Layer layer) {
        if (layer == null) {
            return false;
        }
        AtomicBoolean erased = new AtomicBoolean(false);
        float halfsize = RenderUtils.pressureToWidth(1f, penState.size, zoom) / 2;
        RectF eraserRect = screenToAbsolute(new RectF(x1 - halfsize, y1 - halfsize,
                x1 + halfsize, y1 + halfsize));

        // One pair of points is reused for every segment to receive the crossing points.
        PointF point1 = new PointF();
        PointF point2 = new PointF();

        layer.browseStrokes((PathSketchObject stroke) -> {
            if (stroke instanceof PenStroke) {
                PenStroke penStroke = (PenStroke) stroke;
                penStroke.iteratePointPairs((pp1, pp2, index) -> {
                    if (!penState.softMode) {
                        eraseStrokeHard(eraserRect, point1, point2, penStroke, pp1.x, pp1.y, pp2.x, pp2.y, erased);
                    } else {
                        eraseStrokeSoft(eraserRect, point1, point2, layer, penStroke, index, pp1, pp2, erased);
                    }
                });
            } else if (stroke instanceof MarkerStroke) {
                MarkerStroke markerStroke = (MarkerStroke) stroke;
                markerStroke.iteratePointPairs((pp1, pp2, index) -> {
                    if (!penState.softMode) {
                        eraseStrokeHard(eraserRect, point1, point2, markerStroke, pp1.x, pp1.y, pp2.x, pp2.y, erased);
                    } else {
                        eraseStrokeSoft(eraserRect, point1, point2, layer, markerStroke, index, pp1, pp2, erased);
                    }
                });
            }
        });

        layer.removeEmptyStrokes();

        return erased.get();
    }

    /**
     * Cuts out of the stroke the part of the segment which lies under the eraser
     */
    private void eraseStrokeSoft(RectF rect, PointF p1cross, PointF p2cross, Layer layer, PathSketchObject stroke, int strokeElementIndex, Coordinate pp1, Coordinate pp2, AtomicBoolean erased) {
        int result = Utils.segmentCrossesRectEraser(rect, pp1.x, pp1.y, pp2.x, pp2.y, p1cross, p2cross);
        switch (result) {
            // The segment misses the eraser; the stroke is left alone.
            case Utils.CROSS_NO_INTERSECTION:
                return;
            case Utils.CROSS_BOTH_INSIDE:
                // The segment lies wholly under the eraser: the points from this segment on are
                // handed to a new empty stroke of the same kind through movePoints.
                stroke.movePoints(PathSketchObject.createEmpty(stroke), strokeElementIndex, layer);
                erased.set(true);
                break;
            case Utils.CROSS_FIRST_INSIDE:
                // For the first segment the start point just moves to where the segment leaves the
                // eraser, with no split.
                if (strokeElementIndex == 1) {
                    pp1.setCoords(p2cross);
                } else {
                    // Otherwise a new stroke begins at the exit crossing, taking pp1's other
                    // values, and takes over the points after this segment.
                    PathSketchObject stroke2 = PathSketchObject.createEmpty(stroke);
                    stroke2.addPoint(Coordinate.copy(p2cross, pp1));
                    stroke.movePoints(stroke2, strokeElementIndex, layer);
                }
                break;
            case Utils.CROSS_SECOND_INSIDE:
                // For the last segment the end point just moves to where the segment enters the
                // eraser.
                if (strokeElementIndex == stroke.pointsCount() - 1) {
                    pp2.setCoords(p1cross);
                } else {
                    // Otherwise the stroke ends at the entry crossing, and a new stroke starting
                    // at the old end point takes the rest.
                    PathSketchObject stroke2 = PathSketchObject.createEmpty(stroke);
                    stroke2.addPoint(Coordinate.copy(pp2));
                    pp2.setCoords(p1cross);
                    stroke.movePoints(stroke2, strokeElementIndex + 1, layer);
                }
                break;
            case Utils.CROSS_BOTH_OUTSIDE:
                // The segment passes through the eraser: the entry crossing is added to end the
                // first part, and a new stroke from the exit crossing takes the remaining points.
                stroke.addPoint(strokeElementIndex, Coordinate.copy(p1cross, pp1));

                PathSketchObject stroke3 = PathSketchObject.createEmpty(stroke);
                stroke3.addPoint(Coordinate.copy(p2cross, pp2));

                stroke.movePoints(stroke3, strokeElementIndex + 1, layer);
                break;
        }

        // The stroke's points changed, so its cached shape is rebuilt.
        stroke.resetCalcStatus();
    }

    /**
     * Hard mode: any contact between the eraser and a segment empties the whole stroke, which
     * removeEmptyStrokes then deletes.
     */
    private void eraseStrokeHard(RectF rect, PointF p1cross, PointF p2cross, PathSketchObject stroke, float p1x, float p1y, float p2x, float p2y, AtomicBoolean erased) {
        int result = Utils.segmentCrossesRectEraser(rect, p1x, p1y, p2x, p2y, p1cross, p2cross);
        if (result != Utils.CROSS_NO_INTERSECTION) {
            stroke.clear();
            erased.set(true);
        }

    }

    private boolean touchPen(MotionEvent ev, float x, float y, float pressure, int action) {
        int historySize= ev.getHistorySize();

        // Without a stylus, pressure is made up: constant 1, or from speed when VaryPenSizeFinger
        // is on. Speed is distance in px over the mean time per sample in ms, smoothed 10% new to
        // 90% old, and pressure = min(1 / speed, 1). 30 px over 10 ms with two history samples
        // gives 30 / 3.33 = 9; after old speed 5 it is 5.4, so pressure 0.19.
        if (!SPenSupport.stylusActive(touchMode)) {
            if (vary_pen_size_finger) {
                double velocity;
                if (action == MotionEvent.ACTION_DOWN) {
                    last_draw_t = System.currentTimeMillis();
                    // A touch start uses speed 5, so the first point gets pressure 0.2.
                    velocity = 5f;
                } else {
                    long t = System.currentTimeMillis();
                    long dt = t - last_draw_t;
                    float dt_mean = dt / (float)(historySize + 1);
                    last_draw_t = t;
                    velocity = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                    if (dt_mean != 0) {
                        velocity = velocity / dt_mean;
                    }
                    velocity = 0.1 * velocity + 0.9 * lastVelocity;
                }
                pressure = (float) Math.min(1 / velocity, 1);
                lastVelocity = velocity;
            } else {
                pressure = 1f;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                renderAfterStrokeFinishedStatus.set(STATUS_OTHER);

                // A selection is put back first, then the page under the touch becomes the target
                // of the stroke; without a layer there the stroke is not started.
                fix_drag_selection();
                pagesh.findPageForSelection(y, matrixFine);
                if (getActiveLayer() == null) {
                    return false;
                }
                record_line(x, y, pressure, action, false);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Historical samples are added without rebuilding the live path; only the last
                // call below builds it, once per event.
                for (int i = 0; i < ev.getHistorySize(); i++)  {
                    float x1 = ev.getHistoricalX(i);
                    float y1 = ev.getHistoricalY(i);
                    float p1 = pressure;
                    // With a stylus each historical sample keeps its own pressure; otherwise they
                    // all get the pressure computed above.
                    if (SPenSupport.stylusActive(touchMode)) {
                        p1 = ev.getHistoricalPressure(i);
                    }
                    record_line(x1, y1, p1, action, false);
                }
                record_line(x, y, pressure, action, true);

                if (action == MotionEvent.ACTION_UP) {
                    // The status is set before rendering so the render callback can mark that the
                    // bitmap contains this stroke.
                    renderAfterStrokeFinishedStatus.set(STROKE_FINISHED);
                    renderFine();
                } else {
                    invalidate();
                }
                pagesh.setSketchChanged();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // a cancelled stroke is dropped, and its live path with it
                curStrokePath = null;
                return false;
            default:
                return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        width = right - left;
        height = bottom - top;

        screenRect = new Rect(0, 0, width, height);

        debug_text_left = width/16;
        debug_text_bottom = height * 3/4;

        try {
            pagesh.updateSize(width, height);
            if (0 < width && 0 < height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                intermediateBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                intermediateCanvas = new Canvas(intermediateBitmap);
                renderFine(); // the new bitmaps are empty, e.g. after the toolbar moved
            }
        } catch (OutOfMemoryError e) {
            new AlertDialog.Builder(getContext()).setTitle("Memory error").setMessage("It looks like there is not enough memory. Close other applications to free it up.\n" +
                    "Please be so kind and drop a message with how this happened. This will allow to reproduce the situation and improve the application.\n" +
                    "Total: " + com.dortatix.sketchonpdfs.Utils.bytesToStr(Runtime.getRuntime().totalMemory())
                    + ", max: " + com.dortatix.sketchonpdfs.Utils.bytesToStr(Runtime.getRuntime().maxMemory())
                    + ", bmp: " + com.dortatix.sketchonpdfs.Utils.bytesToStr(width * height * 4))

                    .setCancelable(false).setPositiveButton("Ok", (dialog, which) -> ((Activity) getContext()).finish()).show();
        }

    }

    /**
     * Pinch zoom about the gesture focus, applied to both matrices so the shown bitmap scales at
     * once; a high-resolution render is requested when the pinch ends.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
            float scale = values[Matrix.MSCALE_X];
            float factor = detector.getScaleFactor();
            float toCheck = scale * factor;
            // With LimitZoom, the allowed pages' height in pixels sets a minimum scale of
            // max(width, height) / height: 1000 px of pages in a 2000 px view gives 2.
            if (limitZoom) {
                float minZoom = pagesh.getPagesHeightAllowedToDisplay() * Utils.pt2px();
                if (minZoom > 0) {
                    minZoom = Math.max(width, height) / minZoom;
                    if (toCheck < minZoom) {
                        factor = minZoom / scale;
                    }
                }
            }
            // These bounds are tested against the unclamped product and applied last, so they win
            // over the page limit: scale 50 with factor 3 gives 150, and factor becomes 2.
            if ((toCheck) < MIN_ZOOM) {
                factor = MIN_ZOOM / scale;
            }
            if (MAX_ZOOM < (toCheck)) {
                factor = MAX_ZOOM / scale;
            }
            float x = detector.getFocusX();
            float y = detector.getFocusY();

            // Translate, scale, translate back keeps the focus point fixed on screen.
            Matrix m = new Matrix();
            m.postTranslate(-x, -y);
            m.postScale(factor, factor);
            m.postTranslate(x, y);
            matrixFine.postConcat(m);
            matrixRough.postConcat(m);

            retrieveMatrixValues();
            lastFocusX = x;
            lastFocusY = y;

            renderRough();
            return true;

        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            isScroll = false;

            renderHighResCurrent();
        }
    }

    private class PanListener
            extends GestureDetector.SimpleOnGestureListener {
        private long timeLastOnScroll;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // isScroll tells the later lift that a high-resolution render is needed; the totals
            // are reset on each touch down.
            isScroll = true;
            totalScrollX += distanceX;
            totalScrollY += distanceY;

            // mostly vertical scrolling is locked to the vertical axis
            if (Math.abs(totalScrollY) > 100 && Math.abs(totalScrollX) > 0 &&
                    Math.abs(totalScrollY / totalScrollX) > 10) {
                // Scroll distances run from the new position to the old one, so the view pans by
                // their negative. After 150 px down with 10 px across the ratio is 15 and only the
                // vertical part is used.
                panView(0, -distanceY);
            } else {
                panView(-distanceX, -distanceY);
            }

            timeLastOnScroll = System.currentTimeMillis();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings within π/7 of straight up or down are made exactly vertical.
            float velocityAngle = (float) Math.atan2(velocityY, velocityX);
            float velocity = (float) Math.hypot(velocityX, velocityY);
            if (Math.abs(Math.abs(velocityAngle) - Math.PI / 2) < Math.PI / 7) {
                velocityAngle = (float) (Math.signum(velocityAngle) * Math.PI / 2);
            }

            // Flings slower than 200 density-independent pixels per second are ignored.
            if (velocity / Utils.density > 200) {
                isScroll = false; // in order not to start high-quality rendering
                FloatValueHolder floatValueHolder = new FloatValueHolder(0);

                float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
                // estimated distance of the fling, used to pre-render the target area
                double friction = -4.62f;
                double t = Math.log(46.875f / velocity) * 1000;
                // Simplifies to (velocity - 46.875) / 4.62, e.g. 1000 px/s gives about 206 px of
                // travel to pre-render.
                double r0 = velocity / -4.62f * (Math.exp(friction * (t / friction) / 1000) - 1);
                float dx = (float) (Math.cos(velocityAngle) * r0);
                float dy = (float) (r0 * Math.sin(velocityAngle));
                renderHighResDelta(dx, dy);

                float finalAngle = velocityAngle;
                // Animates the distance along the fling direction, capped at four times the larger
                // view side.
                fling = new FlingAnimation(floatValueHolder)
                        .setStartVelocity(velocity)
                        .setMinValue(0)
                        .setMaxValue(Math.max(width, height) * 4)
                        .setFriction(1.1f)
                        .addUpdateListener((animation, value, velocity1) -> {
                            AsyncTask.execute(() ->
                                    post(() -> {
                                        // Each frame sets the translation to start plus the
                                        // distance travelled, measured against the present matrix,
                                        // so frames never add up; pages are detected cheaply
                                        // during the motion and in high resolution at a normal
                                        // end.
                                        if (velocity1 > 0) {
                                            float[] values2 = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
                                            panView((float)(values[Matrix.MTRANS_X] - values2[Matrix.MTRANS_X] + Math.cos(finalAngle) * value),
                                                    (float)(values[Matrix.MTRANS_Y] - values2[Matrix.MTRANS_Y] + value * Math.sin(finalAngle)));
                                            detectPages(false);
                                        }
                                    })
                            );
                        })
                        .addEndListener((animation, canceled, value, velocity1) -> {
                            if (!canceled) {
                                detectPages(true);
                            }
                        });
                fling.start();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            action_reset_zoom();
            return super.onDoubleTap(e);
        }
    }

    /**
     * Feeds both gesture detectors and then refreshes the cached values they changed. A touch down
     * puts back a selection, stops a fling and resets the scroll totals; the last lift or a cancel
     * restores the earlier mode, and pages are detected unless a fling is still moving, since its
     * end does that.
     */
    private boolean processDragCanvas(MotionEvent ev) {

        mPanDetector.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        retrieveMatrixValues();

        reportZoomToParent(zoom);
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                fix_drag_selection(); // to avoid moving strokes which should stay
                if (fling != null && fling.isRunning()) {
                    fling.cancel();
                }

                totalScrollX = 0;
                totalScrollY = 0;
                // Only the first finger stores the mode, so a second finger does not overwrite it
                // with MODE_DRAG_CANVAS.
                if (ev.getPointerCount() == 1) {
                    mode_before_drag_canvas = cur_mode;
                    cur_mode = MODE_DRAG_CANVAS;
                }
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == MODE_SELECTION ||
                    mode_before_drag_canvas == MODE_DRAG_SELECTION)) {
                    selectionRectEmpty = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == MODE_SELECTION || mode_before_drag_canvas == MODE_DRAG_SELECTION)) {
                    // The selection frame is moved by the pan and zoom still pending in
                    // matrixRough, and its bitmap is rebuilt at the new size.
                    matrixRough.mapRect(selectionRect);
                    saveSelectionBitmap(selectionRect);
                    selectionRectEmpty = false;
                }
                // On the last finger's ACTION_UP one pointer remains in the count; a second finger
                // lifting still leaves two, so the mode is kept.
                if (ev.getPointerCount() == 1 || action == MotionEvent.ACTION_CANCEL) {
                    cur_mode = mode_before_drag_canvas;
                }
                if (fling == null || !fling.isRunning()) {
                    detectPages(true);
                }
                if (isScroll) {
                    isScroll = false;
                    renderHighResCurrent();
                }
                break;
        }
        return true;
    }

    /**
     * A button press while hovering can trigger undo once; when the pen is an eraser, hovering
     * moves the eraser outline and leaving hides it.
     */
    @Override
    public boolean onHoverEvent(MotionEvent ev) {

        int button = buttonPressed(ev);
        if (button != PEN_BUTTON_PRESSED_NOTHING && buttonPressedOnHover == PEN_BUTTON_PRESSED_NOTHING) {
            buttonPressedOnHover = button;
            if (checkButtonVsFunction(button, PEN_BUTTON_ACTION_UNDO)) {
                undo();
                return true;
            }
        }
        buttonPressedOnHover = button;

        if (!penState.isEraser()) {
            return super.onHoverEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_HOVER_EXIT:
                pen_x = -1;
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:

                pen_x = ev.getX();
                pen_y = ev.getY();
                break;
            default:
                return super.onHoverEvent(ev);
        }

        invalidate();
        return true;
    }

    public void setPen(PenState penState1) {

        // lastPen keeps its own copy, so later changes to the toolbar's state object do not change
        // it.
        lastPen = new PenState(penState1);
        activatePenState(penState1);
    }


    /**
     * Contents are copied into the existing penState; switching to drawing also puts back any
     * selection.
     */
    private void activatePenState(PenState penState1) {
        penState.copyContents(penState1);
        paint_path_record.setXfermode(penState.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        setMode(MODE_DRAWING);
    }


    /**
     * The eraser settings are written to preferences, so init restores them on the next start.
     */
    public void setEraser(float size, boolean softMode) {
        lastEraser = PenState.createEraser(size, softMode);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    public void adaptToolbarForStylus() {

        touchMode = 2;
        if (toolbar2 != null) {
            toolbar2.adaptForStylus(2f);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            synchronized (finalBitmapLock) {
                canvas.drawBitmap(mBitmap, matrixRough, null);
            }
        }


        if (curStrokePath != null) {
            // Once the render that followed the stroke is done, the live path is no longer needed,
            // as the bitmap already shows it.
            if (renderAfterStrokeFinishedStatus.get() == RENDER_FINISHED) {
                renderAfterStrokeFinishedStatus.set(STATUS_OTHER);
                curStrokePath = null;
                curStroke = null;
            } else {
                paint_path.setColor(curStroke.color);
                canvas.drawPath(curStrokePath, paint_path);
            }
        }

        if (cur_mode != MODE_DRAG_CANVAS && !selectionRectEmpty) {
            drawSelectionRect(canvas);
        }

        if (cur_mode == MODE_SELECTION && !selectionRectEmpty && selection_bm != null) {
            if (selectionPanel == null) {
                inflateSelectionPanel();
            }
            // The panel is shown only for a large enough non-empty selection, and is placed below
            // the rectangle's bottom-left corner.
            if (selectionIsLarge() && selectedStrokes.size() > 0) {
                ((ViewGroup.MarginLayoutParams) selectionPanel.getLayoutParams()).leftMargin = (int) selectionRect.left;
                ((ViewGroup.MarginLayoutParams) selectionPanel.getLayoutParams()).topMargin = (int) selectionRect.bottom;
                selectionPanel.requestLayout();
                selectionPanel.setVisibility(VISIBLE);
            } else {
                selectionPanel.setVisibility(GONE);
            }
        } else {
            if (selectionPanel != null) {
                selectionPanel.setVisibility(GONE);
            }
        }

        // pen_x of -1 means no hover or move position, so no outline.
        if (cur_mode == MODE_DRAWING && penState.isEraser() && pen_x > 0) {

            float size = RenderUtils.pressureToWidth(1f, penState.size, zoom) / 2;
            canvas.drawRect(pen_x  - size, pen_y - size, pen_x + size, pen_y + size, paint_eraser_outline);

        }

        if (display_debug_info >= Utils.DEBUG_LEVEL_5_TEXTS) {
            debug_text = com.dortatix.sketchonpdfs.Utils.printMatrix(matrixFine) + " "
                    + com.dortatix.sketchonpdfs.Utils.printMatrix(matrixRough);
            Rect rect2 = new Rect();
            paint_text.getTextBounds(debug_text, 0, debug_text.length(), rect2);
            rect2.top += debug_text_bottom;
            rect2.bottom += debug_text_bottom;
            rect2.left += debug_text_left;
            rect2.right += debug_text_left;

            canvas.drawRect(rect2, new Paint() {
                {
                    setColor(0x80000000);
                }
            });
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    /**
     * The parent has to be a RelativeLayout; the panel is added to it hidden.
     */
    private void inflateSelectionPanel() {
        selectionPanel = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.small_selection_panel, null);
        selectionPanel.setVisibility(GONE);
        setSelectionPanelListeners(selectionPanel);
        RelativeLayout root = (RelativeLayout)getParent();
        root.addView(selectionPanel);
    }

    private void setSelectionPanelListeners(View selectionPanel) {
        selectionPanel.findViewById(R.id.stClearSelection).setOnClickListener(v -> clearSelection());
    }

    /**
     * The bitmap is drawn before the dashed frame so the frame stays on top; a drawing error only
     * shows a toast.
     */
    private void drawSelectionRect(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        try {
            if (selection_bm != null) {
                if (cur_mode == MODE_DRAG_CANVAS || cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION) {
                    canvas.drawBitmap(selection_bm, selectionRect.left, selectionRect.top, paint_text);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }
        if (cur_mode == MODE_DRAG_CANVAS || cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION) {
            canvas.drawRect(selectionRect, paint_sel_path);
        }
    }


    /**
     * Compares the selection with the scale icon's size: larger in both directions, or at least
     * half its width and five times its height, or the reverse. With a 48 px icon, a 30 x 300
     * rectangle counts (24 < 30 and 240 < 300).
     */
    public boolean selectionIsLarge() {
        boolean selectionLargeAllScreen = ic_scale.getWidth() < selectionRect.width() &&
                ic_scale.getHeight() < selectionRect.height();
        boolean selectionLargeVertical = ic_scale.getWidth() * 0.5f < selectionRect.width();
        selectionLargeVertical = selectionLargeVertical && ic_scale.getHeight() * 5f < selectionRect.height();
        boolean selectionLargeHorizontal = ic_scale.getHeight() * 0.5f < selectionRect.height();
        selectionLargeHorizontal = selectionLargeHorizontal && ic_scale.getWidth() * 5f < selectionRect.width();

        return selectionLargeAllScreen || selectionLargeVertical || selectionLargeHorizontal;
    }

    public void DEBUGmultiplySketchCoordinates() {
    }

    /**
     * Hooks for embedded objects; here they report nothing and do nothing, and subclasses can
     * override them.
     */
    protected boolean checkAnyEmbeddedObjectOnScreen(PointF point) {
        return false;
    }

    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y) {

        return null;
    }


    protected boolean processDragEmbeddedObject(int action, float x, float y, MotionEvent ev) {
        return false;
    }

    protected void dynamicRepaintEmbeddedObjects(float dx, float dy, float zoomChange) {

    }

    protected void repaintEmbeddedObjects(float motionX, float motionY, float zoomChange) {

    }

    protected EmbeddedObject getSelectedEmbeddedObject() {
        return null;
    }

    public void loadStep2() {
    }

    /**
     * Writes a one-page PDF of the view's size, named by the current time, into the output folder;
     * the document is closed in every case. A Snackbar then offers to open it through a
     * file-provider URI from Android N on, or a file URI before that.
     */
    public void savePDF() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dir = Utils.getOutputDir();

            String fileName = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";
            File file = new File(dir, fileName);
            PdfDocument document = new PdfDocument();
            try {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                        width, height, 1).create());

                document.finishPage(page);

                FileOutputStream out = new FileOutputStream(file);
                try {
                    document.writeTo(out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Error on saving PDF " + fileName + ": " + e, Toast.LENGTH_LONG).show();
                return;
            } finally {
                document.close();
            }
            Snackbar.make(this, "PDF " + fileName + " saved", Snackbar.LENGTH_LONG).setAction("Open", v -> {
                File file1 = new File(file.getAbsolutePath());
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context,
                        context.getPackageName() + ".stdfileprovider", file1)
                        : Uri.fromFile(file1);

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).
                        setDataAndType(uri, "application/pdf").
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
            }).show();
        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tests the line from point to (x, y) against the rectangle edge that (x, y) lies beyond: the
     * top or bottom edge first, then the left or right edge when that gave no hit.
     */
    private boolean checkIntersectionsFilter(Rect rect, PointF point, float x, float y, PointF result) {
        boolean intersects;
        if (y < rect.top) {
            intersects = checkIntersections(x, y, point, rect.left, rect.top, rect.right, rect.top, result);
        } else if (y > rect.bottom) {
            intersects = checkIntersections(x, y, point, rect.left, rect.bottom, rect.right, rect.bottom, result);
        } else {
            intersects = false;
        }
        if (!intersects) {
            if (x < rect.left) {
                intersects = checkIntersections(x, y, point, rect.left, rect.top, rect.left, rect.bottom, result);
            } else if (x > rect.right) {
                intersects = checkIntersections(x, y, point, rect.right, rect.top, rect.right, rect.bottom, result);
            }
        }
        return intersects;
    }

    private boolean checkIntersections(float x, float y, PointF point, float lx1, float ly1, float lx2, float ly2, PointF result) {
        return Utils.getLineIntersection(point.x, point.y, x, y, lx1, ly1, lx2, ly2, result);
    }

    /**
     * Strict comparisons, so a point on an edge counts as outside.
     */
    private boolean pointInsideRect(Rect rect, PointF point) {
        return rect.left < point.x && point.x < rect.right && rect.top < point.y && point.y < rect.bottom;
    }

    /**
     * Returns the angle in [0, 2π): a point straight above the centre gives -π/2 from atan2, which
     * becomes 3π/2.
     */
    private float calcAngle(PointF point, PointF center) {
        float angle = (float) Math.atan2(point.y - center.y, point.x - center.x);
        return angle < 0 ? (float) (angle + 2 * Math.PI) : angle;
    }

    /**
     * The pressure width is used as half the thickness. Below zoom 0.5 a plain line twice that
     * wide is drawn; otherwise a quadrilateral whose ends have each point's own width, with
     * circles at both points for round caps.
     */
    private static void draw_line2(Canvas canvas, float x1, float y1, float p1, float x2, float y2, float p2, float size,
            int color, Paint paint, boolean flag, float zoom) {
        paint.setColor(color);
        if (zoom < 0.5) {
            paint.setStrokeWidth(RenderUtils.pressureToWidth(p2, size, zoom) * 2f);
            canvas.drawLine(x1, y1, x2, y2, paint);
        } else {
            // segment as a quadrilateral with round ends
            Path path = new Path();
            double angle = Math.atan2(y1 - y2, x1 - x2);
            double width2 = RenderUtils.pressureToWidth(p2, size, zoom);
            double width1 = RenderUtils.pressureToWidth(p1, size, zoom);
            path.moveTo((float) (x2 - Math.sin(angle) * width2), (float) (y2 + Math.cos(angle) * width2));
            path.lineTo((float) (x2 + Math.sin(angle) * width2), (float) (y2 - Math.cos(angle) * width2));
            path.lineTo((float) (x1 + Math.sin(angle) * width1), (float) (y1 - Math.cos(angle) * width1));
            path.lineTo((float) (x1 - Math.sin(angle) * width1), (float) (y1 + Math.cos(angle) * width1));
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(x2, y2, (float) width2, paint);
            canvas.drawCircle(x1, y1, (float) width1, paint);
        }
    }

    public void read_settings() {
        // String preferences are parsed with fallback defaults. The circle radius is CircleRadius
        // mm divided by DrawMapRatio, so 20 and 2 give 10 mm. undoManager has to exist before this
        // runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        penState.color = Color.BLACK;
        invertedColors = false;
        color_debug = Color.MAGENTA;
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        radius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"),20) / draw_map_ratio);

        display_debug_info = Utils.readDebugInfoLevel(prefs);

        int undoManagerLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoManagerLimit);
        touchMode = SPenSupport.getTouchMode(prefs);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", false);
        readBackgroundPattern();

        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        penButtonFunction1 = Utils.strToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.strToInt(prefs.getString("PenButtonFunction2", "0"), 0);
        debugDrawStrokeRects = prefs.getBoolean("DebugDrawStrokeRects", false);
        limitZoom = prefs.getBoolean("LimitZoom", true);
        // Before the view is attached toolbar2 is still null, so the toolbar is set up only on
        // later reloads.
        if (toolbar2 != null) {
            toolbar2.initToolbar();
        }
    }

    public void readBackgroundPattern() {
        individualBackgroundPattern = prefs.getBoolean("IndividualBackgroundPatterns", false);
        backgroundPattern = (int)Utils.StrToFloat(prefs.getString("BackgroundPattern", "0"), 0);
    }

    /**
     * Runs only at the debug text level; it invalidates the area the text will take.
     */
    private void print_debug_info() {
        if (display_debug_info < Utils.DEBUG_LEVEL_5_TEXTS) {
            return;
        }
        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
                bm_x, bm_y, zoom, debug_update_delay,
                strokesNumber, linesDrawn, linesTotal, debug_text1
                );
        Rect rect2 = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), rect2);
        rect2.top += debug_text_bottom;
        rect2.bottom += debug_text_bottom;
        rect2.left += debug_text_left;
        rect2.right += debug_text_left;
        invalidate(rect2);
    }

    void log(String s) {
        log(s, true);
    }

    /**
     * Returns ms since the previous call, or 0 on the first, and starts the next interval now.
     */
    long log(String s, boolean withTime) {
        if (start_time == 0) {
            start_time = System.currentTimeMillis();
        }
        long elapsed = System.currentTimeMillis() - start_time;
        Log.d("MyApp", withTime ? String.format(Utils.LCLFMT, "%s [%d]", s, elapsed) : s);
        start_time = System.currentTimeMillis();
        return elapsed;
    }

    /**
     * Clears the selection and all strokes and empties the undo history, so nothing can be undone
     * afterwards.
     */
    public void DEBUGclearAllStrokes() {
        clearSelection();
        pagesh.clearStrokes();
        undoManager.clear();
        renderFine();
    }

    /**
     * Saves first, then zips every .vector file in the root folder into the cache folder and
     * offers it through a share chooser.
     */
    public void DEBUGexportSketch(Activity activity) {
        save();
        String rootPath = com.dortatix.sketchonpdfs.Utils.getRootDir();
        List<String> sketchesList = new ArrayList<>();
        {
            File folder = new File(com.dortatix.sketchonpdfs.Utils.getRootDir());
            File[] fileArray = folder.listFiles((File dir, String name) -> {
                return name.endsWith(".vector");
            });
            if (fileArray != null) {
                for (File file : fileArray) {
                    if (file.exists()) {
                        sketchesList.add(FilenameUtils.removeExtension(file.getName()));
                    }
                }
            }
        }

        StringBuilder info = new StringBuilder();
        File outputFile = new File(activity.getCacheDir(), "SketchOnPDFBackup" + "_" + new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".zip");
        VectorData.exportSketches(sketchesList, rootPath, outputFile.getAbsolutePath(), 1, info, null, null);

        Toast.makeText(context, info.toString(), Toast.LENGTH_LONG).show();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".stdfileprovider", outputFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/zip");

        activity.startActivity(Intent.createChooser( intent, "Send a sketch"));
    }

    protected void reportZoomToParent(float zoom) {
        if (zoomChangeCallback != null) {
            zoomChangeCallback.onChange(zoom);
        }
    }

    public void DEBUGimportSketch(Uri uri) {
        String rootPath = com.dortatix.sketchonpdfs.Utils.getRootDir();
        StringBuilder info = new StringBuilder();
        VectorData.importBackup(uri, true, rootPath, context, 1, info, null);
        Toast.makeText(context, info.toString(), Toast.LENGTH_LONG).show();
    }

    public void setLayersPanel(LayersLayout layersPanel) {
    }

    /**
     * Moves the view by 85% of its height, e.g. 850 px for a 1000 px view; up shows content above,
     * down content below.
     */
    public void up() {
        movePageVertically(0.85f * height);
    }

    public void down() {
        movePageVertically(-0.85f * height);
    }

    /**
     * Puts back any selection, asks for the target area early, then animates for 250 ms. Each
     * frame sets the translation to start + dy * fraction, measured against the present matrix, so
     * frames do not add up.
     */
    private void movePageVertically(float dy) {
        fix_drag_selection();
        renderHighResDelta(0, dy); // start rendering the target area right away
        float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        animator.addUpdateListener(anim -> {
            float[] values2 = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
            float value = anim.getAnimatedFraction();
            panView(0, values[Matrix.MTRANS_Y] + dy * value - values2[Matrix.MTRANS_Y]);
            detectPages(false);
            if (value == 1f) {
                detectPages(true);
            }
        });
        animator.start();
    }

    /**
     * Both matrices move so the shown bitmap follows at once; only an invalidate follows, not a
     * new render.
     */
    private void panView(float dx, float dy) {
        matrixFine.postTranslate(dx, dy);
        matrixRough.postTranslate(dx, dy);
        retrieveMatrixValues();
        renderRough();
    }

    /**
     * Reads only the X scale, so the cached zoom assumes matrixFine has equal X and Y scale and no
     * rotation.
     */
    protected void retrieveMatrixValues() {
        float[] values = com.dortatix.sketchonpdfs.Utils.getMatrixValues(matrixFine);
        bm_x = values[Matrix.MTRANS_X];
        bm_y = values[Matrix.MTRANS_Y];
        zoom = values[Matrix.MSCALE_X];
    }

    private RectF screenToAbsolute(RectF rect) {
        RectF result = new RectF();
        result.left = screen_to_absolute(rect.left, bm_x, zoom, width);
        result.right = screen_to_absolute(rect.right, bm_x, zoom, width);
        result.top = screen_to_absolute(rect.top, bm_y, zoom, height);
        result.bottom = screen_to_absolute(rect.bottom, bm_y, zoom, height);
        return result;
    }

    /**
     * Screen to absolute, then up by the page's top in pixels, giving coordinates relative to that
     * page.
     */
    private RectF screenToPageAbsolute(RectF rect, int page) {
        RectF result = screenToAbsolute(rect);
        result.offset(0, -pagesh.getY(page) * Utils.pt2px());
        return result;
    }

    /**
     * Uses matrixFine directly; this matches the cached-field conversion only while
     * retrieveMatrixValues is up to date.
     */
    private RectF absoluteToScreen(RectF rect) {
        RectF result = new RectF();
        matrixFine.mapRect(result, rect);
        return result;
    }

    /**
     * Inverse of screenToPageAbsolute: page-relative coordinates are moved down by the page top
     * and mapped through matrixFine.
     */
    private RectF pageAbsoluteToScreen(RectF rect, int page) {
        RectF result = new RectF(rect);
        result.offset(0, pagesh.getY(page) * Utils.pt2px());
        return absoluteToScreen(result);
    }

    private String gridIntToStr(int value) {
        return Integer.toString(value);
    }

    private int gridStrToInt(String value) {
        return Utils.strToInt(value, 0);
    }

    private EditButtonCallbackListener cutCallback;
    private EditButtonCallbackListener pasteCallback;

    /**
     * No page is selected when the index is negative, and the counter is left as it is.
     */
    private void updatePage() {
        int cur_page = pagesh.getPageIndex();
        if (cur_page < 0) {
            return;
        }
        updatePageInterface.update(cur_page, pagesh.getPageCount());
    }

    /**
     * Start position and zoom for a document opened without saved ones, filled by getTargetXYZ.
     */
    protected class TargetXYZ {
        public float zoom = 1f;
        public float x = 0;
        public float y = 0;

        public TargetXYZ() {
        }
    }
}
