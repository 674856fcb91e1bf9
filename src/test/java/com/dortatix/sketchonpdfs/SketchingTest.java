/*
 * Opens generated PDFs in MainActivity under Robolectric and drives the sketching UI as a user
 * would. Touches go to view1, and clicks go to toolbar tools, panels and dialogs, along with key
 * events. Tests then check the page and zoom labels and the stroke count parsed from view1's info
 * text. open writes a PDF, hands it in as a view intent with a content URI, confirms the dialog
 * and waits for page 1 at the fit zoom. start sets controller, activity and view1, which every
 * other helper reads, so open or start must run first. Several tests pause or destroy the activity
 * and read the saved .vector file back through VectorData.
 */
package com.dortatix.sketchonpdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchonpdfs.core.VectorDrawableView2;
import com.dortatix.sketchonpdfs.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sketching on PDF pages in MainActivity: touches on view1, clicks on the toolbar and panels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SketchingTest {
    /**
     * Tool types put on every pointer of the built events; stroke always sends FINGER.
     */
    static final int FINGER = MotionEvent.TOOL_TYPE_FINGER, STYLUS = MotionEvent.TOOL_TYPE_STYLUS;
    /**
     * Set by start, and replaced when a test starts a second MainActivity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    VectorDrawableView2 view1;

    /**
     * commit rather than apply writes the flag before the test builds the activity.
     */
    @Before
    public void notAFirstStart() {
        // a first start also opens the help sheet, which would race with the document opened here
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStartCompleted", true).commit();
    }

    void open(int pages) throws Exception {
        open(pages, "21%");
    }

    void open(int pages, String fitZoom) throws Exception {
        // The PDF is named doc.pdf, the name the saved file doc.pdf_0.vector read by later tests
        // carries.
        File pdf = TestDocs.pdf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf"), pages);
        start(Robolectric.buildActivity(MainActivity.class,
                TestDocs.viewIntent(TestDocs.contentUri(RuntimeEnvironment.getApplication(), pdf))));
        // Presses OK on the dialog shown last after start; press throws if there is none or it is
        // not an AlertDialog.
        TestDocs.press(TestDocs.OK);
        // the page fits the screen once the first page's size is known
        TestDocs.waitFor(() -> label().equals("1 / " + pages) && zoomLabel().equals(fitZoom)
                && activity.findViewById(R.id.pb2).getVisibility() == View.GONE);
    }

    void start(ActivityController<MainActivity> c) {
        controller = c;
        // setup runs create, start, post-create and resume; visible attaches the window so views
        // get a size and isShown can be true.
        activity = c.setup().visible().get();
        view1 = activity.findViewById(R.id.view1);
    }

    /** Runs animations and posted work. */
    void settle() throws Exception {
        // Advances the main looper's clock 400 ms so animations and delayed posts run; waitFor
        // with a true condition then does one more idle pass and returns without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDocs.waitFor(() -> true);
    }

    /** One pointer's gesture: down at the first point, moves, up at the last. */
    void touch(int tool, int buttons, float... xy) throws Exception {
        // Every event of the gesture gets the same time t, which send passes as the down time with
        // an event time 20 ms later.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Even i indexes x, y pairs: the first pair is DOWN, the last (i == length - 2) is UP,
            // and the others are MOVE. For example, four points give DOWN, MOVE, MOVE, UP. A
            // single pair gives only DOWN because i == 0 is tested first, and an odd count throws
            // on xy[i + 1].
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            send(t, action, tool, buttons, xy[i], xy[i + 1]);
        }
        settle();
    }

    void send(long t, int action, int tool, int buttons, float... xy) {
        MotionEvent e = TestDocs.motion(t, t + 20, action, tool, buttons, xy);
        // Dispatching straight to view1 skips the activity's own touch dispatch; recycle returns
        // the event to the pool once dispatch returns.
        view1.dispatchTouchEvent(e);
        e.recycle();
    }

    void stroke(float... xy) throws Exception {
        touch(FINGER, 0, xy);
    }

    /** Clicks a button the user sees and can press. */
    void click(View v) throws Exception {
        // performClick alone ignores visibility and the enabled state, so the assertion keeps
        // tests from pressing a button a user couldn't.
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        settle();
    }

    View tool(int id) {
        // Searches only inside toolbar1, so ids that also exist elsewhere in the layout resolve to
        // the toolbar's view.
        return activity.findViewById(R.id.toolbar1).findViewById(id);
    }

    String label() {
        return ((TextView) activity.findViewById(R.id.tvPage)).getText().toString();
    }

    String zoomLabel() {
        return ((TextView) activity.findViewById(R.id.tvZoom)).getText().toString();
    }

    /** Strokes on the selected page, as the document info tells them. */
    int strokes() {
        // A text without "Page strokes: " and digits makes group(1) throw IllegalStateException,
        // failing the test.
        Matcher m = Pattern.compile("Page strokes: (\\d+)").matcher(view1.getInfo());
        m.find();
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void penStrokeStaysAfterReopening() throws Exception {
        open(3);
        stroke(100, 200, 150, 250, 200, 300, 250, 300);
        assertEquals(1, strokes());
        // After teardown the test waits for page 0's vector file to have content, then checks that
        // a new MainActivity started with no intent shows the same document and stroke.
        controller.pause().stop().destroy();
        File sketch = new File(Utils.getRootDir(), "doc.pdf_0.vector");
        TestDocs.waitFor(() -> sketch.length() > 0);
        start(Robolectric.buildActivity(MainActivity.class));
        TestDocs.waitFor(() -> label().equals("1 / 3") && strokes() == 1);
    }

    @Test
    public void undoAndRedoWithTheEditPanel() throws Exception {
        open(3);
        stroke(100, 200, 150, 250, 200, 300);
        click(activity.findViewById(com.dortatix.sketchinglibrary.R.id.btn_undo));
        assertEquals(0, strokes());
        click(activity.findViewById(com.dortatix.sketchinglibrary.R.id.btn_redo));
        assertEquals(1, strokes());
    }

    @Test
    public void hardEraserRemovesACrossedStroke() throws Exception {
        open(3);
        // A horizontal stroke at y=200 from x=100 to 250, then an eraser stroke at x=170 from
        // y=150 to 250 that crosses it at (170, 200).
        stroke(100, 200, 150, 200, 200, 200, 250, 200);
        click(tool(com.dortatix.sketchinglibrary.R.id.toolEraser1));
        stroke(170, 150, 170, 200, 170, 250);
        assertEquals(0, strokes());
        // its undo, with the erased place moved out of view, brings the stroke back
        for (int i = 0; i < 8; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        click(activity.findViewById(com.dortatix.sketchinglibrary.R.id.btn_undo));
        // The test waits instead of asserting at once, since the restored stroke can appear only
        // after posted or background work.
        TestDocs.waitFor(() -> strokes() == 1);
    }

    @Test
    public void selectionDeletedWithThePanelButton() throws Exception {
        open(3);
        stroke(100, 200, 150, 250, 200, 300);
        click(tool(com.dortatix.sketchinglibrary.R.id.toolSelection));
        // Spans from (50, 150) to (300, 400) around the stroke's points (100..200, 200..300). The
        // last point is repeated, so the final MOVE and the UP both land at (300, 400).
        stroke(50, 150, 250, 350, 300, 400, 300, 400);
        // the panel is placed and shown when the view draws
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view; createBitmap throws on a zero width or
        // height, so this needs the window made visible in start.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        settle();
        click(root.findViewById(R.id.stClearSelection));
        click(tool(com.dortatix.sketchinglibrary.R.id.toolSelection));
        assertEquals(0, strokes());
    }

    @Test
    public void upAndDownButtonsTurnThePages() throws Exception {
        open(3);
        // Each page turn is waited for, since the label can change only after work that settle
        // doesn't finish.
        click(activity.findViewById(R.id.btnDown));
        TestDocs.waitFor(() -> label().equals("2 / 3"));
        click(activity.findViewById(R.id.btnUp));
        TestDocs.waitFor(() -> label().equals("1 / 3"));
    }

    @Test
    public void newPenColourIsTheNextStrokesColour() throws Exception {
        open(3);
        click(tool(com.dortatix.sketchinglibrary.R.id.toolEraser1));
        // with no pen active the new pen copies the last one, the purple pen
        click(tool(com.dortatix.sketchinglibrary.R.id.createNewPenTool));
        stroke(100, 200, 150, 250, 200, 300);
        // Only pause, not destroy: the test still expects the vector file to get content from
        // pausing alone.
        controller.pause();
        File sketch = new File(Utils.getRootDir(), "doc.pdf_0.vector");
        TestDocs.waitFor(() -> sketch.length() > 0);
        // The file is read back with the .vector suffix removed from the path; the cast fails if
        // the first object of page 0 is not a PathSketchObject.
        VectorData saved = new VectorData(sketch.getPath().replace(".vector", ""), false);
        assertEquals(0xFF6A1B9A, ((PathSketchObject) saved.vectorData.get(0).objects.get(0)).color);
    }

    @Test
    public void keysForwardedByMainActivityMoveAndZoom() throws Exception {
        open(3);
        // Six DPAD_UP presses are expected to scroll from "1 / 3" to "2 / 3", and one EQUALS press
        // to zoom from the fit 21% to 25%.
        for (int i = 0; i < 6; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        }
        TestDocs.waitFor(() -> label().equals("2 / 3"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertEquals("25%", zoomLabel());
    }

    @Test
    public void pagesTurnAfterOpeningTheSecondPageWithFivePagesCached() throws Exception {
        // Stored as a string before open builds the activity, so the 8-page document opens with
        // this cache setting in place.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("NumberCachePages", "5").commit();
        open(8);
        // A long click on the page label opens the dialog with seek bar sbPage; progress 1 leads
        // to page "2 / 8", so progress counts from zero.
        activity.findViewById(R.id.tvPage).performLongClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbPage)).setProgress(1);
        TestDocs.press(TestDocs.OK);
        TestDocs.waitFor(() -> label().equals("2 / 8"));
        click(activity.findViewById(R.id.btnDown));
        TestDocs.waitFor(() -> label().equals("3 / 8"));
    }

    @Test
    public void strokesStayAfterJumpingToAnotherPageAndBack() throws Exception {
        open(5);
        stroke(100, 200, 150, 250, 200, 300);
        stroke(100, 350, 150, 400, 200, 450);
        // The same jump as in the cached-pages test, to "2 / 5"; both strokes before it are on
        // page 1.
        activity.findViewById(R.id.tvPage).performLongClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbPage)).setProgress(1);
        TestDocs.press(TestDocs.OK);
        // After this wait, btnUp is clicked until "1 / 5" shows; click's assertion stops the loop
        // if the button becomes hidden or disabled.
        TestDocs.waitFor(() -> label().equals("2 / 5"));
        while (!label().equals("1 / 5")) click(activity.findViewById(R.id.btnUp));
        TestDocs.waitFor(() -> strokes() == 2);
        stroke(100, 500, 150, 550, 200, 600);
        controller.pause().stop().destroy();
        File sketch = new File(Utils.getRootDir(), "doc.pdf_0.vector");
        // Waits for an empty task on the save executor, relying on it to finish only after the
        // save queued there on destroy.
        VectorData.saveExecutor.submit(() -> { }).get();
        VectorData saved = new VectorData(sketch.getPath().replace(".vector", ""), false);
        // Three objects: the two strokes drawn before the jump and the one after it, all on page
        // index 0.
        assertEquals(3, saved.vectorData.get(0).objects.size());
    }

    @Test
    public void pinchZoomsAndTheFingerDrawsAgain() throws Exception {
        open(3);
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 is shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(t, MotionEvent.ACTION_DOWN, FINGER, 0, 100, 500);
        // Step 0 puts the second finger down, step 10 lifts it, and steps 1 to 9 are moves.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : i == 10 ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
            // Both fingers stay at y=500 and move apart 8 px a step: from 100 and 460 at i=0 to 20
            // and 540 at i=10, so the gap grows from 360 to 520.
            send(t + 20 * i, action, FINGER, 0, 100 - 8 * i, 500, 460 + 8 * i, 500);
        }
        // The first finger lifts last, at x=20 where the pinch left it.
        send(t + 240, MotionEvent.ACTION_UP, FINGER, 0, 20, 500);
        settle();
        // The label is parsed as a number after dropping "%" and must be above the fit value 21;
        // the label itself is the failure message.
        assertTrue(zoomLabel(), Integer.parseInt(zoomLabel().replace("%", "")) > 21);
        assertEquals("the pinch draws nothing", 0, strokes());
        stroke(100, 200, 150, 250, 200, 300);
        assertEquals(1, strokes());
    }

    @Test
    public void stylusDrawsAndItsEraserEndErases() throws Exception {
        open(3);
        touch(STYLUS, 0, 100, 200, 150, 200, 200, 200, 250, 200);
        // An eraser-type pointer crosses the stylus stroke at (170, 200) without the eraser tool
        // being chosen.
        touch(MotionEvent.TOOL_TYPE_ERASER, 0, 170, 150, 170, 200, 170, 250);
        assertEquals(0, strokes());
        touch(STYLUS, 0, 100, 200, 150, 200, 200, 200);
        assertEquals("the pen is back", 1, strokes());
        // Two points make only DOWN and UP; after stylus use, this finger stroke leaves the count
        // at 1.
        stroke(100, 300, 300, 300);
        assertEquals("a finger moves the page", 1, strokes());
    }

    @Test
    public void toolbarMovesToTheBottomAndStillDraws() throws Exception {
        open(3);
        // The manage dialog's radio group rgTbPos sets the position; rbTbPosBottom and OK are
        // expected to move toolbar1 into the toolbarBottom container.
        click(tool(com.dortatix.sketchinglibrary.R.id.ivManageToolbar));
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(com.dortatix.sketchinglibrary.R.id.rgTbPos))
                .check(com.dortatix.sketchinglibrary.R.id.rbTbPosBottom);
        TestDocs.press(TestDocs.OK);
        settle();
        assertEquals(R.id.toolbarBottom, ((View) activity.findViewById(R.id.toolbar1).getParent()).getId());
        click(tool(com.dortatix.sketchinglibrary.R.id.toolEraser1));
        // After the eraser, the pens group's child at index 2 is clicked so a pen is active again
        // for the stroke.
        click(((android.view.ViewGroup) tool(com.dortatix.sketchinglibrary.R.id.toolsGroupPens)).getChildAt(2));
        stroke(100, 200, 150, 250, 200, 300);
        assertEquals(1, strokes());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void zoomLabelCyclesActualSizeFitWidthAndWholePage() throws Exception {
        // On the 640x360 dp landscape screen the fit label is 14%; three clicks on tvZoom are
        // expected to give 100%, 42% and then 14% again.
        open(3, "14%");
        StringBuilder zooms = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            click(activity.findViewById(R.id.tvZoom));
            zooms.append(zoomLabel()).append(' ');
        }
        assertEquals("100% 42% 14% ", zooms.toString());
    }
}
