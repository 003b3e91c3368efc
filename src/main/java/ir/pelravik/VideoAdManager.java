package ir.pelravik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the video (or poll) ads, downloads the first one's file and end picture into the cache
 * and tells the listeners; Dgad.showVideo and VideoActivity read what it holds.
 */
final class VideoAdManager {
    Activity activity;
    CachedHttpFetcher request;
    ApiParamsBuilder paramsBuilder;
    SharedPreferences prefs;
    /**
     * Created without a looper argument, so it posts to the thread that builds this manager; the
     * listeners and pendingShow run there.
     */
    Handler handler = new Handler();
    ArrayList<MediaConfig> ads = new ArrayList<>();
    String videoPath = "";
    /**
     * "0" stands for no end picture; fetchAds and VideoController.showReplay compare against it.
     */
    String imagePath = "0";
    String mobile;
    boolean poll;
    boolean loaded;
    boolean inProgress;
    boolean reloading;
    boolean confirmExit;
    String exitMessage;
    boolean showPending;
    PendingVideoShow pendingShow;
    ProgressDialog progressDialog;
    OnAvailableVideoListener availableListener;
    OnVideoDownloadCompleteListener downloadCompleteListener;
    private int filesLeft;

    VideoAdManager(Activity activity, String cancelableMsg) {
        this(activity);
        exitMessage = cancelableMsg;
    }

