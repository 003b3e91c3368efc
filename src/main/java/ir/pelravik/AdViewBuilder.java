/*
 * Builds the ad wall's view tree and hands it to the wall's dialog. run creates the root container
 * on the wall and then takes one of two paths. In native mode it shows a single full-size image of
 * the first item, with a close button and a site link laid over it. Otherwise it builds a list: an
 * optional title bar, one row per item from getItemLayout, and a footer link. Both paths read
 * images from files cached under the app cache directory by ad id and leave a view blank when its
 * file is absent, so ImageLoadCallback can fill it later by finding the view through the numeric
 * ids set here.
 */
package ir.pelravik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Holds no state of its own; every view is created against wall.activity and attached under
 * wall.container.
 */
final class AdViewBuilder implements Runnable {

    final AppWall wall;

    AdViewBuilder(AppWall wall) {
        this.wall = wall;
    }

    @Override
    public final void run() {
        // The container is stored on the wall rather than in a local, because ImageLoadCallback
        // looks up views inside wall.container and treats a null container as "views not built
        // yet".
        wall.container = new LinearLayout(wall.activity);
        wall.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Native mode reads items.get(0) directly below, so it needs at least one item.
        if (wall.nativeMode) {
            wall.container.setPadding(0, 0, 0, 0);
            wall.container.setOrientation(LinearLayout.VERTICAL);
            final RelativeLayout nativeLayout = new RelativeLayout(wall.activity);
            nativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(wall.activity);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            image.setLayoutParams(imageParams);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Id 111 is the key ImageLoadCallback uses in native mode to place a bitmap that
            // finishes downloading after this view was built.
            image.setId(111);
            image.setOnClickListener(new AdImageClickListener(wall));
            // Path is cache dir + "/.img/.ad" + ad id, the same pattern ImageLoadCallback splits
            // on to recover the id from a finished download.
            String imageAddress = wall.activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + wall.items.get(0).adId;
            // landscape variant of the image is cached with a suffix
            if (wall.landscape && wall.items.get(0).ratio == 1) {
                imageAddress += "LANDSCAPE";
            }
            // If the file is not cached yet the image stays empty; a later download completion
            // fills it and shows the dialog again.
            if (new File(imageAddress).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageAddress);
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
            }
            ImageView close = new ImageView(wall.activity);
            // The close button is a square 8% of the screen width, e.g. a width of 1080 px gives
            // 86.4, truncated to 86 px.
            final int closePixel = (int) (DeviceUtils.getScreenWidth(wall.activity) * 0.08);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closePixel, closePixel);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // BitmapFactory.decodeFile returns null when the file is missing or unreadable, which
            // leaves the close button without an image but still clickable.
            close.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(wall.activity, "fuclbn")));
            close.setLayoutParams(closeParams);
            close.setOnClickListener(new CloseClickListener(wall));
            AdTextView siteLink = new AdTextView(wall.activity);
            siteLink.setEllipsize(null);
            siteLink.setSingleLine();
            siteLink.setTextSize(100);
            siteLink.setText("adhub.example");
            siteLink.setTextColor(Color.parseColor("#000000"));
            // The site link sits at the bottom-left over the image, with a small left and bottom
            // margin.
            siteLink.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            linkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            linkParams.setMargins(10, 0, 0, 3);
            siteLink.setLayoutParams(linkParams);
            siteLink.setPadding(10, 0, 10, 5);
            siteLink.setOnClickListener(new DgadSiteClickListener(wall));
            GradientDrawable frameStyle = new GradientDrawable();
            // Eight hex digits are ARGB, so this is white with partial alpha and the image shows
            // through behind the link text.
            frameStyle.setColor(Color.parseColor("#55FFFFFF"));
            frameStyle.setCornerRadius(5);
            siteLink.setBackgroundDrawable(frameStyle);
            // In a RelativeLayout later children draw on top, so the image is added first and the
            // link and close button stay visible above it.
            nativeLayout.addView(image);
            nativeLayout.addView(siteLink);
            nativeLayout.addView(close);
            wall.container.addView(nativeLayout);
            wall.showDialog(wall.container);
        } else {
            // A 5 px top pad is used only when there is no title bar, so the first row keeps a gap
            // from the border; titleText must be non-null or equals throws here.
            wall.container.setPadding(0, wall.titleText.equals("") ? 5 : 0, 0, 5);
            wall.container.setOrientation(LinearLayout.VERTICAL);
            // Title bar and items area get zero height and split the space left over by weight,
            // 0.15 to 0.85; the wrap-content footer takes its height first.
            LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            titleBarParams.weight = 0.15f;
            // Bottom margin is 5 dp converted to pixels through wall.density, e.g. density 2.0
            // gives 10 px.
            titleBarParams.setMargins(3, 3, 3, (int) (5 * wall.density));
            final LinearLayout titleLayout = new LinearLayout(wall.activity);
            titleLayout.setLayoutParams(titleBarParams);
            titleLayout.setGravity(Gravity.CENTER);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            final AdTextView title = new AdTextView(wall.activity);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            title.setSingleLine();
            title.setGravity(Gravity.CENTER);
            title.setText(wall.titleText);
            title.setTextSize(500);
            // The wall's colors are hex strings without "#"; Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            title.setTextColor(Color.parseColor("#" + wall.textColor));
            title.setEllipsize(null);
            title.setPadding((int) (10 * wall.density), (int) (10 * wall.density), (int) (10 * wall.density), (int) (10 * wall.density));

            LinearLayout itemsLayout = new LinearLayout(wall.activity);
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
            itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.85f));
            GradientDrawable titleStyle = new GradientDrawable();
            titleStyle.setColor(Color.parseColor("#" + wall.titleBackgroundColor));
            titleLayout.setBackgroundDrawable(titleStyle);
            titleLayout.addView(title);
            // The title bar is always built but only attached when there is title text.
            if (!wall.titleText.equals("")) {
                wall.container.addView(titleLayout);
            }
            // Rows are added in list order, while each row's content is looked up again by the
            // item's priority.
            for (final MediaConfig item : wall.items) {
                itemsLayout.addView(getItemLayout(item.priority));
            }
            wall.container.addView(itemsLayout);
            GradientDrawable contStyle = new GradientDrawable();
            contStyle.setColor(Color.parseColor("#" + wall.backgroundColor));
            // A 3 px border in borderColor frames the whole wall.
            contStyle.setStroke(3, Color.parseColor("#" + wall.borderColor));
            wall.container.setBackgroundDrawable(contStyle);
            AdTextView siteLink = new AdTextView(wall.activity);
            siteLink.setEllipsize(null);
            siteLink.setSingleLine();
            siteLink.setTextSize(100);
            siteLink.setTextColor(Color.parseColor("#" + wall.textColor));
            siteLink.setText("Powered by adhub.example");
            siteLink.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            footerParams.setMargins((int) (10 * wall.density), 0, (int) (10 * wall.density), 5);
            siteLink.setLayoutParams(footerParams);
            siteLink.setOnClickListener(new PoweredByClickListener(wall));
            // Added after the items area, so the footer sits at the bottom of the list.
            wall.container.addView(siteLink);
            wall.showDialog(wall.container);
        }
    }

    /**
     * Builds one list row for the item with the given priority, or returns null when the wall has
     * no item with it. The row holds a button image, a divider, a text column (title, description,
     * hidden extra text, rating), the icon and a hidden progress bar. Each child's id is a fixed
     * base plus priority, so one row's views can be told apart from another's; two items sharing a
     * priority would get the same ids.
     */
    private LinearLayout getItemLayout(int priority) {
        MediaConfig adItem = wall.getItemByPriority(priority);
        if (adItem == null) {
            return null;
        }
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // The priority-0 row is shorter: with three rows the weights sum to 0.58, so it gets
        // 0.16/0.58 ≈ 28% of the height and the others about 36% each.
        if (priority == 0) {
            itemParams.weight = 0.16f;
        } else {
            itemParams.weight = 0.21f;
        }
        itemParams.setMargins((int) (10 * wall.density), (int) (5 * wall.density), (int) (10 * wall.density), (int) (5 * wall.density));
        LinearLayout itemLayout = new LinearLayout(wall.activity);
        itemLayout.setLayoutParams(itemParams);
        itemLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The whole row is the click target and reports adItem, not the item the loop in run
        // passed its priority from.
        itemLayout.setOnClickListener(new AdItemClickListener(wall, adItem));
        LinearLayout rowLayout = new LinearLayout(wall.activity);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        BannerView icon = new BannerView(wall.activity);
        // Row widths split by weight: button 0.15, text 0.6, icon 0.25; the 2 px divider is fixed,
        // and the progress bar, while GONE, takes no share of the space.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        iconParams.setMargins((int) (5 * wall.density), (int) (5 * wall.density), (int) (5 * wall.density), (int) (5 * wall.density));
        iconParams.weight = 0.25f;
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setCornerRadius(10);
        // Id 22 + priority is the key ImageLoadCallback uses in list mode to place this icon once
        // it downloads.
        icon.setId(22 + priority);

        ProgressBar progress = new ProgressBar(wall.activity, null, android.R.attr.progressBarStyleSmall);
        progress.setId(33 + priority);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.setMargins((int) (5 * wall.density), (int) (5 * wall.density), (int) (5 * wall.density), (int) (5 * wall.density));
        progressParams.weight = 0.25f;
        progress.setLayoutParams(progressParams);
        // Starts hidden; nothing here makes it visible.
        progress.setVisibility(View.GONE);
        // Same cache path pattern as the native image, but never with the landscape suffix.
        String iconAddress = wall.activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + adItem.adId;
        if (new File(iconAddress).exists()) {
            icon.setImageBitmap(BitmapFactory.decodeFile(iconAddress));
        }

        LinearLayout textLayout = new LinearLayout(wall.activity);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins((int) (3 * wall.density), (int) (3 * wall.density), (int) (3 * wall.density), (int) (3 * wall.density));
        textParams.weight = 0.6f;
        textLayout.setLayoutParams(textParams);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textLayout.setPadding((int) (5 * wall.density), 0, (int) (5 * wall.density), 0);

        AdTextView itemTitle = new AdTextView(wall.activity);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        titleParams.weight = 0.4f;
        itemTitle.setLayoutParams(titleParams);
        itemTitle.setSingleLine();
        itemTitle.setTextSize(wall.itemTitleSize);
        itemTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        itemTitle.setText(adItem.title);
        itemTitle.setEllipsize(null);
        itemTitle.setTextColor(Color.parseColor("#" + wall.itemTitleColor));
        itemTitle.setId(77 + priority);

        AdTextView description = new AdTextView(wall.activity);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        descriptionParams.weight = 0.3f;
        description.setLayoutParams(descriptionParams);
        description.setMaxLines(2);
        description.setTextColor(Color.parseColor("#" + wall.itemDescriptionColor));
        description.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        description.setText(adItem.description);
        // Description text is scaled up from the configured size, e.g. 10 becomes 13.
        description.setTextSize(wall.itemDescriptionSize * 1.3f);
        description.setId(44 + priority);
        // a single line description scrolls as a marquee
        if (description.getMaxLine() == 1) {
            description.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            description.setFocusable(true);
            description.setFocusableInTouchMode(true);
            description.setSelected(true);
            description.setHorizontallyScrolling(true);
        }

        TextView extraText = new TextView(wall.activity);
        LinearLayout.LayoutParams extraParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        extraParams.weight = 0.33f;
        extraText.setLayoutParams(extraParams);
        extraText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        extraText.setId(66 + priority);
        extraText.setTextColor(Color.parseColor("#" + wall.itemTitleColor));
        // Starts hidden and without text; only its id and color are set here.
        extraText.setVisibility(View.GONE);

        RatingBar rating = new RatingBar(wall.activity, null, android.R.attr.ratingBarStyleSmall);
        rating.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0.3f));
        // A ratio of 0 hides the rating bar; otherwise the value is divided by 10, e.g. 40 shows 4
        // stars.
        if (adItem.ratio == 0) {
            rating.setVisibility(View.GONE);
        } else {
            rating.setRating(adItem.ratio / 10);
        }
        rating.setId(88 + priority);
        textLayout.addView(itemTitle);
        textLayout.addView(description);
        textLayout.addView(extraText);
        textLayout.addView(rating);

        TextView divider = new TextView(wall.activity);
        // A fixed 2 px wide, full-height strip in dividerColor separates the button from the text.
        divider.setLayoutParams(new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.parseColor("#" + wall.dividerColor));

        ImageView button = new ImageView(wall.activity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.weight = 0.15f;
        button.setLayoutParams(buttonParams);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setId(1183 + priority);
        // Every row shows the same cached button image, not one per ad.
        String buttonAddress = wall.activity.getCacheDir().getAbsolutePath() + "/.img/.addbtn";
        if (new File(buttonAddress).exists()) {
            button.setImageBitmap(BitmapFactory.decodeFile(buttonAddress));
        }

        // Add order sets left-to-right placement: button, divider, text, icon, then the hidden
        // progress bar.
        rowLayout.addView(button);
        rowLayout.addView(divider);
        rowLayout.addView(textLayout);
        rowLayout.addView(icon);
        rowLayout.addView(progress);
        itemLayout.addView(rowLayout);
        itemLayout.setId(55 + priority);
        GradientDrawable itemStyle = new GradientDrawable();
        itemStyle.setColor(Color.parseColor("#" + wall.itemBackgroundColor));
        itemStyle.setCornerRadius(5);
        itemStyle.setStroke(2, Color.parseColor("#" + wall.itemBorderColor));
        // Rounded item background with a 2 px border in itemBorderColor.
        itemLayout.setBackgroundDrawable(itemStyle);
        return itemLayout;
    }

}
