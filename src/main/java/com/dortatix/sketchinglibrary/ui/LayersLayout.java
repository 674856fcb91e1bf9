/*
 * Shows a collapsible panel listing drawing layers, with add, delete and info buttons, a
 * visibility checkbox per row, renaming on long press and drag-to-reorder. Rows are shown
 * top-first: list position 0 is the last element of the layers list, and getRealLayerIndex
 * converts between the two. Apart from renames, the panel does not change the layers itself; it
 * forwards requests to the LayerPanelInterface listener and redraws from updateList and
 * selectLayer. Whether the panel is expanded is saved to shared preferences on pause and restored
 * on resume.
 */
package com.dortatix.sketchinglibrary.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.data.Layer;

import java.util.ArrayList;
import java.util.List;

public class LayersLayout extends FrameLayout {
    public static final String DRAG_OBJECT_LAYER = "layer";
    /**
     * The caller's list, shown reversed; null until updateList is called, and then the adapter
     * shows no rows.
     */
    private List<Layer> layers;
    private LayersAdapter layersAdapter;
    private View layersLayout;
    private LayerPanelInterface listener;
    private SharedPreferences prefs;
    private ListView listView;
    /**
     * List position, not layer index, of the row being dragged; it is updated after each move so
     * the next move starts from where the layer now is.
     */
    private int startDragPosition;
    private AppCompatCheckBox layersPanelSwitch;
    /**
     * Index in the layers list, not a list position; it is mirrored when rows are drawn.
     */
    private int selectedLayer;
    private Context context;

    public interface LayerPanelInterface {
        void addLayerRequest();

        void deleteLayerRequest();

        void moveLayerUpRequest();

        void moveLayerDownRequest();

        void switchLayerVisibilityRequest(int position, boolean visible);

        void selectLayerRequest(int position);

        void moveLayersRequest(int fromPosition, int toPosition);

        void infoRequest();
    }

