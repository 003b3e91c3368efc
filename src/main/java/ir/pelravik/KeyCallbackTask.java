package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports the start on a worker thread with type 4 when the quiz was answered, else 1. Errors are
 * ignored.
 */
final class KeyCallbackTask implements Runnable {
	final VideoController outer;

	KeyCallbackTask(VideoController controller) {
		outer = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					outer.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					String key = outer.quiz.key;
					boolean isAnswered = outer.isPoll;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("key", key));
					params.add(new BasicNameValuePair("type", isAnswered ? "4" : "1"));
					params.add(ApiParamsBuilder.getVersionParam());
					outer.config.request.params = params;
					outer.config.request.useCache = false;
					outer.config.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
				} catch (Exception ignored) {
				}
			}
		});
		worker.start();
	}
}
