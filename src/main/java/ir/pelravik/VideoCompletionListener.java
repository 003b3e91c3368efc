/*
 * When playback finishes, marks the ad as watched in full: result OK, watched seconds set to the
 * whole duration, then the end view.
 */
package ir.pelravik;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoController controller;

	VideoCompletionListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		controller.result = Dgad.DGAD_RESULT_OK;
		controller.watchedSeconds = controller.durationSeconds;
		controller.showReplay();
	}
}