    public LayersLayout(Context context) {
        super(context);
        init(context);
    }

    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LayersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context thisContext) {
        context = thisContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        layersLayout = inflate(getContext(), R.layout.layers_layout, null);
        addView(layersLayout);
        selectedLayer = 0;

        layersAdapter = new LayersAdapter(getContext(), 0);

        listView = layersLayout.findViewById(R.id.layersListview);
        listView.setAdapter(layersAdapter);

        // Handles drags over the whole list: a drag is accepted only if its clip label is
        // DRAG_OBJECT_LAYER, and each new row under the pointer triggers a move request.
        listView.setOnDragListener((view, event) -> {
            View dragLV;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;
                case DragEvent.ACTION_DRAG_STARTED:
                    String label = event.getClipDescription().getLabel().toString();
                    // Returning false tells the system this list wants no further events for a
                    // drag of another kind.
                    return label.equals(DRAG_OBJECT_LAYER);
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    Log.d("MyApp3", "listView drag event " + position + " [" + event.getX() + ", " + event.getY() + "]");
                    // pointToPosition gives -1 when the pointer is not over a row, so nothing
                    // moves then. Example: dragging the top row down over row 1 sends shift(0, 1)
                    // and sets startDragPosition to 1; reaching row 2 then sends shift(1, 2).
                    if (position >= 0 && position != startDragPosition) {
                        Layer dragged = layers.get(layers.size() - 1 - startDragPosition);
                        Log.d("MyApp3", "listView drag event " + position + " [" + layers.get(layers.size() - 1 - position).name + "] / " + startDragPosition + " [" + dragged.name + "]");
                        // The move goes to the listener, the view's moveLayers, which records the
                        // undo.
                        layersAdapter.shift(startDragPosition, position);
                        startDragPosition = position;
                    }
                    return true;
                case DragEvent.ACTION_DROP:
                    listView.pointToPosition((int) event.getX(), (int) event.getY());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // The local state is the row view passed to startDrag and hidden when the drag
                    // began; it is shown again here whether or not the drop landed on the list.
                    dragLV = (View) event.getLocalState();
                    dragLV.setVisibility(VISIBLE);
                    break;
                default:
                    break;
            }
            return true;
        });

        layersLayout.findViewById(R.id.addLayer).setOnClickListener(view -> {
            if (listener != null) listener.addLayerRequest();
        });

        layersLayout.findViewById(R.id.deleteLayer).setOnClickListener(view -> {
            if (listener != null) listener.deleteLayerRequest();
        });

        View infoButton = layersLayout.findViewById(R.id.infoLayer);
        // The info button appears only at debug level DEBUG_LEVEL_3_MENUS or higher, read once
        // when the panel is built.
        infoButton.setVisibility(Utils.readDebugInfoLevel(prefs) < Utils.DEBUG_LEVEL_3_MENUS ? GONE : VISIBLE);
        infoButton.setOnClickListener(view -> {
            if (listener != null) listener.infoRequest();
        });

        layersPanelSwitch = layersLayout.findViewById(R.id.layersPanelSwitch);
        // Unchecking uses INVISIBLE rather than GONE, so the toolbar and list keep their space in
        // the layout.
        layersPanelSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            int visibility = isChecked ? VISIBLE : INVISIBLE;
            layersLayout.findViewById(R.id.layersToolbar).setVisibility(visibility);
            layersLayout.findViewById(R.id.layersListview).setVisibility(visibility);
        });

        listener = null;
        // In a layout editor preview no caller supplies data, so three placeholder layers are
        // shown with the panel expanded.
        if (isInEditMode()) {
            layers = new ArrayList<>();
            layers.add(new Layer());
            layers.add(new Layer());
            layers.add(new Layer());
            layersAdapter.notifyDataSetChanged();
            layersPanelSwitch.setChecked(true);
        }
    }

    public void updateList(List<Layer> layers) {
        // Stores the caller's list itself; after changing it elsewhere, call updateList again so
        // the rows redraw.
        this.layers = layers;
        layersAdapter.notifyDataSetChanged();
    }

    public void setListener(LayerPanelInterface listener) {
        this.listener = listener;
    }

    /**
     * idx is an index in the layers list; the bold row is its mirrored list position.
     */
    public void selectLayer(int idx) {
        selectedLayer = idx;
        layersAdapter.notifyDataSetChanged();
    }

    class LayersAdapter extends ArrayAdapter<Layer> implements OnTouchListener {
        private boolean applyLightIcons;

        public LayersAdapter(Context context, int resource) {
            super(context, resource);
        }

        public int getCount() {
            return layers == null ? 0 : layers.size();
        }

        public Layer getItem(int idx) {
            // Mirrors the position: with three layers, position 0 returns layers.get(2), the last
            // layer, shown at the top.
            return layers == null ? null : layers.get(layers.size() - idx - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayersAdapter.ViewHolder holder;
            // Recycled rows keep their ViewHolder and touch listener; only the per-layer parts
            // below are bound again.
            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.layer_item, null);
                v.setOnTouchListener(this);
                holder = new LayersAdapter.ViewHolder();
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (LayersAdapter.ViewHolder) v.getTag();
            }

            Layer layer = getItem(position);
            if (layer != null) {
                // selectedLayer is a layer index, so it is mirrored before the comparison: with
                // three layers and selectedLayer 0, row 2 is drawn bold.
                boolean selected = position == getRealLayerIndex(selectedLayer);
                TextView tname = v.findViewById(R.id.layerName);
                tname.setText(layer.name);
                tname.setTextAppearance(context, selected ? R.style.TextBold : R.style.TextNormal);
                tname.setTextColor(getResources().getColor(applyLightIcons ? R.color.textLight : R.color.text));

                AppCompatCheckBox cb = v.findViewById(R.id.layerDisplayed);
                // Clearing the listener first stops setChecked on a recycled row from sending a
                // visibility request for the layer the row showed before.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(layer.visible);
                cb.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (listener != null) listener.switchLayerVisibilityRequest(getRealLayerIndex(position), isChecked);
                });

                // Renaming edits the Layer object directly instead of going through the listener,
                // then redraws all rows.
                cb.setOnLongClickListener(view -> {
                    Toast.makeText(getContext(), "Long click", Toast.LENGTH_SHORT).show();
                    EditText et = new EditText(getContext());
                    et.setText(layer.name);

                    new AlertDialog.Builder(getContext())
                            .setTitle("Layer text")
                            .setView(et)
                            .setPositiveButton("Change", (dialog, which) -> {
                                layer.name = et.getText().toString();
                                LayersAdapter.this.notifyDataSetChanged();
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    return true;
                });

                cb.setButtonDrawable(applyLightIcons ? R.drawable.ic_layer_visibility_light : R.drawable.ic_layer_visibility);

                // Long-pressing a row starts a drag whose local state is the row itself; the row
                // is hidden while its shadow moves, and ACTION_DRAG_ENDED shows it again.
                v.setOnLongClickListener(view -> {
                    startDragPosition = position;
                    float x = holder.lastTouchedX;
                    float y = holder.lastTouchedY;

                    ClipData data = new ClipData(DRAG_OBJECT_LAYER, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(""));
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                    view.startDrag(data, shadowBuilder, view, 0);
                    view.setVisibility(INVISIBLE);
                    return false;
                });

                v.setOnClickListener(view -> {
                    if (listener != null) listener.selectLayerRequest(getRealLayerIndex(position));
                });
            }
            return v;
        }

        /**
         * Mirroring is its own inverse, so it converts both ways: with four layers, 0 maps to 3
         * and 3 maps to 0. Returns 0 when no list is set.
         */
        private int getRealLayerIndex(int idx) {
            return layers == null ? 0 : layers.size() - idx - 1;
        }

        /**
         * Sends the move to the listener as layer indexes and redraws; without a listener nothing
         * happens, and a negative target is ignored.
         */
        public void shift(int fromPosition, int toPosition) {
            Log.d("MyApp", String.format(Utils.LCLFMT, "request %d --> %d /// %d -> %d", fromPosition, toPosition, getRealLayerIndex(fromPosition), getRealLayerIndex(toPosition)));
            if (toPosition < 0) return;
            if (listener != null) {
                listener.moveLayersRequest(getRealLayerIndex(fromPosition), getRealLayerIndex(toPosition));
                this.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.lastTouchedX = event.getX();
            holder.lastTouchedY = event.getY();
            return false;
        }

        /**
         * Switches text colors and checkbox icons for every row at the next redraw.
         */
        public void applyLightIcons(boolean applyLightIcons) {
            this.applyLightIcons = applyLightIcons;
            this.notifyDataSetChanged();
        }

        private class ViewHolder {
            public float lastTouchedY;
            public float lastTouchedX;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) resume();
        else pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) resume();
        else pause();
    }

    public void pause() {
        prefs.edit()
                .putBoolean("LayersPanelDisplayed", layersPanelSwitch.isChecked())
                .apply();
    }

    public void resume() {
        // Defaults to collapsed when nothing has been saved yet.
        boolean displayed = prefs.getBoolean("LayersPanelDisplayed", false);
        if (layersPanelSwitch.isChecked() != displayed) layersPanelSwitch.setChecked(displayed);
    }

    public void applyLightIcons(boolean applyLightIcons) {
        // Switches the adapter rows, the three toolbar buttons and the panel switch to light or
        // regular drawables together.
        layersAdapter.applyLightIcons(applyLightIcons);
        ((ImageButton) layersLayout.findViewById(R.id.addLayer)).setImageResource(applyLightIcons ? R.drawable.ic_layer_add_light : R.drawable.ic_layer_add);
        ((ImageButton) layersLayout.findViewById(R.id.deleteLayer)).setImageResource(applyLightIcons ? R.drawable.ic_layer_remove_light : R.drawable.ic_layer_remove);
        ((ImageButton) layersLayout.findViewById(R.id.infoLayer)).setImageResource(applyLightIcons ? R.drawable.ic_info_light : R.drawable.ic_info);
        layersPanelSwitch.setButtonDrawable(applyLightIcons ? R.drawable.ic_layer_panel_checkbox_light : R.drawable.ic_layer_panel_checkbox);
    }
}
