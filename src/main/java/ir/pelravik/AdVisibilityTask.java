package ir.pelravik;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

final class AdVisibilityTask implements Runnable {
    final AdViewContext outer;

    AdVisibilityTask(final AdViewContext outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        if (this.outer.adView.rootLayout.getVisibility() == View.VISIBLE) {
            if (this.outer.adView.animated) {
                final AnimationSet hideSet = AnimationHelper.hideAnimation();
                hideSet.setAnimationListener(new Animation.AnimationListener() {
                    final AdVisibilityTask task;

                    {
                        this.task = AdVisibilityTask.this;
                    }

                    @Override
                    public final void onAnimationEnd(final Animation animation) {
                        this.task.outer.adView.imageView.setBackgroundColor(0);
                        this.task.outer.adView.rootLayout.setBackgroundColor(0);
                        this.task.outer.adView.titleView.setVisibility(View.GONE);
                        this.task.outer.adView.textSwitcher.setVisibility(View.GONE);
                        this.task.outer.adView.webView.setVisibility(View.GONE);
                        final AnimationSet showSet = AnimationHelper.showAnimation();
                        this.task.outer.adView.imageView.startAnimation(showSet);
                        this.task.outer.adView.subtitleView.setText("خطا");
                        this.task.outer.adView.subtitleView.setPadding(10, 5, 5, 5);
                        this.task.outer.adView.progressBar.setVisibility(View.GONE);
                        this.task.outer.adView.handler.postDelayed(this.task.outer.adView.closeTask, 1000L);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });

                if (this.outer.adView.retryCount <= 2) {
                    this.outer.adView.handler.postDelayed(this.outer.adView.retryTask, 1000L);
                    return;
                }
                this.outer.adView.imageView.startAnimation(hideSet);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.closeTask);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.retryTask);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.visibilityTask);
                return;
            } else {
                final AnimationSet hideSet = AnimationHelper.hideAnimation();
                hideSet.setAnimationListener(new Animation.AnimationListener() {
                    final AdVisibilityTask task;

                    {
                        this.task = AdVisibilityTask.this;
                    }

                    @Override
                    public final void onAnimationEnd(final Animation animation) {
                        this.task.outer.adView.rootLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });
                if (this.outer.adView.retryCount <= 2) {
                    this.outer.adView.handler.postDelayed(this.outer.adView.closeTask, 1000L);
                    return;
                }
                this.outer.adView.imageView.startAnimation(hideSet);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.closeTask);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.retryTask);
                this.outer.adView.handler.removeCallbacks(this.outer.adView.visibilityTask);
            }
        } else if (this.outer.adView.retryCount <= 2) {
            this.outer.adView.handler.postDelayed(this.outer.adView.closeTask, 1000L);
        }
    }
}
