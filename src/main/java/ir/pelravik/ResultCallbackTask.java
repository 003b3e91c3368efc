/*
 * Sends the final result of the ad on a new background thread. For a poll it sends the '|'-joined
 * answers as type 5, and for a video it sends the furthest watched second as type 2. The flag
 * resultSent is set at the start of the worker, and showReplay and finishWithResult check it
 * before posting this task again.
 */
package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class ResultCallbackTask implements Runnable {
	final VideoController controller;

	ResultCallbackTask(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is set before the request, so a failed send still counts as sent.
					// It is written on this worker thread and read on the handler's thread.
					controller.resultSent = true;
					controller.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					ApiParamsBuilder paramsBuilder = controller.paramsBuilder;
					int watched = controller.watchedSeconds;
					String answers = controller.userAnswers;
					String key = controller.quiz.key;
					boolean isAnswered = controller.isPoll;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
					params.add(new BasicNameValuePair("key", key));
					params.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
					params.add(new BasicNameValuePair("type", isAnswered ? "5" : "2"));
					params.add(ApiParamsBuilder.getVersionParam());
					if (isAnswered) {
						params.add(new BasicNameValuePair("result", answers));
					} else {
						// The value is in whole seconds, for example 12 after 12.9 s of playback,
						// or the full duration after completion.
						params.add(new BasicNameValuePair("length", String.valueOf(watched)));
					}
					controller.config.request.params = params;
					controller.config.request.useCache = false;
					controller.config.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
				} catch (Exception ignored) {
				}
			}
		});
		worker.start();
	}
}
