/*
 * Callback that reports, as a boolean, whether an audio download completed.
 */
package ir.pelravik;

public interface OnAudioDownloadCompleteListener extends Proguard {
    public void onResponse(boolean b);
}
