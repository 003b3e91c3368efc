/*
 * Receives the result of one ad image download. On completion it records the time in preferences
 * under the item's ad id and clears the wall's download flag. If the wall's views are already
 * built, it puts the decoded bitmap into the matching view. The id used for that view is read back
 * from the downloaded file's path, not from the item given to the constructor.
 */
package ir.pelravik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;

final class ImageLoadCallback implements FileDownloader.DownloadListener {

    final MediaConfig item;
    final AppWall wall;

    ImageLoadCallback(AppWall wall, MediaConfig item) {
        this.wall = wall;
        this.item = item;
    }

    @Override
    public final void onError(final String path) {
    }

    @Override
    public final void onComplete(String path, int percent) {
        // Stores seconds since the epoch, since the milliseconds are divided by 1000.
        wall.prefs.edit().putLong(item.adId, System.currentTimeMillis() / 1000).apply();
        wall.needsDownload = false;
        // A null container means AdViewBuilder has not run yet; it then reads the cached file
        // itself when it builds the views.
        if (wall.container != null) {
            String[] parts;
            // strip the landscape suffix before extracting the ad id from the path
            if (path.endsWith("LANDSCAPE")) {
                // "LANDSCAPE" is 9 characters, e.g. ".../.img/.adX12LANDSCAPE" becomes
                // ".../.img/.adX12", and the split leaves "X12" as its last part.
                parts = path.substring(0, path.length() - 9).split("/.img/.ad");
            } else {
                parts = path.split("/.img/.ad");
            }
            String id = parts[parts.length - 1];
            MediaConfig item = getItemById(id);
            if (item != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // List mode updates the icon with id 22 + priority; native mode updates the single
                // image with id 111 and shows the dialog again so it appears.
                if (!wall.nativeMode) {
                    BannerView image = wall.container.findViewById(22 + item.priority);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                } else {
                    ImageView image = wall.container.findViewById(111);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                    wall.showDialog(wall.container);
                }
            }
        }
    }

    @Override
    public final void onProgress(String path, int percent) {
    }

    /**
     * Linear search returning the first item whose adId equals id, or null when none match.
     */
    private MediaConfig getItemById(String id) {
        Iterator<MediaConfig> iterator = wall.items.iterator();
        while (iterator.hasNext()) {
            MediaConfig candidate = iterator.next();
            if (candidate.adId.equals(id)) {
                return candidate;
            }
        }
        return null;
    }

}
