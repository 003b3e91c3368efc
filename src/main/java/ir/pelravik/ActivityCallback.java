package ir.pelravik;

import android.app.Activity;

/**
 * Keeps the activity it was made for; DeviceUtils.initActivityCallback stores one in AdConfig.
 */
final class ActivityCallback {
    /**
     * Set only by the constructor; a strong reference while stored.
     */
    final Activity activity;

    ActivityCallback(Activity activity) {
        this.activity = activity;
    }
}
