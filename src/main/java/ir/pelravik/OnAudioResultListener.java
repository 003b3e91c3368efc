/*
 * Callback that receives an integer result code for an audio result.
 */
package ir.pelravik;

public interface OnAudioResultListener extends Proguard {
    public void onResult(int code);
}
