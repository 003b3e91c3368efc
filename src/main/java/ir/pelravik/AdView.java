/*
 * Shows a fixed-size ad banner whose child views are built in code and stored on an AdViewHolder
 * created with this view. Each constructor gives the holder its context and calls its initialize
 * method, but only outside the layout editor. onAttachedToWindow sizes the banner and builds one
 * horizontal root row: a header, then a vertical content column holding a title, a text switcher
 * and a web view, then an image. onDetachedFromWindow removes three of the holder's runnables from
 * its handler. The static disabled and listener fields are shared by every AdView.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

public class AdView extends LinearLayout implements Proguard {

    /**
     * Holds the context, child views, handler and runnables that this view and the holder both
     * use; it is created during field initialization, so it already exists when any constructor
     * body runs.
     */
    AdViewHolder adViewPrivate = new AdViewHolder(this);
    /**
     * Static, so one value applies to all AdView instances at once.
     */
    static boolean disabled;
    static DgadListener listener;


    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The holder needs the context set here because it builds its child views with it in
        // onAttachedToWindow.
        adViewPrivate.context = context;
        // isInEditMode is true in the layout editor, so previews never run initialize.
        if (!isInEditMode())
            adViewPrivate.initialize();
    }
    @SuppressLint("NewApi")
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        adViewPrivate.context = context;
        if (!isInEditMode())
            adViewPrivate.initialize();
    }

    public AdView(Context context) {
        super(context);

        adViewPrivate.context = context;
        if (!isInEditMode())
            adViewPrivate.initialize();
    }



    /**
     * Rebuilds the whole view tree on every attach, so each reattach replaces the holder's child
     * references, and the old root, with fresh views.
     */
    @SuppressLint("SetTextI18n") @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setGravity(Gravity.CENTER);

        // The existing layout params are changed in place and then set again, so this view's own
        // size is forced to the banner size.
        ViewGroup.LayoutParams params = getLayoutParams();
        float screenDensity = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels and truncates. At density 1.5 this gives 480 by 72 px; at density
        // 0.75 it gives 240 by 36 px.
        int widthInPx = (int) (320.0f * screenDensity);
        int heightInPx = (int) (48.0f * screenDensity);
        params.width = widthInPx;
        params.height = heightInPx;
        setMeasuredDimension(widthInPx, heightInPx);
        setLayoutParams(params);
        setBackgroundColor(Color.parseColor("#AAAAAA"));

        // Removes the root built on an earlier attach, so the new root added at the end is this
        // view's only root.
        removeView(adViewPrivate.rootLayout);
        adViewPrivate.rootLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.rootLayout.setOrientation(HORIZONTAL);
        adViewPrivate.rootLayout.setGravity(Gravity.CENTER);

        adViewPrivate.contentLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.contentLayout.setOrientation(LinearLayout.VERTICAL);
        adViewPrivate.contentLayout.setGravity(Gravity.CENTER);

        adViewPrivate.titleView = new AdTextView(adViewPrivate.context);
        adViewPrivate.titleView.setText("ADVERTISE VIEW");
        adViewPrivate.titleView.setTextSize(100.0f);
        adViewPrivate.titleView.setGravity(Gravity.CENTER);
        adViewPrivate.titleView.setSingleLine(true);
        adViewPrivate.titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        adViewPrivate.titleView.setTextColor(Color.BLACK);
        adViewPrivate.titleView.setPadding(10, 2, 10, 2);
        adViewPrivate.titleView.setEllipsize(null);
        // Zero height plus weights splits the column 0.6 to 0.4 between title and switcher. In a
        // 48 dp column that is about 28.8 dp and 19.2 dp.
        adViewPrivate.contentLayout.addView(adViewPrivate.titleView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.6f
        ));

        adViewPrivate.textSwitcher = new TextSwitcher(adViewPrivate.context);
        adViewPrivate.textSwitcher.setFactory(adViewPrivate.factory);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(500);
        // The new text fades in over 500 ms. The old text starts fading 250 ms after the switch
        // and is gone at 750 ms.
        adViewPrivate.textSwitcher.setInAnimation(fadeInAnimation);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setStartOffset(250);
        adViewPrivate.textSwitcher.setOutAnimation(fadeOutAnimation);
        // The switcher, header, progress bar, web view, image and root all start GONE; only the
        // title is visible by default.
        adViewPrivate.textSwitcher.setVisibility(GONE);
        adViewPrivate.textSwitcher.setPadding(10, 0, 0, 0);
        adViewPrivate.contentLayout.addView(adViewPrivate.textSwitcher, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.4f
        ));

        adViewPrivate.headerLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.headerLayout.setOrientation(HORIZONTAL);
        adViewPrivate.headerLayout.setGravity(Gravity.CENTER);

        adViewPrivate.subtitleView = new AdTextView(adViewPrivate.context);
        adViewPrivate.subtitleView.setTextSize(500.0f);
        adViewPrivate.subtitleView.setGravity(Gravity.CENTER);
        adViewPrivate.subtitleView.setSingleLine(true);
        adViewPrivate.subtitleView.setPadding(10, 5, 10, 5);
        adViewPrivate.subtitleView.setTextColor(Color.parseColor("#222222"));
        adViewPrivate.subtitleView.setEllipsize(null);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adViewPrivate.subtitleView.setLayoutParams(txtParams);

        adViewPrivate.headerLayout.addView(adViewPrivate.subtitleView);

        // Small spinner placed after the subtitle inside the header row.
        adViewPrivate.progressBar = new ProgressBar(adViewPrivate.context, null, android.R.attr.progressBarStyleSmall);
        adViewPrivate.progressBar.setVisibility(GONE);
        adViewPrivate.headerLayout.addView(adViewPrivate.progressBar, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        adViewPrivate.headerLayout.setVisibility(GONE);
        adViewPrivate.headerLayout.setPadding(5, 5, 15, 5);
        adViewPrivate.rootLayout.addView(adViewPrivate.headerLayout, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ));

        adViewPrivate.webView = new WebView(adViewPrivate.context);

        // WebView settings are skipped in the layout editor
        if (!isInEditMode()) {
            adViewPrivate.webView.getSettings().setLoadWithOverviewMode(true);
            // The addView call below passes MATCH_PARENT params, which replace these pixel-sized
            // params.
            adViewPrivate.webView.setLayoutParams(new LayoutParams(widthInPx, heightInPx));
            adViewPrivate.webView.setFocusable(false);
            adViewPrivate.webView.setFocusableInTouchMode(false);
            // An initial scale of 100 shows the page at 100 percent zoom.
            adViewPrivate.webView.setInitialScale(100);
            adViewPrivate.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            adViewPrivate.webView.setScrollbarFadingEnabled(false);
            adViewPrivate.webView.setBackgroundColor(Color.TRANSPARENT);
            adViewPrivate.webView.setVerticalScrollBarEnabled(false);
            adViewPrivate.webView.setHorizontalScrollBarEnabled(false);
            adViewPrivate.webView.getSettings().setUseWideViewPort(false);
        }

        adViewPrivate.contentLayout.addView(adViewPrivate.webView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        adViewPrivate.webView.setVisibility(GONE);
        // Zero width with weight 1 gives the content column whatever width the header and image
        // leave.
        adViewPrivate.rootLayout.addView(adViewPrivate.contentLayout, new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1
        ));

        adViewPrivate.imageView = new ImageView(adViewPrivate.context);
        adViewPrivate.imageView.setVisibility(GONE);
        adViewPrivate.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        adViewPrivate.imageView.setPadding(5, 2, 15, 2);
        // The image is a little wider than tall: at density 2 it is 112 by 96 px, set before
        // padding.
        adViewPrivate.imageView.setLayoutParams(new LinearLayout.LayoutParams(heightInPx + 16, heightInPx));
        adViewPrivate.rootLayout.addView(adViewPrivate.imageView);

        addView(adViewPrivate.rootLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));

        // The root stays visible in the layout editor, so the preview shows the placeholder title;
        // at runtime it starts hidden.
        if (!isInEditMode())
            adViewPrivate.rootLayout.setVisibility(GONE);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending close, switch and visibility tasks from running after the view leaves the
        // window. Any exception here is swallowed, so detaching never fails from these removals.
        try {
            adViewPrivate.handler.removeCallbacks(adViewPrivate.closeTask);
            adViewPrivate.handler.removeCallbacks(adViewPrivate.switchRunnable);
            adViewPrivate.handler.removeCallbacks(adViewPrivate.visibilityTask);
        }catch (Exception ignore){}
    }
}
