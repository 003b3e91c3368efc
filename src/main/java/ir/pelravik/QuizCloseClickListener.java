/*
 * On a close tap, finishes the activity if showReplay has already set paused. During playback it
 * marks the result OK and jumps to the replay screen instead.
 */
package ir.pelravik;

import android.view.View;

final class QuizCloseClickListener implements View.OnClickListener {

    QuizCloseClickListener(final VideoQuizController controller) {
        this.controller = controller;
    }

    final VideoQuizController controller;

    @Override
    public final void onClick(final View v) {
        if (controller.paused) {
            controller.finishWithResult();
        } else {
            controller.resultCode = Dgad.DGAD_RESULT_OK;
            controller.showReplay();
        }
    }
}
