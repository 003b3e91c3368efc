/*
 * Popup ad event callbacks: request, show, failure, click and cancel.
 */
package ir.pelravik;

public interface PopupListener extends Proguard {
    public void AdReq();
    public void AdShow();
    public void AdFailed();
    public void AdClick();
    public void AdCancel();
}
