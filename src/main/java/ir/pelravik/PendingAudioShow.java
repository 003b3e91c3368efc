package ir.pelravik;

import android.app.Activity;

/**
 * Dgad.showAudio's wish to play, kept while the ad downloads; run once the file is there.
 */
final class PendingAudioShow implements Runnable {
    final AudioAdManager controller;
    final Activity host;

    PendingAudioShow(AudioAdManager controller, Activity host) {
        this.controller = controller;
        this.host = host;
    }

    @Override
    public final void run() {
        // Does nothing once showPending is cleared, so a withdrawn request is never played late.
        if (controller.showPending)
            Dgad.showAudio(host);
    }
}
