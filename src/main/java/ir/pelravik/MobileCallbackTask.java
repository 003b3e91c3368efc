package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the entered phone number as event type 8 on a background thread, keeping network work off
 * the main thread. Errors are ignored.
 */
final class MobileCallbackTask implements Runnable {
	final VideoController outer;

	MobileCallbackTask(VideoController controller) {
		outer = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					outer.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					ApiParamsBuilder api = outer.api;
					// Reads the EditText from the worker thread. feedbackInput is non-null only
					// after the finish dialog was built.
					String phone = outer.feedbackInput.getText().toString();
					String eventKey = outer.quiz.key;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(api.context)));
					params.add(new BasicNameValuePair("package", api.context.getPackageName()));
					params.add(new BasicNameValuePair("type", "8"));
					params.add(new BasicNameValuePair("mobile", phone));
					params.add(new BasicNameValuePair("key", eventKey));
					params.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(api.context)));
					params.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(api.context)));
					params.add(ApiParamsBuilder.getVersionParam());
					// config.request is shared with the other callback tasks, and each one
					// overwrites its url and params.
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
