/*
 * Assembles the form fields sent to the ad server. buildAdParams and buildGeneralParams each
 * return a new list of name-value pairs that describe the app, device and network, read through
 * DeviceUtils and the shared static AdConfig. sendInstallReport sends a shorter list from a
 * background thread through a CachedHttpFetcher. Both builders call DeviceUtils.getBazaarUid
 * before they read AdConfig.bazaarUid. sendInstallReport reads the context field of the builder
 * passed to it.
 */
package ir.pelravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class ApiParamsBuilder {
    Context context;
    private TelephonyManager telephonyManager;

    ApiParamsBuilder(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Every list built here ends with this same "version" field.
     */
    static BasicNameValuePair getVersionParam() {
        return new BasicNameValuePair("version", "4");
    }

    final List<NameValuePair> buildAdParams(final MediaConfig adModel, BroadcastReceiver receiver) {
        List<NameValuePair> params = new ArrayList<>();
        // This token is the SHA-1 hex of the MD5 hex of the package name, so it depends only on
        // the package name. buildGeneralParams takes its token from DeviceUtils instead.
        params.add(new BasicNameValuePair("token", DeviceUtils.sha1Hex(DeviceUtils.md5Hex(context.getPackageName()))));
        params.add(new BasicNameValuePair("package", context.getPackageName()));
        params.add(new BasicNameValuePair("operator", DeviceUtils.getOperatorName(telephonyManager)));
        params.add(new BasicNameValuePair("build", Build.BRAND));
        params.add(new BasicNameValuePair("sdk", Build.VERSION.SDK_INT + ""));
        // The value is "0" when DeviceUtils.isTablet returns true and "1" otherwise.
        params.add(new BasicNameValuePair("tablet", DeviceUtils.isTablet(context) ? "0" : "1"));
        params.add(new BasicNameValuePair("ad", adModel.adId));
        params.add(new BasicNameValuePair("key", adModel.title));
        params.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(context)));
        params.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(context)));
        params.add(new BasicNameValuePair("type", adModel.type + ""));

        // For ad types 3, 4 and 5, the receiver is registered only while the static
        // AdConfig.receiverRegistered flag is false. The flag is set only after registerReceiver
        // returns, so a failed attempt is retried on a later call. The unregister first removes
        // any earlier registration of the same receiver. The exception Android throws when the
        // receiver was never registered is swallowed.
        if ((adModel.type == 3 || adModel.type == 4 || adModel.type == 5) && !AdConfig.receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }

            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_INSTALL");
                // Package broadcasts carry a package: URI, so without this data scheme the filter
                // would match none of them.
                filter.addDataScheme("package");
                context.registerReceiver(receiver, filter);
                AdConfig.receiverRegistered = true;
            } catch (Exception e) {
            }
        }

        // This call's return value is ignored. It is made before AdConfig.bazaarUid is read, and
        // "login" is added only when that field equals "1".
        DeviceUtils.getBazaarUid(context);
        if (AdConfig.bazaarUid.equals("1"))
            params.add(new BasicNameValuePair("login", "1"));
        params.add(ApiParamsBuilder.getVersionParam());

        return params;
    }

    /**
     * The caller's inputs work as follows: adsDenied equal to "-1" leaves out "denied", and
     * testMode adds an empty "testMode" field. useMetaToken chooses whether the token comes from
     * the manifest meta-data or from the package.
     */
    final List<NameValuePair> buildGeneralParams(boolean testMode, int type, String adsDenied, boolean useMetaToken) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("os", "gm"));
        params.add(new BasicNameValuePair("token", useMetaToken ? DeviceUtils.getTokenFromMetaData(context) : DeviceUtils.getPackageToken(context)));
        params.add(new BasicNameValuePair("package", context.getPackageName()));
        params.add(new BasicNameValuePair("operator", DeviceUtils.getOperatorName(this.telephonyManager)));
        params.add(new BasicNameValuePair("build", Build.BRAND));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new BasicNameValuePair("tablet", DeviceUtils.isTablet(context) ? "0" : "1"));
        params.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(context)));
        params.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(context)));

        DeviceUtils.getBazaarUid(context);
        if (AdConfig.bazaarUid.equals("1"))
            params.add(new BasicNameValuePair("login", "1"));
        if (!adsDenied.equals("-1"))
            params.add(new BasicNameValuePair("denied", adsDenied));
        if (testMode)
            params.add(new BasicNameValuePair("testMode", ""));

        params.add(getVersionParam());
        params.add(new BasicNameValuePair("type", String.valueOf(type)));

        // "loc" is sent only when a location has been set, as its string form.
        if (AdConfig.location != null) {
            params.add(new BasicNameValuePair("loc", AdConfig.location + ""));
        }

        params.add(new BasicNameValuePair("connection", DeviceUtils.getNetworkType(context)));

        return params;
    }

    /**
     * The fetcher is set up and refresh is called on a new thread, so the caller returns at once.
     * The outcome is never reported, and any exception is dropped. The fetcher's fields are
     * written from that thread.
     */
    final void sendInstallReport(final CachedHttpFetcher fetcher, final ApiParamsBuilder builder, final String apps) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    fetcher.url = "https://api.adservice.example/v2/install_report.php";
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(builder.context)));
                    params.add(new BasicNameValuePair("package", builder.context.getPackageName()));
                    params.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(builder.context)));
                    params.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(builder.context)));
                    params.add(new BasicNameValuePair("apps", apps));
                    params.add(ApiParamsBuilder.getVersionParam());

                    fetcher.params = params;
                    fetcher.setCacheDir(context.getCacheDir().getAbsolutePath());
                    fetcher.cacheExtension = "";
                    // useCache is assigned after useDailyCache, so this false value is the one in
                    // force when refresh runs.
                    fetcher.useDailyCache();
                    fetcher.useCache = false;
                    // Connect and read timeouts are each 10 seconds, and refresh sends the
                    // request.
                    fetcher.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                } catch (final Exception e) {
                }
            }
        }).start();
    }
}
