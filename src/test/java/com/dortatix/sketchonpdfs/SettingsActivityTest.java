/*
 * Drives a round trip from MainActivity to SettingsActivity under Robolectric and checks that each
 * changed preference shows in MainActivity after it returns. changeSettings opens the menu and
 * uses clickPopupItem to tap the Settings item. It then takes the intent that was started for a
 * result and builds SettingsActivity from it by hand, because Robolectric does not launch started
 * activities itself. The caller's change goes through setChecked or setValue, which call the
 * preference's change listener as a user tap would. Back is then pressed, and the result is handed
 * to MainActivity before it restarts and resumes.
 */
package com.dortatix.sketchonpdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchonpdfs.ui.MainActivity;
import com.dortatix.sketchonpdfs.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.Consumer;

/** The settings screen opened from MainActivity's menu, and its changes on return. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    /**
     * Set by each changeSettings call; main.get() after the call is the same activity the call
     * returns.
     */
    private ActivityController<MainActivity> main;

    /** Starts MainActivity, opens Settings from its menu, makes the change and goes back. */
    private MainActivity changeSettings(Consumer<PreferenceFragmentCompat> change) {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.get().findViewById(R.id.btnMenu2).performClick();
        // Runs pending main-looper work so the popup opened by the click exists as a window root
        // before clickPopupItem searches the roots.
        ShadowLooper.idleMainLooper();
        clickPopupItem("Settings");
        // The recorded request supplies the intent that SettingsActivity is built from, and the
        // same intent later matches the result to the request in receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).peekNextStartedActivityForResult();
        // MainActivity is paused and stopped as when another activity covers it, so
        // restart().resume() at the end follows the return path.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().visible();
        // The preference fragment is looked up in the android.R.id.content container; the cast
        // fails if another kind of fragment sits there.
        change.accept((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
        // Back is expected to set the result and finish; the assertion checks it finished, so the
        // result code and data read next are final.
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /** Taps the item of the shown popup menu list. */
    private static void clickPopupItem(String title) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            wm.getRootView(name).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            // Walks up from the first view showing the title until its parent is a ListView, that
            // is, until it reaches the list row; if this root has no such row, the next window
            // root is searched.
            for (View item = found.isEmpty() ? null : found.get(0); item != null; item = (View) item.getParent()) {
                if (item.getParent() instanceof ListView) {
                    ListView list = (ListView) item.getParent();
                    int pos = list.getPositionForView(item);
                    list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Mirrors a user's tap: the change listener is asked first and the value is stored only if it
     * accepts; an unknown key gives null from findPreference and fails here.
     */
    private static void setChecked(PreferenceFragmentCompat f, String key, boolean value) {
        TwoStatePreference p = f.findPreference(key);
        if (p.callChangeListener(value)) p.setChecked(value);
    }

    /**
     * Same as setChecked for a list preference, whose value is one of its entry values given as a
     * string.
     */
    private static void setValue(PreferenceFragmentCompat f, String key, String value) {
        ListPreference p = f.findPreference(key);
        if (p.callChangeListener(value)) p.setValue(value);
    }

    @Test
    public void upDownButtonsOffHidesThem() {
        MainActivity a = changeSettings(f -> setChecked(f, "ShowUpDownButtons", false));
        assertEquals(View.GONE, a.findViewById(R.id.btnUp).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnDown).getVisibility());
    }

    @Test
    public void undoRedoPanelOffHidesEditPanel() {
        MainActivity a = changeSettings(f -> setChecked(f, "DisplayUndoRedoPanel", false));
        assertEquals(View.GONE, a.findViewById(R.id.editPanel1).getVisibility());
    }

    @Test
    public void darkModeTwoTurnsDarkModeOn() {
        changeSettings(f -> setValue(f, "DarkMode", "2"));
        assertTrue(Utils.isDarkModeOn(main.get()));
    }

    @Test
    public void numberPensGivesToolbarThatManyPens() {
        MainActivity a = changeSettings(f -> setValue(f, "NumberPens", "9"));
        ViewGroup pens = a.findViewById(R.id.toolsGroupPens);
        int count = 0;
        // Only ToolButton children are counted, so other views in the pens group don't add to the
        // expected 9.
        for (int i = 0; i < pens.getChildCount(); i++) if (pens.getChildAt(i) instanceof ToolButton) count++;
        assertEquals(9, count);
    }
}
