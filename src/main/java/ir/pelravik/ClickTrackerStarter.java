/*
 * Starts a new background thread running a ClickTrackingTask built from this starter, so the
 * caller's thread does not do that work.
 */
package ir.pelravik;

final class ClickTrackerStarter implements Runnable {

    final AppWall wall;

    ClickTrackerStarter(AppWall wall) {
        this.wall = wall;
    }

    @Override
    public final void run() {
        new Thread(new ClickTrackingTask(this)).start();
    }

}
