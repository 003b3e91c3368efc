package ir.pelravik;

import android.app.Activity;

/**
 * Dgad.showVideo's wish to play, kept while the ad downloads; run once the files are there.
 */
final class PendingVideoShow implements Runnable {
    final VideoAdManager manager;
    final Activity host;

    PendingVideoShow(VideoAdManager manager, Activity host) {
        this.manager = manager;
        this.host = host;
    }

    @Override
    public final void run() {
        // There is no pending check here, and progressDialog must already exist.
        manager.progressDialog.dismiss();
        Dgad.showVideo(host);
    }
}
