/*
 * Implements one toolbar tool button (a pen, eraser, selection or canvas-drag tool). Each button
 * holds its own PenState, draws its icon and stores its settings in the default SharedPreferences
 * under keys suffixed with its index. One of loadPen, createPen, initEraser or initTool must run
 * first, because each calls init, which inflates the layout and sets prefs, toolbarLayout and the
 * callback that every other method uses. Taps reach the ToolbarLayout callback through
 * toolSelected and toolSingleClick. Edits from the popup panels come back through changePen,
 * changeSize, changeEraser and changeSelection, which update the state, persist it and refresh the
 * icon.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.SPenSupport;

public class ToolButton extends FrameLayout {
    // Pen types
    public static final int TOOL_PEN = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_SELECTION = 2;
    public static final int TOOL_DRAG_CANVAS = 3;
    /**
     * init inflates a layout only for the pen, eraser, selection and drag-canvas values; any other
     * type leaves the button without one.
     */
    public static final int TOOL_INSERT_SPACE = 4;
    public static final int TOOL_CLEAR_SELECTION = 5;
    public static final int TOOL_UNDO = 6;
    public static final int TOOL_REDO = 7;
    public static final int TOOL_CUT = 8;
    public static final int TOOL_PASTE = 9;
    public static final int TOOL_CHANGE_SELECTION_COLOR = 10;
    public static final int TOOL_NEW_PEN = 11;
    public static final int TOOL_COLOR_PICKER = 12;

    private SharedPreferences prefs;
    /**
     * Set only for pen buttons, so the pen-icon methods that call it are meant for pens only.
     */
    private PenForm.PenFormCallback penForm;

    private ToolbarLayout toolbarLayout;
    private ToolbarLayout.ToolCallback action;

    /**
     * Suffix of every per-tool preference key; initTool sets it to -1.
     */
    int index;
    int type;
    PenState penState;
    /**
     * setChecked compares against this, so the icon is rebuilt only when the value really changes.
     */
    private boolean checked;

    public ToolButton(Context context) {
        super(context);
    }

    public ToolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared set-up behind every public initialiser: it assigns prefs, the layout, the callbacks
     * and a fresh PenState, and resets checked to false.
     */
    private void init(final ToolbarLayout toolbarLayout, final int type,
              final int index, final ToolbarLayout.ToolCallback action) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (type) {
            case TOOL_PEN:
                inflate(getContext(), R.layout.tb_pen_button, this);
                penForm = PenForm.load(prefs);
                penForm.setupTexts(this);
                break;
            case TOOL_ERASER:
            case TOOL_SELECTION:
            case TOOL_DRAG_CANVAS:
                // Skips inflating when the radio button already exists, so initialising the same
                // view again does not add a second copy of the layout.
                if (findViewById(R.id.rbToolbarButton) == null)
                    inflate(getContext(), R.layout.tb_other_button, this);
                break;
        }

        checked = false;
        this.toolbarLayout = toolbarLayout;
        this.action = action;
        this.type = type;
        this.index = index;
        // Replaced on each init, so state from an earlier initialisation is dropped before the
        // caller fills it in.
        penState = new PenState();

        // A tap counts as a touch selection (viaTouch true); selections made from code pass false.
        setOnClickListener(view -> toolSelected(true));
        setOnLongClickListener(view -> toolLongClick());
    }

    /**
     * Restores a pen from preferences; load needs toolbarLayout and index, which init has just
     * set, and the icon is drawn from the loaded state.
     */
    public void loadPen(final ToolbarLayout toolbarLayout, final int index,
                 final ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_PEN, index, action);
        load();
        createPenIcon();
    }

    public void createPen(final ToolbarLayout toolbarLayout, final int index, final PenState penState,
                   final ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_PEN, index, action);
        // Only tool type, color and size are copied; the new pen is then selected without counting
        // as a touch.
        this.penState.toolType = penState.toolType;
        this.penState.color = penState.color;
        this.penState.size = penState.size;
        createPenIcon();
        toolSelected(false);
    }

    public void initEraser(final ToolbarLayout toolbarLayout, final int index,
                    final ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_ERASER, index, action);
        penState.toolType = TOOL_ERASER;
        // loadEraserSize returns 0 unless type is TOOL_ERASER, which init has already assigned.
        penState.size = loadEraserSize();
        penState.softMode = prefs.getBoolean("EraserSoft" + index, false);
        setEraserIcon(toolbarLayout.applyLightIcons);
    }

    public void initTool(final ToolbarLayout toolbarLayout, final int type,
                  final ToolbarLayout.ToolCallback action) {
        // Tools other than pens and erasers are not stored per index, so -1 is passed.
        init(toolbarLayout, type, -1, action);
        reinit();
    }

    public void reinit() {
        switch (type) {
            case TOOL_SELECTION:
                // The preference stores strict mode, so soft mode is its negation; with nothing
                // stored the tool starts soft.
                penState.softMode = !prefs.getBoolean("SelectionHard", false);
                setSelectionIcon(toolbarLayout.applyLightIcons);
                break;
            case ToolButton.TOOL_DRAG_CANVAS:
                // Hidden when SPenSupport.penFriendly reports true for this context.
                setVisibility(SPenSupport.penFriendly(getContext()) ? GONE : VISIBLE);
                setDragCanvasIcon(toolbarLayout.applyLightIcons);
                break;
        }
    }

    /**
     * Builds a debug label of the form [index] Name; types without a case, such as undo or paste,
     * end as unknown.
     */
    @Override
    public String toString() {
        switch (type) {
            case TOOL_PEN:
                return "[" + index + "] Pen ("
                        + penState.getName(getContext()) + ")"
                        + penState.size + "mm, "
                        + com.dortatix.sketchinglibrary.Utils.colorToStr(penState.color);
            case TOOL_ERASER:
                return "[" + index + "] Eraser " + penState.size;
            case TOOL_SELECTION:
                return "[" + index + "] Selection";
            case TOOL_DRAG_CANVAS:
                return "[" + index + "] Drag canvas";
            case TOOL_CLEAR_SELECTION:
                return "[" + index + "] Clear selection";
            case TOOL_CHANGE_SELECTION_COLOR:
                return "[" + index + "] Change pen";
        }
        return "[" + index + "] unknown";
    }

    ///////////////////////// Pen actions ///////////////////////////////

    void save() {
        // Writes type, size and color under keys suffixed with index; where the size goes also
        // depends on type and toolbar mode.
        savePenType();
        savePenSize();
        savePenColor();
    }

    private void savePenType() {
        prefs.edit()
                .putInt("PenType" + index, penState.toolType)
                .apply();
    }

    private void savePenColor() {
        prefs.edit()
                .putInt("PenColor" + index, penState.color)
                .putBoolean("PenTheme" + index, toolbarLayout.applyLightIcons)
                .apply();
    }

    private void load() {
        // Color comes from the stored value, then the toolbar default for this index, then red;
        // e.g. index 5 with three default colors and nothing stored gives Color.RED.
        if (prefs.contains("PenColor" + index)) {
            penState.color = prefs.getInt("PenColor" + index, Color.RED);
        } else
            penState.color = index < toolbarLayout.defaultPenColors.length
                    ? toolbarLayout.defaultPenColors[index] : Color.RED;

        // Only the default mode keeps per-pen type and size; other modes share commonPenSize and
        // use a plain pen.
        if (toolbarLayout.toolbarMode == ToolbarLayout.TOOLBAR_MODE_DEFAULT) {
            if (prefs.contains("PenType" + index))
                penState.toolType = prefs.getInt("PenType" + index, PenState.TOOL_PEN);
            else
                penState.toolType = PenState.TOOL_PEN;

            if (prefs.contains("PenSize" + index))
                penState.size = prefs.getFloat("PenSize" + index, toolbarLayout.commonPenSize);
            else {
                // -1 marks that no size has been found yet, so the check below can fall back to
                // the pen default.
                penState.size = -1;
                try {
                    TypedArray a = getContext().getResources().obtainTypedArray(toolbarLayout.defaultPenTypesID);
                    // With nothing stored for index 1 and a default type array of Pen, Marker,
                    // this makes the pen a marker with the default marker size.
                    if (index < a.length())
                        if (a.getString(index).equals("Marker")) {
                            penState.toolType = PenState.TOOL_MARKER;
                            penState.size = PenState.DEFAULT_MARKER_SIZE;
                        }
                    a.recycle();
                } catch (Exception e) {
                    Log.e("MyApp", "Error on reading default values " + e.toString());
                }
                // This also overwrites a stored PenType when no size was stored, turning the tool
                // into a plain pen.
                if (penState.size <= 0) {
                    penState.toolType = PenState.TOOL_PEN;
                    penState.size = PenState.getPenDefaultSize(getContext());
                }
            }
        } else {
            penState.size = toolbarLayout.commonPenSize;
            penState.toolType = PenState.TOOL_PEN;
        }
    }

    private void savePenSize() {
        switch (type) {
            case TOOL_PEN:
                // In default mode each pen keeps its own float; otherwise all pens share one
                // string formatted by Utils.printFloat, e.g. 0.5 is stored as 0.500000.
                if (toolbarLayout.toolbarMode == ToolbarLayout.TOOLBAR_MODE_DEFAULT)
                    prefs.edit().putFloat("PenSize" + index, penState.size).apply();
                else
                    prefs.edit().putString("PenSize",
                            Utils.printFloat(penState.size, 6)).apply();
                break;
            case TOOL_ERASER:
                // Without a second eraser each eraser keeps its own float; otherwise one shared
                // string key is written.
                if (!toolbarLayout.secondEraser)
                    prefs.edit().putFloat("EraserSize" + index, penState.size).apply();
                else
                    prefs.edit().putString("EraserSize",
                            Utils.printFloat(penState.size, 6)).apply();
                break;
        }
    }

    private float loadEraserSize() {
        float eraserSize = 0;
        if (type == TOOL_ERASER) {
            if (!toolbarLayout.secondEraser)
                eraserSize = prefs.getFloat("EraserSize" + index, toolbarLayout.defaultEraserSizeMm);
            else
                eraserSize = toolbarLayout.defaultEraserSizeMm;
            // A size of zero or less counts as missing and is replaced by the default.
            if (eraserSize <= 0) eraserSize = toolbarLayout.defaultEraserSizeMm;
        }
        return eraserSize;
    }

    public void penIconChangeColor() {
        // Assumes ivPen already holds a LayerDrawable, as set by createPenIcon.
        penIconChangeLayersColor((LayerDrawable) ((ImageView) findViewById(R.id.ivPen)).getDrawable());
    }

    public void penIconChangeSize() {
        penForm.changeSize(penState.size, this);
    }

    private void penIconChangeLayersColor(LayerDrawable penLayers) {
        penForm.changeLayersColor(penLayers, penState.color);
    }

    public void createPenIcon() {
        // Size goes through penForm first; the layer resource then depends on whether the state is
        // a pen and on checked, so the icon is rebuilt whenever either changes.
        penIconChangeSize();

        // Pen layers.
        LayerDrawable penLayers = (LayerDrawable) (ResourcesCompat.getDrawable(getResources(),
                penForm.setupLayers(penState.isPen(), checked), null)).mutate();
        // The drawable was mutated, so recoloring it does not alter other drawables loaded from
        // the same resource.
        penIconChangeLayersColor(penLayers);
        ((ImageView) findViewById(R.id.ivPen)).setImageDrawable(penLayers);
    }

    /**
     * Clears every other tool first, so at most one stays checked, then notifies the toolbar
     * callback.
     */
    void  toolSelected(boolean viaTouch) {
        toolbarLayout.deselectTools();
        setChecked(true);
        toolSingleClick(viaTouch);
    }

    public void setChecked(boolean checked) {
        // Repeated calls with the current state are ignored, avoiding needless icon rebuilds.
        if (this.checked != checked) {
            this.checked = checked;
            switch (type) {
                case TOOL_PEN:
                    // Pen icons encode the checked state in their layers, so they are rebuilt
                    // instead of toggling a radio button.
                    createPenIcon();
                    break;
                case TOOL_ERASER:
                case TOOL_SELECTION:
                case TOOL_DRAG_CANVAS:
                    ((RadioButton) findViewById(R.id.rbToolbarButton)).setChecked(checked);
                    break;
            }
        }
    }

    //////////// Listeners
    void toolSingleClick(boolean viaTouch) {
        action.action(this, viaTouch);
    }

    boolean toolLongClick() {
        // A long press on an unselected tool only selects it; the special action runs only when
        // the tool is already selected.
        if (!equals(toolbarLayout.getSelectedButton()))
            toolSelected(false);
        else {
            Utils.vibrate(getContext());
            switch (type) {
                case TOOL_ERASER:
                    toolbarLayout.clearAction();
                    break;
                case TOOL_PEN:
                    ClipData.Item item = new ClipData.Item("");
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    // The drag carries this button as local state and a clip labelled
                    // DRAG_OBJECT_PEN with an empty plain-text item, so a drop target can identify
                    // the pen.
                    ClipData penItemData = new ClipData(ToolbarLayout.DRAG_OBJECT_PEN, clipDescription, item);
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
                    startDrag(penItemData, shadowBuilder, this, 0);
                    break;
                case TOOL_SELECTION:
                    changeSelectionDialog();
                    break;
            }
        }
        // Returning true consumes the long press so the click listener does not also fire.
        return true;
    }

    //Pen tool
    void changePenDialog() {
        PopupPanel.changePen(this, penState, getContext(), toolbarLayout);
    }

    //We copy the contents of the PenState into this pen.
    void changePen(PenState newPen) {
        // The state is copied and shared with the toolbar, then saved, then the icon is rebuilt,
        // and only then is the callback notified.
        penState.copyContents(newPen);
        toolbarLayout.distributeSize(newPen);
        save();
        createPenIcon();
        toolSingleClick(false);
    }

    //Changes the color of the pen and its icon and saves it
    private void changeColor(int color) {
        penState.color = color;
        // The callback is notified before the color is saved and the icon updated.
        toolSingleClick(false);
        savePenColor();
        penIconChangeColor();
    }

    //Changes the size of the tool (and of the pen icon for pens) and saves it
    void changeSize(float size) {
        penState.size = size;
        // Only pens share their size across the toolbar and have a size-dependent icon; other
        // types just update, notify and save.
        if (type == TOOL_PEN) {
            toolbarLayout.distributeSize(penState);
            penIconChangeSize();
        }
        toolSingleClick(false);
        savePenSize();
    }

    //Shows the popup to change the eraser.
    void changeEraserDialog() {
        PopupPanel.changeEraser(this, penState, getContext(), toolbarLayout);
    }

    //Applies the size and mode of the given eraser to this eraser and its icon
    void changeEraser(PenState newEraser) {
        // changeSize already notifies and saves; the mode block runs only when soft mode differs,
        // so an unchanged mode shows no toast.
        changeSize(newEraser.size);

        if (penState.softMode != newEraser.softMode) {
            penState.softMode = newEraser.softMode;
            setEraserIcon(toolbarLayout.applyLightIcons);
            toolSingleClick(false);
            prefs.edit().putBoolean("EraserSoft" + index, penState.softMode).apply();
            String message = (penState.softMode ?
                    getContext().getString(R.string.tool_eraser_soft) :
                    getContext().getString(R.string.tool_eraser_strokes))
                    + " " + getContext().getString(R.string.tool_eraser);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    //Shows the popup to change the selection mode.
    void changeSelectionDialog() {
        PopupPanel.changeSelection(this, penState, getContext(), toolbarLayout);
    }

    //Applies the soft/strict mode of the given selection to this tool and its icon
    void changeSelection(PenState newSelection) {
        if (penState.softMode != newSelection.softMode) {
            penState.softMode = newSelection.softMode;
            // The listener receives strict mode, the inverse of softMode, and the SelectionHard
            // key read by reinit is written.
            toolbarLayout.clickButtonsListener.setSelectionHardMode(!penState.softMode);
            setSelectionIcon(toolbarLayout.applyLightIcons);
            toolbarLayout.prefs.edit()
                    .putBoolean("SelectionHard", !penState.softMode).apply();
            String message = (penState.softMode ?
                    getContext().getString(R.string.tool_selection_soft) :
                    getContext().getString(R.string.tool_selection_strict))
                    + " " + getContext().getString(R.string.tool_selection);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks a stated drawable from the mode and the light flag; like the selection and drag icons,
     * it needs the radio button layout to be inflated.
     */
    private void setEraserIcon(boolean themeLight) {
        ((RadioButton) findViewById(R.id.rbToolbarButton))
                .setButtonDrawable(penState.softMode ?
                        (themeLight ? R.drawable.ic_tool_eraser_soft_light_stated : R.drawable.ic_tool_eraser_soft_stated) :
                        (themeLight ? R.drawable.ic_tool_eraser_hard_light_stated : R.drawable.ic_tool_eraser_hard_stated));
    }

    private void setSelectionIcon(boolean themeLight) {
        ((RadioButton) findViewById(R.id.rbToolbarButton))
                .setButtonDrawable(penState.softMode ?
                        (themeLight ? R.drawable.ic_tool_select_soft_light_stated : R.drawable.ic_tool_select_soft_stated) :
                        (themeLight ? R.drawable.ic_tool_select_hard_light_stated : R.drawable.ic_tool_select_hard_stated));
    }

    private void setDragCanvasIcon(boolean themeLight) {
        ((RadioButton) findViewById(R.id.rbToolbarButton)).setButtonDrawable(themeLight ?
                R.drawable.ic_tool_drag_light_stated :
                R.drawable.ic_tool_drag_stated);
    }

    private void convertPenColors() {
        int oldColor = penState.color;
        // Theme active when this color was last saved; false when never saved.
        boolean penColorIsLight = prefs.getBoolean("PenTheme" + index, false);
        // Converts only when the saved theme differs from the current one, e.g. a color saved
        // under the dark theme once light icons are on.
        if (toolbarLayout.applyLightIcons) {
            if (!penColorIsLight)
                penState.color = ColorConversion.convertColorLight2DarkAndBlackToWhite(penState.color);
        } else if (penColorIsLight)
            penState.color = ColorConversion.convertColorDark2LightAndWhiteToBlack(penState.color);

        // Saving records the current theme, so a second call finds the flags equal and leaves the
        // color alone; an active pen is reselected so the callback receives the new color.
        if (penState.color != oldColor
                || toolbarLayout.applyLightIcons != penColorIsLight) {
            savePenColor();
            penIconChangeColor();
            if (toolbarLayout.isButtonActive(this))
                toolSelected(false);
        }
    }

    //Adjusts the tool icons and, if requested, the pen colors to the current theme.
    void switchDarkMode(boolean themeLight, boolean convertPenColors) {
        switch (type) {
            case TOOL_PEN:
                // Pens ignore themeLight here; convertPenColors reads the theme from
                // toolbarLayout.
                if (convertPenColors)
                    convertPenColors();
                break;
            case TOOL_ERASER:
                setEraserIcon(themeLight);
                break;
            case TOOL_SELECTION:
                setSelectionIcon(themeLight);
                break;
            case TOOL_DRAG_CANVAS:
                setDragCanvasIcon(themeLight);
                break;
        }
    }

    boolean isPen() {
        return type == TOOL_PEN;
    }
}
