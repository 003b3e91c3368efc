package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;

final class DeviceUtils {
    static void initActivityCallback(final Activity context) {
        if (AdConfig.activityCallback == null)
            AdConfig.activityCallback = new ActivityCallback(context);
    }

    static void initActivityLifecycle(final Activity context) {
        if (AdConfig.activityLifecycle == null)
            AdConfig.activityLifecycle = new ActivityLifecycle(context);
    }

    @SuppressLint("HardwareIds")
    static String getDeviceId(Context context) {
        try {
            if (AdConfig.deviceId != null)
                return AdConfig.deviceId;
            String androidId = getAndroidId(context);
            String androidUUID = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + androidId;
            String uuid;
            try {
                String serial = Build.class.getField("SERIAL").get(null).toString();
                uuid = new UUID(androidUUID.hashCode(), serial.hashCode()).toString();
            } catch (Exception e) {
                uuid = new UUID(androidUUID.hashCode(), "serial".hashCode()).toString();
            }
            AdConfig.deviceId = uuid;
            return uuid;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    static String getAndroidId(Context c) {
        try {
            if (AdConfig.androidId != null)
                return AdConfig.androidId;
            String androidId = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            AdConfig.androidId = androidId;
            return androidId;
        } catch (Exception e) {
            return "";
        }
    }

    static String getPackageToken(Context context) {
        try {
            AdConfig.packageToken = DeviceUtils.sha1Hex(DeviceUtils.md5Hex(context.getPackageName()));
            return AdConfig.packageToken;
        } catch (Exception e) {
            AdConfig.packageToken = "";
            return "";
        }
    }

    static String getTokenFromMetaData(Context context) {
        try {
            if (AdConfig.metaDataToken != null)
                return AdConfig.metaDataToken;
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                if (bundle.containsKey("DgadToken")) {
                    if (!bundle.getString("DgadToken").equals("")) {
                        AdConfig.metaDataToken = bundle.getString("DgadToken");
                        return AdConfig.metaDataToken;
                    }
                }
            }
            AdConfig.metaDataToken = "";
            return "";
        } catch (Exception e) {
            AdConfig.metaDataToken = "";
            return "";
        }
    }

    static String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String h = Integer.toHexString(digest[i] & 255);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return text;
        }
    }

    static String getOperatorName(TelephonyManager manager) {
        if (AdConfig.operatorName != null)
            return AdConfig.operatorName;
        String[] operatorNames = manager.getNetworkOperatorName().split(",");
        if (operatorNames.length == 1)
            return normalizeOperatorName(operatorNames[0]);
        else if (operatorNames.length == 2)
            return normalizeOperatorName(operatorNames[0]) + "," + normalizeOperatorName(operatorNames[1]);
        AdConfig.operatorName = manager.getNetworkOperatorName();
        return AdConfig.operatorName;
    }

    private static String normalizeOperatorName(String networkOperatorName) {
        if (networkOperatorName.equals("irancell"))
            return "irancell";
        if (networkOperatorName.equals("mci"))
            return "mci";
        if (networkOperatorName.equals("rightel"))
            return "rightel";
        if (networkOperatorName.equals("MTN Irancell"))
            return "irancell";
        if (networkOperatorName.equals("IR-TCI"))
            return "mci";
        if (networkOperatorName.equals("IR MCI"))
            return "mci";
        if (networkOperatorName.equals("MCI"))
            return "mci";
        if (networkOperatorName.equals("IRMCI"))
            return "mci";
        if (networkOperatorName.equals("TCI"))
            return "mci";
        if (networkOperatorName.equals("MCI Iran"))
            return "mci";
        if (networkOperatorName.equals("RighTel@"))
            return "rightel";
        if (networkOperatorName.equals("Righ Tel"))
            return "rightel";

        return networkOperatorName;
    }

    static String sha1Hex(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(token.getBytes("iso-8859-1"), 0, token.length());
            byte[] sha1hash = digest.digest();

            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < sha1hash.length; i++) {
                byte b = sha1hash[i];
                int halfbyte = (b >>> 4) & 15;
                int twoHalfs = 0;
                do {
                    hex.append((halfbyte < 0 || halfbyte > 9) ? (char) (('a' + halfbyte) - 10) : (char) ('0' + halfbyte));
                    halfbyte = b & 15;
                } while (twoHalfs++ <= 0);
            }
            return hex.toString();
        } catch (Exception e) {
            return token;
        }
    }

    static String getBazaarUid(Context context) {
        try {
            if (AdConfig.bazaarUid != null)
                return AdConfig.bazaarUid;
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.farsitel.bazaar/info/get_uid"), null, null, null, null);
            try {
                cursor.moveToFirst();
                String result = cursor.getInt(2) + "";
                AdConfig.bazaarUid = result;
                return result;
            } catch (Exception e) {
                AdConfig.bazaarUid = "0";
                return "0";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            AdConfig.bazaarUid = "0";
            return "0";
        }
    }

    static boolean isTablet(Context context) {
        try {
            boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
            return (xlarge || large);
        } catch (Exception e) {
            return false;
        }
    }

    static void checkVideo(Activity activity) {
        if (AdConfig.videoManager == null)
            Dgad.initVideo(activity);
    }

    static void checkAudio(Activity activity) {
        if (AdConfig.audioController == null)
            Dgad.initAudio(activity);
    }

    static int getScreenSize(Activity activity) {
        return Math.min(getScreenWidth(activity), getScreenHeight(activity));
    }

    static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    static void updateLocation(final Context context) {
        try {
            if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") && !hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                AdConfig.location = null;
                return;
            }
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            try {
                AdConfig.location = loc.getLatitude() + "|" + loc.getLongitude();
            }catch (Exception e){
                // no usable last known location: ask for a single network fix instead
                try {
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                        public void onLocationChanged(Location location) {
                            AdConfig.location = location.getLatitude() + "|" + location.getLongitude();
                        }

                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        public void onProviderEnabled(String provider) {
                        }

                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                }catch (Exception ex){}
            }
        } catch (Exception e) {
        }
    }

    static String getNetworkType(Context context) {
        try {
            if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                AdConfig.networkType = "";
                return "";
            }
            if (AdConfig.networkType != null)
                return AdConfig.networkType;
            ConnectivityManager manager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                    AdConfig.networkType = "WIFI";
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            AdConfig.networkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            AdConfig.networkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            AdConfig.networkType = "4G";
                            break;
                        default:
                            AdConfig.networkType = "";
                    }
                }
            } else AdConfig.networkType = null;
            return AdConfig.networkType;
        } catch (Exception e) {
            AdConfig.networkType = "";
            return "";
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    static void reportInstalledApps(final CachedHttpFetcher fetcher, final Context context, final String url, final ApiParamsBuilder builder) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    CachedHttpFetcher listFetcher = new CachedHttpFetcher();
                    listFetcher.url = url;
                    listFetcher.setCacheDir(context.getCacheDir().getAbsolutePath());
                    listFetcher.cacheExtension = "";
                    listFetcher.useDailyCache();
                    listFetcher.useCache = true;
                    JSONArray array = listFetcher.setConnectTimeout(10000).setReadTimeout(10000).getJsonArray();
                    filterAndReportApps(fetcher, context, array, builder);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    static void filterAndReportApps(final CachedHttpFetcher fetcher, final Context context, final JSONArray packages, final ApiParamsBuilder builder) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ArrayList<String> appsToReport = new ArrayList<>();
                    for (int i = 0; i < packages.length(); i++) {
                        String packageName = packages.getString(i);
                        if (checkPackages(context, new String[]{packageName}, new String[]{""}).equals("0"))
                            appsToReport.add(packageName);
                    }
                    HashSet<String> hs = new HashSet<>();
                    hs.addAll(appsToReport);
                    appsToReport.clear();
                    appsToReport.addAll(hs);
                    if (appsToReport.size() > 0) {
                        JSONArray installedPackages = new JSONArray(appsToReport);
                        builder.sendInstallReport(fetcher, builder, installedPackages.toString());
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    static String checkPackages(Context c, String[] includes, String[] excludes) {
        for (String pkg : includes) {
            if (!pkg.equals("")) {
                if (!isPackageInstalled(c, pkg)) {
                    return "-1";
                }
            }
        }
        for (String pkg : excludes) {
            if (!pkg.equals("")) {
                if (isPackageInstalled(c, pkg)) {
                    return "-2@" + pkg;
                }
            }
        }
        return "0";
    }

    static boolean isPackageInstalled(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void loadImage(final Context context, final SharedPreferences sharedPreferences, final Handler handler, String artName, final String fileName) {
        final String filePath = context.getCacheDir().getAbsolutePath() + "/.img/" + fileName;
        final String url = "http://cdn.adservice.example/" + artName + ".png";
        File file = new File(filePath);
        if (!isInsideFolder(new File(context.getCacheDir(), ".img"), file))
            return;

        long lastModified = sharedPreferences.getLong(fileName, 0);
        long ts = (System.currentTimeMillis() / 1000L) - lastModified;
        if (Math.abs(ts) > 15 * 24 * 3600 || lastModified == 0)
            file.delete();

        if (!file.exists() || file.length() == 0) {
            file.delete();

            FileDownloader downloader = new FileDownloader();
            downloader.url = url;
            downloader.filePath = filePath;
            downloader.handler = handler;
            downloader.listener = new FileDownloader.DownloadListener() {
                @Override
                public void onError(String path) {
                    new File(path).delete();
                }

                @Override
                public void onProgress(String path, int percent) {
                }

                @Override
                public void onComplete(String path, int percent) {
                    sharedPreferences.edit().putLong(fileName, System.currentTimeMillis() / 1000).apply();
                }
            };
            downloader.start();
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    static String getImagePath(Context context, String fileName) {
        return context.getCacheDir().getAbsolutePath() + "/.img/" + fileName;
    }
}
