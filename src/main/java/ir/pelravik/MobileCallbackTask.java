/*
 * Reports the phone number typed into the end dialog, on a new background thread, as a type 8
 * callback. The request carries the token, the package name, the number, the ad key, two device
 * identifiers and the version parameter. It reads feedbackInput, which finishWithResult creates,
 * so it must only run after that dialog has been built.
 */
package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class MobileCallbackTask implements Runnable {
	final VideoController controller;

	MobileCallbackTask(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					controller.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					ApiParamsBuilder paramsBuilder = controller.paramsBuilder;
					// The text is read on the worker thread at send time, not when the task was
					// posted.
					String phone = controller.feedbackInput.getText().toString();
					String eventKey = controller.quiz.key;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
					params.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
					params.add(new BasicNameValuePair("type", "8"));
					params.add(new BasicNameValuePair("mobile", phone));
					params.add(new BasicNameValuePair("key", eventKey));
					params.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(paramsBuilder.context)));
					params.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(paramsBuilder.context)));
					params.add(ApiParamsBuilder.getVersionParam());
					controller.config.request.params = params;
					controller.config.request.useCache = false;
					// The request object is shared with the other callback tasks, and each one
					// rewrites url and params before refresh. Timeouts are 10 seconds, and errors
					// are ignored.
					controller.config.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
				} catch (Exception ignored) {
				}
			}
		});
		worker.start();
	}
}
