package ir.pelravik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app wall (mode 1), the full ad (mode 2) and the random popup (mode 3): asks wall_receive.php,
 * fetches the pictures, and shows what AdViewBuilder builds in a dialog.
 */
final class AppWall {
    /**
     * True while a wall is loading, and while walls are disabled.
     */
    static boolean loading;
    static boolean testMode;
    static PopupListener listener;

    final Activity activity;
    final int mode;
    final Handler handler = new Handler();
    final CachedHttpFetcher request = new CachedHttpFetcher();
    final ApiParamsBuilder paramsBuilder;
    final PackageReceiver packageReceiver;
    final SharedPreferences prefs;
    final float density;
    final boolean landscape;
    ArrayList<MediaConfig> items = new ArrayList<>();
    boolean nativeMode;
    boolean needsDownload;
    boolean showing;
    MediaConfig selectedItem;
    LinearLayout container;
    Dialog dialog;
    /**
     * Defaults used when the answer leaves a key out, because read passes each field as its own
     * fallback.
     */
    String titleText = "", titleBackgroundColor = "FFFFFF", textColor = "000000", backgroundColor = "FFFFFF", borderColor = "CCCCCC";
    float itemTitleSize = 14, itemDescriptionSize = 10;
    String itemTitleColor = "000000", itemDescriptionColor = "444444", dividerColor = "CCCCCC";
    String itemBackgroundColor = "FFFFFF", itemBorderColor = "CCCCCC";

    /**
     * Reports to the host's PopupListener, when there is one.
     */
    final PopupListener adListener = new PopupListener() {
        public void AdReq() {
            if (listener != null)
                listener.AdReq();
        }

        public void AdShow() {
            if (listener != null)
                listener.AdShow();
        }

        public void AdFailed() {
            if (listener != null)
                listener.AdFailed();
        }

        public void AdClick() {
            if (listener != null)
                listener.AdClick();
        }

        public void AdCancel() {
            if (listener != null)
                listener.AdCancel();
        }
    };

    /**
     * Reports a failure from a worker thread on the handler's thread, where the host's listener runs.
     */
    final Runnable reportFailed = new Runnable() {
        public void run() {
            adListener.AdFailed();
        }
    };

