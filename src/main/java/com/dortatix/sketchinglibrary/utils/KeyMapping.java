package com.dortatix.sketchinglibrary.utils;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of keyboard shortcuts: action id, display name, key code, required modifiers (0 for any)
 * and the action to run.
 */
public class KeyMapping {
    public interface KeyAction {
        void action();
    }

    private static class Key {
        int actionId;
        String name;
        int keyCode;
        int metaState;
        KeyAction action;
    }

    private final List<Key> keys = new ArrayList<>();

    public void addKey(int actionId, String name, int keyCode, int metaState, KeyAction action) {
        Key key = new Key();
        key.actionId = actionId;
        key.name = name;
        key.keyCode = keyCode;
        key.metaState = metaState;
        key.action = action;
        keys.add(key);
    }

    // Runs the action mapped to the key on key down; true when one ran.
    public boolean processKeymapping(KeyEvent event) {
        // Only key down runs actions, so the release of a key never runs an action.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        // The first match in insertion order wins. Later entries with the same key and modifiers
        // never run.
        for (Key key : keys) {
            if (key.keyCode == event.getKeyCode()
                    && (key.metaState == 0 || event.hasModifiers(key.metaState))) {
                key.action.action();
                return true;
            }
        }
        return false;
    }
}
