package com.dortatix.sketchinglibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.lang.Float.NEGATIVE_INFINITY;
import static java.lang.Float.POSITIVE_INFINITY;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class VectorDrawableView extends View {

    protected Context context;
    protected SharedPreferences prefs;

    protected int width;
    protected int height;
    protected VectorData vd;

    // 1: draw, 2: drag canvas, 3: select, 4: drag selection, 6: transform selection, 7: rotate selection
    private int cur_mode = 1;
    public boolean autoSelectEnabled;

    PointF lastDragSelection;
    PointF startDragSelection;

    protected UndoManager undoManager;

    float pen_x;
    float pen_y;

    private int buttonPressedOnHover;

    private RectF dragCanvasRect;

    private PenState penState;
    private PenState lastPen;
    private PenState lastEraser;

    private PointF selectionStartPoint;
    private PointF selectionEndPoint;

    private RectF selectionRect;

    private boolean selectionRectEmpty;

    private boolean selectionHardMode;

    private boolean lastSelectionAutomatic;

    private boolean snapSelectionToGrid;

    private boolean sketchChanged;

    private boolean lockCanvas;

    private List<PathSketchObject> selectedStrokes;

    private ToolbarLayout toolbar2;

    private float selManupSize;

    private Bitmap ic_scale;

    private PointF selectionDragStartPoint;

    private GestureDetector mPanDetector;
    private ScaleGestureDetector mScaleDetector;

    private TwoFingerDrag twoFingerDrag;

    private int touchMode;

    private int modeBeforeTempEraser;
    private int modeTemporaryChanged;

    private int penButtonFunction1;
    private int penButtonFunction2;

    /**
     * The selection is large if it is bigger than the scale icon in both directions, or if one
     * side is at least 5 icon sizes while the other is at least half an icon.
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

    private RectF getRightRect(RectF r) {
        return new RectF(
                min(r.left,r.right),
                min(r.top,r.bottom),
                max(r.left,r.right),
                max(r.top,r.bottom)
        );
    }

    private Matrix getRotationMatrix(boolean transformStrokes, double deltaAngle,
                                     double curAngle, RectF target_rect){
        Matrix m = new Matrix();

        if(transformStrokes) {

            m.postRotate(
                    (float) Math.toDegrees(curAngle-deltaAngle),
                    screen_to_absolute(target_rect.centerX(), vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(target_rect.centerY(), vd.layout.y, vd.layout.zoom, height));
        } else {

            // The move comes before the rotation, so the rotation turns around the target centre
            // in screen space.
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

    private Matrix getTransformMatrix(boolean transform_objects, RectF source_rect, RectF target_rect) {
        Matrix m = new Matrix();

        // The scale is the ratio of target size to source size. A source rect with zero width or
        // height divides by zero.
        float scale_x = (target_rect.right-target_rect.left)/
                            (source_rect.right-source_rect.left);
        float scale_y = (target_rect.bottom-target_rect.top)/
                            (source_rect.bottom-source_rect.top);

        if(transform_objects) {
            // When strokes are transformed, scaling is anchored at the target's left-bottom corner
            // in absolute coordinates.
            m.postScale(scale_x, scale_y,
                screen_to_absolute(target_rect.left, vd.layout.x, vd.layout.zoom, width),
                screen_to_absolute(target_rect.bottom, vd.layout.y, vd.layout.zoom, height));
        } else {
            // Otherwise the scale is applied first and the move to the target's top-left corner
            // second; this order keeps the move from being scaled.
            m.postScale(scale_x, scale_y);
            m.postTranslate(target_rect.left, target_rect.top);
        }

        return m;
    }

    private void zoom(
            float zoomRatio,
            float sx,
            float sy,
            float x_shift,
            float y_shift) {
        // zoom includes changes of x and y with the same factor to keep the center coordinates

        float old_zoom = vd.layout.zoom;
        // A new zoom within 1% of 1 snaps to exactly 1. The zoom is ignored below 0.01 and above
        // 10, and then neither zoom nor offset changes.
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
        // The focus point (sx, sy) stays in place on screen: its distance from the offset is
        // scaled by new_zoom / zoom, and the extra pan is added.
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

    final float new_x;
    final float new_y;
    final float new_zoom;

    // if we are not 100%, change to 100%
    // if we are 100%, center all drawings in view

    // 100%
    if(vd.layout.zoom !=1) {
        // The offset is divided by the old zoom so that the point shown at the origin keeps its
        // place at 100%.
        new_x = vd.layout.x / vd.layout.zoom;
        new_y = vd.layout.y / vd.layout.zoom;
        new_zoom = 1;
    } else {
        RectF union_rect= new RectF(POSITIVE_INFINITY, POSITIVE_INFINITY,NEGATIVE_INFINITY, NEGATIVE_INFINITY);
        vd.getRect(union_rect);

        for(PathSketchObject stroke: selectedStrokes) {
            stroke.getRect(union_rect);
        }

        // A union rect with zero width or height has no size to fit; this also covers the infinite
        // start rect when there are no strokes.
        if(union_rect.width() > 0 && union_rect.height() > 0) {
            // find scale factor so that all is in view
            // and move such that union rect centred

            // zoom out
            float zoom_out_width = width / union_rect.width();
            float zoom_out_height = height / union_rect.height();
            // The smaller ratio fits both sides. Example: a 1000x500 view and a 2000x500 union
            // give min(0.5, 1) = 0.5.
            new_zoom = Math.min(zoom_out_width, zoom_out_height);

            // Translate to center
            new_x = -union_rect.centerX() * new_zoom;
            new_y = -union_rect.centerY() * new_zoom;
        } else {
            new_x = 0;
            new_y = 0;
            // A zoom of 0 means nothing to fit, and the check below then skips the animation.
            new_zoom = 0;
            Toast.makeText(context,"no strokes in sight",Toast.LENGTH_LONG).show();
        }
    }

    final RectF selection_old_rect = new RectF();
    final RectF selection_new_rect = new RectF();

    // adapt selection rect if we are selecting or dragging it right now
    if(!selectionRect.isEmpty() && (cur_mode==3 || cur_mode==4)) {
        selection_old_rect.set(selectionRect);
        // The selection rect moves with the canvas: it is scaled by new_zoom / old_zoom and then
        // shifted by the same offset as the view. Example: going from zoom 2 to zoom 1 halves its
        // size.
        float translation_x = (width / 2f + (-old_x - width / 2F) * (new_zoom / old_zoom) + new_x);
        float translation_y = (height / 2f + (-old_y - height / 2F) * (new_zoom / old_zoom) + new_y);
        selection_new_rect.set(
                selection_old_rect.left * (new_zoom/old_zoom) + translation_x,
                selection_old_rect.top * (new_zoom/old_zoom) + translation_y,
                selection_old_rect.right * (new_zoom/old_zoom) + translation_x,
                selection_old_rect.bottom * (new_zoom/old_zoom) + translation_y
        );
    }

    // With new_zoom of 0 there is no animation and no layout change, only the toast shown above.
    if(new_zoom!=0) {
        // create animator
        ValueAnimator updateZoom = ValueAnimator.ofFloat(0, 1);
        updateZoom.setDuration(250);
        // The animation goes from 0 to 1 and each frame blends offset, zoom and selection rect
        // linearly from the old values to the new ones.
        updateZoom.addUpdateListener((ValueAnimator updateZoom1) -> {
                    float animatedValue = (float) updateZoom1.getAnimatedValue();
                    vd.layout.x = old_x + (new_x - old_x) * animatedValue;
                    vd.layout.y = old_y + (new_y - old_y) * animatedValue;
                    vd.layout.zoom = old_zoom + (new_zoom - old_zoom) * animatedValue;
                    if (!selectionRect.isEmpty() && (cur_mode == 3 || cur_mode == 4)) {
                        selectionRect.set(selection_old_rect.left + (selection_new_rect.left - selection_old_rect.left) * animatedValue,
                                selection_old_rect.top + (selection_new_rect.top - selection_old_rect.top) * animatedValue,
                                selection_old_rect.right + (selection_new_rect.right - selection_old_rect.right) * animatedValue,
                                selection_old_rect.bottom + (selection_new_rect.bottom - selection_old_rect.bottom) * animatedValue
                        );
                        saveSelectionBitmap();
                    }
                    reportZoomToParent();
                    renderScreen();
                }

        );
        updateZoom.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        // start animation
        updateZoom.start();

        // reposition embedded objects
        repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
    }
}

    // uses offset and zoom from vector data
    private void absolute_to_screen(PenPoint point, PointF out) {
        out.x = vd.layout.zoom * point.x + vd.layout.x;
        out.y = vd.layout.zoom * point.y + vd.layout.y;
    }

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

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int button = buttonPressed(event);
        // A button counts once, on its first press during hover; holding it does not repeat the
        // undo.
        if(button!=0 && buttonPressedOnHover==0) {
            buttonPressedOnHover = button;
            // button function 3: undo
            if(checkButtonVsFunction(button, 3)) {
                undo();
                return true;
            }
        }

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

    private boolean checkButtonVsFunction(int buttonPressed, int penFunction) {
        if(buttonPressed==1 && penButtonFunction1 == penFunction) {
            return true;
        }

        if(buttonPressed==2 && penButtonFunction2 == penFunction) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch while touchMode is 0 switches to stylus mode. Since touchMode
        // becomes 2, this runs only once.
        if(touchMode == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            SPenSupport.confirmStylusSupport(prefs);
            adaptToolbarForStylus();
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }
        if(event.getPointerCount()==0) {
            return false;
        }

        float pen_x = event.getX();
        float pen_y = event.getY();
        float pen_pressure = event.getPressure();

        // assume that the finger is always pointerIndex 0

        int action = event.getAction();

        if(processDragEmbeddedObject(action, pen_x, pen_y, event)) {
            return true;
        }

        if (SPenSupport.stylusActive(touchMode)) {
            switch (event.getToolType(0)) {
                case MotionEvent.TOOL_TYPE_FINGER:
                    if(event.getPointerCount() == 1 && autoSelectEnabled) {
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // A finger on the existing selection drags it. Elsewhere the old
                                // selection is fixed in place, and auto-select tries to pick
                                // strokes under the finger.
                                if(!selectionRectEmpty && selectionRect.contains(pen_x, pen_y)) {
                                    cur_mode = 4;
                                } else {
                                    // click outside selection, reset selection and start select new
                                    if(selectedStrokes.size()!=0) {
                                        fix_drag_selection();
                                    }

                                    if(debugAutoSelect(pen_x, pen_y)) {
                                        // auto selection
                                        lastSelectionAutomatic = true;
                                        renderScreen();

                                        cur_mode = 4;
                                    } else {
                                        cur_mode = 1;
                                    }
                                }
                                break;
                        }
                        if(cur_mode == 4) {
                            return processSelectionDrag(action, pen_x, pen_y);
                        }
                    }
                    return processDragCanvas(event);
                case MotionEvent.TOOL_TYPE_ERASER:
                    // -fall-through-
                case MotionEvent.TOOL_TYPE_STYLUS:
                    if (SPenSupport.isSPenSupported(context)) {
                        action = SPenSupport.convertSPenEventAction(action);
                    }

                    if (action == MotionEvent.ACTION_DOWN) {

                        modeTemporaryChanged = 0;

                        // pen button override
                        int button = buttonPressed(event);

                        // A stylus touch ends a selection made by auto-select and goes back to
                        // drawing mode.
                        if(lastSelectionAutomatic) {
                            // return to normal state
                            cur_mode = 1;
                            lastSelectionAutomatic = false;
                            if(selectedStrokes.size()!=0) {
                                fix_drag_selection();
                            }
                        }

                        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                            activateTempEraser(3);
                        } else {
                            if(button!=0) {
                                if(button == MotionEvent.BUTTON_PRIMARY || button == MotionEvent.BUTTON_SECONDARY){
                                    // button function 1: eraser, 2: lasso select
                                    if(checkButtonVsFunction(button, 1)) {
                                        activateTempEraser(button);
                                    } else if (checkButtonVsFunction(button, 2)) {
                                        // use button for lasso select
                                        modeTemporaryChanged = button;
                                        setMode(3);
                                    }
                                }
                            } else if(checkButtonVsFunction(modeTemporaryChanged, 2)) {
                                // leave the temporary mode when tapping outside the selection
                                if(!selectionRect.contains(pen_x, pen_y)) {
                                    deactivateTempEraser();
                                }
                            }
                        }
                    }

                    // if this layer is hidden, also do not allow drawing
                    if(!getActiveLayer().visible) {
                        if(event.getAction() ==MotionEvent.ACTION_DOWN) {
                            Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }

                    switchBetweenSelectionAndDragSelection(action,pen_x, pen_y);
                    if(cur_mode == 1) {
                        if(penState.isEraser()){
                            return touchEraser(event, pen_x, pen_y, action);
                        } else {
                            return touchPen(event, pen_x, pen_y, pen_pressure, action);
                        }
                    } else if(cur_mode == 3) {
                        return processSelection(action, pen_x, pen_y);
                    } else if(cur_mode == 4) {
                        return processSelectionDrag(action, pen_x, pen_y);
                    } else if(cur_mode == 6) {
                        return processSelectionTransform(action, pen_x, pen_y);
                    } else if(cur_mode == 7) {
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
            if (cur_mode == 2) {
                return processDragCanvas(event);
            } else if (cur_mode == 1 || cur_mode == 3 || cur_mode == 4 ||
                        cur_mode == 6 || cur_mode == 7) {
                twoFingerDrag.onTouchEvent(event);
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean debugAutoSelect(float x, float y) {
        // use view coordinates to snap to

        // 5mm seems a good value
        float select_rect_radius_view_coord = (float) Utils.convertMmToPixel(context, 5)*vd.layout.zoom;
        float select_rect_radius_ac_coord = select_rect_radius_view_coord;
        RectF view_select_rect = new RectF(
                x-select_rect_radius_view_coord,
                y-select_rect_radius_view_coord,
                x+select_rect_radius_view_coord,
                y+select_rect_radius_view_coord);

        RectF auto_select_rect = screenToAbsolute(view_select_rect);

        Layer layer = getActiveLayer();

        AtomicBoolean one_more_time = new AtomicBoolean();

        // collect all segments and lines crossing this rect
        // after each line, iterate over the updated rect to include connected lines

        do {
            one_more_time.set(false);
            layer.browseStrokesWithRemoval(sketchObject -> {
                // The loop starts at i = 0 while the first segment reads point ref_i = i - 1, so
                // the first pair checked starts one index before the stroke's first point.
                for (int i = 0; i < sketchObject.pointsCount()-1; i++) {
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
                        // The rect grows to the stroke's bounds plus the pick radius divided by
                        // the zoom. Example: a 40 px radius at zoom 2 adds 20 units on each side.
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

        // With nothing hit, the selection is marked empty and the caller keeps drawing instead of
        // dragging.
        if(selectedStrokes.size()==0) {
            // not found
            selectionRectEmpty = true;
            return false;
        }

        // selectionRect is kept in screen coordinates, so the absolute rect is converted back
        // before it is stored.
        selectionRect.set(absoluteToScreen(auto_select_rect));

        // create internal bitmap of selection rect and paint onto
        saveSelectionBitmap();

        feedbackSelectionButtons();

        // we have at least one element
        selectionRectEmpty = false;

        return true;
    }

    private void activateTempEraser(int the_modeTemporaryChanged) {
        // only if an eraser is known
        if(lastEraser!=null) {
            modeBeforeTempEraser = cur_mode;
            modeTemporaryChanged = the_modeTemporaryChanged;

            // switch to the last used eraser
            activatePenState(lastEraser);
        }
    }

    private void deactivateTempEraser() {
        // Drawing mode gets back the last pen; any other mode is restored directly.
        if(modeBeforeTempEraser == 1) {
            activatePenState(lastPen);
        } else {
            cur_mode = modeBeforeTempEraser;
        }
        // set to non-eraser
        modeTemporaryChanged = 0;
    }

    private int buttonPressed(MotionEvent event) {
        // The stylus primary button and the secondary button both map to BUTTON_PRIMARY, and
        // tertiary maps to BUTTON_SECONDARY, so all results are 0, 1 or 2, which is what
        // checkButtonVsFunction compares.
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
        if(action == MotionEvent.ACTION_DOWN) {
            if(cur_mode == 3 || cur_mode == 4 ||
                    cur_mode == 6 || cur_mode == 7) {
                // The corner handles are checked before the selection body, so a touch on a handle
                // scales or rotates instead of dragging.
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(pen_x, pen_y) && displaySelectionManipulators()) {
                    cur_mode = 6;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(pen_x, pen_y) && displaySelectionManipulators()) {
                    cur_mode = 7;
                } else if (!selectionRectEmpty && selectionRect.contains(pen_x, pen_y)) {
                    cur_mode = 4;
                } else {
                    // touch was outside of selection
                    if (cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                        cur_mode = 3;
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

    private boolean processDragCanvas(MotionEvent event) {
        if(lockCanvas) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // The rect is created only once per gesture, so a second finger going down keeps
                // it; it is cleared on up or cancel.
                if(dragCanvasRect==null){
                    dragCanvasRect=new RectF(0,0,width,height);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                dragCanvasRect =null;
                renderScreen();
                break;
        }
        mPanDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        return true;
    }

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
                    // Snapping applies only with a grid above 1 and zoom below 0.5. The cast
                    // truncates toward zero, so the shift becomes whole grid steps. Example: with
                    // a step of 20, a shift of 47 becomes 40.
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
                    // After the drag ends the mode returns to 3, so the next touch can start a new
                    // selection.
                    cur_mode = 3;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private boolean processSelection(int action, float pen_x, float pen_y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The selection being dragged is fixed in place before a new selection rect
                // starts.
                fix_drag_selection();
                selectionRectEmpty = false;
                selectionStartPoint.x = pen_x;
                selectionStartPoint.y = pen_y;
                selectionEndPoint.x = pen_x;
                selectionEndPoint.y = pen_y;
                break;
            case MotionEvent.ACTION_UP:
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
                sketchChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndPoint.x = pen_x;
                selectionEndPoint.y = pen_y;

                // The rect is normalised so that dragging up or to the left still gives a positive
                // width and height.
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

}
