package ir.pelravik;

import android.graphics.Color;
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
        if (this.outer.holder.rootLayout.getVisibility() == View.VISIBLE) {
            if (this.outer.holder.animated) {
                final AnimationSet hideSet = AnimationHelper.hideAnimation();
                hideSet.setAnimationListener(new Animation.AnimationListener() {
                    final AdVisibilityTask task;

                    {
                        this.task = AdVisibilityTask.this;
                    }

                    @Override
                    public final void onAnimationEnd(final Animation animation) {
                        this.task.outer.holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                        this.task.outer.holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                        this.task.outer.holder.titleView.setVisibility(View.GONE);
                        this.task.outer.holder.textSwitcher.setVisibility(View.GONE);
                        this.task.outer.holder.webView.setVisibility(View.GONE);
                        final AnimationSet showSet = AnimationHelper.showAnimation();
                        this.task.outer.holder.imageView.startAnimation(showSet);
                        this.task.outer.holder.subtitleView.setText("خطا");
                        this.task.outer.holder.subtitleView.setPadding(10, 5, 5, 5);
                        this.task.outer.holder.progressBar.setVisibility(View.GONE);
                        this.task.outer.holder.handler.postDelayed(this.task.outer.holder.closeTask, 1000L);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });

                if (this.outer.holder.retryCount <= 2) {
                    this.outer.holder.handler.postDelayed(this.outer.holder.retryTask, 1000L);
                    return;
                }
                this.outer.holder.imageView.startAnimation(hideSet);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.closeTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.retryTask);
                this.outer.holder.handler.removeCallbacks(this.outer.holder.visibilityTask);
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
                        this.task.outer.holder.rootLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(final Animation animation) {
                    }
                });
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
