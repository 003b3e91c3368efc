package ir.pelravik;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Starts playback once the video is prepared, and sets the timing state the updaters read:
 * duration in milliseconds and whole seconds, the ring's maximum, and whether a finish image is
 * still due. It then posts both updater loops and the start callback. Any exception ends the ad
 * with a failed result.
 */
final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoController controller;

	VideoPreparedListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		try {
			controller.videoView.start();
			controller.config.reloading = true;
			controller.durationMs = controller.videoView.getDuration();
			controller.durationSeconds = controller.durationMs / 1000;
			controller.countdown.setMax(controller.durationMs);
			controller.countdown.setVisibility(View.VISIBLE);
			// A 30 s video with finishImageSecond 5 gives true, while 0 or 30 gives false, so the
			// image is only scheduled strictly inside the video.
			controller.pendingEndImage = controller.quiz.finishImageSecond > 0 && controller.quiz.finishImageSecond < controller.durationSeconds;
			controller.handler.post(controller.progressUpdater);
			controller.handler.post(controller.countdownUpdater);
			controller.handler.post(controller.sendStartTask);
		} catch (Exception ex) {
			controller.result = Dgad.DGAD_RESULT_FAILED;
			controller.finishWithResult();
		}
	}
}
