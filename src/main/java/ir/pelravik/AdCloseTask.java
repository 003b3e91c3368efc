/*
 * Reports a click to the static AdView listener, if one is set. It then schedules clearing the
 * image animation after 500 ms and holder.closeTask after 1000 ms on the shared handler.
 */
package ir.pelravik;

final class AdCloseTask implements Runnable {
    final AdViewContext outer;

    AdCloseTask(final AdViewContext outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        if (AdView.listener != null) {
            AdView.listener.AdClick();
        }
        this.outer.holder.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                outer.holder.imageView.clearAnimation();
            }
        }, 500L);

        this.outer.holder.handler.postDelayed(this.outer.holder.closeTask, 1000L);
    }
}
