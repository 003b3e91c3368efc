package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports the outcome on a worker thread. A quiz sends type 5 with the answer string; otherwise it
 * sends type 2 with the seconds watched.
 */
final class ResultCallbackTask implements Runnable {
	final VideoController outer;

	ResultCallbackTask(VideoController controller) {
		outer = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Set before sending, so a failed request still counts as sent and
					// VideoController does not post it again.
					outer.resultSent = true;
					outer.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					ApiParamsBuilder api = outer.api;
					int watched = outer.watchedSeconds;
					String answers = outer.userAnswers;
					String key = outer.quiz.key;
					boolean isAnswered = outer.isPoll;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(api.context)));
					params.add(new BasicNameValuePair("key", key));
					params.add(new BasicNameValuePair("package", api.context.getPackageName()));
					params.add(new BasicNameValuePair("type", isAnswered ? "5" : "2"));
					params.add(ApiParamsBuilder.getVersionParam());
					if (isAnswered) {
						params.add(new BasicNameValuePair("result", answers));
					} else {
						// Watching up to second 12 sends "12". A natural end sends the full
						// duration.
						params.add(new BasicNameValuePair("length", String.valueOf(watched)));
					}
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
