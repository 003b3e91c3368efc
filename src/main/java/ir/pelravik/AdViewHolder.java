package ir.pelravik;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One banner's state: its views (built by AdView on attach), the ad on show and the tasks that ask
 * for ads, take clicks and show failures.
 */
final class AdViewHolder {
    final AdView view;
    Context context;
    Handler handler;
    LinearLayout rootLayout;
    LinearLayout contentLayout;
    LinearLayout headerLayout;
    AdTextView titleView;
    AdTextView subtitleView;
    TextSwitcher textSwitcher;
    ProgressBar progressBar;
    WebView webView;
    ImageView imageView;
    CachedHttpFetcher fetcher;
    ApiParamsBuilder paramsBuilder;
    PackageReceiver packageReceiver;
    MediaConfig currentAd;
    DgadListener callback;
    /**
     * Used as both the connect and the read timeout of each banner request, in milliseconds.
     */
    int timeoutMs = 10000;
    long clickStartTime;
    /**
     * Failures in a row: failed raises it and show resets it to 0. AdVisibilityTask retries while
     * it is 2 or less.
     */
    int retryCount;
    /**
     * Becomes false only after more than three failures in a row. AdVisibilityTask then hides the
     * banner instead of showing the error.
     */
    boolean animated;
    /**
     * Starts empty so lines.length is valid before the first answer arrives.
     */
    String[] lines = new String[0];
    int lineIndex;
    Runnable closeTask;
    Runnable retryTask;
    Runnable visibilityTask;
    Runnable switchRunnable;
    ViewSwitcher.ViewFactory factory;

    AdViewHolder(AdView view) {
        this.view = view;
    }

