package ir.pelravik;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

/**
 * Reports the click to the server, then opens the returned link on the handler's thread.
 */
final class ClickTrackingTask implements Runnable {

    final ClickTrackerStarter starter;

    ClickTrackingTask(ClickTrackerStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void run() {
        try {
            // With no selected item there is nothing to report, so the click counts as failed.
            if (starter.wall.selectedItem == null) {
                starter.wall.handler.post(starter.wall.reportFailed);
                return;
            }
            // The item type tells the server which wall layout was clicked, 6 native and 5 list.
            starter.wall.selectedItem.type = starter.wall.nativeMode ? 6 : 5;
            CachedHttpFetcher request = starter.wall.request;
            request.url = "https://api.adhub.example/v2/click.php";
            request.params = starter.wall.paramsBuilder.buildAdParams(starter.wall.selectedItem, starter.wall.packageReceiver);
            request.useCache = false;
            // This blocking request with ten second limits is why the task runs off the UI thread.
            final JSONArray result = request.setConnectTimeout(10000).setReadTimeout(10000).getJsonArray();
            // Starting the activity and calling the listener are posted back through the handler.
            starter.wall.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (!AppWall.testMode) {
                            // The first array element decides the outcome: "0" fails, "empty"
                            // counts a click without opening anything, anything else is a link to
                            // open.
                            if (result.getString(0).equals("0")) {
                                starter.wall.adListener.AdFailed();
                                return;
                            }
                            if (result.getString(0).equals("empty")) {
                                starter.wall.adListener.AdClick();
                                return;
                            }
                            browse.setData(Uri.parse(result.getString(0)));
                            if (result.getString(0).startsWith("bazaar://details?id=")) {
                                // Bazaar store links are sent to that app's package so another
                                // handler does not take them.
                                browse.setPackage("com.farsitel.bazaar");
                            }
                        } else {
                            browse.setData(Uri.parse("http://adhub.example"));
                        }
                        starter.wall.activity.startActivity(browse);
                        starter.wall.adListener.AdClick();
                    } catch (Exception e) {
                        // Any error, including a missing first element or no app to open the link,
                        // reports a failed ad.
                        starter.wall.adListener.AdFailed();
                    }
                }
            });
        } catch (Exception e) {
            starter.wall.handler.post(starter.wall.reportFailed);
        }
    }
}
