/*
 * Callback that reports, as a boolean, whether audio is available.
 */
package ir.pelravik;

public interface OnAvailableAudioListener extends Proguard {
    public void onResponse(boolean b);
}
