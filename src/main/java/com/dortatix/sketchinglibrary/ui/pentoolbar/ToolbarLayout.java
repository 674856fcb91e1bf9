package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Layout for an integrated toolbar of the drawing component.
 * Provides one-click access to any pen or eraser colors or drawing tools.
 * It also allows toggling between two eraser modes (hard eraser / soft eraser)
 * and enabling/disabling of the second eraser button.
 * Additionally, it provides callback handler setting specified colors and drawing tools to the
 * drawing component.
 */
public class ToolbarLayout extends LinearLayout {

    ///// Constants /////

    public static final String DRAG_OBJECT_PEN = "pen";
    private static final int DEFAULT_NUMBER_PENS = 6;
    private static final int NUM_PENS_MAX = 20;
    static final int NUM_PENS_MIN = 2;
    private static final int TOOLBAR_MODE_EQUAL_OPAQUE_PENS = 1;
    static final int TOOLBAR_MODE_DEFAULT = 0;
    private static final int POSITION_SIDE = 0;
    private static final int POSITION_BOTTOM = 1;

    ///// Global variables & members /////

    // Flag for switching between two toolbar modes (default / EQUAL_OPAQUE_PENS)
    int toolbarMode;
    // Current toolbar position (side / bottom)
    private int toolbarPosition = ToolbarLayout.POSITION_SIDE;
    private boolean convertPenColorsDarkLight;
    // Flag enabling the second eraser button
    boolean secondEraser;
    // Flag enabling a small view showing a preview of the currently selected pen
    boolean displayPenPreview;
    // Default size for a pen
    float commonPenSize;
    // Default size for an eraser (mm)
    float defaultEraserSizeMm;
    // XML resource ID of the default pen colors
    private int xmlPenColorsID;
    // Array of pen colors
    int[] defaultPenColors;
    // XML resource ID of the default pen types
    int defaultPenTypesID;
    // Toolbar view
    private View toolbarView;
    // View group of the pens in the toolbar
    private ViewGroup toolsGroupPens;
    // Ghost view that is shown instead of a pen button during pen dragging
    private View penSpacer;
    // Button for creating a new pen
    private ImageButton newPenButton;
    // Defines the number of columns in which the pens in the toolbar are organized
    private int columnsInToolbar;
    private int bottomPositionID;
    private int sidePositionID;
    // Toolbar view in the side position
    private ViewGroup sidePosition;
    // Toolbar view in the bottom position
    private ViewGroup bottomPosition;
    // Interface for callback handling of toolbar actions.
    ClickButtonsListener clickButtonsListener;
    // Index of the recently active button
    private int activeButton;
    // Holds references to all the tools of the toolbar
    private List<ToolButton> tools;
    // Holds references to all tools registered from outside
    private List<ExternalTool> externalTools;
    /**
     * Change-pen and color-picker workflow state. Activating either workflow first turns the other
     * one off, so at most one is active.
     */
    private boolean wfChangePenActive;
    private boolean wfChangePenWaitPenSelection;
    private boolean wfChangePenSnapped;
    private boolean wfColorPickerActive;
    private PenState wfColorPickerPenState;
    private PenState wfChangePen;
    private PenPreviewView toolPenPreview;
    boolean applyLightIcons;
    private int numberPens;



    ///// Methods /////

    public ToolbarLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    SharedPreferences prefs;
    private void init(Context context, AttributeSet attrs) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Create an empty toolbar
        tools = new ArrayList<>();
        externalTools = new ArrayList<>();
        clickButtonsListener = null;

        // Read parameters from XML file (taken out from the main view
        // body because of different color themes)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);
        // A stored position overrides the XML attribute.
        if (prefs.contains("ToolbarPosition"))
            toolbarPosition = prefs.getInt("ToolbarPosition", ToolbarLayout.POSITION_BOTTOM);
        else
            toolbarPosition = a.getInteger(R.styleable.ToolbarLayout_toolbarPosition, ToolbarLayout.POSITION_SIDE);
        secondEraser = a.getBoolean(R.styleable.ToolbarLayout_secondEraser, false);
        toolbarMode = a.getInteger(R.styleable.ToolbarLayout_toolbarMode, TOOLBAR_MODE_DEFAULT);
        // The default mode always turns off the pen preview. In equal-opaque mode a stored
        // preference read in initToolbar overrides the attribute.
        displayPenPreview = (toolbarMode == TOOLBAR_MODE_DEFAULT) ? false : a.getBoolean(R.styleable.ToolbarLayout_displayPenPreview, true);
        xmlPenColorsID = a.getResourceId(R.styleable.ToolbarLayout_penColors, 0);
        // Without a penColors attribute the library's default color array is used.
        defaultPenColors = getResources().getIntArray(xmlPenColorsID != 0 ? xmlPenColorsID : R.array.default_pen_colors);
        defaultPenTypesID = a.getResourceId(R.styleable.ToolbarLayout_penTypes, NO_ID);
        sidePositionID = a.getResourceId(R.styleable.ToolbarLayout_sidePosition, NO_ID);
        bottomPositionID = a.getResourceId(R.styleable.ToolbarLayout_bottomPosition, NO_ID);
        convertPenColorsDarkLight = a.getBoolean(R.styleable.ToolbarLayout_convertPenColorsDarkLight, false);
        a.recycle();

