package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.KeyMapping;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class VectorDrawableView extends View {

	protected Context context;

	public static interface ZoomChangeCallback {
		void onChange(float zoom);
	}

	private Paint paint_path_record;
	private Paint paint_text;
	protected UndoManager undoManager;

	private RectF screenRect2;

	private String debug_text = "";
	private String debug_text1 = "";
	private int debug_text_bottom;
	private int debug_text_left;
	private int display_debug_info;
	private boolean autoRecolorOnSwitchTheme;
	private boolean applyLightIcons;

	int strokesNumber;
	int linesDrawn;
	int linesTotal;
	private long debug_update_delay;
	long start_time = 0;							// time marker used for log() calculation
	
	private View selectionPanel;
	private View selectionPanel2;
	private EditPanel editPanel1;
	private LayersLayout layersPanel;
	private ToolbarLayout toolbar2;
	private Layer activeLayer;

	protected VectorData vd;

	private ZoomChangeCallback zoomChangeCallback;
	private KeyMapping keyMapping;

	protected SharedPreferences prefs;
	
	protected int width;
	protected int height;

	public boolean DEBUGautoSave = false;

	public void resume() {
		if (DEBUGautoSave) DEBUGstartAutoSave();

		if (toolbar2 != null) toolbar2.selectActiveButton(false);
	}

	public String getDEBUGstring() {
		return vd.layout.toString();
	}

	public void setAutoRecolorOnSwitchTheme(boolean autoRecolorOnSwitchTheme) {
		this.autoRecolorOnSwitchTheme = autoRecolorOnSwitchTheme;
	}

	public boolean isDarkModeOn() {
		return applyLightIcons;
	}
	
	public void changeDarkMode(boolean applyLightIcons) {
		// The background is only re-initialised and redrawn when the mode actually changes.
		if (applyLightIcons != this.applyLightIcons) {
			this.applyLightIcons = applyLightIcons;
			initBackgroundColor();
			renderScreen();
		}
	}

	// DEBUG recalculate strokes
	public void DEBUGrecalcStrokes() {
		vd.resetStrokes();
		renderScreen();
	}

	/*
	 * Use light icons in selection panels, edit panel, toolbar and layers panel
	 */
	public void applyLightIcons(boolean applyLightIcons) {
		this.applyLightIcons = applyLightIcons;
		applyLightColorSelectionPanel(applyLightIcons, selectionPanel);
		applyLightColorSelectionPanel(applyLightIcons, selectionPanel2);
		
		if (editPanel1 != null) editPanel1.changeDarkMode(applyLightIcons);
		if (toolbar2 != null) toolbar2.applyLightIcons(applyLightIcons);
		if (layersPanel != null) layersPanel.applyLightIcons(applyLightIcons);
	}
	
	/*
	 * Use light icons and matching background in selection panel
	 */
	public static void applyLightColorSelectionPanel(boolean applyLightIcons, View selectionPanel) {
		if (selectionPanel == null) return;
		// The background is half-transparent black behind light icons, or half-transparent white
		// behind dark ones.
		selectionPanel.setBackgroundColor(applyLightIcons ? 0x80000000 : 0x80FFFFFF);

		// Each row holds the view id, the light drawable and the normal drawable. Buttons missing
		// from this panel are skipped.
		int[][] buttons_ids = {
				{R.id.stClearSelection, R.drawable.ic_clear_selection_light, R.drawable.ic_clear_selection},
				{R.id.stCut, R.drawable.ic_cut_enabled_light, R.drawable.ic_cut_enabled},
				{R.id.stDuplicate, R.drawable.ic_duplicate_light, R.drawable.ic_duplicate},
				{R.id.stSelectionToStroke, R.drawable.ic_selection2stroke_light, R.drawable.ic_selection2stroke},
		};
		
		for (int i = 0; i < buttons_ids.length; i++) {
			int button_view_id = buttons_ids[i][0];
			int image_resource_light_id = buttons_ids[i][1];
			int image_resource_id = buttons_ids[i][2];
			ImageButton btn = (ImageButton) selectionPanel.findViewById(button_view_id);
			if (btn != null) btn.setImageResource(applyLightIcons ? image_resource_light_id : image_resource_id);
		}
		
		int[][] radio_buttons_ids = {
				{R.id.stChangeColor, R.drawable.ic_tool_change_color_stated_light, R.drawable.ic_tool_change_color_stated},
				{R.id.stPicker, R.drawable.ic_picker_stated_light, R.drawable.ic_picker_stated},
		};
		
		for (int i = 0; i < radio_buttons_ids.length; i++) {
			int button_view_id = radio_buttons_ids[i][0];
			int drawable_light_id = radio_buttons_ids[i][1];
			int drawable_id = radio_buttons_ids[i][2];
			RadioButton radio = (RadioButton) selectionPanel.findViewById(button_view_id);
			if (radio != null) radio.setButtonDrawable(applyLightIcons ? drawable_light_id : drawable_id);
		}
		
	}

	public void changeStrokesColor(VectorData.ChangeColorCallback cb) {
		vd.changeStrokesColor(cb);
	}

	private RectF selectionRect;				// display selection rect while moving
	private boolean selectionRectEmpty;

	private List<PathSketchObject> selectedStrokes;

	private PenState penState;
	private PenState lastEraser;
	private PenState lastPen;
	
	private List<PathSketchObject> strokesCache; 
	ButtonBackclickListener selectionSwitchListener;
	
	/**
	 * The eraser draws with CLEAR, which wipes pixels instead of painting. Any other pen removes
	 * the transfer mode.
	 */
	private void activatePenState(PenState newPenState) {
		penState.copyContents(newPenState);
		paint_path_record.setXfermode(penState.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
		setMode(1);
	}
	
	public void setPen(PenState pen) {
		lastPen = new PenState(pen);
		// lastPen keeps a separate copy, so later changes to penState don't alter it.
		activatePenState(pen);  // activate pen after changing last pen
	}
	
	public void changePenOfSelection(PenState newPenState) {
		// A null pen, or one with zero color or zero size, is rejected with a message and the
		// selection is left unchanged.
		if (newPenState == null || newPenState.color == 0 || newPenState.size == 0) {
			Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
		}
		else {
			// The undo entry is recorded before recoloring, so it can still capture the strokes'
			// previous colors.
			undoManager.addUndoChangeColor(selectedStrokes, newPenState.color, newPenState.size);
			for (PathSketchObject stroke : selectedStrokes) {
				stroke.recolor(newPenState.color, newPenState.size);
			}
			fix_drag_selection();
			invalidate();
		}
	}
	
	public void setEraser(float brush_width, boolean hard_edge) {
		lastEraser = PenState.createEraser(brush_width, hard_edge);
		lastEraser.save(prefs);
		activatePenState(lastEraser);  // activate eraser after changing eraser value
	}
	
	public static interface ButtonBackclickListener {
		public void select();
	}

	////////////////////////////////////////////////
	// Layer visibility 
	////////////////////////////////////////////////
	public class UndoLayerVisibility implements UndoManager.UndoAction {

		private final int index;
		private final boolean visible;

		UndoLayerVisibility(int index, boolean visible) {
			this.index = index;
			this.visible = visible;
		}
		
		@Override
		public void undo() {
			// Undo applies the opposite of the recorded visibility. This assumes the layer was in
			// the other state before the change.
			switchLayerVisibility(false, index, !visible);
		}

		@Override
		public void redo() {
			switchLayerVisibility(false, index, visible);
		}

		@Override
		public String getDetails() {
			return "Layer visibility, no details";
		}
	}

	public class UndoDeleteLayer implements UndoManager.UndoAction {

		private final Layer layer;
		private final List<Layer> vectorData;
		private final int index;

		UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
			this.vectorData = vectorData;
			this.layer = layer;
			// The index is captured at construction, before the layer is removed, so undo can
			// reinsert it at the same slot.
			this.index = vectorData.indexOf(layer);
		}
		
		@Override
		public void undo() {
			addLayer(false, layer, index);
		}

		@Override
		public void redo() {
			// Redo and undo of add both delete the currently active layer, not the stored one.
			// This relies on the restored layer having just been made active by addLayer.
			deleteLayer(false);
		}

		@Override
		public String getDetails() {
			return "Delete layer, no details";
		}
	}

	public class UndoAddLayer implements UndoManager.UndoAction {

		private final Layer layer;
		private final int index;

		UndoAddLayer(Layer layer, int index) {
			this.layer = layer;
			this.index = index;
		}
		
		@Override
		public void undo() {
			deleteLayer(false);
		}

		@Override
		public void redo() {
			addLayer(false, layer, index);
		}

		@Override
		public String getDetails() {
			return "Add layer, no details";
		}
	}
	
	////////////////////////////////////////////////
	// Change layer order
	////////////////////////////////////////////////
	public class UndoMoveLayers implements UndoManager.UndoAction {

		private final int oldIndex;
		private final int newIndex;

		UndoMoveLayers(int oldIndex, int newIndex) {
			this.oldIndex = oldIndex;
			this.newIndex = newIndex;
		}
		
		@Override
		public void undo() {
			moveLayers(false, newIndex, oldIndex);			
		}

		@Override
		public void redo() {
			moveLayers(false, oldIndex, newIndex);			
		}

		@Override
		public String getDetails() {
			return "Move layers, no details";
		}
	}
	
	//////////////////////////////////////////////////////////////
	// 										Debug
	//////////////////////////////////////////////////////////////

	private void print_debug_info() {
		// Debug output appears only at debug level 5 or higher.
		if (display_debug_info < 5) return;

		debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
				vd.layout.x, vd.layout.y, vd.layout.zoom, debug_update_delay,
				strokesNumber, linesDrawn, linesTotal, debug_text1);

		Rect bounds = new Rect();
		paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
		bounds.top += debug_text_bottom;
		bounds.bottom += debug_text_bottom;
		bounds.left += debug_text_left;
		bounds.right += debug_text_left;

		// The text bounds are moved to where the text is drawn, so only that strip is repainted.
		invalidate(bounds);  // only need repaint "debug text" area
	}
	
	private double calculate_distance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1; 
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	private double angleBetween(double x1, double y1, double x2, double y2, double x3, double y3) {
		// atan2 is given dx first, so angles are measured from the y axis. The result is the
		// signed difference in degrees and is not normalised, so it can go beyond ±180.
		double angle1 = Math.atan2(x1 - x2, y1 - y2);
		double angle2 = Math.atan2(x3 - x2, y3 - y2);
		return Math.toDegrees(angle1 - angle2);
	}

	void log(String info) {
		log(info, true);
	}
	
	/**
	 * The delay is the time in milliseconds since the previous log call. The first call reports 0,
	 * and each call resets the marker.
	 */
	long log(String info, boolean show_delay) {
		String tag = "MyApp";

		if (start_time == 0) start_time = System.currentTimeMillis();
		long delay = System.currentTimeMillis() - start_time;
		Log.d(tag, show_delay ? String.format(Utils.LCLFMT, "%s [%d]", info, delay) : info);
		start_time = System.currentTimeMillis();
		
		return delay;
	}

	private Layer getActiveLayer() {
		// If no layer is active, the last layer is chosen lazily and the layout's selected index
		// is kept in sync.
		if (activeLayer == null && vd.vectorData.size() > 0) {
			activeLayer = vd.vectorData.get(vd.vectorData.size()-1);
			vd.layout.selectedLayer = vd.vectorData.size()-1;
		}
		return activeLayer;
	}
	
	private int getActiveLayerIndex() {
		return vd.vectorData.indexOf(activeLayer);
	}
	
	private void setActiveLayer(Layer layer) {
		setActiveLayer(vd.vectorData.indexOf(layer));
	}

	private void setActiveLayer(int index) {
		if (vd.vectorData.size() == 0) {
			activeLayer = null;
			return;
		}
		// An out-of-range index, including the -1 from indexOf on a missing layer, selects the
		// first layer. This also wraps selectNextLayer from the last layer back to the first.
		if (index < 0 || index >= vd.vectorData.size()) index = 0;
		if (getActiveLayerIndex() != index) {
			// Any drag selection is settled on the old layer before the active layer changes.
			fix_drag_selection();
			invalidate();

			activeLayer = vd.vectorData.get(index);
			vd.layout.selectedLayer = index;
			if (vd.vectorData.size() > 1) DEBUGtoast("Layer selected: " + getActiveLayer().name);
		}
		if (layersPanel != null) layersPanel.selectLayer(getActiveLayerIndex());
	}
	
	public void addLayer() {
		addLayer(true, null, -1);
	}

	public void addLayer(boolean recordUndo, Layer layer, int index) {
		if (layer == null) {
			layer = new Layer();
			int layerIndex = vd.vectorData.indexOf(getActiveLayer());
			// The new layer goes right after the active one only when the active layer is strictly
			// inside the list. When the first or last layer is active, or none is, the new layer
			// is appended at the end.
			if (layerIndex > 0 && layerIndex < vd.vectorData.size()-1) {
				vd.vectorData.add(layerIndex+1, layer);
			}
			else vd.vectorData.add(layer);

	        // The new name is one more than the highest existing "Layer N" suffix. For example,
	        // with "Layer 2" and "Layer 5" present, the new one is "Layer 6". Other names are
	        // ignored, and the new layer's own empty name doesn't match the prefix.
	        int layer_number = 0;
	        for (Layer l : vd.vectorData) {
	        	if (l.name.indexOf("Layer ") == 0) {
	        		int current_layer_number = Utils.IntToStr(l.name.substring(6));  // 6 is length of "Layer "
	        		if (layer_number < current_layer_number) layer_number = current_layer_number;
	        	}
	        }
	        layer_number++;
	        layer.name = "Layer " + layer_number;

			// The index is recorded after insertion, so redo puts the same Layer object back at
			// the same slot.
			if (recordUndo) undoManager.addAction(new UndoAddLayer(layer, vd.vectorData.indexOf(layer)));
		}
		else {
			// When a layer is restored by undo or redo, it goes back at its recorded index and no
			// new undo entry is made.
			vd.vectorData.add(index, layer);
		}

		setActiveLayer(vd.vectorData.indexOf(layer));
		if (vd.vectorData.size() > 1) DEBUGtoast("Layer added and selected: " + layer.name);
		updateLayerList();
	}

	public void deleteLayer() {
		deleteLayer(true);
	}
	
	public void deleteLayer(boolean recordUndo) {

		// don't allow to delete the last layer
		if (vd.vectorData.size() > 1) {
			String deleted_layer = getActiveLayer().name;
			// The undo entry has to be created before removal, because it reads the layer's index
			// from the list.
			if (recordUndo) undoManager.addAction(new UndoDeleteLayer(vd.vectorData, getActiveLayer()));
			int layerIndex = vd.vectorData.indexOf(getActiveLayer());
			vd.vectorData.remove(getActiveLayer());
			// The layer that slid into the deleted slot becomes active. If the last layer was
			// deleted, the index is out of range and setActiveLayer falls back to 0.
			setActiveLayer(layerIndex);  // select layer at the same position, or the first one
			DEBUGtoast("Layer deleted: " + deleted_layer + ", Layer selected: " + getActiveLayer().name);
			renderScreen();
		}
		else {
			Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
		}
		updateLayerList();
	}

	public void selectNextLayer() {
		setActiveLayer(vd.vectorData.indexOf(getActiveLayer())+1);
		if (vd.vectorData.size() > 1) DEBUGtoast("Layer selected: " + getActiveLayer().name);
	}
	
	private void DEBUGtoast(String text) {
		if (display_debug_info >= 5) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	public void hideShowLayer() {
		activeLayer.visible = !activeLayer.visible;
		DEBUGtoast("Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": "+ getActiveLayer().name);
		renderScreen();
	}
	
	public void switchLayerVisibility(int index, boolean visible) {
		switchLayerVisibility(true, index, visible);
	}
	
	public void switchLayerVisibility(boolean recordUndo, int index, boolean visible) {

		// Only the upper bound is checked; a negative index would fail in get.
		if (index < vd.vectorData.size()) {
			if (getActiveLayerIndex() == index) fix_drag_selection();
			Layer layer = vd.vectorData.get(index);
			layer.visible = visible;
			// When undo is not being recorded, this is a replay from undo or redo, so the layer
			// list UI is refreshed here. The UI path that records undo presumably already shows
			// the new state.
			if (recordUndo) undoManager.addAction(new UndoLayerVisibility(index, visible));
			else updateLayerList();
			DEBUGtoast("Layer " + (layer.visible ? "displayed" : "hidden") + ": " + layer.name);
			renderScreen();
		}
	}
	
	////////////////////////////////////////////////
	// Change layer order
	////////////////////////////////////////////////
	private void moveLayer(boolean moveUp) {
		
		// move layer with lower index - up
		int from_index = getActiveLayerIndex(); 
		// Moving up swaps slots [from, from+1], and moving down swaps [from-1, from]. If no layer
		// is active, from_index is -1, so moving up yields index -1 and is rejected.
		int index = from_index + (moveUp ? 0 : -1);  // up or down
		// Both swap slots must exist. A bottom layer can't move down and a top layer can't move
		// up, so those calls do nothing.
		if (index >= 0 && index+1 < vd.vectorData.size()) {
			
			// Rotating the two-element sublist left by one swaps the layers at index and index+1
			// in place. Moving up swaps the active layer with the one above it; moving down swaps
			// it with the one below. Either way the active layer ends at from_index+1 or
			// from_index-1.
			Collections.rotate(vd.vectorData.subList(index, index+2), -1);
			
			if (layersPanel != null) {
				layersPanel.updateList(vd.vectorData);
				int layer_index = from_index + (moveUp ? 1 : -1);
				layersPanel.selectLayer(layer_index);
			}
			renderScreen();
		}
	}
	
	public void moveLayerUp() {
		moveLayer(true);
	}
	
	public void moveLayerDown() {
		moveLayer(false);
	}
	
	private void moveLayers(int from_index, int to_index) {
		moveLayers(true, from_index, to_index);
	}
	
	private void moveLayers(boolean recordUndo, int from_index, int to_index) {
		if (recordUndo) undoManager.addAction(new UndoMoveLayers(from_index, to_index));
		
		// The active index must be read before the list is changed, because the branches below
		// compare old positions.
		int active_layer_index = getActiveLayerIndex();
		Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", from_index, to_index, active_layer_index));
		// to_index is taken as a position in the list after removal, so undo can swap from and to
		// for the same call.
		Layer layer = vd.vectorData.get(from_index);
		vd.vectorData.remove(from_index);
		vd.vectorData.add(to_index, layer);

		if (layersPanel != null) {
			if (from_index == active_layer_index) {
				Log.d("MyApp", "active layer moved");
				layersPanel.selectLayer(to_index);
			}
			else if (from_index < active_layer_index && active_layer_index <= to_index) {
				Log.d("MyApp", "layers moved through active layer down");
				layersPanel.selectLayer(active_layer_index-1);
			}
			else if (to_index <= active_layer_index && active_layer_index < from_index) {
				Log.d("MyApp", "layers moved through active layer up");
				layersPanel.selectLayer(active_layer_index+1);
			}
			else {
				Log.d("MyApp", "layers moved on one side");
			}
		}
		renderScreen();
	}
	
	/////////////////////////////////////////////////////

	private void reportZoomToParent() {
		if (zoomChangeCallback != null) zoomChangeCallback.onChange(vd.layout.zoom);
	}

	private void setZoomCallback(ZoomChangeCallback cb) {
		zoomChangeCallback = cb;
	}

	public void setSelectionSwitchListener(ButtonBackclickListener buttonBackclickListener) {
		this.selectionSwitchListener = buttonBackclickListener;
	}
	
	public String showInfo() {
		// The rect starts inverted, at +infinity/-infinity, so that the first union in getRect
		// sets real bounds.
		RectF rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		vd.getRect(rect);
		absoluteToScreen(rect);

		// The stats array is read as total strokes, strokes on screen, total lines and lines on
		// screen.
		int[] widths = vd.getStats(screenToAbsolute(screenRect2));
		int total_strokes = widths[0];
		int screen_strokes = widths[1];
		int total_lines = widths[2];
		int screen_lines = widths[3];
		
		
		StringBuilder info = new StringBuilder();
		File f = new File(vd.drawingName);
		info.append(f.getName()).append("\n");
		info.append("(").append(f.getParent()).append(")\n");
		info.append("Strokes (lines):\n");
		info.append("  Total: "+total_lines+" ("+total_strokes+")\n");
		info.append("  Screen: "+screen_lines+" ("+screen_strokes+"), cached "+strokesCache.size()+"\n");
		
		if (selectedStrokes.size() > 0) {
			info.append("  Selected: "+	selectedStrokes.size()+"\n");
		}
		else {
			info.append("  No selection\n");
		}

		Log.d("MyApp3", vd.toFullString());

		return info.toString();
	}

	public void EXPERIMENTALbuildStrokesCache() {
		strokesCache.clear();
		getActiveLayer().extractScreenStrokes(screenToAbsolute(screenRect2), strokesCache);
	}

	void makeSelection(RectF acceptedRect, List<PathSketchObject> selectedStrokesSource) {
		// The selection is cleared and refilled from the source, rather than replaced, so the list
		// object is kept.
		selectedStrokes.clear();
		PathSketchObject.copyStrokes(selectedStrokesSource, selectedStrokes);	
		selectionRect = absoluteToScreen(acceptedRect);
		// The frame must be turned on before the selection bitmap is saved and mode 3 is entered.
		selectionRectEmpty = false; // turn ON rectangle frame
		saveSelectionBitmap();
		feedbackSelectionButtons();
		setModeHard(3);
	}
	
	///////////////////////////////////////////////////////////////////
	// Configurable keymapping
	///////////////////////////////////////////////////////////////////
	private void initKeymapping() {
		keyMapping = new KeyMapping();
		// The pan step is 25 density-independent pixels, scaled to this screen.
		final float delta = 25 * Utils.density;
		
		keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.y -= delta;
						renderScreen();
					}
				});

		keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.y += delta;
						renderScreen();
					}
				});
		
		keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.x -= delta;
						renderScreen();
					}
				});

		keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.x += delta;
						renderScreen();
					}
				});
		
		keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, 
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						// Each key press zooms by a factor of 1.2, and minus exactly undoes plus.
						vd.layout.zoom *= 1.2f;
						renderScreen();
					}
				});

		keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0,
				new KeyMapping.KeyAction() {
					@Override
					public void action() {
						vd.layout.zoom /= 1.2f;
						renderScreen();
					}
				});

	}
	
	public boolean processKeymapping(KeyEvent event) {
		return keyMapping.processKeymapping(event);
	}
	
	////////////////////////////////////////////////

	
	private RectF screenToAbsolute(RectF screen) {
		RectF r = new RectF();
		// Horizontal edges convert using layout x and the view width, and vertical edges using
		// layout y and the height.
		r.left = screen_to_absolute(screen.left, vd.layout.x, vd.layout.zoom, width);
		r.right = screen_to_absolute(screen.right, vd.layout.x, vd.layout.zoom, width);
		r.top = screen_to_absolute(screen.top, vd.layout.y, vd.layout.zoom, height);
		r.bottom = screen_to_absolute(screen.bottom, vd.layout.y, vd.layout.zoom, height);
		return r;
	}

}
