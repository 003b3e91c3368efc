package ir.pelravik;

import java.io.File;

/**
 * Records when the cached file was written and passes the download outcome to the manager.
 */
final class CacheDownloadListener implements FileDownloader.DownloadListener {
    final AudioAdManager owner;
    final String key;

    CacheDownloadListener(AudioAdManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onProgress(String path, int percent) {
    }

    @Override
    public void onComplete(String path, int percent) {
        owner.prefs.edit().putLong(key, System.currentTimeMillis() / 1000L).apply();
        owner.notifySuccess();
    }

    @Override
    public void onError(String path) {
        // The partial file is deleted so the non-empty check in fetchAds cannot accept it later.
        new File(path).delete();
        owner.notifyFailure();
    }
}
