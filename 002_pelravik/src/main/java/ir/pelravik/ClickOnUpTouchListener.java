package ir.pelravik;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns each finger-up into performClick. Returning false leaves the event to the view's own touch
 * handling as well.
 */
final class ClickOnUpTouchListener implements View.OnTouchListener {
    ClickOnUpTouchListener(final VideoQuizController controller) {
        this.controller = controller;
    }

    final VideoQuizController controller;

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                view.performClick();
                break;
        }
        return false;
    }
}
