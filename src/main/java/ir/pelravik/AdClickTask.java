package ir.pelravik;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

final class AdClickTask implements Runnable {
    final ClickAdContext outer;

    AdClickTask(final ClickAdContext outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        try {
            this.outer.holder.fetcher.url = "https://api.adserver.example/v2/click.php";
            this.outer.holder.fetcher.params = this.outer.holder.paramsBuilder.buildAdParams(this.outer.holder.currentAd, this.outer.holder.packageReceiver);
            this.outer.holder.fetcher.useCache = false;
            final JSONArray ar = this.outer.holder.fetcher
                    .setConnectTimeout(this.outer.holder.timeoutMs)
                    .setReadTimeout(this.outer.holder.timeoutMs)
                    .getJsonArray();

            final Runnable r = new Runnable() {
                final AdClickTask task;
                final JSONArray result;

                {
                    this.task = AdClickTask.this;
                    this.result = ar;
                }

                @Override
                public final void run() {
                    try {
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (AdConfig.testMode) {
                            goToMarket.setData(Uri.parse("http://adserver.example"));

                        } else {
                            if (this.result.getString(0).equals("0")) {
                                this.task.outer.holder.callback.AdFailed();
                                return;
                            }
                            if (this.result.getString(0).equals("empty")) {
                                this.task.outer.holder.callback.AdClick();
                                return;
                            }
                            goToMarket.setData(Uri.parse(this.result.getString(0)));
                            if (this.result.getString(0).startsWith("bazaar://details?id=")) {
                                goToMarket.setPackage("com.farsitel.bazaar");
                            }
                        }
                        this.task.outer.holder.context.startActivity(goToMarket);
                        this.task.outer.holder.callback.AdClick();
                    } catch (Exception e) {
                        this.task.outer.holder.callback.AdFailed();
                    }
                }
            };
            // Open the target no earlier than one second after the click started
            long delayTime = 1000L - (System.currentTimeMillis() - this.outer.holder.clickStartTime);
            if (delayTime < 0L) {
                delayTime = 0L;
            }
            this.outer.holder.handler.postDelayed(r, delayTime);
        } catch (Exception e) {
            this.outer.holder.callback.AdFailed();
        }
    }
}
