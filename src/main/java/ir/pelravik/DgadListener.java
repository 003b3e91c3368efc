/*
 * Callbacks for banner ad events: request, show, failure and click.
 */
package ir.pelravik;

public interface DgadListener extends Proguard {
    public void AdReq();
    public void AdShow();
    public void AdFailed();
    public void AdClick();
}
