/*
 * Ties one ad item to its list row, so that a tap anywhere on the row reports that item to the
 * wall.
 */
package ir.pelravik;

import android.view.View;

final class AdItemClickListener implements View.OnClickListener {

    final MediaConfig item;
    final AppWall wall;

    AdItemClickListener(AppWall wall, MediaConfig item) {
        this.wall = wall;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        wall.onClickAd(item);
    }

}
