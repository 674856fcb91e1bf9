/*
 * Unit tests of the library's helpers, each fed small hand-made inputs with known answers: point
 * simplification, stroke outlines, removing a stroke by ID, dark and light colour conversion,
 * splitting touches into one-finger and two-finger gestures, and key mapping. Each test builds its
 * own objects, so no state is shared between them. touch() builds the multi-finger events that the
 * gesture test sends.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.Simplify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the library's own helpers: Simplify, PenStrokeCalc, VectorData's list helpers, ColorConversion, TwoFingerDrag, KeyMapping. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void simplifyDropsPointsNearTheLineAndKeepsEndsAndPressures() {
        PenStroke s = new PenStroke(1, Color.BLACK);
        // With tolerance 1, (10, 0.2) is 0.2 off the line from (0,0) to (20,0) and (40, 7.6) about
        // 0.08 off the line from (30,15) to (50,0), so both are dropped. The kept points keep
        // their pressures.
        float[][] pts = {{0, 0, .1f}, {10, 0.2f, .2f}, {20, 0, .3f}, {30, 15, .4f}, {40, 7.6f, .5f}, {50, 0, .6f}};
        for (float[] p : pts) s.points.add(new PenPoint(p[0], p[1], p[2]));
        Simplify.simplify2(s, 1);
        assertEquals("[(0.00, 0.00) _ 0.10, (20.00, 0.00) _ 0.30, (30.00, 15.00) _ 0.40, (50.00, 0.00) _ 0.60]",
                s.points.toString());

        // Two equal points survive even a tolerance of 100, since the two ends are always kept.
        PenStroke two = new PenStroke(1, Color.BLACK);
        two.points.add(new PenPoint(0, 0, 1));
        two.points.add(new PenPoint(0, 0, 1));
        Simplify.simplify2(two, 100);
        assertEquals(2, two.points.size());
    }

    @Test
    public void aStrokeWhoseLastCircleHoldsTheOthersIsOutlinedAsThatDot() {
        // Both strokes have width 10, and the comments below give each point's radius as pressure
        // times that width.
        PenStroke s = new PenStroke(10, Color.BLACK), dot = new PenStroke(10, Color.BLACK);
        s.points.add(new PenPoint(0, 0, .2f)); // r 2, inside the last circle
        s.points.add(new PenPoint(5, 0, .3f)); // r 3, inside the last circle
        dot.points.add(new PenPoint(6, 0, 1)); // r 10
        // The dot at (6,0) with radius 10 holds the circle at (0,0) with radius 2 (6 + 2 = 8) and
        // the circle at (5,0) with radius 3 (1 + 3 = 4).
        s.points.add(dot.points.get(0));
        assertEquals(PenStrokeCalc.calcList(dot).toString(), PenStrokeCalc.calcList(s).toString());
    }

    @Test
    public void removeByIdRemovesTheStrokeWithThatId() throws InterruptedException {
        List<PenStroke> strokes = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            strokes.add(new PenStroke(1, Color.BLACK));
            strokes.get(id - 1).ID = id;
        }
        // Runs in a daemon thread with a 10 second join, so a removeById that never returns fails
        // the test instead of hanging the run.
        Thread remove = new Thread(() -> VectorData.removeById(strokes, 2));
        remove.setDaemon(true);
        remove.start();
        remove.join(10000);
        assertFalse("removeById does not return", remove.isAlive());
        assertEquals(2, strokes.size());
        // The stroke with ID 2 is gone and ID 3 has moved up to index 1.
        assertEquals(3, strokes.get(1).ID);
    }

    @Test
    public void darkAndLightConversionsInvertEachOtherSwapBlackAndWhiteAndKeepAlpha() {
        // Black becomes white and the 0x80 alpha is kept; the next line checks the reverse from
        // white to black.
        assertEquals(0x80FFFFFF, ColorConversion.convertColorLight2DarkAndBlackToWhite(0x80000000));
        assertEquals(0x7F000000, ColorConversion.convertColorDark2LightAndWhiteToBlack(0x7FFFFFFF));
        int[] colors = {Color.RED, 0x44336699, 0xFF00FF80, 0x10FEDCBA, Color.GRAY};
        for (int c : colors) {
            int dark = ColorConversion.convertColorLight2DarkAndBlackToWhite(c);
            // Alpha is the top byte, compared with an unsigned shift so that negative ints compare
            // correctly.
            assertEquals(c >>> 24, dark >>> 24);
            assertEquals(c, ColorConversion.convertColorDark2LightAndWhiteToBlack(dark));
        }
        // Only pure white becomes black; 0xFEFFFF is one step off white and stays as it is.
        assertEquals(0x40000000, ColorConversion.convertWhiteToBlackOnly(0x40FFFFFF));
        assertEquals(0xFFFEFFFF, ColorConversion.convertWhiteToBlackOnly(0xFFFEFFFF));
    }

    @Test
    public void twoFingerDragSplitsOneFingerFromTwoFingerGestures() {
        List<String> seen = new ArrayList<>();
        TwoFingerDrag drag = new TwoFingerDrag(null, new TwoFingerDrag.Listener() {
            public void onOneFinger(MotionEvent e) { seen.add("1:" + e.getActionMasked()); }
            public void onTwoFingers(MotionEvent e) { seen.add("2:" + e.getActionMasked()); }
        });
        drag.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        drag.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
        drag.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2));
        drag.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        drag.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 2));
        drag.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
        drag.onTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        drag.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        // Action codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up. The second
        // finger cancels the one-finger gesture and starts a two-finger one with a down and a
        // pointer down. Events then stay in the two-finger gesture until the lift, and the next
        // down starts a one-finger gesture again.
        assertEquals("[1:0, 1:2, 1:3, 2:0, 2:5, 2:2, 2:6, 2:2, 2:1, 1:0]", seen.toString());
    }

    @Test
    public void keyMappingRunsTheMatchingActionOnKeyDownOnly() {
        int[] runs = new int[2];
        KeyMapping keys = new KeyMapping();
        keys.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, () -> runs[0]++);
        // The arguments are an ID, a name, the key code, the meta state it needs, and the action
        // to run.
        keys.addKey(2, "Undo", KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON, () -> runs[1]++);
        assertTrue(keys.processKeymapping(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(keys.processKeymapping(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(keys.processKeymapping(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Z without Ctrl does not match the mapping that needs Ctrl.
        assertFalse(keys.processKeymapping(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
        // This constructor carries a meta state, so Ctrl is held here.
        assertTrue(keys.processKeymapping(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)));
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
    }

    /** A touch event with the given action and number of fingers. */
    static MotionEvent touch(int action, int fingers) {
        // Finger i has pointer ID i and sits at x = 100 + 50i, y = 100, with full pressure.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100;
            coords[i].pressure = 1;
        }
        // Pointer-down and pointer-up actions carry index 1 in their upper bits, so the second
        // finger is the one that goes down or up.
        int a = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        long t = SystemClock.uptimeMillis();
        // The fixed arguments give no meta state or buttons, a precision of 1, and device, edge
        // and source values of 0.
        return MotionEvent.obtain(t, t, a, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
