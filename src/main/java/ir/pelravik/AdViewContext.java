package ir.pelravik;

/**
 * Hands a banner's holder to the close and visibility tasks.
 */
final class AdViewContext {
    /**
     * The one holder whose state the close, retry and visibility tasks all share.
     */
    final AdViewHolder holder;

    AdViewContext(AdViewHolder holder) {
        this.holder = holder;
    }
}
