package ir.pelravik;

/**
 * Hands a banner's holder to the click task.
 */
final class ClickAdContext {
    final AdViewHolder holder;

    ClickAdContext(AdViewHolder holder) {
        this.holder = holder;
    }
}
