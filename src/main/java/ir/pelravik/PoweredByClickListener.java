/*
 * Opens the network's site in a browser when the "Powered by" footer of the list wall is tapped;
 * it builds the same intent as the native site link.
 */
package ir.pelravik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class PoweredByClickListener implements View.OnClickListener {

    final AppWall wall;

    PoweredByClickListener(AppWall wall) {
        this.wall = wall;
    }

    @Override
    public final void onClick(View v) {
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK starts the browser in its own task, and CLEAR_TOP removes activities above an
        // existing instance of the target.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browse.setData(Uri.parse("http://adhub.example"));
        wall.activity.startActivity(browse);
    }

}
