/*
 * Loads the file at path into the controller's video view and installs the error, completion and
 * prepared listeners that drive the rest of playback. When the video is prepared, this code starts
 * it, sizes the progress ring, decides whether the hint can appear, and starts the countdown,
 * progress and start-report runnables. On completion it records the result and hands over to
 * showReplay. An error seen before completion turns that result into a failure with zero watched
 * seconds.
 */
package ir.pelravik;

import android.media.MediaPlayer;
import android.view.View;

final class PrepareVideoTask implements Runnable {

    PrepareVideoTask(final VideoQuizController controller, final String path) {
        this.controller = controller;
        this.path = path;
    }

    final VideoQuizController controller;
    final String path;

    @Override
    public final void run() {
        // Cleared before the new path is set, so an error from an earlier load cannot mark this
        // one as failed.
        controller.playbackError = false;
        controller.videoView.setVideoPath(path);
        controller.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                controller.playbackError = true;
                // The flag is only read later in onCompletion. Returning false does not consume
                // the error.
                return false;
            }
        });
        controller.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                if (controller.playbackError) {
                    controller.resultCode = Dgad.DGAD_RESULT_FAILED;
                    controller.watchedSeconds = 0;
                } else {
                    controller.resultCode = Dgad.DGAD_RESULT_OK;
                    controller.watchedSeconds = controller.durationSeconds;
                }
                controller.showReplay();
            }
        });
        controller.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
                try {
                    controller.videoView.start();
                    controller.session.reloading = true;
                    controller.durationMs = controller.videoView.getDuration();
                    // Integer division truncates: a 12,800 ms video gives durationSeconds 12.
                    // countdownTick counts down from this value, and a clean completion reports it
                    // as watched.
                    controller.durationSeconds = controller.durationMs / 1000;
                    controller.progressBar.setMax(controller.durationMs);
                    controller.progressBar.setVisibility(View.VISIBLE);
                    // The hint is armed only for a second strictly between 0 and the whole-second
                    // length. With 12 seconds, values 1 through 11 qualify and 0 or 12 never show
                    // it.
                    controller.showHint = (controller.quiz.finishImageSecond > 0 && controller.quiz.finishImageSecond < controller.durationSeconds);
                    controller.handler.post(controller.countdownTick);
                    controller.handler.post(controller.progressTick);
                    controller.handler.post(controller.reportStart);
                } catch (final Exception ex) {
                    controller.resultCode = Dgad.DGAD_RESULT_FAILED;
                    controller.finishWithResult();
                }
            }
        });
    }
}
