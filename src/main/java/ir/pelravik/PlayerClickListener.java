/*
 * Handles taps on the player. After showReplay has set paused, a tap restarts the video from 0
 * along with its two tick loops. During playback, a tap toggles the music stream between silence
 * and 70% of maxVolume.
 */
package ir.pelravik;

import android.media.AudioManager;
import android.view.View;

final class PlayerClickListener implements View.OnClickListener {
    PlayerClickListener(final VideoQuizController controller) {
        this.controller = controller;
    }

    final VideoQuizController controller;

    @Override
    public final void onClick(final View v) {
        try {
            if (controller.paused) {
                controller.webView.setVisibility(View.GONE);
                controller.videoView.setVisibility(View.VISIBLE);
                controller.progressBar.setVisibility(View.VISIBLE);
                controller.updateVolumeIcon();
                controller.videoView.seekTo(0);
                controller.videoView.start();

                // Each loop may still be queued from the earlier playback, so it is removed before
                // being posted again; otherwise two copies would tick at once.
                controller.handler.removeCallbacks(controller.countdownTick);
                controller.handler.removeCallbacks(controller.progressTick);
                controller.handler.post(controller.countdownTick);
                controller.handler.post(controller.progressTick);

                controller.paused = false;
            } else {
                controller.currentVolume = controller.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (controller.currentVolume == 0) {
                    // From silence the volume goes to 70% of maxVolume, truncated: a maxVolume of
                    // 15 gives (int) 10.5 = 10. Any volume above 0 drops to 0.
                    controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (controller.maxVolume * 0.7), 0);
                } else controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                controller.updateVolumeIcon();
            }
        } catch (final Exception ex) {
        }
    }
}