    AppWall(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
        paramsBuilder = new ApiParamsBuilder(activity);
        packageReceiver = new PackageReceiver(paramsBuilder);
        prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
        density = activity.getResources().getDisplayMetrics().density;
        landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        new File(activity.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        // The flag is static, so only one wall loads at a time. A second AppWall made during
        // loading sets up its fields but requests and shows nothing.
        if (loading)
            return;
        loading = true;
        adListener.AdReq();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.url = "https://api.adhub.example/v2/wall_receive.php";
                    request.params = paramsBuilder.buildGeneralParams(AdConfig.testMode, AppWall.this.mode, "-1", true);
                    request.useCache = false;
                    // read throws on a missing or empty item list, and the catch then clears
                    // loading and reports the failure.
                    read(request.setConnectTimeout(10000).setReadTimeout(10000).getJsonObject());
                    DeviceUtils.loadImage(AppWall.this.activity, prefs, handler, "fuclbn", "fuclbn");
                    DeviceUtils.loadImage(AppWall.this.activity, prefs, handler, "addbtn", ".addbtn");
                    // Posted so AdViewBuilder runs on the handler's thread, after the pictures
                    // above have been handled.
                    handler.post(new AdViewBuilder(AppWall.this));
                } catch (Exception e) {
                    // Cleared so a later AppWall can try again.
                    loading = false;
                    // Posted because this runs on the worker thread.
                    handler.post(reportFailed);
                }
            }
        }).start();
    }

    /**
     * Wall answer: native (1 for the one-picture form), the wall's colours and sizes under the
     * names of this class's fields, and items (id, title, description, priority, ratio, type,
     * image, and the landscape picture as landscapeImage).
     */
    private void read(JSONObject answer) throws Exception {
        // optInt gives 0 for a missing key, which means the list form.
        nativeMode = answer.optInt("native") == 1;
        titleText = answer.optString("titleText", titleText);
        titleBackgroundColor = answer.optString("titleBackgroundColor", titleBackgroundColor);
        textColor = answer.optString("textColor", textColor);
        backgroundColor = answer.optString("backgroundColor", backgroundColor);
        borderColor = answer.optString("borderColor", borderColor);
        itemTitleSize = (float) answer.optDouble("itemTitleSize", itemTitleSize);
        itemDescriptionSize = (float) answer.optDouble("itemDescriptionSize", itemDescriptionSize);
        itemTitleColor = answer.optString("itemTitleColor", itemTitleColor);
        itemDescriptionColor = answer.optString("itemDescriptionColor", itemDescriptionColor);
        dividerColor = answer.optString("dividerColor", dividerColor);
        itemBackgroundColor = answer.optString("itemBackgroundColor", itemBackgroundColor);
        itemBorderColor = answer.optString("itemBorderColor", itemBorderColor);
        JSONArray list = answer.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            MediaConfig item = new MediaConfig();
            item.adId = entry.getString("id");
            item.title = entry.getString("title");
            item.description = entry.optString("description");
            // Defaults to the item's place in the list, for example 2 for the third item.
            item.priority = entry.optInt("priority", i);
            // 0 when missing. Only a ratio of exactly 1 can select the landscape picture.
            item.ratio = (float) entry.optDouble("ratio", 0);
            item.type = entry.optInt("type", 1);
            item.imageUrl = entry.optString("image");
            // url holds the landscape picture's address, not a link.
            item.url = entry.optString("landscapeImage");
            items.add(item);
        }
        // An empty list counts as a failure, just like a missing one.
        if (items.isEmpty())
            throw new Exception("no item");
        for (MediaConfig item : items)
            fetchPicture(item);
    }

    /**
     * Takes the item's picture from the cache, or downloads it; ImageLoadCallback puts a late one
     * into the open dialog.
     */
    private void fetchPicture(MediaConfig item) {
        // The wide picture is used only in native mode, in landscape, with ratio 1 and a given
        // address. It is cached under its own name, with LANDSCAPE appended.
        boolean wide = nativeMode && landscape && item.ratio == 1 && !item.url.equals("");
        String path = DeviceUtils.getImagePath(activity, ".ad" + item.adId + (wide ? "LANDSCAPE" : ""));
        // A cached picture, or an item without one, downloads nothing and leaves needsDownload
        // unchanged.
        if (new File(path).length() > 0 || item.imageUrl.equals(""))
            return;
        // Never cleared here once any picture has to be downloaded.
        needsDownload = true;
        FileDownloader downloader = new FileDownloader();
        downloader.url = wide ? item.url : item.imageUrl;
        downloader.filePath = path;
        downloader.handler = handler;
        downloader.listener = new ImageLoadCallback(this, item);
        downloader.start();
    }

    /**
     * Returns the first item with that priority, or null when none has it.
     */
    final MediaConfig getItemByPriority(int priority) {
        for (MediaConfig item : items)
            if (item.priority == priority)
                return item;
        return null;
    }

    /**
     * Shows the built view in a dialog; called again when a late picture arrives.
     */
    final void showDialog(View view) {
        // Clears the flag set in the constructor, so the next wall can load.
        loading = false;
        // Only the first call sets the content view and reports AdShow. Later calls just show the
        // dialog again if it was closed.
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Native fills the screen, otherwise 90% of each side, for example 1080 px wide gives
            // 972.
            float share = nativeMode ? 1f : 0.9f;
            window.setLayout((int) (DeviceUtils.getScreenWidth(activity) * share), (int) (DeviceUtils.getScreenHeight(activity) * share));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    adListener.AdCancel();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    // Runs on every dismiss, including after a cancel.
                    showing = false;
                }
            });
            adListener.AdShow();
        }
        if (!dialog.isShowing()) {
            dialog.show();
            showing = true;
        }
    }

    /**
     * A tap on an item: ClickTrackerStarter reports it to click.php and opens the answered link.
     */
    final void onClickAd(MediaConfig item) {
        selectedItem = item;
        // Runs on the caller's thread; it reads selectedItem, which is set just above.
        new ClickTrackerStarter(this).run();
    }
}
