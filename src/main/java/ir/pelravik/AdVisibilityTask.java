/*
 * Decides what happens when the ad view's timer fires, based on whether the root layout is
 * visible, whether holder.animated is set, and holder.retryCount. While retryCount is at most 2,
 * it only reschedules work one second later. Beyond that, it starts a hide animation and removes
 * pending close, retry and visibility callbacks from the shared handler.
 */
package ir.pelravik;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

final class AdVisibilityTask implements Runnable {
    final AdViewContext outer;

    AdVisibilityTask(final AdViewContext outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        if (this.outer.holder.rootLayout.getVisibility() == View.VISIBLE) {
            if (this.outer.holder.animated) {
                final AnimationSet hideSet = AnimationHelper.hideAnimation();
                // On the animated path the hide ends by stripping the ad to an error state:
                // backgrounds are cleared, content views are gone, the image is shown again and
                // progress is hidden.
                hideSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationEnd(final Animation animation) {
                        outer.holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                        outer.holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                        outer.holder.titleView.setVisibility(View.GONE);
                        outer.holder.textSwitcher.setVisibility(View.GONE);
                        outer.holder.webView.setVisibility(View.GONE);
                        final AnimationSet showSet = AnimationHelper.showAnimation();
                        outer.holder.imageView.startAnimation(showSet);
                        outer.holder.subtitleView.setText("خطا");
                        outer.holder.subtitleView.setPadding(10, 5, 5, 5);
                        outer.holder.progressBar.setVisibility(View.GONE);
                        // This post happens after the removeCallbacks calls made when the
                        // animation started, so they do not cancel it and closeTask still runs one
                        // second after the hide ends.
                        outer.holder.handler.postDelayed(outer.holder.closeTask, 1000L);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });

                // A retryCount of 0, 1 or 2 schedules retryTask and returns before the hide
                // animation is even started; 3 or more falls through. This task never changes
                // retryCount.
                if (this.outer.holder.retryCount <= 2) {
                    this.outer.holder.handler.postDelayed(this.outer.holder.retryTask, 1000L);
                    return;
                }
                this.outer.holder.imageView.startAnimation(hideSet);
                // Pending callbacks are dropped so that no earlier close or retry, and no repeat
                // of this task, runs while the hide animation plays.
                this.outer.holder.handler.removeCallbacks(this.outer.holder.closeTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.retryTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.visibilityTask);
                return;
            } else {
                final AnimationSet hideSet = AnimationHelper.hideAnimation();
                hideSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationEnd(final Animation animation) {
                        // Without animation the hide simply ends with the whole root layout gone,
                        // and nothing further is scheduled.
                        outer.holder.rootLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });
                // Unlike the animated branch, a low retryCount here schedules closeTask rather
                // than retryTask.
                if (this.outer.holder.retryCount <= 2) {
                    this.outer.holder.handler.postDelayed(this.outer.holder.closeTask, 1000L);
                    return;
                }
                this.outer.holder.imageView.startAnimation(hideSet);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.closeTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.retryTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.visibilityTask);
            }
        } else if (this.outer.holder.retryCount <= 2) {
            this.outer.holder.handler.postDelayed(this.outer.holder.closeTask, 1000L);
        }
    }
}
