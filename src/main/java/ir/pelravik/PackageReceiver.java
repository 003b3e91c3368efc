package ir.pelravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

/**
 * Registered by ApiParamsBuilder.buildAdParams for install ads: reports each newly added package.
 */
final class PackageReceiver extends BroadcastReceiver {
    final ApiParamsBuilder paramsBuilder;

    PackageReceiver(ApiParamsBuilder paramsBuilder) {
        this.paramsBuilder = paramsBuilder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without data are ignored. The package name is the scheme-specific part, e.g.
        // "package:com.x" gives "com.x", sent as a one-element JSON array.
        if (intent.getData() != null)
            paramsBuilder.sendInstallReport(new CachedHttpFetcher(), paramsBuilder, new JSONArray().put(intent.getData().getSchemeSpecificPart()).toString());
    }
}
