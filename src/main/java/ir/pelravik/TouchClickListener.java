/*
 * Turns a finger lift into a click on the touched view. Returning true consumes every touch event,
 * so the view's own touch handling never sees them.
 */
package ir.pelravik;

import android.view.MotionEvent;
import android.view.View;

final class TouchClickListener implements View.OnTouchListener {
	final VideoController controller;

	TouchClickListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				v.performClick();
				break;
			}
		}
		return true;
	}
}
