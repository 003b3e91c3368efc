/*
 * Sends an ad click to the server through the shared holder's fetcher, then posts a task to the
 * holder's handler that opens the returned link or reports the outcome. The fetch runs inside
 * run() itself. The link is opened from the posted task, no earlier than one second after
 * holder.clickStartTime. The task reports the result through the holder's callback as AdClick or
 * AdFailed.
 */
package ir.pelravik;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

final class AdClickTask implements Runnable {
    final ClickAdContext outer;

    AdClickTask(final ClickAdContext outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        try {
            this.outer.holder.fetcher.url = "https://api.adserver.example/v2/click.php";
            this.outer.holder.fetcher.params = this.outer.holder.paramsBuilder.buildAdParams(this.outer.holder.currentAd, this.outer.holder.packageReceiver);
            // Caching is switched off so the click always reaches the server. The flag stays false
            // on the shared fetcher for any later caller.
            this.outer.holder.fetcher.useCache = false;
            final JSONArray result = this.outer.holder.fetcher
                    .setConnectTimeout(this.outer.holder.timeoutMs)
                    .setReadTimeout(this.outer.holder.timeoutMs)
                    .getJsonArray();

            final Runnable openTarget = new Runnable() {
                @Override
                public final void run() {
                    try {
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (AdConfig.testMode) {
                            goToMarket.setData(Uri.parse("http://adserver.example"));

                        } else {
                            // The first array element decides the outcome: "0" reports failure,
                            // "empty" counts as a click without opening anything, and anything
                            // else is used as the link. If the fetch failed, result is null,
                            // getString throws, and the catch reports AdFailed.
                            if (result.getString(0).equals("0")) {
                                outer.holder.callback.AdFailed();
                                return;
                            }
                            if (result.getString(0).equals("empty")) {
                                outer.holder.callback.AdClick();
                                return;
                            }
                            goToMarket.setData(Uri.parse(result.getString(0)));
                            // Links with this details scheme are pinned to the package named here,
                            // so the view intent resolves only within that package.
                            if (result.getString(0).startsWith("bazaar://details?id=")) {
                                goToMarket.setPackage("com.farsitel.bazaar");
                            }
                        }
                        outer.holder.context.startActivity(goToMarket);
                        outer.holder.callback.AdClick();
                    } catch (Exception e) {
                        outer.holder.callback.AdFailed();
                    }
                }
            };
            // Open the target no earlier than one second after the click started
            long delayTime = 1000L - (System.currentTimeMillis() - this.outer.holder.clickStartTime);
            if (delayTime < 0L) {
                delayTime = 0L;
            }
            this.outer.holder.handler.postDelayed(openTarget, delayTime);
        } catch (Exception e) {
            this.outer.holder.callback.AdFailed();
        }
    }
}
