/*
 * Close button handler: reports failure to the wall's ad listener first, then dismisses the wall's
 * dialog.
 */
package ir.pelravik;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    final AppWall wall;

    CloseClickListener(AppWall wall) {
        this.wall = wall;
    }

    @Override
    public final void onClick(View v) {
        wall.adListener.AdFailed();
        wall.dialog.dismiss();
    }

}
