package ir.pelravik;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the type "7" callback for the owner's first ad on its own thread. Any error, including an
 * empty ads list, is dropped.
 */
final class VideoCompleteCallback implements Runnable {
    final AudioAdManager owner;

    VideoCompleteCallback(AudioAdManager owner) {
        this.owner = owner;
    }

    public void run() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    owner.request.url = "https://api.adservice.example/v2/video_callback.php";
                    ApiParamsBuilder helper = owner.paramsBuilder;
                    MediaConfig ad = owner.ads.get(0);
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("token", AdConfig.token));
                    params.add(new BasicNameValuePair("key", ad.key));
                    params.add(new BasicNameValuePair("package", helper.context.getPackageName()));
                    params.add(new BasicNameValuePair("type", "7"));
                    params.add(ApiParamsBuilder.getVersionParam());
                    owner.request.params = params;
                    owner.request.useCache = false;
                    // refresh is called only to send the request; the response is not read.
                    owner.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                } catch (Exception e) {
                    // ignore
                }
            }
        }).start();
    }
}
