/*
 * Opens the ad's link in another app when clicked, then reports the open and closes the ad screen.
 * The work runs as a task posted to the controller's handler. The screen is closed whether or not
 * starting the activity throws.
 */
package ir.pelravik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class StoreOpenListener implements View.OnClickListener {
	final VideoController controller;

	StoreOpenListener(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View view) {
		Runnable openTask = new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(controller.quiz.link));
					// Links with this store's details scheme are pinned to that store's package.
					// Other links use quiz.targetPackage when it is non-empty, and otherwise the
					// system picks the handler.
					if (controller.quiz.link.startsWith("bazaar://details?id=")) {
						intent.setPackage("com.farsitel.bazaar");
					} else if (!controller.quiz.targetPackage.equals("")) {
						intent.setPackage(controller.quiz.targetPackage);
					}
					controller.activity.startActivity(intent);
					// Posted, so the open callback starts only after this task returns.
					controller.handler.post(controller.sendOpenTask);
					controller.finishWithResult();
				} catch (Exception ignored) {
					controller.finishWithResult();
				}
			}
		};
		controller.handler.post(openTask);
	}
}
