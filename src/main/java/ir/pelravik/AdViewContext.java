package ir.pelravik;

/**
 * Hands a banner's holder to the close and visibility tasks.
 */
final class AdViewContext {
    final AdViewHolder adView;

    AdViewContext(AdViewHolder adView) {
        this.adView = adView;
    }
}
