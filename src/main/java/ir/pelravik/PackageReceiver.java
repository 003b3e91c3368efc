package ir.pelravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

/**
 * Registered by ApiParamsBuilder.buildAdParams for install ads: reports each newly added package.
 */
final class PackageReceiver extends BroadcastReceiver {
    final ApiParamsBuilder store;

    PackageReceiver(ApiParamsBuilder store) {
        this.store = store;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null)
            store.sendInstallReport(new CachedHttpFetcher(), store, new JSONArray().put(intent.getData().getSchemeSpecificPart()).toString());
    }
}
