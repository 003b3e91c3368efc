/*
 * Reports that the user opened the ad's link, as a type 3 callback sent from a fresh background
 * thread so the posting thread never waits on the network. It fills the shared request of config
 * with url, token, key, package and version, and turns off the cache. It then calls refresh with
 * 10-second timeouts, and any exception is ignored.
 */
package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class OpenCallbackTask implements Runnable {
	final VideoController controller;

	OpenCallbackTask(VideoController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each callback task overwrites url and params on this one request object
					// before sending.
					controller.config.request.url = "https://api.videoads.example/v2/video_callback.php";
					ApiParamsBuilder paramsBuilder = controller.paramsBuilder;
					String key = controller.quiz.key;
					ArrayList<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
					params.add(new BasicNameValuePair("key", key));
					params.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
					params.add(new BasicNameValuePair("type", "3"));
					params.add(ApiParamsBuilder.getVersionParam());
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
