/*
 * Shows a panel of cut, paste, undo and redo image buttons inflated from a layout, and lets the
 * caller wire each one by an action constant. setCallbacks maps the constant to a button id,
 * attaches click and long-click actions, and, when an EnableRule is given, starts the button
 * disabled and hands the rule a listener that enables or disables it. changeDarkMode swaps the
 * icons of the paste, undo and redo buttons.
 */
package com.dortatix.sketchinglibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dortatix.sketchinglibrary.EditButtonCallbackListener;
import com.dortatix.sketchinglibrary.R;

@SuppressWarnings("unused")
public class EditPanel extends FrameLayout {
    public static final int ACTION_CUT = 0x01;
    public static final int ACTION_PASTE = 0x02;
    public static final int ACTION_UNDO = 0x03;
    public static final int ACTION_REDO = 0x04;

    public interface Action {
        void click();
    }

    public interface EnableRule {
        void setCallback(EditButtonCallbackListener listener);
    }

    public EditPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditPanel(Context context) {
        super(context);
        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.cur_paste_undo_redo_panel2, null));
    }

    /**
     * Returns this so calls chain, one per action. Calling it again for the same action replaces
     * that button's listeners; a call with no action, no long-click action and no rule hides the
     * button with GONE.
     */
    public EditPanel setCallbacks(int actionId, Action action, Action longClickAction, EnableRule rule){
        // NO_ID marks an unknown actionId, and no button is touched in that case.
        int viewId = NO_ID;
        switch (actionId){
            case ACTION_CUT: viewId = R.id.btn_cut; break;
            case ACTION_PASTE: viewId = R.id.btn_paste; break;
            case ACTION_UNDO: viewId = R.id.btn_undo; break;
            case ACTION_REDO: viewId = R.id.btn_redo; break;
        }

        if (viewId != NO_ID) {
            final ImageButton btn = findViewById(viewId);
            if (action != null) btn.setOnClickListener(view -> action.click());
            // Returning true consumes the long press, so the plain click action does not also
            // fire.
            if (longClickAction != null) btn.setOnLongClickListener(view -> {
                longClickAction.click();
                return true;
            });
            if (rule != null) {
                // The button stays disabled until the rule calls positive(); negative() disables
                // it again, so from here on its enabled state follows the rule.
                btn.setEnabled(false);
                rule.setCallback(new EditButtonCallbackListener() {
                    @Override
                    public void positive() {
                        btn.setEnabled(true);
                    }

                    @Override
                    public void negative() {
                        btn.setEnabled(false);
                    }
                });
            }
            if (action == null && longClickAction == null && rule == null) btn.setVisibility(GONE);
        }

        return this;
    }

    public void changeDarkMode(boolean darkMode){
        // Each row holds a button id, the icon for dark mode, then the icon otherwise; the cut
        // button is not listed, so its icon stays as inflated.
        int [][] btns_images = new int[][]{
                new int[]{R.id.btn_paste, R.drawable.ic_paste_light, R.drawable.ic_paste},
                new int[]{R.id.btn_undo, R.drawable.ic_undo_light, R.drawable.ic_undo},
                new int[]{R.id.btn_redo, R.drawable.ic_redo_light, R.drawable.ic_redo},
        };
        for (int[] row : btns_images) {
            ImageButton btn = findViewById(row[0]);
            btn.setImageResource(darkMode ? row[1] : row[2]);
        }
    }
}
