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
            this.outer.adView.fetcher.url = "https://api.adserver.example/v2/click.php";
            this.outer.adView.fetcher.params = this.outer.adView.adStore.buildAdParams(this.outer.adView.clickParams, this.outer.adView.clickType);
            this.outer.adView.fetcher.useCache = false;
            final JSONArray ar = this.outer.adView.fetcher
                    .setConnectTimeout(this.outer.adView.timeoutMs)
                    .setReadTimeout(this.outer.adView.timeoutMs)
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
                        final Intent goToMarket = new Intent("android.intent.action.VIEW");
                        goToMarket.addFlags(67108864);
                        goToMarket.addFlags(268435456);
                        if (AdConfig.testMode) {
                            goToMarket.setData(Uri.parse("http://adserver.example"));

                        } else {
                            if (this.result.getString(0).equals("0")) {
                                this.task.outer.adView.callback.AdFailed();
                                return;
                            }
                            if (this.result.getString(0).equals("empty")) {
                                this.task.outer.adView.callback.AdClick();
                                return;
                            }
                            goToMarket.setData(Uri.parse(this.result.getString(0)));
                            if (this.result.getString(0).startsWith("bazaar://details?id=")) {
                                goToMarket.setPackage("com.farsitel.bazaar");
                            }
                        }
                        this.task.outer.adView.context.startActivity(goToMarket);
                        this.task.outer.adView.callback.AdClick();
                    } catch (Exception e) {
                        this.task.outer.adView.callback.AdFailed();
                    }
                }
            };
            // Open the target no earlier than one second after the click started
            long delayTime = 1000L - (System.currentTimeMillis() - this.outer.adView.clickStartTime);
            if (delayTime < 0L) {
                delayTime = 0L;
            }
            this.outer.adView.handler.postDelayed(r, delayTime);
        } catch (Exception e) {
            this.outer.adView.callback.AdFailed();
        }
    }
}