        // Create views from ToolsLayout
        inflateToolbar();
        initToolbar();
    }

    private void inflateToolbar() {
        if (getChildCount() > 0) removeAllViews();
        if (toolbarPosition != POSITION_BOTTOM) {
            toolbarView = inflate(getContext(), R.layout.toolspanel_layout, null);
        } else {
            toolbarView = inflate(getContext(), R.layout.toolspanel_layout_hor, null);
        }
        addView(toolbarView);
    }

    public void initToolbar() {
        // Reset workflow state
        wfChangePenActive = false;
        wfChangePenWaitPenSelection = false;
        wfChangePenSnapped = false;
        wfColorPickerActive = false;

        tools.clear();

        // Init toolbar
        if (toolbarMode == TOOLBAR_MODE_EQUAL_OPAQUE_PENS)
            displayPenPreview = prefs.getBoolean("DisplayPenPreview", displayPenPreview);

        // Layout preview uses fixed values instead of stored preferences.
        if (isInEditMode()) {
            numberPens = DEFAULT_NUMBER_PENS;
            commonPenSize = 1f;
            defaultEraserSizeMm = 4f;
        } else {
            numberPens = getInitNumberPens();
            commonPenSize = Utils.readStrFloat("PenSize", 0.5f, prefs);
            defaultEraserSizeMm = Utils.readStrFloat("EraserSize", 4f, prefs);
        }
        columnsInToolbar = ToolbarLayout.getColumnsInToolbar(numberPens);

        penSpacer = findViewById(R.id.penSpacer);
        penSpacer.setVisibility(View.GONE);

        // Create pens group layout
        toolsGroupPens = findViewById(R.id.toolsGroupPens);
        toolsGroupPens.setOnDragListener(pensDragListener);

        // Remove existing pens to avoid repeated adding on re-initialization
        int i = 0;
        // The counter advances only when nothing was removed, because removing a child shifts the
        // following children down by one. Only pen buttons go; the spacer and the new-pen button
        // stay.
        while (i < toolsGroupPens.getChildCount()) {
            if (toolsGroupPens.getChildAt(i) instanceof ToolButton
                    || toolsGroupPens.getChildAt(i) instanceof RadioButton) {
                toolsGroupPens.removeViewAt(i);
            } else {
                i++;
            }
        }

        // Create tools for each pen
        for (int penIndex = 0; penIndex < numberPens; penIndex++) {
            ToolButton toolButton = new ToolButton(getContext());
            toolButton.loadPen(this, penIndex, action);
            addPen(toolButton, -1);
        }
        reindexPens(false);
        changeColumnCount(toolsGroupPens, columnsInToolbar);

        linkAddNewPen();

        // Link other tools
        changeColumnCount(findViewById(R.id.toolsGroupErasers), columnsInToolbar);
        // Erasers, drag canvas and selection are appended after all pens, so pens always occupy
        // the front of the tools list. Their list positions move whenever the pen count changes.
        linkEraser(R.id.toolEraser1, 0);
        linkEraser(R.id.toolEraser2, 1);
        findViewById(R.id.toolEraser2).setVisibility(secondEraser ? View.VISIBLE : View.GONE);
        changeColumnCount(findViewById(R.id.toolsGroupSelection), columnsInToolbar);
        linkTool(ToolButton.TOOL_DRAG_CANVAS, R.id.toolDragCanvas);
        linkTool(ToolButton.TOOL_SELECTION, R.id.toolSelection);

        // Create pen preview
        toolPenPreview = findViewById(R.id.toolPenPreview);
        toolPenPreview.setVisibility(displayPenPreview ? View.VISIBLE : View.GONE);
        // Width changes in the preview apply to whichever tool is currently selected.
        if (displayPenPreview) {
            toolPenPreview.setPenWidthListener(newValue -> getSelectedButton().changeSize(newValue));
        }

        // Create a tool management button
        findViewById(R.id.ivManageToolbar).setOnClickListener(v -> toolbarManageDialog());

        // Select active button
        selectActiveButton(false);
    }

    private void toolbarManageDialog() {
        View toolbarManageView = inflate(getContext(), R.layout.toolbarmanage_dialog, null);

        // Get arrangement settings
        RadioGroup rgTbPos = toolbarManageView.findViewById(R.id.rgTbPos);
        rgTbPos.check(toolbarPosition == ToolbarLayout.POSITION_BOTTOM ? R.id.rbTbPosBottom : R.id.rbTbPosSide);

        // The active tool index is stored first because initToolbar in the OK handler reads it
        // back through selectActiveButton.
        saveToolbarState();

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dlg_toolbar_settings_title)
                .setView(toolbarManageView)
                .setPositiveButton(R.string.dlg_toolbar_settings_ok, (dialog, id) -> {
                    // Save the toolbar position settings
                    if (rgTbPos.getCheckedRadioButtonId() == R.id.rbTbPosBottom) switchToolbarPosition(POSITION_BOTTOM);
                    else switchToolbarPosition(POSITION_SIDE);
                    // Icon colors are applied again because the toolbar may have been re-inflated
                    // with default colors.
                    applyLightIcons(applyLightIcons);
                    initToolbar();
                }).setNegativeButton(R.string.dlg_toolbar_settings_cancel, null).show();
    }

    private boolean switchToolbarPosition(int newPosition) {
        if (sidePosition == null || bottomPosition == null) return false;
        // Any nonzero value is treated as the bottom position.
        int curPos = newPosition != POSITION_SIDE ? POSITION_BOTTOM : POSITION_SIDE;
        ViewGroup dst = curPos == POSITION_SIDE ? sidePosition : bottomPosition;
        ViewGroup src = curPos == POSITION_SIDE ? bottomPosition : sidePosition;
        // If the destination already holds a child, including this view, nothing changes. Adding
        // this view to an attached container triggers onAttachedToWindow again, and this check
        // makes that second call return false.
        if (dst.getChildCount() != 0) return false;
        prefs.edit().putInt("ToolbarPosition", newPosition).apply();
        src.removeView(this);
        // The toolbar is inflated again only when the position really changes, since side and
        // bottom use different layouts. initToolbar then binds every tool to the newly inflated
        // views.
        if (toolbarPosition != curPos) {
            toolbarPosition = curPos;
            inflateToolbar();
        }
        dst.addView(this);
        initToolbar();
        return true;
    }

    /**
     * Finds the side and bottom containers for the toolbar in the root layout
     * and places the toolbar into the stored position.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        // Find side and bottom positions
        View root = (View)getParent();
        while (root.getParent() instanceof View) root = (View)root.getParent();
        // An absent attribute leaves the ID at -1 (View.NO_ID), so findViewById returns null and
        // the toolbar stays where it is.
        sidePosition = root.findViewById(sidePositionID);
        bottomPosition = root.findViewById(bottomPositionID);
        // Place the view and init toolbar
        if (sidePosition != null && bottomPosition != null) {
            switchToolbarPosition(this.toolbarPosition);
        } else {
            // Without both containers the position cannot be switched, so the management button is
            // hidden.
            findViewById(R.id.ivManageToolbar).setVisibility(View.GONE);
        }
    }

    /**
     * Saves state of the toolbar when detached from the window
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        saveToolbarState();
    }

    /**
     * Interface for callback handling of toolbar actions.
     * It is the interface to what toolbar takes action when something is needed
     * to be changed on the drawing canvas.
     */
    public interface ClickButtonsListener {
        int MODE_SELECTION = 1;
        int MODE_DRAG_CANVAS = 2;

        /**
         * Changes the currently active drawing tool (MODE_SELECTION or MODE_DRAG_CANVAS)
         * @param newMode newly activated tool
         */
        void setMode(int newMode);

        /**
         * Changes pen of the tool
         * @param penState new pen
         */
        void setPen(PenState penState);

        /**
         * Changes eraser properties
         * @param newSize Size of the eraser
         * @param softEraser Defines if eraser should have a soft or hard edge
         */
        void setEraser(float newSize, boolean softEraser);

        void clearAction();

        void setSelectionHardMode(boolean hardMode);

        void changePenOfSelection(PenState newPen);
    }

    /**
     * All toolbar callback actions are given as an event for an action
     * selection of a tool button.
     */
    interface ToolCallback {
        void action(ToolButton nowActiveButton, boolean viaTouch);
    }
    /**
     * Only types 10 and 12 are kept, and any other type is ignored. The check-state updates in the
     * workflow methods look for these same values.
     */
    public void registerExternalButton(CompoundButton view, int toolType) {
        // 10: change pen of selection, 12: color picker
        if (toolType == ToolButton.TOOL_CHANGE_SELECTION_COLOR || toolType == ToolButton.TOOL_COLOR_PICKER)
            externalTools.add(new ExternalTool(toolType, view));
    }
    private static class ExternalTool {
        private final int type;
        private final CompoundButton view;
        public ExternalTool(int type, CompoundButton view) {
            this.type = type;
            this.view = view;
        }
    }
    private void linkAddNewPen() {
        newPenButton = findViewById(R.id.createNewPenTool);
        newPenButton.setOnClickListener(view -> {
            // Find pen to base new pen on
            PenState state;
            int index;
            // The new pen copies the active pen, otherwise the last pen in the list, and only the
            // first default color when there are no pens at all. It is always appended after the
            // existing pens.
            if (tools.get(this.activeButton).isPen()) {
                index = this.activeButton;
            } else {
                index = -1;
                for (int t = tools.size() - 1; t >= 0; t--) {
                    if (tools.get(t).isPen()) {
                        index = t;
                        break;
                    }
                }
            }
            if (index >= 0) {
                state = tools.get(index).penState;
                index = tools.get(index).index;
            } else {
                state = PenState.createPen(defaultPenColors[0], commonPenSize);
            }
            addPenDynamic(state, -1);
        });
        changeNewPenVisibility();
    }
    void addPenDynamic(PenState state, int index) {
        ToolButton toolButton = new ToolButton(getContext());
        toolButton.createPen(this, -1, state, action);
        addPen(toolButton, index);
        reindexPens(true);
        setActiveButton(toolButton);
        changeNewPenVisibility();
    }
    void changeNewPenVisibility() {
        // The button is hidden once NUM_PENS_MAX (20) pens exist.
        if (newPenButton != null)
            newPenButton.setVisibility(ToolbarLayout.NUM_PENS_MAX <= getNumberPens()
                    ? GONE : VISIBLE);
    }
    private void addPen(ToolButton toolButton, int index) {
        // The last child of the pen group is taken to be the new-pen button, so pens are always
        // inserted before it. In this branch the view goes to group position index + 1 while the
        // list gets position index, so the group position runs one ahead of the list position.
        if (index >= 0 && index < this.tools.size() && index < toolsGroupPens.getChildCount() - 1) {
            toolsGroupPens.addView(toolButton, index + 1);
            this.tools.add(index, toolButton);
        } else {
            // Appending before the last child keeps the new-pen button at the end of the group;
            // in the list the pen goes after the last pen, so pens keep the front of the list.
            toolsGroupPens.addView(toolButton, toolsGroupPens.getChildCount() - 1);
            this.tools.add(getNumberPens(), toolButton);
        }
    }
    private void removePen2(ToolButton physicalPen) {
        tools.remove(physicalPen);
        toolsGroupPens.removeView(physicalPen);
    }
    /**
     * Pen indices count pens only, starting at 0 and skipping non-pen tools.
     */
    void reindexPens(boolean store) {
        int currentPenIndex = 0;
        for (int t = 0; t < tools.size(); t++) {
            ToolButton pen = tools.get(t);
            if (pen.isPen()) {
                pen.index = currentPenIndex;
                if (store) pen.save();
                currentPenIndex++;
            }
        }
        // The count is stored as a string, matching how readStrInt reads it back.
        if (store)
            prefs.edit().putString("NumberPens", String.valueOf(currentPenIndex)).apply();
        numberPens = currentPenIndex;
        columnsInToolbar = getColumnsInToolbar(currentPenIndex);
        changeColumnCount(toolsGroupPens, columnsInToolbar);
    }
    private void linkTool(int toolType, int toolResID) {
        ToolButton toolButton = findViewById(toolResID);
        toolButton.initTool(this, toolType, action);
        tools.add(toolButton);
    }

    /**
     * Links an eraser button of the layout to the toolbar
     */
    private void linkEraser(int toolId, int eraserIndex) {
        ToolButton toolButton = findViewById(toolId);
        toolButton.initEraser(this, eraserIndex, action);
        tools.add(toolButton);
    }

    private final View.OnDragListener pensDragListener = (view, event) -> {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false for any drag not labelled "pen" means the group receives no
                // further events for that drag, including the end event.
                if (event.getClipDescription() == null || event.getClipDescription().getLabel() == null
                        || !event.getClipDescription().getLabel().toString().equals(DRAG_OBJECT_PEN))
                    return false;
                penSpacer.setVisibility(View.VISIBLE);
                View draggedView = (View)event.getLocalState();
                draggedView.setVisibility(View.GONE);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                for (int i = 0; i < toolsGroupPens.getChildCount(); i++) {
                    View child = toolsGroupPens.getChildAt(i);
                    // The scan stops at the new-pen button, so the spacer can never be placed
                    // after it.
                    if (child.getId() == R.id.createNewPenTool) return true;
                    if (child.getId() == R.id.penSpacer) continue;
                    Rect rect = new Rect();
                    child.getHitRect(rect);
                    if (rect.contains((int)event.getX(), (int)event.getY())) {
                        toolsGroupPens.removeView(penSpacer);
                        // The spacer takes the position of the child under the pointer. Event
                        // coordinates are local to the group, which is the same space getHitRect
                        // reports for its children.
                        toolsGroupPens.addView(penSpacer, i);
                        break;
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                View draggedView2 = (View)event.getLocalState();
                // A drag with no local state has no view to move, so the order is left as it is.
                if (draggedView2 == null) break;
                int dropIndex = -1;
                for (int i = 0; i < toolsGroupPens.getChildCount(); i++) {
                    if (toolsGroupPens.getChildAt(i).getId() == R.id.penSpacer) {
                        toolsGroupPens.removeView(draggedView2);
                        toolsGroupPens.addView(draggedView2, i);
                        dropIndex = i;
                        break;
                    }
                }
                draggedView2.setVisibility(View.VISIBLE);
                penSpacer.setVisibility(View.GONE);
                // The spacer goes back to the front of the group, so each pen's group position is
                // again one ahead of its position in the tools list and in the active button index.
                toolsGroupPens.removeView(penSpacer);
                toolsGroupPens.addView(penSpacer, 0);
                if (dropIndex >= 0) dropIndex = toolsGroupPens.indexOfChild(draggedView2) - 1;
                if (dropIndex >= 0 && dropIndex < tools.size()) {
                    for (int i = 0; i < tools.size(); i++) {
                        if (tools.get(i) == draggedView2) {
                            tools.add(dropIndex, tools.remove(i));
                            break;
                        }
                    }
                    this.activeButton = dropIndex;
                }
                // The new order is stored for every pen, even when the pen was dropped back where
                // it started.
                reindexPens(true);
                break;
        }
        return true;
    };
    void removePen(ToolButton pen) {
        // Nothing is removed once only NUM_PENS_MIN (2) pens remain.
        if (disableDeleteButton()) return;
        removePen2(pen);
        reindexPens(true);
        ToolButton nextPen = null;
        for (int t = 0; t < tools.size(); t++) {
            ToolButton tool = tools.get(t);
            if (tool.isPen()) {
                // The removed pen keeps its old index, so after reindexing this picks the pen that
                // followed it. For example, removing pen 2 of 0..5 selects the pen now numbered 2.
                // Removing pen 5 matches nothing, so the loop ends on the last pen, 4.
                if (tool.index == pen.index) {
                    nextPen = tool;
                    break;
                } else nextPen = tool;
            }
        }
        setActiveButton(nextPen);
        getSelectedButton().toolSelected(false);
        changeNewPenVisibility();
    }
    void distributeSize(PenState penState) {
        // Only in equal-opaque mode does one pen's size become the size of all pens.
        if (toolbarMode == TOOLBAR_MODE_EQUAL_OPAQUE_PENS) {
            for (ToolButton pen : tools) {
                if (pen.isPen()) {
                    pen.penState.size = penState.size;
                }
            }
        }
    }
    void deselectTools() {
        for (ToolButton pen : tools) {
            pen.setChecked(false);
        }
    }

    /**
     * Disables the delete button in case the number of pens has reached
     * a minimum predefined number
     * @return true if no more pens can be removed, false otherwise
     */
    boolean disableDeleteButton() {
        return getNumberPens() <= ToolbarLayout.NUM_PENS_MIN;
    }

    boolean isButtonActive(ToolButton button) {
        return activeButton == tools.indexOf(button);
    }
    void setActiveButton(ToolButton button) {
        // A button not in the list makes the first tool active.
        activeButton = tools.contains(button) ? tools.indexOf(button) : 0;
    }

    void updatePenPreview(PenState penState) {
        if (displayPenPreview)
            toolPenPreview.setPen(penState);
    }

    /**
     * setActiveButton runs last, so isButtonActive still compares against the previous selection.
     * This lets a second tap on the active tool open its settings dialog instead of applying it
     * again.
     */
    ToolbarLayout.ToolCallback action = (button, viaTouch) -> {
        if (clickButtonsListener != null) switch (button.type) {
            case ToolButton.TOOL_PEN:
                if (!wfChangePenWaitPenSelection && !wfColorPickerActive) {
                    if (isButtonActive(button) && viaTouch) {
                        button.changePenDialog();
                    } else {
                        clickButtonsListener.setPen(button.penState.toolbarToStroke());
                    }
                    updatePenPreview(button.penState);
                    wfDeactivateAll();
                }
                // While waiting for a pen, a tapped pen only supplies its state for recoloring the
                // selection. In non-snapped mode the workflow ends after that one use, while in
                // snapped mode it stays on for continuous recoloring.
                if (wfChangePenWaitPenSelection) {
                    wfChangePenWaitPenSelection = false;
                    wfChangePen = button.penState.toolbarToStroke();
                    wfChangePenOfSelection();
                    if (!wfChangePenSnapped) {
                        wfDeactivateChangePen();
                        button.toolSingleClick(false);
                    }
                }
                // In color-picker mode the tapped pen takes the picked state instead of being
                // applied to the canvas.
                if (wfColorPickerActive) {
                    wfDeactivateColorPicker();
                    button.changePen(wfColorPickerPenState.strokeToToolbar());
                }
                break;
            case ToolButton.TOOL_ERASER:
                if (isButtonActive(button) && viaTouch) {
                    button.changeEraserDialog();
                } else {
                    clickButtonsListener.setEraser(button.penState.toolbarToStroke().size, button.penState.softMode);
                }
                break;
            case ToolButton.TOOL_SELECTION:
                if (isButtonActive(button) && viaTouch) {
                    button.changeSelectionDialog();
                } else {
                    clickButtonsListener.setMode(ClickButtonsListener.MODE_SELECTION);
                    clickButtonsListener.setSelectionHardMode(!button.penState.softMode);
                }
                break;
            case ToolButton.TOOL_DRAG_CANVAS:
                clickButtonsListener.setMode(ClickButtonsListener.MODE_DRAG_CANVAS);
                break;
        }
        // Change pen preview window size
        if (button.type != ToolButton.TOOL_PEN) {
            // Selecting any non-pen tool ends both workflows.
            updatePenPreview(button.penState);
            wfDeactivateAll();
        }
        setActiveButton(button);
    };

    /**
     * Gets a tool button for the active tool (pen, eraser, or other tool)
     * @return An active ToolButton instance
     */
    ToolButton getSelectedButton() {
        // An out-of-range stored index falls back to the first tool. Null is returned only when
        // the list is empty.
        if (activeButton < tools.size())
            return tools.get(activeButton);
        else if (tools.size() > 0) return tools.get(0);
        return null;
    }

    /**
     * Gets a number of pens currently added to the toolbar.
     * @return Number of pens in the toolbar
     */
    int getNumberPens() {
        int counter = 0;
        for (ToolButton pen : this.tools) {
            if (pen.isPen()) counter++;
        }
        return counter;
    }

    /**
     * Returns a button state (active or not).
     * @param button A specific button for which the state is obtained
     * @return True if the button is pressed, false otherwise
     */
    private boolean getButtonMode(View button) {
        // An untagged button counts as active. Any tag must be a Boolean.
        if (button.getTag() == null) return true;
        return (Boolean)button.getTag();
    }

    /**
     * Attaches an interface for callback handling from the toolbar actions.
     * In this way, it simplifies attaching toolbar actions to the drawing component
     * @param clickButtonsListener Set of callback functions invoked when triggering actions
     *                             from the toolbar
     */
    public void setClickButtonsListener(ClickButtonsListener clickButtonsListener) {
        this.clickButtonsListener = clickButtonsListener;
    }

    void clearAction() {
        if (clickButtonsListener != null) clickButtonsListener.clearAction();
    }

    public boolean wfChangePenContinuousRecoloringActive() {
        // True only after a pen was chosen in snapped mode, while the workflow is still running.
        return wfChangePenActive && !wfChangePenWaitPenSelection && wfChangePenSnapped;
    }

    public void wfActivateChangePen(boolean snapped) {
        // A second call toggles the workflow off.
        if (wfChangePenActive) {
            wfDeactivateChangePen();
            return;
        }
        wfDeactivateColorPicker();
        for (ExternalTool externalTool : externalTools) {
            if (externalTool.type == ToolButton.TOOL_CHANGE_SELECTION_COLOR)
                externalTool.view.setChecked(true);
        }
        wfChangePenActive = true;
        wfChangePenWaitPenSelection = true;
        if (snapped) {
            Toast.makeText(getContext(), R.string.toast_select_recolorize_snapped, Toast.LENGTH_LONG).show();
            wfChangePenSnapped = true;
        } else {
            Toast.makeText(getContext(), R.string.toast_select_recolorize_normal, Toast.LENGTH_LONG).show();
            wfChangePenSnapped = false;
        }
    }

    public void wfChangePenOfSelection() {
        if (clickButtonsListener != null)
            clickButtonsListener.changePenOfSelection(wfChangePen);
    }
    void wfDeactivateChangePen() {
        for (ExternalTool externalTool : externalTools) {
            if (externalTool.type == ToolButton.TOOL_CHANGE_SELECTION_COLOR)
                externalTool.view.setChecked(false);
        }
        wfChangePenActive = false;
        wfChangePenWaitPenSelection = false;
        wfChangePenSnapped = false;
    }

    public void wfActivateColorPicker(PenState currentPen) {
        if (wfColorPickerActive) {
            wfDeactivateColorPicker();
            return;
        }
        // Deactivate other workflow tools
        wfDeactivateChangePen();
        for (ExternalTool externalTool : externalTools) {
            if (externalTool.type == ToolButton.TOOL_COLOR_PICKER)
                externalTool.view.setChecked(true);
        }
        Toast.makeText(getContext(), R.string.toast_picker_action, Toast.LENGTH_LONG).show();
        wfColorPickerActive = true;
        wfColorPickerPenState = currentPen;
    }
    void wfDeactivateColorPicker() {
        for (ExternalTool externalTool : externalTools) {
            if (externalTool.type == ToolButton.TOOL_COLOR_PICKER)
                externalTool.view.setChecked(false);
        }
        wfColorPickerActive = false;
    }
    void wfDeactivateAll() {
        wfDeactivateChangePen();
        wfDeactivateColorPicker();
    }

    public void selectActiveButton(boolean doSelectTool) {
        // The stored value is a list position, not a tool identity, so a different pen count can
        // point it at another tool.
        activeButton = prefs.getInt("ActiveTool", 0);
        getSelectedButton().toolSelected(false);
    }

    public void saveToolbarState() {
        prefs.edit().putInt("ActiveTool", activeButton).apply();
    }
    public void clickToolButton(int type) {
        for (ToolButton tool : tools) {
            if (tool.type == type) tool.toolSelected(false);
        }
    }

    @SuppressWarnings("unused")
    private String DEBUGprintoutPens() {
        StringBuilder output = new StringBuilder();
        output.append("--- tools ---\n");
        for (ToolButton tool : tools) {
            if (tool.isPen())
                output.append(tool).append("\n");
        }
        output.append("--- group ---\n");
        for (int index = 0; index < toolsGroupPens.getChildCount(); index++) {
            View child = toolsGroupPens.getChildAt(index);
            if (child instanceof ToolButton) output.append(child).append("\n");
        }
        output.append("------\n");
        return output.toString();
    }

    /**
     * Obtain number of pen colors from the XML resources or shared preferences.
     * @return A number of pen colors loaded from settings (same as the number of pens)
     */
    private int getInitNumberPens() {
        if (prefs.contains("NumberPens")) {
            // A stored count is clamped to 2..20, so 25 becomes 20 and 1 becomes 2. Without a
            // stored count the number of XML colors is used, clamped the same way, and otherwise
            // 6.
            return Math.max(NUM_PENS_MIN, Math.min(NUM_PENS_MAX, Utils.readStrInt("NumberPens", DEFAULT_NUMBER_PENS, prefs)));
        }
        if (xmlPenColorsID != 0) {
            return Math.max(NUM_PENS_MIN, Math.min(NUM_PENS_MAX, defaultPenColors.length));
        }
        return DEFAULT_NUMBER_PENS;
    }

    /**
     * Resets the toolbar settings by cleaning all shared preferences associated with pens
     * and eraser. It does not remove data about which pen and eraser are currently active
     * @param context Current context to access shared preferences
     */
    public static void resetToolbar(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int numOfStoredPens = Utils.readStrInt("NumberPens", DEFAULT_NUMBER_PENS, prefs);
        // Only keys for indices below the stored count are removed. Keys left from a larger
        // earlier count remain.
        for (int t = 0; t < numOfStoredPens; t++) {
            editor.remove("PenSize" + t);
            editor.remove("PenColor" + t);
            editor.remove("PenTheme" + t);
        }
        editor.remove("NumberPens");
        editor.remove("PenSize");
        editor.apply();
    }

    static float[] getDefaultIndividualSizes(Context context, int array, float commonPenSize) {
        final TypedArray penValues = context.getResources().obtainTypedArray(array);
        // Load default pen sizes
        float[] defaultPenSizes = new float[penValues.length()];
        // Entries that are not defined fall back to commonPenSize.
        for (int t = 0; t < penValues.length(); t++)
            defaultPenSizes[t] = penValues.getFloat(t, commonPenSize);
        penValues.recycle();
        return defaultPenSizes;
    }
    public static void adaptForStylus(Context context, float coef) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        int numberPens = Utils.readStrInt("NumberPens", DEFAULT_NUMBER_PENS, prefs);

        // Change the common pen size
        if (prefs.contains("PenSize")) {
            float commonPenSize = Utils.readStrFloat("PenSize", 1f, prefs);
            editor.putString("PenSize", String.valueOf(commonPenSize * coef));
        }
        // Change the sizes of individual pens if they exist and are of the default pen type
        for (int t = 0; t < numberPens; t++) {
            String sizeName = "PenSize" + t;
            String typeName = "PenType" + t;
            // Only pens with no stored type, or type 0, are scaled, so with a coefficient of 2 a
            // size of 0.5 becomes 1.0. The common size is stored as a string, but the individual
            // sizes are stored as floats.
            if (prefs.contains(sizeName) && (!prefs.contains(typeName) || prefs.getInt(typeName, PenState.TOOL_PEN) == PenState.TOOL_PEN)) {
                float penSize = prefs.getFloat(sizeName, 1f);
                editor.putFloat(sizeName, penSize * coef);
            }
        }

        // commit writes synchronously, so the new sizes are stored before this returns.
        editor.commit();
    }
    public void adaptForStylus(float coef) {
        for (ToolButton tool : tools) {
            if (tool.isPen() && tool.penState.isPen()) {
                tool.penState.size *= coef;
                tool.penIconChangeSize();
            } else if (tool.type == ToolButton.TOOL_DRAG_CANVAS) {
                tool.reinit();
            }
        }
    }

    /**
     * Changes the number of columns in the toolbar layout.
     * @param numColumns Number of toolbar layout columns
     */
    private void changeColumnCount(ViewGroup group, int numColumns) {
        if (!(group instanceof GridLayout)) return;
        GridLayout layout = (GridLayout) group;
        // Nothing is rebuilt when the column count is already correct.
        if (layout.getColumnCount() == numColumns) return;
        List<View> views = new ArrayList<>();
        for (int t = 0; t < layout.getChildCount(); t++)
            views.add(layout.getChildAt(t));
        layout.removeAllViews();
        layout.setColumnCount(numColumns);
        for (int t = 0; t < views.size(); t++) {
            // Each child gets fresh layout params so no row or column spec from the old column
            // count remains. Child order is preserved.
            views.get(t).setLayoutParams(new GridLayout.LayoutParams());
            layout.addView(views.get(t));
        }
    }

    public void applyLightIcons(boolean lightIcons) {
        this.applyLightIcons = lightIcons;
        // The background is half-transparent black behind light icons and half-transparent white
        // otherwise.
        int primaryColor = lightIcons ? 0x80000000 : 0x80FFFFFF;
        toolbarView.findViewById(R.id.toolPenPreview).setBackgroundColor(primaryColor);
        ((PenPreviewView)toolbarView.findViewById(R.id.toolPenPreview)).applyLightIcons(lightIcons);
        toolbarView.findViewById(R.id.ivManageToolbar).setBackgroundColor(primaryColor);
        toolbarView.findViewById(R.id.toolsGroupPens).setBackgroundColor(primaryColor);
        toolbarView.findViewById(R.id.toolsGroupErasers).setBackgroundColor(primaryColor);
        toolbarView.findViewById(R.id.toolsGroupSelection).setBackgroundColor(primaryColor);
        toolbarView.findViewById(R.id.toolsGroupOthers).setBackgroundColor(primaryColor);
        newPenButton.setImageResource(lightIcons ? R.drawable.ic_newpen_light : R.drawable.ic_newpen);
        for (ToolButton pen : tools)
            pen.switchDarkMode(lightIcons, convertPenColorsDarkLight);
    }

    private int getAttrPosition(XmlPullParser xml, String attributeName) {
        for (int i = 0; i < xml.getAttributeCount(); i++)
            if (xml.getAttributeName(i).equals(attributeName)) return i;
        return -1;
    }

    private boolean selectableTool(ToolButton tool) {
        // Pens, erasers, selection and drag canvas are selectable.
        return tool.isPen() || tool.type == ToolButton.TOOL_ERASER || tool.type == ToolButton.TOOL_SELECTION || tool.type == ToolButton.TOOL_DRAG_CANVAS;
    }

    /**
     * Two columns are used for up to 6 pens and for exactly 8 or 10, three for 7, 9, 11 and 12,
     * and four for 13 to 20. For example, 8 pens give 2 columns and 4 rows, while 9 pens give 3
     * columns and 3 rows.
     */
    private static int getColumnsInToolbar(int numPens) {
        int columns = 2;
        if (numPens > 6 && numPens != 8 && numPens != 10) {
            columns = numPens <= 12 ? 3 : 4;
        }
        return columns;
    }
}
