package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Splits touch gestures: a one-finger gesture goes to onOneFinger as a clean down/move/up. Once a
 * second finger is down, the one-finger gesture is cancelled and the gesture goes to onTwoFingers
 * until all fingers are up.
 */
public class TwoFingerDrag {
    public interface Listener {
        void onOneFinger(MotionEvent event);
        void onTwoFingers(MotionEvent event);
    }

    private final Listener listener;
    private boolean twoFingers;

    public TwoFingerDrag(Context context, Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Every gesture starts with ACTION_DOWN, so the two-finger state left from the last
            // gesture is reset here.
            twoFingers = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && !twoFingers) {
            // cancel the one-finger gesture, then start the two-finger one
            sendCopy(event, MotionEvent.ACTION_CANCEL, false);
            // After the synthetic down, the pointer-down event itself also reaches onTwoFingers
            // below.
            sendCopy(event, MotionEvent.ACTION_DOWN, true);
            twoFingers = true;
        }
        if (twoFingers)
            listener.onTwoFingers(event);
        else
            listener.onOneFinger(event);
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * The copy is recycled as soon as the listener returns, so listeners must not keep it.
     */
    private void sendCopy(MotionEvent event, int action, boolean twoFingers) {
        // the two-finger gesture starts with a one-pointer down, as a plain gesture does
        MotionEvent copy = twoFingers ? MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action,
                event.getX(), event.getY(), event.getMetaState()) : MotionEvent.obtain(event);
        // Replaces the pointer-down action, which carries a pointer index, with the plain action
        // asked for.
        copy.setAction(action);
        if (twoFingers)
            listener.onTwoFingers(copy);
        else
            listener.onOneFinger(copy);
        copy.recycle();
    }
}
