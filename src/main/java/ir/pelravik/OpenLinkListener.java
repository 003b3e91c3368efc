package ir.pelravik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * On tap, opens quiz.link in an external app, sends the open report and finishes.
 */
final class OpenLinkListener implements View.OnClickListener {
    final VideoQuizController controller;

    OpenLinkListener(final VideoQuizController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final View v) {
        Runnable openLink = new Runnable() {
            @Override
            public final void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(controller.quiz.link));
                    // Store deep links are pinned to the store app's package, and a non-empty
                    // targetPackage pins any other link. An empty targetPackage lets the system
                    // pick a handler.
                    if (controller.quiz.link.startsWith("bazaar://details?id=")) {
                        intent.setPackage("com.farsitel.bazaar");
                    } else if (!controller.quiz.targetPackage.equals("")) {
                        intent.setPackage(controller.quiz.targetPackage);
                    }
                    controller.activity.startActivity(intent);
                    controller.handler.post(controller.reportOpen);
                    controller.finishWithResult();
                } catch (final Exception ex) {
                    controller.finishWithResult();
                }
            }
        };
        controller.handler.post(openLink);
    }
}
