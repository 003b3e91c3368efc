package ir.pelravik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads audio ad entries from the ad server on a background thread. It keeps only entries whose
 * package rules pass, caches the first entry's file under cacheDir/.v/, and reports the outcome to
 * listeners on the main thread.
 */
final class AudioAdManager {
    Activity activity;
    MediaPlayer mediaPlayer;
    CachedHttpFetcher request;
    int duration = 0;
    int adIndex = 1;
    boolean reportEnabled;
    boolean loaded;
    boolean hideControls;
    String cachePath = "";
    boolean needsReload = false;
    boolean loading;
    OnAvailableAudioListener availableListener;
    OnAudioDownloadCompleteListener secondaryDownloadListener;
    OnAudioDownloadCompleteListener downloadCompleteListener;
    OnAudioResultListener resultListener;
    boolean showPending;
    PendingAudioShow pendingShow;
    SharedPreferences prefs;
    ArrayList<MediaConfig> ads = new ArrayList<>();
    RelativeLayout controlsLayout;
    CircleProgressView progressView;
    Handler handler = new Handler();
    /**
     * Redraws the ring with the remaining milliseconds every 50 ms. It stops rescheduling once
     * playback is not running. For example, duration 30000 at position 12000 shows 18000.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            progressView.setProgress(duration - mediaPlayer.getCurrentPosition());
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 50);
            }
        }
    };

    ApiParamsBuilder paramsBuilder;
    Runnable startCallback = new VideoStartCallback(this);
    Runnable completeCallback = new VideoCompleteCallback(this);

    /**
     * Sets the shared token before the manifest check. Without a manifest token nothing is
     * initialised, so activity, prefs and request stay null.
     */
    AudioAdManager(Activity activity, String key) {
        AdConfig.token = key;
        String tokenKey = DeviceUtils.getTokenFromMetaData(activity);
        if (tokenKey.equals("")) {
            Log.e("AdSdk", "Please put token key into manifest");
        } else {
            init(activity);
        }
    }

    /**
     * Same as the keyed constructor, but AdConfig.token is not touched.
     */
    AudioAdManager(Activity activity) {
        String tokenKey = DeviceUtils.getTokenFromMetaData(activity);
        if (tokenKey.equals("")) {
            Log.e("AdSdk", "Please put token key into manifest");
        } else {
            init(activity);
        }
    }

    /**
     * Determines if an audio ad is ready to play
     *
     * @return True if audio is ready, False if not
     */
    final boolean checkReady() {
        // Ready only when a load finished, no reload is flagged, and the head entry's expiresAt,
        // in epoch seconds, is still ahead. Only the head entry is checked because it is the one
        // whose file gets cached.
        if (loaded && ads.size() > 0 && ads.get(0).expiresAt > System.currentTimeMillis() / 1000L && !needsReload) {
            return true;
        }
        try {
            // An expired head entry or an empty list flags a reload.
            if (ads.size() > 0 && ads.get(0).expiresAt <= System.currentTimeMillis() / 1000L) {
                needsReload = true;
            } else if (ads.size() == 0) {
                needsReload = true;
            }
        } catch (Exception e) {
            // ignore
        }
        // The loading flag stops a second fetch from starting while one is running. The list is
        // cleared first so a stale entry cannot pass as ready. A call can start a fetch and still
        // return false.
        if (needsReload && !loading) {
            needsReload = false;
            ads.clear();
            fetchAds();
        }
        return false;
    }

