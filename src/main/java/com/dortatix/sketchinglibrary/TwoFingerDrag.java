package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits touch gestures: a one-finger gesture goes to onOneFinger as a clean down/move/up, and once
 * a second finger is down the gesture goes to onTwoFingers until all fingers are up. The first
 * events are held back until the finger moves past the touch slop, lifts, or DECIDE_DELAY passes,
 * so a second finger landing right after the first does not leave a dot behind.
 */
public class TwoFingerDrag {
    public interface Listener {
        void onOneFinger(MotionEvent event);
        void onTwoFingers(MotionEvent event);
    }

    private static final int STATE_NONE = 0, STATE_PENDING = 1, STATE_ONE = 2, STATE_TWO = 3;
    private static final long DECIDE_DELAY = 100;

    private final Listener listener;
    private final float touchSlop;
    private final List<MotionEvent> pending = new ArrayList<>();
    private int state = STATE_NONE;

    public TwoFingerDrag(Context context, Listener listener) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            clearPending();
            state = STATE_PENDING;
        }
        if (state == STATE_NONE) {
            // the rest of a gesture whose start was not seen
            return false;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN && state != STATE_TWO) {
            if (state == STATE_ONE) {
                // close the one-finger gesture, then start the two-finger one
                sendCopy(event, MotionEvent.ACTION_UP, false);
                sendCopy(event, MotionEvent.ACTION_DOWN, true);
            } else {
                for (MotionEvent e : pending)
                    listener.onTwoFingers(e);
                clearPending();
            }
            state = STATE_TWO;
        }

        switch (state) {
            case STATE_PENDING:
                if (action == MotionEvent.ACTION_CANCEL) {
                    clearPending();
                    break;
                }
                pending.add(MotionEvent.obtain(event));
                MotionEvent first = pending.get(0);
                if (action == MotionEvent.ACTION_UP
                        || Math.hypot(event.getX() - first.getX(), event.getY() - first.getY()) > touchSlop
                        || event.getEventTime() - event.getDownTime() >= DECIDE_DELAY) {
                    state = STATE_ONE;
                    for (MotionEvent e : pending)
                        listener.onOneFinger(e);
                    clearPending();
                }
                break;
            case STATE_ONE:
                // the one-finger handlers know no cancel, so it ends the gesture as an up
                if (action == MotionEvent.ACTION_CANCEL)
                    sendCopy(event, MotionEvent.ACTION_UP, false);
                else
                    listener.onOneFinger(event);
                break;
            case STATE_TWO:
                listener.onTwoFingers(event);
                break;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            state = STATE_NONE;
        return true;
    }

    private void sendCopy(MotionEvent event, int action, boolean twoFingers) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        if (twoFingers)
            listener.onTwoFingers(copy);
        else
            listener.onOneFinger(copy);
        copy.recycle();
    }

    private void clearPending() {
        for (MotionEvent e : pending)
            e.recycle();
        pending.clear();
    }
}
