/*
 * Callback that reports, as a boolean, whether a video download completed.
 */
package ir.pelravik;

public interface OnVideoDownloadCompleteListener extends Proguard {
    public void onResponse(boolean b);
}
