/*
 * Robolectric tests that run the example activity as a user would and then check the sketch view's
 * data: its layers, selected strokes, zoom and offset. Each test sends taps to its buttons and
 * panels, and touch, key and drag events to its VectorDrawableView. start() writes the host
 * preferences before the activity is built, because the activity reads them while it is created.
 * The event helpers idle the main looper after each dispatch, so work the view posts is done
 * before the next step or assertion. The query helpers read v.vd directly rather than what is
 * drawn on screen.
 */
package com.dortatix.sketchinglibrary;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.MotionEvent.TOOL_TYPE_FINGER;
import static android.view.MotionEvent.TOOL_TYPE_STYLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.SketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.example.ExampleActivity;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ThicknessDialog;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchonpdfs.TestDocs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The library's jobs as a user does them in the example: touches on its VectorDrawableView, taps on its panels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleJobsTest {
    /**
     * Kept so night() can send a configuration change to the running activity.
     */
    private ActivityController<ExampleActivity> ctrl;
    private ExampleActivity a;
    /**
     * The sketch view under test; the last test swaps in a subclass, so helpers must read this
     * field and not look the view up again.
     */
    private VectorDrawableView v;

    @Before
    public void start() {
        // host settings: the layers panel's info button and the extended selection panel
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DebugInfo2", "3").putBoolean("ExtendedButtonsOnSelectionToolbar", true).commit();
        // The clipboard list is static, so it is emptied here; otherwise a paste could pick up
        // strokes left by another test.
        Utils.clipboardStrokes.clear();
        // setup() takes the activity through create, start and resume, so the views exist and have
        // sizes before the first event is sent.
        ctrl = Robolectric.buildActivity(ExampleActivity.class).setup().visible();
        a = ctrl.get();
        v = a.findViewById(R.id.exampleSketch);
    }

    @Test
    public void drawsWithPenAndMarker() {
        // vee() feeds a down at (300,600), a batched sample at (400,700) and a lift at (500,600),
        // so all three samples must become points.
        vee();
        assertEquals(3, ((PenStroke) layer(0).get(0)).points.size());
        pen(0).performClick(); // the active pen again: its settings
        // Changes the pen's type; the OK below applies it, so the next line is stored as a
        // MarkerStroke.
        click(popup(R.id.btnMainType));
        click(popup(R.id.btnMainOk));
        // Drawn away from the vee so that it adds a second stroke to the layer.
        line(300, 800, 500, 900);
        assertTrue(layer(0).get(1) instanceof MarkerStroke);
        click(R.id.btn_undo);
        assertEquals(1, layer(0).size());
        click(R.id.btn_redo);
        assertEquals(2, layer(0).size());
    }

    @Test
    public void erasesHardAndSoft() {
        // The line passes x = 400 at y = 650, which lies inside the eraser's vertical sweep from
        // 550 to 750.
        line(300, 600, 500, 700);
        click(R.id.toolEraser1);
        line(400, 550, 400, 750);
        // The hard eraser removes the whole stroke it crosses.
        assertEquals(0, layer(0).size());
        // Brings the stroke back so that the soft eraser has something to cut.
        click(R.id.btn_undo);
        click(R.id.toolEraser1); // the active eraser again: its settings
        ((RadioButton) popup(R.id.rbSoftMode)).setChecked(true);
        click(popup(R.id.btnEraserOk));
        line(400, 550, 400, 750);
        // The soft eraser removes only the crossed part, which leaves two pieces.
        assertEquals(2, layer(0).size()); // cut in two
        click(R.id.btn_undo);
        assertEquals(1, layer(0).size());
    }

    @Test
    public void clearsFromTheToolbar() {
        clearFromToolbar(); // on the untouched sketch too
        // Clearing leaves the eraser active, so a pen is picked again before drawing.
        pen(0).performClick();
        line(300, 600, 500, 700);
        clearFromToolbar();
        assertEquals(0, layer(0).size());
        click(R.id.btn_undo);
        assertEquals(1, layer(0).size());
    }

    @Test
    public void movesScalesAndRotatesTheSelectionByItsHandles() {
        line(300, 600, 500, 700);
        // The selection drag covers the whole drawn area, so the stroke leaves the layer and is
        // held as the selection.
        selectAll();
        assertEquals(0, layer(0).size());
        // s0 is the selected strokes' bounds on screen; r is the selection frame whose centre and
        // corners act as handles.
        RectF s0 = selectedOnScreen(), r = selection();
        // A drag from the centre moves the strokes: +100 in x, so s1.left must be s0.left + 100.
        line(r.centerX(), r.centerY(), r.centerX() + 100, r.centerY() + 50);
        RectF s1 = selectedOnScreen();
        assertEquals(s0.left + 100, s1.left, 0.01);
        r = selection();
        // A drag from the top-right corner, outward by 100 each way, must widen the strokes by
        // more than a fifth.
        line(r.right, r.top, r.right + 100, r.top - 100);
        RectF s2 = selectedOnScreen();
        assertTrue(s2.width() > s1.width() * 1.2f);
        r = selection();
        // A drag from the top-left corner towards the left of the centre rotates; the height
        // change checks that something turned.
        line(r.left, r.top, r.centerX() - 200, r.centerY());
        assertNotEquals(s2.height(), selectedOnScreen().height(), 1);
        // One undo for each of the move, scale and rotate steps must restore the exact first
        // bounds.
        for (int i = 0; i < 3; i++) click(R.id.btn_undo);
        assertEquals(s0, selectedOnScreen());
        // Redo reapplies only the first step, the move.
        click(R.id.btn_redo);
        assertEquals(s1, selectedOnScreen());
    }

    @Test
    public void cutsCopiesDuplicatesAndPastes() {
        line(300, 600, 500, 700);
        selectAll();
        click(panel(R.id.stCut));
        // A cut leaves the stroke neither in the layer nor in the selection.
        assertEquals(0, layer(0).size() + v.getStrokesSelected().size());
        click(R.id.btn_paste);
        // The screen is 360dp at xhdpi, which is 720 px wide, so a centred paste has its frame
        // centre at x = 360.
        assertEquals(360, selection().centerX(), 0.01); // centred
        assertTrue(selection().contains(selectedOnScreen()));
        click(R.id.btn_undo);
        assertEquals(0, v.getStrokesSelected().size());
        click(R.id.btn_redo);
        // The long click copies; the layer holds one stroke again afterwards.
        panel(R.id.stCut).performLongClick(); // copy
        assertEquals(1, layer(0).size());
        a.findViewById(R.id.btn_paste).performLongClick(); // paste in place
        // A paste in place puts the copy exactly over the stroke it was copied from.
        assertEquals(v.absoluteToScreen(stroke(0).getRect()), selectedOnScreen());
        // Duplicate leaves one copy in the layer and keeps one stroke selected, which the next two
        // assertions count.
        click(panel(R.id.stDuplicate));
        assertEquals(2, layer(0).size());
        assertEquals(1, v.getStrokesSelected().size());
    }

    @Test
    public void clearsRecoloursPicksAndOutlinesTheSelection() {
        line(300, 600, 500, 700);
        selectAll();
        click(panel(R.id.stChangeColor));
        // In change-colour mode, a pen tap recolours the selection with that pen's colour; pen(2)
        // is the third pen.
        pen(2).performClick();
        assertEquals(0xFFD32F2F, stroke(0).color);
        click(R.id.btn_undo);
        assertEquals(Color.BLACK, v.getStrokesSelected().get(0).color);
        // Expanding the panel shows the outline and picker buttons that the next steps tap.
        click(panel(R.id.stExpandCollapse));
        click(panel(R.id.stSelectionToStroke));
        assertEquals(5, stroke(0).pointsCount());
        click(panel(R.id.stPicker));
        pen(4).performClick(); // takes the selection's pen and draws with it
        line(300, 900, 500, 1000);
        // The stroke drawn after the picker is the third one in the layer: the original, the
        // outline and this line.
        assertEquals(Color.BLACK, stroke(2).color);
        selectAll();
        click(panel(R.id.stClearSelection));
        // Clearing the selection after selecting everything leaves the view empty.
        assertTrue(v.isEmpty());
        click(R.id.btn_undo);
        // Undo brings back all three strokes, still selected.
        assertEquals(3, v.getStrokesSelected().size());
    }

    @Test
    public void keepsLayers() {
        v.hideShowLayer(); // before anything made the layer active
        assertFalse(v.vd.vectorData.get(0).visible);
        v.hideShowLayer();
        vee();
        // Opens the layers panel so that its list and buttons exist.
        click(R.id.layersPanelSwitch);
        ListView list = a.findViewById(R.id.layersListview);
        assertEquals(1, list.getCount());
        click(R.id.addLayer);
        click(R.id.addLayer);
        // The delete is undone straight away, so three layers remain.
        click(R.id.deleteLayer);
        click(R.id.btn_undo);
        assertEquals("[Layer, Layer 1, Layer 2]", names());
        // Rows list the last layer first, so child 2 is the bottom row and holds the first layer.
        View bottom = list.getChildAt(2);
        click(bottom.findViewById(R.id.layerDisplayed));
        assertFalse(v.vd.vectorData.get(0).visible);
        click(R.id.btn_undo);
        assertTrue(v.vd.vectorData.get(0).visible);
        // A long click on the visibility button opens the rename dialog; its text field is found
        // by searching the dialog's views.
        bottom.findViewById(R.id.layerDisplayed).performLongClick();
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText("Base");
        TestDocs.press(TestDocs.OK);
        // drag the top row (the last layer) onto the bottom row
        View top = list.getChildAt(0);
        top.performLongClick();
        // All four drag events use the point 5 px below the bottom row's top, so the drop lands on
        // that row.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            list.dispatchDragEvent(DragEvent.obtain(action, 10, bottom.getTop() + 5, 0, 0, 0, top,
                    new ClipDescription("layer", new String[]{"text/plain"}), null, null, null, true));
        // Moving the last layer onto the first layer's row puts it at index 0.
        assertEquals("[Layer 2, Base, Layer 1]", names());
        assertEquals(0, v.vd.layout.selectedLayer); // the active layer moved with its row
        click(R.id.btn_undo);
        assertEquals("[Base, Layer 1, Layer 2]", names());
        // The info button exists only because of the preference written in start().
        click(R.id.infoLayer);
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString(), info.getText().toString().contains("Total: 1 (2)")); // strokes (lines)
    }

    @Test
    public void zoomsAndPans() {
        TextView label = a.findViewById(R.id.exampleZoom);
        // Stroke count before the gesture, to show that two fingers draw nothing.
        int strokes = layer(0).size();
        // two fingers spread and move down
        ev(ACTION_DOWN, TOOL_TYPE_FINGER, 160, 600);
        // The pointer index 1 in the action's upper bits marks the second finger, at (560,600), as
        // the one going down.
        ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, TOOL_TYPE_FINGER, 160, 600, 560, 600);
        // The fingers move from 400 px apart to 600 px apart, a 1.5 spread, and both move 50 px
        // down.
        for (int i = 1; i <= 10; i++) ev(ACTION_MOVE, TOOL_TYPE_FINGER, 160 - 10 * i, 600 + 5 * i, 560 + 10 * i, 600 + 5 * i);
        ev(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, TOOL_TYPE_FINGER, 60, 650, 660, 650);
        ev(ACTION_UP, TOOL_TYPE_FINGER, 60, 650);
        assertTrue(v.vd.layout.zoom > 1.2f);
        assertTrue(v.vd.layout.y > 0);
        assertEquals("the gesture draws nothing", strokes, layer(0).size());
        // The equals key zooms in again; the label shows the zoom as a rounded percentage.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertEquals(Math.round(v.vd.layout.zoom * 100) + "%", label.getText());
        float x = v.vd.layout.x;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(v.vd.layout.x < x);
        click(label);
        // Runs work that the label tap posts with a delay, so the reset has finished before the
        // label is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("100%", label.getText());
        x = v.vd.layout.x;
        // With the drag-canvas tool, a one-finger drag of 100 px to the right pans the view
        // instead of drawing.
        click(R.id.toolDragCanvas);
        line(300, 600, 400, 600);
        assertTrue(v.vd.layout.x > x + 50);
    }

    @Test
    public void followsNightModeWithPanelsAndStrokes() {
        line(300, 600, 500, 700);
        // Switches to the night qualifier and sends the configuration change to the activity.
        night("+night");
        // A black stroke shows as white at night, and the undo button takes its light icon.
        assertEquals(Color.WHITE, stroke(0).color);
        assertEquals(Color.BLACK, v.getBackgroundColor());
        assertEquals(R.drawable.ic_undo_light, shadowOf(((ImageButton) a.findViewById(R.id.btn_undo)).getDrawable()).getCreatedFromResId());
        // Back to day: the colours and the icon switch back.
        night("+notnight");
        assertEquals(Color.BLACK, stroke(0).color);
        assertEquals(Color.WHITE, v.getBackgroundColor());
        assertEquals(R.drawable.ic_undo, shadowOf(((ImageButton) a.findViewById(R.id.btn_undo)).getDrawable()).getCreatedFromResId());
    }

    // Faults the jobs rest on

    @Test
    public void autoSelectPicksTheStrokeUnderTheFinger() {
        // Switches on auto-select for the view.
        v.EXPERIMENTALSwitchAutoSelect();
        ev(ACTION_DOWN, TOOL_TYPE_STYLUS, 300, 300);
        ev(ACTION_MOVE, TOOL_TYPE_STYLUS, 400, 350);
        ev(ACTION_UP, TOOL_TYPE_STYLUS, 500, 300);
        // A finger placed on the stylus stroke's middle sample, (400,350), must select that
        // stroke.
        ev(ACTION_DOWN, TOOL_TYPE_FINGER, 400, 350);
        assertEquals(1, v.getStrokesSelected().size());
    }

    @Test
    public void secondFingerEndsASelectionAsALiftDoes() {
        line(300, 600, 500, 700);
        click(R.id.toolSelection);
        // The drag from (250,550) to (550,750) encloses the line, which spans (300..500,
        // 600..700).
        ev(ACTION_DOWN, TOOL_TYPE_FINGER, 250, 550);
        ev(ACTION_MOVE, TOOL_TYPE_FINGER, 550, 750);
        // A second finger comes down before the first lifts; the selection must still end as if
        // the finger had lifted.
        ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, TOOL_TYPE_FINGER, 550, 750, 650, 750);
        ev(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, TOOL_TYPE_FINGER, 550, 750, 650, 750);
        ev(ACTION_UP, TOOL_TYPE_FINGER, 550, 750);
        assertEquals(1, v.getStrokesSelected().size());
    }

    @Test
    public void stylusDrawsAgainAfterItsLassoButtonIsReleased() {
        // Gives the first stylus button the function set by this value, and read_settings makes
        // the view load it now.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("PenButtonFunction1", "2").commit();
        v.read_settings();
        stylus(0, 300, 600, 500, 700);
        stylus(MotionEvent.BUTTON_STYLUS_PRIMARY, 250, 550, 550, 750); // lasso around the stroke
        assertEquals(1, v.getStrokesSelected().size());
        stylus(0, 300, 900, 500, 1000); // outside the selection, button released
        assertEquals(2, layer(0).size());
    }

    @Test
    public void restoringTheThumbnailSelectionKeepsTheSelectedStrokes() {
        line(300, 600, 500, 700);
        selectAll();
        v.thumbnailToggle(); // the thumbnail rectangle from the selection
        // Returns to a pen, since selectAll left the selection tool active.
        pen(0).performClick();
        line(300, 900, 500, 1000);
        // Selects the second line, so that a selection exists when the thumbnail toggle is used
        // again.
        click(R.id.toolSelection);
        line(250, 850, 550, 1050);
        v.thumbnailToggle();
        TestDocs.press(TestDocs.OK); // Restore
        // Both strokes must still exist, whether they are in the layer or selected.
        assertEquals(2, layer(0).size() + v.getStrokesSelected().size());
    }

    @Test
    public void receivedAndAddedStrokesKeepTheirSelectionRectangle() {
        // One blue pen stroke from (0,0) to (100,50), sent as the example would receive it from
        // another app.
        VectorData sent = new VectorData();
        PenStroke s = new PenStroke(3, Color.BLUE);
        s.points.add(new PenPoint(0, 0, 1));
        s.points.add(new PenPoint(100, 50, 1));
        sent.firstLayer().addStroke(s);
        v.processIntent(new Intent(Intent.ACTION_SEND).setType(VectorData.STROKES_MIME_TYPE)
                .putExtra(VectorData.EXTRA_STROKES, VectorData.writeStrokes(sent)));
        click(R.id.btn_paste);
        // The frame shown after a paste must match the pasted strokes' bounds, compared in whole
        // pixels.
        assertRect(selectedOnScreen(), selection());
        List<PathSketchObject> added = new ArrayList<>();
        added.add(new PenStroke(s));
        // Adds a copy of the stroke; undoing that addition must leave the frame on the selected
        // strokes.
        v.addStrokes(added);
        click(R.id.btn_undo);
        assertRect(selectedOnScreen(), selection());
    }

    @Test
    public void aPenDraggedForwardKeepsItsShownPlaceAndTheSizeDialogItsTitle() {
        ViewGroup pens = a.findViewById(R.id.toolsGroupPens);
        // pen(0) is the active pen, and its long click starts a drag that is dropped onto pen(3).
        View dragged = pen(0), onto = pen(3);
        dragged.performLongClick(); // the active pen: starts its drag
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            pens.dispatchDragEvent(DragEvent.obtain(action, onto.getLeft() + 5, onto.getTop() + 5, 0, 0, 0, dragged,
                    new ClipDescription("pen", new String[]{"text/plain"}), null, null, null, true));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pens.getChildCount(); i++)
            if (pens.getChildAt(i) instanceof ToolButton) shown.add(pens.getChildAt(i).toString().substring(0, 3));
        assertEquals("[[0], [1], [2], [3], [4], [5]]", shown.toString()); // stored indices in the shown order
        // The dragged button now carries stored index 3 and sits in the target's place.
        assertTrue(shown.toString(), dragged.toString().startsWith("[3]"));

        // A size dialog built with a title must show that title.
        new ThicknessDialog.Builder(a).setTitle(R.string.dlg_pen_size_title).setPen(new PenState()).build().show();
        assertEquals(a.getString(R.string.dlg_pen_size_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void clearAndLoadDropTheSelection() {
        line(300, 600, 500, 700);
        selectAll();
        // clear() with a selection active must leave nothing behind, selected strokes included.
        v.clear("other");
        assertTrue(v.isEmpty());
        pen(0).performClick();
        line(300, 600, 500, 700);
        selectAll();
        // Loads a file that does not exist; the idle lets the load's posted work finish before the
        // check.
        v.load(new File(a.getFilesDir(), "none").getPath());
        ShadowLooper.idleMainLooper();
        assertTrue(v.isEmpty());
    }

    @Test
    public void undoAndRedoOfALayerAddOrDeleteTakeThatLayerWhicheverIsActive() {
        click(R.id.layersPanelSwitch);
        click(R.id.addLayer); // Layer 1, made active
        v.selectNextLayer(); // back to the first
        // The undo must remove Layer 1 even though the first layer is now active.
        click(R.id.btn_undo);
        assertEquals("[Layer]", names());
        click(R.id.btn_redo);
        click(R.id.deleteLayer);
        // Deleting and then undoing brings Layer 1 back as the active layer.
        click(R.id.btn_undo); // Layer 1 back and active
        // Another layer is made active before the redo, which must still delete Layer 1.
        v.selectNextLayer();
        click(R.id.btn_redo);
        assertEquals("[Layer]", names());
    }

    @Test
    public void aHostViewWithoutToolbarKeepsThePickerInertAndPlacesItsObjectsAtTheResetZoom() {
        float[] placedAt = {0};
        ViewGroup parent = (ViewGroup) v.getParent();
        // A plain view with no toolbar; the override records the zoom passed when embedded objects
        // are placed.
        v = new VectorDrawableView(a) {
            @Override
            protected void repaintEmbeddedObjects(float x, float y, float zoom) {
                placedAt[0] = zoom;
            }
        };
        // The layout params of -1 are MATCH_PARENT for both sides, so the view fills the example's
        // layout.
        parent.addView(v, new RelativeLayout.LayoutParams(-1, -1));
        ShadowLooper.idleMainLooper();
        v.vd.layout.zoom = 2;
        // Starting from zoom 2, the reset must place objects at zoom 1 once its delayed work has
        // run.
        v.action_reset_zoom();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, placedAt[0], 0);
        line(300, 600, 500, 700);
        // Selection mode is set directly, since this view has no toolbar to pick it from.
        v.setMode(VectorDrawableView.MODE_SELECTION);
        line(250, 250, 650, 1100);
        View panel = parent.getChildAt(parent.getChildCount() - 1); // the view's floating selection panel
        ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).setChecked(true);
        // With no toolbar, tapping the picker must not drop the one selected stroke.
        click(panel.findViewById(R.id.stPicker));
        assertEquals(1, v.getStrokesSelected().size());
    }

    // user actions

    private void ev(int action, int tool, float... xy) {
        // The same time is used for the down time and the event time; idling afterwards runs
        // whatever the view posts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(TestDocs.motion(t, t, action, tool, 0, xy));
        ShadowLooper.idleMainLooper();
    }

    /** A stylus stroke in a straight line, with the stylus buttons held. */
    private void stylus(int buttons, float x1, float y1, float x2, float y2) {
        // Sends 11 events from (x1,y1) to (x2,y2) in tenths, down first and up last; for 300 to
        // 500, step 5 is at 400.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
            v.dispatchTouchEvent(TestDocs.motion(t, t, i == 0 ? ACTION_DOWN : i == 10 ? ACTION_UP : ACTION_MOVE, TOOL_TYPE_STYLUS,
                    buttons, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends 21 finger events: a down at the start, 19 moves at twentieths of the way and an up at
     * the end.
     */
    private void line(float x1, float y1, float x2, float y2) {
        ev(ACTION_DOWN, TOOL_TYPE_FINGER, x1, y1);
        for (int i = 1; i < 20; i++) ev(ACTION_MOVE, TOOL_TYPE_FINGER, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20);
        ev(ACTION_UP, TOOL_TYPE_FINGER, x2, y2);
    }

    /** A V-shaped stroke whose turn comes among the samples batched into the lifting event. */
    private void vee() {
        ev(ACTION_DOWN, TOOL_TYPE_FINGER, 300, 600);
        long t = SystemClock.uptimeMillis();
        // The event starts with the sample (400,700); addBatch pushes it into history and makes
        // (500,600) the current sample.
        MotionEvent up = MotionEvent.obtain(t, t, ACTION_MOVE, 400, 700, 0);
        up.addBatch(t, 500, 600, 1, 1, 0);
        // Turns the batched event into the lift, so the turn of the V reaches the view only inside
        // the up event.
        up.setAction(ACTION_UP);
        v.dispatchTouchEvent(up);
    }

    private void selectAll() {
        click(R.id.toolSelection);
        // The drag rectangle from (250,250) to (650,1100) covers every place the tests draw.
        line(250, 250, 650, 1100);
    }

    private void clearFromToolbar() {
        // The first tap makes the eraser active; the long click then asks to clear, and OK
        // confirms.
        click(R.id.toolEraser1);
        a.findViewById(R.id.toolEraser1).performLongClick();
        TestDocs.press(TestDocs.OK);
    }

    private void night(String qualifier) {
        // Changes the qualifiers, such as "+night"; configurationChange then applies them to the
        // running activity.
        RuntimeEnvironment.setQualifiers(qualifier);
        ctrl.configurationChange();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        click(a.findViewById(id));
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View pen(int index) {
        // Child 0 of the pen group is a spacer, so pen index 0 is child 1.
        return ((ViewGroup) a.findViewById(R.id.toolsGroupPens)).getChildAt(index + 1); // after the spacer
    }

    private View popup(int id) {
        // Settings open in a popup window, so their buttons are looked up in the latest popup's
        // content.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private View panel(int id) {
        // The selection panel's buttons are looked up inside its holder, where the example puts
        // it.
        return a.findViewById(R.id.exampleSelectionHolder).findViewById(id);
    }

    // what the view holds

    private List<SketchObject> layer(int index) {
        return v.vd.vectorData.get(index).objects;
    }

    private PathSketchObject stroke(int index) {
        // Looks only at the first layer's strokes.
        return v.vd.vectorData.get(0).getStrokes().get(index);
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (Layer layer : v.vd.vectorData) names.add(layer.name);
        return names.toString();
    }

    private RectF selection() {
        // The selection frame as the view adapts it for display, which is what the handle drags
        // aim at.
        return v.adaptSelectionRect(v.getSelectionRect());
    }

    private RectF selectedOnScreen() {
        // The bounds of all selected strokes, converted from sketch coordinates to screen
        // coordinates.
        return v.absoluteToScreen(PathSketchObject.getRect(v.getStrokesSelected()));
    }

    private static void assertRect(RectF expected, RectF actual) {
        // Rounding both rectangles to whole pixels lets small float differences pass.
        Rect e = new Rect(), r = new Rect();
        expected.round(e);
        actual.round(r);
        assertEquals(e, r);
    }

    private static <T> T find(View view, Class<T> type) {
        // A depth-first search that returns the first view of the given type, or null if there is
        // none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
