/*
 * Callback that reports, as a boolean, whether video is available.
 */
package ir.pelravik;

public interface OnAvailableVideoListener extends Proguard {
    public void onResponse(boolean b);
}
