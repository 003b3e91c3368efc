/*
 * Forwards a click on the native ad image to the wall's first item, but only while the wall is
 * showing.
 */
package ir.pelravik;

import android.view.View;

final class AdImageClickListener implements View.OnClickListener {

    final AppWall wall;

    AdImageClickListener(AppWall wall) {
        this.wall = wall;
    }

    @Override
    public final void onClick(View v) {
        if (wall.showing) {
            wall.onClickAd(wall.items.get(0));
        }
    }

}
