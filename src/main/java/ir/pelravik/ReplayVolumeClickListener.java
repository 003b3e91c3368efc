/*
 * One button with two roles, chosen by controller.ended. After the ad ends, it replays the video
 * from the start and restarts both updater loops. Otherwise it toggles music volume between mute
 * and 70% of maxVolume, then refreshes the icon.
 */
package ir.pelravik;

import android.media.AudioManager;
import android.view.View;

final class ReplayVolumeClickListener implements View.OnClickListener {
	final VideoController controller;

	ReplayVolumeClickListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View view) {
		try {
			if (controller.ended) {
				controller.imageWebView.setVisibility(View.GONE);
				controller.videoView.setVisibility(View.VISIBLE);
				controller.countdown.setVisibility(View.VISIBLE);
				controller.updateVolumeIcon();
				controller.videoView.seekTo(0);
				controller.videoView.start();
				// Removing pending posts first means a replay never runs two copies of the same
				// updater loop.
				controller.handler.removeCallbacks(controller.progressUpdater);
				controller.handler.removeCallbacks(controller.countdownUpdater);
				controller.handler.post(controller.progressUpdater);
				controller.handler.post(controller.countdownUpdater);
				// Cleared after the restart, so the next click toggles volume instead of replaying
				// again.
				controller.ended = false;
				return;
			}

			controller.currentVolume = controller.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (controller.currentVolume == 0) {
				// For example, a maxVolume of 15 gives (int) 10.5 = 10.
				int newVolume = (int) (controller.maxVolume * 0.7);
				controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
			} else {
				controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
			controller.updateVolumeIcon();
		} catch (Exception ignored) {
		}
	}
}