    /**
     * Creates the .v and .img cache folders before any fetch writes into them, then starts the
     * first fetch at once.
     */
    private void init(Activity activity) {
        this.activity = activity;
        paramsBuilder = new ApiParamsBuilder(activity);
        new File(activity.getCacheDir().getAbsolutePath() + "/.v/").mkdirs();
        new File(activity.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        request = new CachedHttpFetcher();
        prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
        DeviceUtils.updateLocation(activity);
        fetchAds();
    }

    /**
     * loading stays true until notifySuccess or notifyFailure clears it. checkReady relies on this
     * to avoid parallel fetches.
     */
    private void fetchAds() {
        loading = true;
        hideControls = false;

        // Network and JSON work run off the main thread; every listener callback is posted back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.url = "https://api.adservice.example/v2/audio_receive.php";
                    request.params = paramsBuilder.buildGeneralParams(AdConfig.testMode, 0, "-1", true);
                    request.setCacheDir(activity.getCacheDir().getAbsolutePath());
                    request.cacheExtension = "";
                    request.useDailyCache();
                    // Turning useCache off after useDailyCache means the response is neither read
                    // from nor written to disk.
                    request.useCache = false;
                    JSONObject root = request.setConnectTimeout(10000).setReadTimeout(10000).getJsonObject();

                    // A "red" key triggers a second request to the URL it holds, with freshly
                    // built parameters. Only that second response is used from here on.
                    if (root.has("red")) {
                        request.url = root.getString("red");
                        request.params = paramsBuilder.buildGeneralParams(AdConfig.testMode, 0, "-1", true);
                        request.setCacheDir(activity.getCacheDir().getAbsolutePath());
                        request.cacheExtension = "";
                        request.useDailyCache();
                        request.useCache = false;
                        root = request.setConnectTimeout(10000).setReadTimeout(10000).getJsonObject();
                    }

                    // Re-derived on every response; cleanUp reads it to leave the overlay
                    // attached.
                    hideControls = root.has("dp");

                    // An "r" value other than 0 or 1 keeps reportEnabled from the previous fetch.
                    if (root.has("r")) {
                        int flag = root.getInt("r");
                        if (flag == 1) {
                            reportEnabled = true;
                        }
                        if (flag == 0) {
                            reportEnabled = false;
                        }
                    } else {
                        reportEnabled = false;
                    }

                    // A missing "a" array throws and ends in notifyFailure. Each item is an array
                    // read as key, url, required list, excluded list.
                    JSONArray items = root.getJSONArray("a");
                    ads.clear();
                    adIndex = 0;
                    for (int i = 0; i < items.length(); i++) {
                        JSONArray entry = items.getJSONArray(i);
                        MediaConfig ad = new MediaConfig();
                        ad.index = adIndex;
                        ad.key = entry.getString(0);
                        // A key of the form "name@number" keeps name and stores number in
                        // keyValue. A non-numeric suffix leaves keyValue unset, but key is already
                        // trimmed.
                        if (ad.key.contains("@")) {
                            try {
                                String[] parts = ad.key.split("@");
                                ad.key = parts[0];
                                ad.keyValue = Integer.parseInt(parts[1]);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        ad.url = entry.getString(1);
                        // A URL of the form "url@seconds" carries its lifetime; otherwise, or on a
                        // bad number, 3600 seconds is used.
                        int ttl = 3600;
                        if (ad.url.contains("@")) {
                            try {
                                String[] parts = ad.url.split("@");
                                ad.url = parts[0];
                                ttl = Integer.parseInt(parts[1]);
                            } catch (Exception e) {
                                ttl = 3600;
                            }
                        }
                        // Entries count as expired at 90% of their lifetime, so checkReady reloads
                        // early. For example, ttl 3600 gives now + 3240 seconds.
                        ad.expiresAt = (int) ((int) (System.currentTimeMillis() / 1000L) + ttl * 0.9);
                        // Package lists are read only when index 2 is non-null. Index 3 is then
                        // required, and its absence fails the whole fetch.
                        if (!entry.isNull(2)) {
                            ad.requiredPackages = entry.getString(2);
                            ad.excludedPackages = entry.getString(3);
                        }
                        // Status 0 means not yet eligible; entries still at 0 after the package
                        // check are dropped.
                        ad.status = 0;
                        adIndex++;
                        ads.add(ad);
                    }

                    if (!root.isNull("u")) {
                        String updateData = root.getString("u");
                        DeviceUtils.reportInstalledApps(request, activity, updateData, paramsBuilder);
                    } else if (!root.isNull("i")) {
                        JSONArray updateData = root.getJSONArray("i");
                        DeviceUtils.filterAndReportApps(request, activity, updateData, paramsBuilder);
                    }

                    ArrayList<String> reportIds = new ArrayList<>();
                    for (int i = 0; i < ads.size(); i++) {
                        if (ads.get(i).requiredPackages == null && ads.get(i).excludedPackages == null) {
                            ads.get(i).status = 1;
                        } else {
                            // A result of "0" makes the entry eligible. A result like "-2@id"
                            // keeps it ineligible and queues id for the install report.
                            String result = DeviceUtils.checkPackages(activity, ads.get(i).requiredPackages.split("@"), ads.get(i).excludedPackages.split("@"));
                            if (result.equals("0")) {
                                ads.get(i).status = 1;
                            } else if (result.startsWith("-2")) {
                                try {
                                    reportIds.add(result.split("@")[1]);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }

                    // Duplicate ids are removed through a HashSet, so report order is not kept.
                    HashSet<String> uniqueIds = new HashSet<>();
                    uniqueIds.addAll(reportIds);
                    reportIds.clear();
                    reportIds.addAll(uniqueIds);
                    if (reportEnabled && reportIds.size() > 0) {
                        JSONArray reportArray = new JSONArray(reportIds);
                        paramsBuilder.sendInstallReport(request, paramsBuilder, reportArray.toString());
                    }

                    // Ineligible entries are collected first and removed afterwards, because
                    // removing inside the for-each would throw ConcurrentModificationException.
                    ArrayList<MediaConfig> removeList = new ArrayList<>();
                    for (MediaConfig ad : ads) {
                        if (ad.status == 0) {
                            removeList.add(ad);
                        }
                    }
                    ads.removeAll(removeList);

                    if (ads.size() > 0) {
                        if (availableListener != null) {
                            // availableListener hears about eligible entries before the audio file
                            // is cached.
                            handler.post(new ResponseNotifier(AudioAdManager.this));
                        }
                        MediaConfig first = ads.get(0);
                        String fileUrl = first.url;
                        // The file name is the MD5 of the URL, so the same URL reuses its file
                        // across fetches.
                        String cacheName = DeviceUtils.md5Hex(fileUrl);
                        cachePath = activity.getCacheDir().getAbsolutePath() + "/.v/" + cacheName;
                        File cacheFile = new File(cachePath);
                        long cachedAt = prefs.getLong(cacheName, 0);
                        // A file older than seven days (604800 seconds), or with no recorded write
                        // time, is deleted. abs() also discards it when the clock has moved
                        // backwards.
                        if (Math.abs((System.currentTimeMillis() / 1000L) - cachedAt) > (7 * 24 * 60 * 60) || cachedAt == 0) {
                            cacheFile.delete();
                        }
                        // An existing non-empty file counts as loaded without downloading. A
                        // zero-length file is removed and fetched again.
                        if (cacheFile.exists() && cacheFile.length() != 0) {
                            notifySuccess();
                        } else {
                            cacheFile.delete();
                            FileDownloader downloader = new FileDownloader();
                            downloader.url = fileUrl;
                            downloader.filePath = cachePath;
                            downloader.handler = handler;
                            // The listener stores the download time under cacheName, which the age
                            // check above reads on later fetches.
                            CacheDownloadListener listener = new CacheDownloadListener(AudioAdManager.this, cacheName);
                            downloader.listener = listener;
                            downloader.start();
                        }
                        DeviceUtils.loadImage(activity, prefs, handler, "audioClose", "auclbn");
                    } else {
                        // No eligible entries counts as failure even when the request succeeded.
                        notifyFailure();
                    }
                } catch (Exception e) {
                    // Any exception lands here, including a null root from a failed request.
                    notifyFailure();
                }
            }
        }).start();
    }

    /**
     * Flags are set before callbacks are posted, so listeners on the main thread see loaded as
     * true. A queued show runs only while showPending is set.
     */
    final void notifySuccess() {
        needsReload = false;
        loaded = true;
        loading = false;
        if (showPending && pendingShow != null) {
            handler.post(pendingShow);
        }
        if (downloadCompleteListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCompleteListener.onResponse(loaded);
                }
            });
        }
        if (secondaryDownloadListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondaryDownloadListener.onResponse(loaded);
                }
            });
        }
    }

    /**
     * Unlike success, failure also notifies availableListener from here.
     */
    final void notifyFailure() {
        loaded = false;
        loading = false;
        if (downloadCompleteListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCompleteListener.onResponse(loaded);
                }
            });
        }
        if (availableListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    availableListener.onResponse(loaded);
                }
            });
        }
        if (secondaryDownloadListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondaryDownloadListener.onResponse(loaded);
                }
            });
        }
    }

    // Asks the user to turn the music volume up
    final void showLowVolumeWarning() {
        Toast.makeText(activity, "\u0644\u0637\u0641\u0627 \u0635\u062f\u0627\u06cc \u06af\u0648\u0634\u06cc \u0631\u0627 \u0628\u0644\u0646\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
    }

    // Detaches the overlay from its parent unless the "dp" flag was set
    static void cleanUp(AudioAdManager manager) {
        try {
            // The overlay stays attached when hideControls is set. A null layout or parent is
            // caught and ignored.
            if (manager.hideControls) {
                return;
            }
            ((ViewGroup) manager.controlsLayout.getParent()).removeView(manager.controlsLayout);
        } catch (Exception e) {
            // ignore
        }
    }
}
