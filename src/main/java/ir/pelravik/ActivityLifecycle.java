package ir.pelravik;

import android.app.Activity;

/**
 * Keeps the activity it was made for; DeviceUtils.initActivityLifecycle stores one in AdConfig.
 */
final class ActivityLifecycle {
    /**
     * Set only by the constructor; a strong reference while stored.
     */
    final Activity activity;

    ActivityLifecycle(Activity activity) {
        this.activity = activity;
    }
}
