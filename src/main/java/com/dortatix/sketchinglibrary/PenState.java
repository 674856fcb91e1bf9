/*
 * Holds the settings of one drawing tool: its type (pen, eraser or marker), color, size and soft
 * flag. The copy constructor and copyContents copy all four fields, while the three-argument
 * constructor leaves softMode at false. strokeToToolbar and toolbarToStroke return converted
 * copies through Utils.px2mm and Utils.mm2px, so stroke pens carry sizes in pixels and toolbar
 * pens carry them in millimeters. The state is saved to and read from SharedPreferences as a Gson
 * JSON string under one key.
 */
package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.dortatix.sketchinglibrary.utils.SPenSupport;

public class PenState {

    /**
     * Tool type codes kept in toolType; isPen, isEraser and isMarker compare against them, and
     * toString and getName fall back to an unknown label for any other value.
     */
    public static final int TOOL_PEN = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_MARKER = 2;

    public int toolType = TOOL_PEN;
    public int color = Color.RED;
    /**
     * The unit depends on the copy: pixels for a stroke pen and millimeters for a toolbar pen.
     */
    public float size = 10;
    public boolean softMode = false;

    //The default (smallest) pen size - i.e. default if using finger, otherwise 1mm for S pen
    public static final float FINGER_PEN_SIZE_CORRECTION = 0.5f;
    public static final float DEFAULT_PEN_SIZE = 1.0f;
    public static final float DEFAULT_MARKER_SIZE = 5.0f;

    public PenState() {
        size = 10;
        color = Color.RED;
        toolType = TOOL_PEN;
    }

    /**
     * Chains to the no-argument constructor first, so softMode keeps its false default.
     */
    public PenState(int color, float size, int toolType) {
        this();
        this.color = color;
        this.size = size;
        this.toolType = toolType;
    }

    /**
     * softMode is copied on its own line because the delegated constructor does not take it.
     */
    public PenState(PenState penState) {
        this(penState.color, penState.size, penState.toolType);
        softMode = penState.softMode;
    }

    /**
     * Converts a stroke pen to a toolbar pen
     * This means that the thickness is converted from pixels to millimeters depending on screen size
     */
    public PenState strokeToToolbar() {
        // Works on a copy so this pen keeps its pixel size; a pen of size S returns a new pen
        // whose size is Utils.px2mm(S).
        PenState penState = new PenState(this);
        penState.size = Utils.px2mm(size);
        return penState;
    }

    //Converts a toolbar pen to a stroke pen (millimeters to pixels)
    public PenState toolbarToStroke() {
        PenState penState = new PenState(this);
        penState.size = Utils.mm2px(size);
        return penState;
    }

    public void copyContents(PenState penState) {
        size = penState.size;
        color = penState.color;
        toolType = penState.toolType;
        softMode = penState.softMode;
    }

    public static PenState createPen(int color, float size) {
        PenState penState = new PenState();
        penState.toolType = TOOL_PEN;
        penState.color = color;
        penState.size = size;
        return penState;
    }

    public static PenState createEraser(float size, boolean softEraser) {
        PenState penState = new PenState();
        penState.toolType = TOOL_ERASER;
        penState.size = size;
        penState.softMode = softEraser;
        return penState;
    }

    /**
     * The same key is used whatever the tool type of the saved pen.
     */
    final static String LAST_ERASER = "LastEraser";

    //Loads the last saved state
    public static PenState load(SharedPreferences prefs) {
        // Reads the JSON string that save wrote under the same key and lets Gson rebuild the
        // fields.
        return Utils.gson.fromJson(prefs.getString(LAST_ERASER, ""), PenState.class);
    }

    public void save(SharedPreferences prefs) {
        // apply() queues the write and returns before it reaches storage.
        prefs.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
    }

    public boolean isPen() {
        return toolType == TOOL_PEN;
    }

    public boolean isMarker() {
        return toolType == TOOL_MARKER;
    }

    public boolean isEraser() {
        return toolType == TOOL_ERASER;
    }

    @Override
    public String toString() {
        // Sizes are printed through px2mm, so the text is in millimeters only when size holds
        // pixels, as in a stroke pen.
        if (toolType == TOOL_PEN)
            return "Pen " + Utils.px2mm(size) + "mm " + Utils.colorToStr(color);
        else if (toolType == TOOL_ERASER)
            return "Eraser " + Utils.px2mm(size) + "mm " + (softMode ? "soft" : "hard");
        else if (toolType == TOOL_MARKER)
            return "Marker " + Utils.px2mm(size) + "mm " + Utils.colorToStr(color);
        return "Unknown type [" + toolType + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain PenState.
        if (o == null || getClass() != o.getClass()) return false;

        PenState penState = (PenState) o;

        if (toolType != penState.toolType) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(penState.size, size) != 0) return false;
        if (color != penState.color) return false;
        return softMode == penState.softMode;

    }

    //Returns the human-readable, localized name of the pen type
    public String getName(Context context) {
        if (isPen())
            return context.getString(R.string.popupPenSizePen);
        else if (isMarker())
            return context.getString(R.string.popupPenSizeMarker);
        else if (isEraser())
            return "Eraser";
        else
            return "Unknown";
    }

    public static float getPenDefaultSize(Context context) {
        boolean penFriendly = SPenSupport.penFriendly(context);
        return penFriendly ? DEFAULT_PEN_SIZE : FINGER_PEN_SIZE_CORRECTION; //Reduce default pen size if using finger instead
    }
}
