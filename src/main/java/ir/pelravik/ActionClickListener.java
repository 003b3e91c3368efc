/*
 * Close-button action in two steps: while the video plays it records a successful result and shows
 * the end view, and once playback has ended it closes the screen.
 */
package ir.pelravik;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	final VideoController controller;

	ActionClickListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View view) {
		if (controller.ended) {
			controller.finishWithResult();
		} else {
			controller.result = Dgad.DGAD_RESULT_OK;
			controller.showReplay();
		}
	}
}