    /**
     * Sets up the handler, the request tools and the tasks; AdView's constructors call it once.
     */
    final void initialize() {
        handler = new Handler();
        fetcher = new CachedHttpFetcher();
        paramsBuilder = new ApiParamsBuilder(context);
        packageReceiver = new PackageReceiver(paramsBuilder);
        // Makes the picture folder under the cache dir; mkdirs returns false and changes nothing
        // when the folder already exists.
        new File(context.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        final AdViewContext viewContext = new AdViewContext(this);
        final ClickAdContext clickContext = new ClickAdContext(this);
        visibilityTask = new AdVisibilityTask(viewContext);
        callback = new DgadListener() {
            public void AdReq() {
                if (AdView.listener != null)
                    AdView.listener.AdReq();
            }

            public void AdShow() {
                if (AdView.listener != null)
                    AdView.listener.AdShow();
            }

            public void AdFailed() {
                if (AdView.listener != null)
                    AdView.listener.AdFailed();
            }

            // a click that went through is reported, then the banner asks for its next ad
            public void AdClick() {
                handler.post(new AdCloseTask(viewContext));
            }
        };
        // closeTask asks with request(true), so the listener gets AdReq; retryTask asks with
        // request(false), so quick retries after a failure are not reported as new requests.
        closeTask = new Runnable() {
            public void run() {
                request(true);
            }
        };
        retryTask = new Runnable() {
            public void run() {
                request(false);
            }
        };
        switchRunnable = new Runnable() {
            public void run() {
                // Wraps around, for example index 2 of 3 lines goes back to 0. It is only posted
                // when there are at least two lines, so the modulo never divides by zero.
                lineIndex = (lineIndex + 1) % lines.length;
                textSwitcher.setText(lines[lineIndex]);
                handler.postDelayed(this, 3000);
            }
        };
        factory = new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView line = new TextView(context);
                line.setSingleLine(true);
                line.setTextColor(0xFF222222);
                return line;
            }
        };
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps before the first ad is shown do nothing.
                if (currentAd == null)
                    return;
                clickStartTime = System.currentTimeMillis();
                // Runs on its own thread, not on the handler.
                new Thread(new AdClickTask(clickContext)).start();
            }
        });
        // AdView builds its views on attach; the first request follows
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                // Posted rather than called, so the first request runs after attach has finished.
                // If the views are not built yet, request returns at the rootLayout check.
                handler.post(closeTask);
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Asks banner_receive.php for an ad on a worker thread and shows the answer on this handler.
     */
    final void request(boolean report) {
        // Drops a pending refresh so an early request does not lead to a second one later.
        handler.removeCallbacks(closeTask);
        // Nothing is requested and no refresh is scheduled here, so the banner stays idle until
        // closeTask is posted again.
        if (AdView.disabled || rootLayout == null)
            return;
        if (report)
            callback.AdReq();
        headerLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        subtitleView.setText("");
        new Thread(new Runnable() {
            public void run() {
                // A new fetcher for every request, so overlapping requests never share url or
                // params.
                CachedHttpFetcher receive = new CachedHttpFetcher();
                receive.url = "https://api.adserver.example/v2/banner_receive.php";
                receive.params = paramsBuilder.buildGeneralParams(AdConfig.testMode, 0, "-1", true);
                receive.useCache = false;
                final JSONObject answer = receive.setConnectTimeout(timeoutMs).setReadTimeout(timeoutMs).getJsonObject();
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Runs on the handler, which owns the views. A missing or mistyped key
                            // makes show throw, and that counts as a failure.
                            show(answer);
                        } catch (Exception e) {
                            failed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Banner answer: id, title, lines (text that takes turns), image (a picture's address or ""),
     * html (web content or ""), type, refresh (seconds until the next ad).
     */
    private void show(JSONObject answer) throws Exception {
        MediaConfig ad = new MediaConfig();
        ad.adId = answer.getString("id");
        ad.title = answer.getString("title");
        ad.type = answer.getInt("type");
        JSONArray text = answer.getJSONArray("lines");
        lines = new String[text.length()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = text.getString(i);
        String html = answer.getString("html");
        // Stops the old rotation before a new one may be posted, so two rotations never run at
        // once.
        handler.removeCallbacks(switchRunnable);
        titleView.setText(ad.title);
        // A non-empty html hides the title and the lines and shows only the web view.
        titleView.setVisibility(html.equals("") ? View.VISIBLE : View.GONE);
        textSwitcher.setVisibility(lines.length > 0 && html.equals("") ? View.VISIBLE : View.GONE);
        webView.setVisibility(html.equals("") ? View.GONE : View.VISIBLE);
        if (!html.equals(""))
            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        if (lines.length > 0) {
            lineIndex = 0;
            textSwitcher.setCurrentText(lines[0]);
            if (lines.length > 1)
                handler.postDelayed(switchRunnable, 3000);
        }
        // Hidden until showImage finds or downloads this ad's picture, so the previous ad's
        // picture does not stay on screen.
        imageView.setVisibility(View.GONE);
        showImage(ad.adId, answer.getString("image"));
        headerLayout.setVisibility(View.GONE);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        rootLayout.setVisibility(View.VISIBLE);
        // Set only after every view is filled. A throw earlier keeps the previous ad for clicks
        // and late downloads.
        currentAd = ad;
        retryCount = 0;
        animated = true;
        callback.AdShow();
        // Seconds to milliseconds, for example 30 becomes 30000. The long multiply cannot overflow
        // int.
        handler.postDelayed(closeTask, answer.getInt("refresh") * 1000L);
    }

    /**
     * Shows the ad's picture from the cache, or downloads it there first.
     */
    private void showImage(final String adId, String url) {
        if (url.equals(""))
            return;
        final String path = DeviceUtils.getImagePath(context, ".ad" + adId);
        // A missing file also has length 0, so missing and empty files are both downloaded again.
        if (new File(path).length() > 0) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            imageView.setVisibility(View.VISIBLE);
            return;
        }
        FileDownloader downloader = new FileDownloader();
        downloader.url = url;
        downloader.filePath = path;
        downloader.handler = handler;
        downloader.listener = new FileDownloader.DownloadListener() {
            public void onComplete(String file, int percent) {
                // Only when this ad is still on show. The repeated call then finds the file in the
                // cache.
                if (currentAd != null && currentAd.adId.equals(adId))
                    showImage(adId, file);
            }

            public void onProgress(String file, int percent) {
            }

            public void onError(String file) {
                // Removes the partial file so it is never taken as cached.
                new File(file).delete();
            }
        };
        downloader.start();
    }

    /**
     * A failed request: AdVisibilityTask retries while retryCount allows, then shows the error;
     * the third failure in a row reports AdFailed.
     */
    private void failed() {
        retryCount++;
        // Reported once per streak, on the third failure only.
        if (retryCount == 3)
            callback.AdFailed();
        // From the fourth failure on, for example after one error shown without success.
        if (retryCount > 3)
            animated = false;
        handler.post(visibilityTask);
    }
}
