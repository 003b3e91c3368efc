/*
 * Sends the start callback for the current ad on a new background thread, so the network call does
 * not block the handler thread that runs this task. It writes url, params and a disabled cache
 * flag into the shared request object of config, then calls refresh with 10-second connect and
 * read timeouts.
 */
package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class KeyCallbackTask implements Runnable {
	final VideoController controller;

	KeyCallbackTask(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					controller.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					String key = controller.quiz.key;
					boolean isAnswered = controller.isPoll;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("key", key));
					// Type is 4 for a poll and 1 otherwise. Unlike the other callbacks, no token
					// or package name is sent.
					params.add(new BasicNameValuePair("type", isAnswered ? "4" : "1"));
					params.add(ApiParamsBuilder.getVersionParam());
					controller.config.request.params = params;
					controller.config.request.useCache = false;
					// Any exception from building or sending the request is ignored, so a failed
					// callback never reaches the ad screen.
					controller.config.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
				} catch (Exception ignored) {
				}
			}
		});
		worker.start();
	}
}
