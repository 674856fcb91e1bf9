/*
 * Keeps a bounded, linear undo/redo history of sketch edits on PDF pages for a
 * VectorDrawableView2. Some edits are recorded in one call. Others take two steps: a create method
 * snapshots strokes before the edit, and the matching post-processing method finishes the action
 * and records it through addAction. Each UndoAction applies itself only after an ActionResult
 * confirms that its pages are loaded and its rectangle is visible. Otherwise undo or redo leaves
 * the position unchanged and passes the failed result to a callback. After each change to the
 * history, the view's undo and redo callbacks are switched positive or negative.
 */
package com.dortatix.sketchonpdfs.core;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UndoManager {

    /**
     * Receives only failed results. getRequiredPage and getActionRect on the result give the page
     * and rectangle the action was waiting for.
     */
    public interface ActionResultCallback {
        void post(ActionResult result);
    }

    /**
     * get returns null for a page that is not loaded, and ActionResult treats that as a failure.
     * isVisible is checked against the action's rectangle on the given page.
     */
    public interface GetPage {
        PDFPage get(int index);

        boolean isVisible(RectF rect, int page);
    }

    private final VectorDrawableView2 main;
    /**
     * Index of the last applied action, where -1 means every recorded action has been undone.
     * Actions above it form the redo tail. Example: with 3 actions and position 1, one redo
     * applies index 2.
     */
    private int undoPostition;
    /**
     * Maximum number of stored actions, 100 by default. When it is exceeded, the oldest actions
     * are dropped first.
     */
    private int undoLimit;
    private final ArrayList<UndoAction> actions;
    /**
     * True while undo or redo runs, so any addAction call made during that time is ignored rather
     * than recorded as a new edit.
     */
    private boolean actionInProgress;
    /**
     * These three fields hold the pending halves of two-step actions. The create methods set them,
     * and the matching post-processing call records the action and clears the field.
     */
    private UndoErase undoEraser;
    private UndoSelect undoSelect;
    private UndoMoveSelection undoMoveSelection;

    /**
     * Outcome of an action's readiness check. success is final, so each constructor fixes it once.
     * requiredPages stays null when nothing needs loading or showing.
     */
    public static class ActionResult {
        private final boolean success;
        private PDFPage page;
        private RectF actionRect;
        private List<Integer> requiredPages;

        /**
         * Unconditional success, with no page, rectangle or required pages.
         */
        ActionResult() {
            this.success = true;
        }

        /**
         * Single-page check that fails when the page is not loaded or the rectangle is not visible
         * on it; pageIndex is then the only required page. Because of the short-circuit, isVisible
         * is not called for an unloaded page. On success, page holds the loaded page for the
         * action to use.
         */
        ActionResult(final GetPage get, final int pageIndex, final RectF actionRect) {
            this.page = get.get(pageIndex);
            this.actionRect = actionRect;
            if (this.page == null || !get.isVisible(actionRect, pageIndex)) {
                this.success = false;
                this.requiredPages = new ArrayList<>();
                this.requiredPages.add(pageIndex);
                return;
            }
            this.success = true;
        }

        /**
         * Multi-page check for actions whose strokes can sit on several pages. This form never
         * sets page, so its callers reach pages through GetPage. Success needs every page listed
         * by checkPages to be loaded and the rectangle to be visible on pageIndex.
         */
        ActionResult(final GetPage get, final int pageIndex, final RectF actionRect, List<PathSketchObject>... strokeLists) {
            this.requiredPages = checkPages(get, pageIndex, strokeLists);
            this.actionRect = actionRect;
            this.success = this.requiredPages == null && get.isVisible(actionRect, pageIndex);
            // When all pages are loaded but the rectangle is not visible, pageIndex is the page to
            // show.
            if (!this.success && this.requiredPages == null) {
                this.requiredPages = new ArrayList<>(Collections.singletonList(pageIndex));
            }
        }

        /**
         * Returns -1 when nothing is required and the single page when there is one. Otherwise it
         * returns the second smallest after sorting. Example: required pages 5, 3, 7 sort to 3, 5,
         * 7, and the result is 5. The sort reorders the stored list in place.
         */
        public int getRequiredPage() {
            if (this.requiredPages == null || this.requiredPages.size() == 0) {
                return -1;
            }
            if (this.requiredPages.size() == 1) {
                return this.requiredPages.get(0);
            }
            Collections.sort(this.requiredPages, Integer::compareTo);
            return this.requiredPages.get(1);
        }

        public RectF getActionRect() {
            return this.actionRect;
        }

        public boolean isSuccessful() {
            return this.success;
        }

        /**
         * Builds a duplicate-free list that starts with pageIndex, followed by each stroke's
         * tmpPage in first-seen order. It returns that list if any listed page is unloaded, and
         * null if all are loaded. Example: pageIndex 2 with strokes on pages 2, 4, 4 gives the
         * list 2, 4.
         */
        private static List<Integer> checkPages(final GetPage get, final int pageIndex, List<PathSketchObject>... strokeLists) {
            final List<Integer> requiredPages = new ArrayList<>();
            requiredPages.add(pageIndex);
            for (final List<PathSketchObject> dataList : strokeLists) {
                for (final PathSketchObject item : dataList) {
                    if (requiredPages.contains(item.tmpPage)) {
                        continue;
                    }
                    requiredPages.add(item.tmpPage);
                }
            }
            for (final Integer i : requiredPages) {
                if (get.get(i) == null) {
                    return requiredPages;
                }
            }
            return null;
        }
    }

    /**
     * Starts empty with position 0. Since canUndo needs a non-empty list and canRedo is false for
     * it, nothing can be undone or redone until the first addAction sets the position.
     */
    UndoManager(final VectorDrawableView2 main) {
        this.main = main;
        this.actions = new ArrayList<>();
        this.undoPostition = 0;
        this.undoLimit = 100;
        this.actionInProgress = false;
    }

    /**
     * Records an action as the newest applied step. Example: with 4 actions and position 1,
     * indices 2 and 3 are dropped before the new action is added, so that redo history is lost.
     */
    public void addAction(final int pageIndex, final UndoAction action) {
        if (this.actionInProgress) {
            return;
        }
        // Drops the redo tail. When the position is -1, this removes every action, and the size
        // check stops the loop on an empty list.
        while (this.actions.size() > 0 && this.undoPostition < this.actions.size() - 1) {
            this.actions.remove(this.actions.size() - 1);
        }
        // The action's pageIndex is assigned here, not in its constructor, so undo and redo of an
        // action depend on it having passed through this method.
        action.pageIndex = pageIndex;
        this.actions.add(action);
        // Trims from the front. Example: with a limit of 0, the new action is removed too and the
        // position becomes -1.
        while (this.actions.size() > this.undoLimit) {
            this.actions.remove(0);
        }
        this.undoPostition = this.actions.size() - 1;
        // A newly added action is always undoable and leaves nothing to redo.
        if (this.main.undoCallback != null) {
            this.main.undoCallback.positive();
        }
        if (this.main.redoCallback != null) {
            this.main.redoCallback.negative();
        }
    }

    /**
     * Undoes the action at the current position and, on success, moves the position down one and
     * invalidates the view. It then refreshes the callbacks; when nothing can be undone, it only
     * does that refresh.
     */
    public void undo(final GetPage getPage, final VectorDrawableView2.SimpleCallback invalidate, final ActionResultCallback onFailure) {
        this.actionInProgress = true;
        if (this.canUndo()) {
            final ActionResult result = this.actions.get(this.undoPostition).undo(getPage);
            // On failure the position stays put so the same action can be retried once the
            // required page is loaded or visible. The flag is cleared once the callback has run,
            // so later edits are recorded again.
            if (!result.isSuccessful()) {
                onFailure.post(result);
                this.actionInProgress = false;
                return;
            }
            --this.undoPostition;
            invalidate.action();
        }
        // Undo can only switch undo off and redo on, because it never makes a new action available
        // to undo.
        if (!this.canUndo() && this.main.undoCallback != null) {
            this.main.undoCallback.negative();
        }
        if (this.canRedo() && this.main.redoCallback != null) {
            this.main.redoCallback.positive();
        }
        this.actionInProgress = false;
    }

    /**
     * Mirrors undo by applying the action just above the position. Example: with 3 actions and
     * position 0, a successful redo applies index 1 and leaves position 1, so canRedo stays true.
     */
    public void redo(final GetPage getPage, final VectorDrawableView2.SimpleCallback invalidate, final ActionResultCallback onFailure) {
        this.actionInProgress = true;
        if (this.canRedo()) {
            final ActionResult result = this.actions.get(this.undoPostition + 1).redo(getPage);
            // This has the same early return as undo: the position is unchanged and
            // actionInProgress is cleared.
            if (!result.isSuccessful()) {
                onFailure.post(result);
                this.actionInProgress = false;
                return;
            }
            ++this.undoPostition;
            invalidate.action();
        }
        if (!this.canRedo() && this.main.redoCallback != null) {
            this.main.redoCallback.negative();
        }
        if (this.canUndo() && this.main.undoCallback != null) {
            this.main.undoCallback.positive();
        }
        this.actionInProgress = false;
    }

    /**
     * A position of -1 means everything has been undone.
     */
    public boolean canUndo() {
        return this.actions.size() > 0 && this.undoPostition >= 0;
    }

    /**
     * True while the position is below the last index. After clear empties the list, it is false
     * for any position of -1 or more.
     */
    public boolean canRedo() {
        return this.undoPostition + 1 <= this.actions.size() - 1;
    }

    /**
     * Takes effect at the next addAction; the stored history is not trimmed here.
     */
    public void setLimit(final int undoLimit) {
        this.undoLimit = undoLimit;
    }

    public void clear() {
        // Clearing also resets the flag. The position is not reset here; addAction sets it again
        // on the next add.
        this.actionInProgress = false;
        this.actions.clear();
        if (this.main.undoCallback != null) {
            this.main.undoCallback.negative();
        }
        if (this.main.redoCallback != null) {
            this.main.redoCallback.negative();
        }
    }

    /**
     * One-step recording. When the action is built, the rectangle is copied into a new RectF and
     * the strokes go through PathSketchObject.copyStrokes with the page index.
     */
    public void addUndoClearSelection(final int pageIndex, final RectF selectionRect, final List<PathSketchObject> selectedStrokes) {
        this.addAction(pageIndex, new UndoClearSelection(pageIndex, selectedStrokes, selectionRect));
    }

    public void addUndoStroke(final int pageIndex, final PathSketchObject stroke) {
        this.addAction(pageIndex, new UndoStroke(stroke));
    }

    /**
     * First half of an erase, which snapshots the strokes before erasing. With an empty list, no
     * UndoErase is created here.
     */
    void eraseCreate(final List<PathSketchObject> selectedStrokes) {
        if (selectedStrokes.size() > 0) {
            this.undoEraser = new UndoErase(selectedStrokes);
        }
    }

    /**
     * Second half of an erase. It diffs the snapshot against the strokes after erasing, records
     * the action, and clears the pending field so that a repeated call does nothing.
     */
    void erasePostProcessing(final int pageIndex, final List<PathSketchObject> strokes) {
        if (this.undoEraser != null) {
            this.undoEraser.postProcessing(strokes);
            this.addAction(pageIndex, this.undoEraser);
            this.undoEraser = null;
        }
    }

    /**
     * Unlike eraseCreate, this always creates a pending action, even for an empty list, and
     * replaces any earlier pending select.
     */
    void selectCreate(final List<PathSketchObject> selectedStrokes) {
        this.undoSelect = new UndoSelect(selectedStrokes);
    }

    /**
     * Completes and records the pending select; without a prior selectCreate, it does nothing.
     */
    void selectPostProcessing(final int pageIndex, final List<PathSketchObject> strokes, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
        if (this.undoSelect != null) {
            this.undoSelect.postProcessing(pageIndex, strokes, selectedStrokes, selectionRect);
            this.addAction(pageIndex, this.undoSelect);
            this.undoSelect = null;
        }
    }

    void deselectAdd(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
        this.addAction(pageIndex, new UndoDeselect(pageIndex, selectedStrokes, selectionRect));
    }

    /**
     * Snapshots the selection and its rectangle before a move; moveSelectionPostProcessing then
     * adds the end state and records the action.
     */
    void moveSelectionCreate(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
        this.undoMoveSelection = new UndoMoveSelection(pageIndex, selectedStrokes, selectionRect);
    }

    void moveSelectionPostProcessing(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
        if (this.undoMoveSelection != null) {
            this.undoMoveSelection.postProcessing(pageIndex, selectedStrokes, selectionRect);
            this.addAction(pageIndex, this.undoMoveSelection);
            this.undoMoveSelection = null;
        }
    }

    /**
     * Removes each toRemove stroke from the sketch layer of its own tmpPage, then adds each toAdd
     * stroke the same way, skipping null lists. Every tmpPage involved must be loaded, since the
     * page returned by get is dereferenced directly.
     */
    private static void switchStrokes(final GetPage getPage, final List<PathSketchObject> toRemove, final List<PathSketchObject> toAdd) {
        if (toRemove != null) {
            for (final PathSketchObject stroke : toRemove) {
                final Layer layer = getPage.get(stroke.tmpPage).getSketchLayer();
                if (layer != null) {
                    // Removal goes through VectorData.removeByStroke on the layer's object list,
                    // cast to a raw List.
                    VectorData.removeByStroke((List) layer.objects, stroke);
                }
            }
        }
        if (toAdd != null) {
            for (final PathSketchObject stroke : toAdd) {
                final Layer layer = getPage.get(stroke.tmpPage).getSketchLayer();
                if (layer != null) {
                    layer.addStroke(stroke);
                }
            }
        }
    }

    /**
     * pageIndex names the page whose loading and rectangle visibility decide each result;
     * addAction sets it.
     */
    private abstract static class UndoAction {
        protected int pageIndex;

        abstract ActionResult undo(final GetPage getPage);

        abstract ActionResult redo(final GetPage getPage);

        abstract String getDetails();
    }

    /**
     * Deselection action. Undo lifts the stored strokes out of the layer and makes them the
     * selection again. Redo puts them back into the layer and finalizes the deselection.
     */
    private class UndoDeselect extends UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;

        UndoDeselect(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes, pageIndex);
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            // The rectangle is passed as a copy, so callers reading getActionRect cannot change
            // the stored one.
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect));
            if (result.isSuccessful()) {
                switchStrokes(getPage, this.selectedStrokes, null);
                UndoManager.this.main.makeSelection(this.selectedStrokes, this.selectionRect, this.pageIndex);
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect));
            if (result.isSuccessful()) {
                switchStrokes(getPage, null, this.selectedStrokes);
                UndoManager.this.main.finalizeDeselection();
            }
            return result;
        }

        @Override
        public String getDetails() {
            return "Deselect, " + this.selectedStrokes.size() + " " + this.selectionRect;
        }
    }

    /**
     * Selection made from layer strokes, recorded in two steps. After postProcessing,
     * initialStrokes holds the snapshot strokes absent from the list passed to it. Undo puts those
     * back into their layers, and redo removes them again before rebuilding the selection.
     */
    private class UndoSelect extends UndoAction {
        private final List<PathSketchObject> initialStrokes;
        private List<PathSketchObject> selectedStrokes;
        private RectF selectionRect;

        UndoSelect(final List<PathSketchObject> selectedStrokes) {
            // Stays empty until postProcessing sets the real rectangle.
            this.selectionRect = new RectF();
            this.selectionRect.setEmpty();
            this.initialStrokes = PathSketchObject.copyStrokes(selectedStrokes);
        }

        /**
         * Example: a snapshot of A, B and C with strokes A and C passed here leaves initialStrokes
         * holding only B.
         */
        private void postProcessing(final int pageIndex, final List<PathSketchObject> strokes, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
            for (final PathSketchObject item : strokes) {
                if (this.initialStrokes.contains(item)) {
                    VectorData.removeByStroke(this.initialStrokes, item);
                }
            }
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes, pageIndex);
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            // The multi-page check covers the tmpPage of every stroke that switchStrokes will
            // touch, as well as pageIndex.
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect), this.initialStrokes);
            if (result.isSuccessful()) {
                switchStrokes(getPage, null, this.initialStrokes);
                UndoManager.this.main.finalizeDeselection();
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect), this.initialStrokes);
            if (result.isSuccessful()) {
                switchStrokes(getPage, this.initialStrokes, null);
                UndoManager.this.main.makeSelection(this.selectedStrokes, this.selectionRect, this.pageIndex);
            }
            return result;
        }

        @Override
        public String getDetails() {
            return "Select, " + this.initialStrokes.size();
        }
    }

    /**
     * Records a selection's strokes and rectangle before and after a move. Undo and redo only
     * rebuild the selection from the start or finish snapshot, and the layers are not touched. The
     * finish fields are null until postProcessing, which moveSelectionPostProcessing runs before
     * recording.
     */
    private class UndoMoveSelection extends UndoAction {
        private final List<PathSketchObject> startSelectedStrokes;
        private List<PathSketchObject> finishSelectedStrokes;
        private final RectF startSelectionRect;
        private RectF finishSelectionRect;

        UndoMoveSelection(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
            this.startSelectedStrokes = PathSketchObject.copyStrokes(selectedStrokes, pageIndex);
            this.startSelectionRect = new RectF(selectionRect);
        }

        private void postProcessing(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
            this.finishSelectedStrokes = PathSketchObject.copyStrokes(selectedStrokes, pageIndex);
            this.finishSelectionRect = new RectF(selectionRect);
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.startSelectionRect));
            if (result.isSuccessful()) {
                UndoManager.this.main.makeSelection(this.startSelectedStrokes, this.startSelectionRect, this.pageIndex);
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            final ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.finishSelectionRect));
            if (result.isSuccessful()) {
                UndoManager.this.main.makeSelection(this.finishSelectedStrokes, this.finishSelectionRect, this.pageIndex);
            }
            return result;
        }

        @Override
        public String getDetails() {
            return "Move selection, " + this.startSelectedStrokes.size() + " > " + this.finishSelectedStrokes.size() + " " + this.startSelectionRect + " -> " + this.finishSelectionRect;
        }
    }

    /**
     * Selection clearing. Undo rebuilds the selection from the stored copies, and redo finalizes
     * the deselection again; the layers are not changed.
     */
    private class UndoClearSelection extends UndoAction {
        private final List<PathSketchObject> selectedStrokes;
        private final RectF selectionRect;

        public UndoClearSelection(final int pageIndex, final List<PathSketchObject> selectedStrokes, final RectF selectionRect) {
            this.selectedStrokes = PathSketchObject.copyStrokes(selectedStrokes, pageIndex);
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect));
            if (result.isSuccessful()) {
                UndoManager.this.main.makeSelection(this.selectedStrokes, this.selectionRect, this.pageIndex);
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            ActionResult result = new ActionResult(getPage, this.pageIndex, new RectF(this.selectionRect));
            if (result.isSuccessful()) {
                UndoManager.this.main.finalizeDeselection();
            }
            return result;
        }

        @Override
        public String getDetails() {
            return "Clear selection, " + this.selectedStrokes.size() + " " + this.selectionRect;
        }
    }

    /**
     * Erase recorded as a swap between two stroke sets. After postProcessing, initialStrokes holds
     * snapshot strokes missing from the post-erase list, and finalStrokes holds copies of
     * post-erase strokes that were not in the snapshot. Strokes present in both are left out, so
     * undo and redo touch only changed strokes.
     */
    private class UndoErase extends UndoAction {
        private final List<PathSketchObject> finalStrokes;
        private final List<PathSketchObject> initialStrokes;

        UndoErase(final List<PathSketchObject> initialStrokes) {
            this.initialStrokes = PathSketchObject.copyStrokes(initialStrokes);
            this.finalStrokes = new ArrayList<>();
        }

        public void markDown(final PenStroke oldStroke, final PenStroke newStroke) {
        }

        /**
         * Example: a snapshot of A and B with a post-erase list of A, B1 and B2 gives
         * initialStrokes B and finalStrokes copies of B1 and B2. Redo removes B and adds B1 and
         * B2; undo does the reverse.
         */
        public void postProcessing(final List<PathSketchObject> strokes) {
            for (final PathSketchObject item : strokes) {
                if (this.initialStrokes.contains(item)) {
                    VectorData.removeByStroke(this.initialStrokes, item);
                } else {
                    this.finalStrokes.add(PathSketchObject.copy(item));
                }
            }
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            // The action rectangle is built from both sets, and the page check includes the pages
            // of strokes in either set.
            final ActionResult result = new ActionResult(getPage, this.pageIndex, PathSketchObject.getRectStrokes(this.initialStrokes, this.finalStrokes), this.initialStrokes, this.finalStrokes);
            if (result.isSuccessful()) {
                switchStrokes(getPage, this.finalStrokes, this.initialStrokes);
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            final ActionResult result = new ActionResult(getPage, this.pageIndex, PathSketchObject.getRectStrokes(this.initialStrokes, this.finalStrokes), this.initialStrokes, this.finalStrokes);
            if (result.isSuccessful()) {
                switchStrokes(getPage, this.initialStrokes, this.finalStrokes);
            }
            return result;
        }

        @Override
        public String getDetails() {
            // The detail strings of all actions are plain text for log output.
            return "Erase, init " + StringUtils.join(this.initialStrokes, ", ") + ", final " + StringUtils.join(this.finalStrokes, ", ");
        }
    }

    /**
     * Single drawn stroke. It works on the loaded page held by its ActionResult rather than
     * through switchStrokes.
     */
    private class UndoStroke extends UndoAction {
        private final PathSketchObject stroke;

        UndoStroke(final PathSketchObject stroke) {
            this.stroke = PathSketchObject.copy(stroke);
        }

        @Override
        public ActionResult undo(final GetPage getPage) {
            ActionResult result = new ActionResult(getPage, this.pageIndex, this.stroke.getRect());
            if (result.isSuccessful()) {
                final Layer layer = result.page.getSketchLayer();
                // If there is no layer or the stroke is missing, undo still reports success and
                // only logs, so the position still moves down.
                if (layer != null && layer.contains(this.stroke)) {
                    layer.removeStroke(this.stroke);
                    // sketchChanged is set only when the layer was actually modified.
                    result.page.sketchChanged = true;
                } else {
                    Log.e("MyApp3", "undo stroke - does not contain [" + this.getDetails() + "]  layer [" + ((layer == null) ? "null" : layer.toFullString()) + "]");
                }
            }
            return result;
        }

        @Override
        public ActionResult redo(final GetPage getPage) {
            ActionResult result = new ActionResult(getPage, this.pageIndex, this.stroke.getRect());
            if (result.isSuccessful()) {
                final Layer layer = result.page.getSketchLayer();
                // With no sketch layer, redo reports success without changing anything.
                if (layer != null) {
                    // main.fix_drag_selection runs before the stroke is added back to the layer.
                    UndoManager.this.main.fix_drag_selection();
                    layer.addStroke(this.stroke);
                    result.page.sketchChanged = true;
                }
            }
            return result;
        }

        @Override
        public String getDetails() {
            return "Stroke, " + this.stroke;
        }
    }

}
