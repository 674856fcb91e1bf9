/*
 * Keeps a bounded, linear history of drawing edits for a VectorDrawableView so they can be undone
 * and redone. Each edit is an UndoAction built by one of the add methods and pushed through
 * addAction. addAction drops any redo tail, trims the oldest entries past the limit and moves the
 * cursor undoPosition to the new end. undo and redo step that cursor and call the action's own
 * undo or redo, which change layers, the view's selection, or the shared clipboard in Utils
 * through the static cut and paste helpers. Transforms are recorded in two calls: a create call
 * snapshots the state before, and a post-processing call snapshots the state after and only then
 * pushes the action.
 */
package com.dortatix.sketchinglibrary;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UndoManager {


    /**
     * The view whose selection, callbacks and bitmap the actions read and change; the inner action
     * classes reach it through this outer instance.
     */
    private final VectorDrawableView main;
    /**
     * Oldest entry sits at index 0; entries above undoPosition form the redo tail.
     */
    private final ArrayList<UndoAction> actions;
    /**
     * Index of the last applied action, with -1 meaning all are undone. It starts at 0 with an
     * empty list, which canUndo and canRedo still read as nothing to do because they also check
     * the list size.
     */
    private int undoPosition;
    /**
     * Maximum number of entries kept, 100 unless setLimit changes it.
     */
    private int undoLimit;
    /**
     * Pending transform recorders, set by the create calls and pushed and cleared by the matching
     * post-processing calls; null when no transform is being recorded.
     */
    private UndoTransformSelection undoTransformSelection;
    private UndoTransformStrokes undoTransformStrokes;

    UndoManager(VectorDrawableView main) {
        this.main = main;
        actions = new ArrayList<>();
        undoPosition = 0;
        undoLimit = 100;
    }

    public void addAction(UndoAction newAction) {
        // Discards the redo tail first. Example: entries [A,B,C] with undoPosition 0 lose C and
        // then B, so the new action lands right after A; with undoPosition -1 the list empties.
        while (actions.size()>0 && undoPosition < actions.size() - 1) {
            actions.remove(actions.size() - 1);
        }
        actions.add(newAction);
        // Drops from the front, so with limit 100 a 101st entry removes the oldest one.
        while (actions.size() > undoLimit)
            actions.remove(0);

        undoPosition = actions.size() - 1;
        // A fresh push always leaves undo available and redo unavailable, and both callbacks are
        // told so.
        if (main.undoCallback != null)
            main.undoCallback.positive();
        if (main.redoCallback != null)
            main.redoCallback.negative();
    }

    public void undo() {
        if (canUndo()) {
            UndoAction action = actions.get(undoPosition);
            action.undo();
            undoPosition--;
            // a color change directly followed by a deselect is undone as one step
            if (canUndo() && actions.get(undoPosition) instanceof UndoChangeColor
                    && action instanceof UndoDeselect) {
                // The check runs after the decrement, so it looks at the entry below the deselect
                // just undone; the recursive call undoes that colour change and then reruns the
                // callback updates.
                undo();
            }
        }
        // Only the states this call can produce are reported: undo may have run out, and redo may
        // have become available.
        if (!canUndo() && main.undoCallback != null)
            main.undoCallback.negative();
        if (canRedo() && main.redoCallback != null)
            main.redoCallback.positive();
    }

    public void redo() {
        if (canRedo()) {
            // The action to redo is the one just above the cursor.
            UndoAction action = actions.get(undoPosition + 1);
            action.redo();
            undoPosition++;
            if (canRedo()) {
                UndoAction next = actions.get(undoPosition + 1);
                // Mirror of the pairing in undo: redoing a colour change also redoes a deselect
                // recorded straight after it, so the pair moves as one step both ways.
                if (action instanceof UndoChangeColor
                        && next instanceof UndoDeselect) {
                    redo();
                }
            }
        }
        if (!canRedo() && main.redoCallback != null)
            main.redoCallback.negative();
        if (canUndo() && main.undoCallback != null)
            main.undoCallback.positive();
    }

    public boolean canUndo() {
        // The size check covers the empty list, where undoPosition can still be 0 after
        // construction or clear.
        return actions.size() > 0 && undoPosition >=0;
    }

    public boolean canRedo() {
        // True while any entry lies above the cursor; for an empty list the right side is -1, so
        // it is false for any cursor of -1 or more.
        return undoPosition + 1 <= actions.size() - 1;
    }

    public void setLimit(int newLimit) {
        // Existing entries are not trimmed here; the new limit is applied on the next addAction.
        undoLimit = newLimit;
    }

    public void clear() {
        // undoPosition is left unchanged, but with an empty list canUndo and canRedo both return
        // false, and the next addAction sets the cursor to 0.
        actions.clear();
        if (main.undoCallback != null)
            main.undoCallback.negative();
        if (main.redoCallback != null)
            main.redoCallback.negative();
    }

    public void addUndoPaste(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        addAction(new UndoPaste(selectionRect, selectedStrokes));
    }

    public void addUndoCut(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        addAction(new UndoCut(selectionRect, selectedStrokes));
    }

    public void addUndoSelect(Layer layer, RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        addAction(new UndoSelect(layer, selectionRect, selectedStrokes));
    }

    void deselectAdd(Layer layer, RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        addAction(new UndoDeselect(layer, selectionRect, selectedStrokes));
    }

    public void addUndoClearSelection(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        addAction(new UndoClearSelection(selectionRect, selectedStrokes));
    }

    public void addUndoStroke(Layer layer, PathSketchObject sketchObject) {
        addAction(new UndoStroke(layer, sketchObject));
    }

    public void addUndoChangeColor(List<PathSketchObject> selectedStrokes, int newColor, float newSize) {
        addAction(new UndoChangeColor(selectedStrokes, newColor, newSize));
    }

    /**
     * Must be called before the transform starts; it snapshots the starting selection rectangle
     * and strokes.
     */
    void transformSelectionCreate(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        undoTransformSelection = new UndoTransformSelection(selectionRect, selectedStrokes);
    }

    void transformSelectionPostProcessing(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        // Without a preceding create call nothing is recorded; after the push the recorder is
        // cleared so the next transform starts a new one.
        if (undoTransformSelection!=null){
            undoTransformSelection.postProcessing(selectionRect, selectedStrokes);
            addAction(undoTransformSelection);
            undoTransformSelection = null;
        }
    }

    void transformStrokesCreate(Layer layer) {
        // An empty layer leaves the recorder null, so the matching post-processing call records
        // nothing.
        if (!layer.isEmpty())
            undoTransformStrokes = new UndoTransformStrokes(layer);
    }

    void transformStrokesPostProcessing(Layer layer) {
        if (undoTransformStrokes!=null){
            undoTransformStrokes.postProcessing(layer);
            addAction(undoTransformStrokes);
            undoTransformStrokes = null;
        }
    }


    /**
     * Shared by UndoCut.redo and UndoPaste.undo: ends the view's selection, puts the rectangle and
     * strokes on the static clipboard in Utils, then turns the paste button feedback on.
     */
    public static void cut(VectorDrawableView main, RectF selectionRect, List<PathSketchObject> selectedStrokes) {
        main.finalizeDeselection();
        Utils.clipboardSelectionRect = new RectF(selectionRect);
        Utils.clipboardStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        main.feedbackPasteButton(true);
    }

    public static void paste(VectorDrawableView main, RectF selectionRect, List<PathSketchObject> selectedStrokes) {

        // Shared by UndoCut.undo and UndoPaste.redo as the inverse of cut: restores the strokes as
        // the live selection, then empties the clipboard and turns the paste button feedback off.
        main.makeSelection(selectionRect, selectedStrokes);
        Utils.clipboardSelectionRect.setEmpty();
        Utils.clipboardStrokes.clear();
        main.feedbackPasteButton(false);
    }


    private static void switchStrokes(Layer layer, List<PathSketchObject> removeStrokes,
                                      List<PathSketchObject> addStrokes) {
        // Removes before adding, and either list may be null to skip that half; calling it again
        // with the two lists swapped reverses the change.
        if (removeStrokes!=null)
            for (PathSketchObject o: removeStrokes) {
                layer.removeStroke(o);
            }
        if (addStrokes!=null)
            for (PathSketchObject o: addStrokes) {
                layer.addStroke(o);
            }
    }

    /**
     * Each implementation captures what it needs at construction, and undo and redo must be
     * inverses because the manager calls them alternately as the cursor moves. getDetails gives a
     * readable description, which UndoStroke writes into its error log.
     */
    public interface UndoAction {
        void undo();
        void redo();

        String getDetails();
    }

    private class UndoCut implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;

        UndoCut(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            // The rectangle is copied, so later changes to the caller's rectangle do not alter the
            // recorded one.
            this.selectionRect = new RectF(selectionRect);
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            paste(main, selectionRect, selectedStrokes);
        }

        @Override
        public void redo() {
            cut(main, selectionRect, selectedStrokes);
        }

        @Override
        public String getDetails() {
            return "Cut, "+selectionRect+" "+PathSketchObject.printOut(selectedStrokes);
        }
    }

    private class UndoPaste implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;

        UndoPaste(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            this.selectionRect = new RectF(selectionRect);
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            // Undoing a paste removes the selection again through the same path as a cut, which
            // also refills the clipboard.
            cut(main, selectionRect, selectedStrokes);
        }

        @Override
        public void redo() {
            paste(main, selectionRect, selectedStrokes);
        }

        @Override
        public String getDetails() {
            return "Paste, "+selectionRect+" "+PathSketchObject.printOut(selectedStrokes);
        }
    }

    public class UndoStroke implements UndoAction {
        private final PathSketchObject stroke;
        private final Layer layer;


        UndoStroke(Layer layer, PathSketchObject stroke) {
            this.layer = layer;
            // Holds the result of PathSketchObject.copy; undo finds it in the layer with contains,
            // so it depends on that object's equals matching the stroke the layer holds.
            this.stroke = PathSketchObject.copy(stroke);
        }

        @Override
        public void undo() {
            // A stroke that is not found is left alone, and the failure is only logged, together
            // with the action details and the layer contents.
            if (layer.objects.contains(stroke))
                layer.removeStroke(stroke);
            else Log.e("MyApp3", "undo stroke - does not contain ["+getDetails()+"] "
                    + " layer ["+layer.toFullString()+"]");

        }

        @Override
        public void redo() {
            layer.addStroke(stroke);
        }

        @Override
        public String getDetails() {
            return "Stroke, "+stroke;
        }


    }

    public class UndoChangeColor implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final List<PathSketchObject> strokesCopy;
        private final int color;
        private final float size;

        UndoChangeColor(List<PathSketchObject> selectedStrokes, int newColor, float newSize) {
           // Keeps the caller's list itself rather than a copy, so undo and redo recolour the
           // strokes in that list; strokesCopy is the snapshot taken when this action is built,
           // whose colours and sizes undo restores.
           this.selectedStrokes = selectedStrokes;
           strokesCopy  = PathSketchObject.copyStrokes(selectedStrokes);
           color = newColor;
           size = newSize;
        }

        @Override
        public void undo() {
            // Pairs each live stroke with the first snapshot stroke of equal coordinates and
            // restores that stroke's colour and size; a live stroke with no match keeps its
            // current look.
            for (PathSketchObject o1: selectedStrokes) {
                for (PathSketchObject o2: strokesCopy) {
                    if (o1.equalCoords(o2)) {
                        o1.recolor(o2.color, o2.size);
                        break;
                    }
                }
            }
            // Refreshes the view's saved selection bitmap after recolouring.
            main.saveSelectionBitmap();
        }

        @Override
        public void redo() {
            // Uses the same coordinate matching, so only strokes that have a match in the snapshot
            // receive the new colour and size.
            for (PathSketchObject o1: selectedStrokes) {
                for (PathSketchObject o2: strokesCopy) {
                    if (o1.equalCoords(o2)) {
                        o1.recolor(color, size);
                        break;
                    }
                }
            }
            main.saveSelectionBitmap();
        }

        @Override
        public String getDetails() {
            return "Change color, no details";
        }


    }

    private class UndoDeselect implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;
        private final Layer layer;

        UndoDeselect(Layer layer, RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            // Undoing a deselect takes the strokes out of the layer and makes them the view's
            // selection again with the saved rectangle.
            switchStrokes(layer, selectedStrokes, null);
            main.makeSelection(selectionRect, selectedStrokes);

        }

        @Override
        public void redo() {
            // Redo puts them back into the layer before the view finishes the deselection.
            switchStrokes(layer, null, selectedStrokes);
            main.finalizeDeselection();

        }

        @Override
        public String getDetails() {
            return "Deselect, "+selectedStrokes.size()+" "+selectionRect;
        }
    }

    public class UndoSelect implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;
        private final Layer layer;

        public UndoSelect(Layer layer, RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            // Inverse of UndoDeselect: undoing a select returns the strokes to the layer and ends
            // the selection.
            switchStrokes(layer, null, selectedStrokes);
            main.finalizeDeselection();
        }

        @Override
        public void redo() {
            switchStrokes(layer, selectedStrokes, null);
            main.makeSelection(selectionRect, selectedStrokes);
        }

        @Override
        public String getDetails() {
            return "Select, "+selectionRect;
        }
    }

    public class UndoTransformSelection implements UndoAction {
        private final List<PathSketchObject> startSelectedStrokes;
        private final RectF startSelectionRect;
        /**
         * Set by postProcessing; the manager pushes this action only after that call, so redo
         * never runs while these are unset.
         */
        private List<PathSketchObject> finishSelectedStrokes;
        private RectF finishSelectionRect;

        UndoTransformSelection(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            startSelectionRect = new RectF(selectionRect);
            startSelectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        public void postProcessing(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            finishSelectionRect = new RectF(selectionRect);
            finishSelectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            // Undo and redo each replace the selection with the start or the finish snapshot.
            main.makeSelection(startSelectionRect, startSelectedStrokes);
        }

        @Override
        public void redo() {
            main.makeSelection(finishSelectionRect, finishSelectedStrokes);
        }

        @Override
        public String getDetails() {
            return "Move, ("+startSelectionRect+", "+finishSelectionRect+" "
                    + PathSketchObject.printOut(startSelectedStrokes)+")";
        }
    }

    public class UndoClearSelection implements UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;

        UndoClearSelection(RectF selectionRect, List<PathSketchObject> selectedStrokes) {
            this.selectionRect = new RectF(selectionRect);
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        @Override
        public void undo() {
            // Undo restores the recorded selection; redo clears it again.
            main.makeSelection(selectionRect, selectedStrokes);
        }

        @Override
        public void redo() {
            main.finalizeDeselection();
        }

        @Override
        public String getDetails() {
            return "Clear selection, no details";
        }
    }

    public class UndoTransformStrokes implements UndoAction {
        private final List<PathSketchObject> initialStrokes;
        private final List<PathSketchObject> finalStrokes;
        private final Layer layer;

        UndoTransformStrokes(Layer layer) {
            this.layer = layer;
            // Snapshot of the whole layer before the edit; postProcessing later trims it down to
            // the strokes that are gone.
            initialStrokes = PathSketchObject.copyStrokes(layer.getStrokes());
            finalStrokes = new ArrayList<>();
        }

        public void postProcessing(Layer layer) {
            // Compares the current layer with the snapshot: strokes still present are removed from
            // initialStrokes as unchanged, and new ones are copied into finalStrokes. Example:
            // layer [a,b,c], where b is erased and replaced by b1 and b2, becomes [a,c,b1,b2],
            // leaving initialStrokes [b] and finalStrokes [b1,b2].
            for (PathSketchObject o: layer.getStrokes()) {
                if (initialStrokes.contains(o)) {
                    initialStrokes.remove(o);
                } else {
                    finalStrokes.add(PathSketchObject.copy(o));
                }
            }
        }

        @Override
        public void undo() {
            // Undo takes the new strokes out and puts the removed ones back; redo does the
            // reverse.
            switchStrokes(layer, finalStrokes, initialStrokes);
        }

        @Override
        public void redo() {
            switchStrokes(layer, initialStrokes, finalStrokes);
        }

        @Override
        public String getDetails() {
            return "Erase, init " + StringUtils.join(initialStrokes, ", ")
                    + ", final " + StringUtils.join(finalStrokes, ", ");
        }
    }
}
