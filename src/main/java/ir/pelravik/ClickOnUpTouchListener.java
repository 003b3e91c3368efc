package ir.pelravik;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns each finger-up into performClick. Returning true keeps the view's own touch handling from
 * clicking a second time.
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
        return true;
    }
}
