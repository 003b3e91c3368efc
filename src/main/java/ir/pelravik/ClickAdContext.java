package ir.pelravik;

/**
 * Hands a banner's holder to the click task.
 */
final class ClickAdContext {
    final AdViewHolder adView;

    ClickAdContext(AdViewHolder adView) {
        this.adView = adView;
    }
}
