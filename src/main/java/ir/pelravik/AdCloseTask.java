package ir.pelravik;

final class AdCloseTask implements Runnable {
    final AdViewContext outer;

    AdCloseTask(final AdViewContext outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        if (AdView.listener != null) {
            AdView.listener.AdClick();
        }
        this.outer.adView.handler.postDelayed(new Runnable() {
            final AdCloseTask task;

            {
                this.task = AdCloseTask.this;
            }

            @Override
            public final void run() {
                this.task.outer.adView.imageView.clearAnimation();
            }
        }, 500L);

        this.outer.adView.handler.postDelayed(this.outer.adView.closeTask, 1000L);
    }
}