    VideoAdManager(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        // With no token, paramsBuilder, request and prefs stay null and nothing is fetched;
        // checkReady never fetches either, since it tests paramsBuilder.
        if (DeviceUtils.getTokenFromMetaData(activity).equals("")) {
            Log.e("AdSdk", "Please put token key into manifest");
            return;
        }
        paramsBuilder = new ApiParamsBuilder(activity);
        request = new CachedHttpFetcher();
        prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
        new File(activity.getCacheDir().getAbsolutePath() + "/.v/").mkdirs();
        new File(activity.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        DeviceUtils.updateLocation(activity);
        fetchAds();
    }

    /**
     * True only for a downloaded, unexpired ad that was not shown yet; otherwise a new request
     * starts unless one is under way.
     */
    final boolean checkReady() {
        // expiresAt is in seconds, like the right-hand side. reloading is set once
        // VideoController.buildLayout has run, so an ad already put on screen is not reported
        // ready again.
        if (loaded && !reloading && ads.size() > 0 && ads.get(0).expiresAt > System.currentTimeMillis() / 1000L)
            return true;
        if (!inProgress && paramsBuilder != null) {
            loaded = false;
            reloading = false;
            fetchAds();
        }
        return false;
    }

    final boolean isValid() {
        return ads.size() > 0 && !videoPath.equals("") && new File(videoPath).exists();
    }

    final void setCancelable(boolean cancelable, String message) {
        confirmExit = cancelable;
        if (message != null)
            exitMessage = message;
    }

    private void fetchAds() {
        // Set before the thread starts, so a checkReady call in between does not start a second
        // fetch.
        inProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject root = receive("https://api.adservice.example/v2/video_receive.php");
                    // A "red" response is followed once; a further "red" in the redirected
                    // response is not followed.
                    if (root.has("red"))
                        root = receive(root.getString("red"));
                    poll = root.optInt("poll") == 1;
                    mobile = root.has("m") ? root.getString("m") : null;
                    ArrayList<MediaConfig> received = readAds(root.getJSONArray("a"), root.optInt("r") == 1);
                    if (!root.isNull("u"))
                        DeviceUtils.reportInstalledApps(request, activity, root.getString("u"), paramsBuilder);
                    else if (!root.isNull("i"))
                        DeviceUtils.filterAndReportApps(request, activity, root.getJSONArray("i"), paramsBuilder);
                    // ads is replaced only after the whole list is read, so an error while reading
                    // leaves the previous list in place.
                    ads = received;
                    if (ads.isEmpty()) {
                        finish(false);
                        return;
                    }
                    // Availability is reported as soon as one ad qualifies, before its files are
                    // downloaded.
                    if (availableListener != null)
                        handler.post(new Runnable() {
                            public void run() {
                                availableListener.onResponse(true);
                            }
                        });
                    MediaConfig ad = ads.get(0);
                    String cache = activity.getCacheDir().getAbsolutePath() + "/.v/";
                    // Cache names are the MD5 of the URL, so the same URL reuses the same file and
                    // the same prefs stamp. The end picture also goes into .v/.
                    videoPath = cache + DeviceUtils.md5Hex(ad.url);
                    imagePath = ad.imageUrl.equals("0") ? "0" : cache + DeviceUtils.md5Hex(ad.imageUrl);
                    // Must be set before any download starts, because a cached file calls fileDone
                    // straight away and would otherwise count against a stale total.
                    filesLeft = imagePath.equals("0") ? 1 : 2;
                    download(ad.url, videoPath);
                    if (!imagePath.equals("0"))
                        download(ad.imageUrl, imagePath);
                    for (String art : new String[]{"clbn", "mubn", "subn", "rlbn"})
                        DeviceUtils.loadImage(activity, prefs, handler, art, art);
                } catch (Exception e) {
                    // Any network, JSON or number-format error ends the load as a failure.
                    finish(false);
                }
            }
        }).start();
    }

    private JSONObject receive(String url) {
        // The fetcher is shared, so url and params are set again on every call.
        request.url = url;
        request.params = paramsBuilder.buildGeneralParams(AdConfig.testMode, 0, "-1", true);
        request.useCache = false;
        return request.setConnectTimeout(10000).setReadTimeout(10000).getJsonObject();
    }

    /**
     * Each entry: key[@value], url[@ttl], required packages, excluded packages (both "@"-joined,
     * or null), end picture or "0", link, target package, skip second, finish-image second, and for
     * a poll its intro text, text colour and questions ([question, [options]]).
     */
    private ArrayList<MediaConfig> readAds(JSONArray entries, boolean report) throws Exception {
        ArrayList<MediaConfig> result = new ArrayList<>();
        ArrayList<String> excluded = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < entries.length(); i++) {
            JSONArray entry = entries.getJSONArray(i);
            if (!entry.isNull(2)) {
                // Only "0" keeps the entry. A "-2@name" result adds name to the excluded list
                // once, and the entry is still skipped.
                String check = DeviceUtils.checkPackages(activity, entry.getString(2).split("@"), entry.getString(3).split("@"));
                if (check.startsWith("-2@") && !excluded.contains(check.substring(3)))
                    excluded.add(check.substring(3));
                if (!check.equals("0"))
                    continue;
            }
            MediaConfig ad = new MediaConfig();
            // index is the position in the server array and counts skipped entries.
            ad.index = i;
            String[] key = entry.getString(0).split("@");
            ad.key = key[0];
            ad.keyValue = key.length > 1 ? Integer.parseInt(key[1]) : 0;
            String[] url = entry.getString(1).split("@");
            ad.url = url[0];
            // The ttl is cut to 90%: with now 1000 and ttl 600, expiresAt is 1540. Without "@ttl"
            // the ttl defaults to 3600, giving now + 3240.
            ad.expiresAt = (int) (now + (url.length > 1 ? Integer.parseInt(url[1]) : 3600) * 0.9);
            ad.imageUrl = entry.getString(4);
            ad.link = entry.getString(5);
            ad.targetPackage = entry.getString(6);
            ad.skipTime = entry.getInt(7);
            ad.finishImageSecond = entry.getInt(8);
            // Poll fields are read only when the entry has at least 12 elements; otherwise
            // message, color and items stay unset.
            if (entry.length() > 11) {
                ad.message = entry.getString(9);
                ad.color = entry.getString(10);
                ad.items = new ArrayList<>();
                JSONArray questions = entry.getJSONArray(11);
                for (int q = 0; q < questions.length(); q++) {
                    MediaItem item = new MediaItem();
                    item.name = questions.getJSONArray(q).getString(0);
                    JSONArray options = questions.getJSONArray(q).getJSONArray(1);
                    item.values = new String[options.length()];
                    for (int o = 0; o < options.length(); o++)
                        item.values[o] = options.getString(o);
                    ad.items.add(item);
                }
            }
            result.add(ad);
        }
        // Excluded names are sent only when the response had "r" equal to 1.
        if (report && excluded.size() > 0)
            paramsBuilder.sendInstallReport(request, paramsBuilder, new JSONArray(excluded).toString());
        return result;
    }

    /**
     * Downloads url into path (a copy fetched within the last week is kept); the last file to
     * arrive finishes the load.
     */
    private void download(String url, String path) {
        File file = new File(path);
        final String name = file.getName();
        long cachedAt = prefs.getLong(name, 0);
        // A cached file is reused when it is non-empty and stamped within 604800 s (7 days); abs
        // also accepts a stamp ahead of the clock.
        if (file.length() > 0 && cachedAt != 0 && Math.abs(System.currentTimeMillis() / 1000L - cachedAt) <= 7 * 24 * 3600) {
            fileDone(true);
            return;
        }
        // Otherwise any old or partial file is removed before downloading again.
        file.delete();
        FileDownloader downloader = new FileDownloader();
        downloader.url = url;
        downloader.filePath = path;
        downloader.handler = handler;
        downloader.listener = new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String filePath, int percent) {
                // Only a completed download gets a stamp, keyed by the file name.
                prefs.edit().putLong(name, System.currentTimeMillis() / 1000L).apply();
                fileDone(true);
            }

            @Override
            public void onProgress(String filePath, int percent) {
            }

            @Override
            public void onError(String filePath) {
                // The partial file is removed, so a later check sees length 0 and downloads again.
                new File(filePath).delete();
                fileDone(false);
            }
        };
        downloader.start();
    }

    /**
     * synchronized because the download callbacks and the cached path both count down filesLeft.
     * Once finish has cleared inProgress, later callbacks are ignored, so the first failure
     * decides the outcome.
     */
    private synchronized void fileDone(boolean ok) {
        if (!inProgress)
            return;
        if (!ok)
            finish(false);
        else if (--filesLeft == 0)
            finish(true);
    }

    private void finish(final boolean ok) {
        // Both flags change before the post, so checkReady sees the outcome before the listeners
        // run.
        loaded = ok;
        inProgress = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCompleteListener != null)
                    downloadCompleteListener.onResponse(ok);
                if (!ok && availableListener != null)
                    availableListener.onResponse(false);
                // On success pendingShow runs and showPending is left for it to handle; on failure
                // the waiting dialog is dismissed.
                if (showPending && ok) {
                    pendingShow.run();
                } else if (showPending) {
                    showPending = false;
                    progressDialog.dismiss();
                }
            }
        });
    }
}
