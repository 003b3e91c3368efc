package ir.pelravik;

/**
 * Always reports true; reads the owner's listener at run time, not construction.
 */
final class ResponseNotifier implements Runnable {
    final AudioAdManager owner;

    ResponseNotifier(AudioAdManager owner) {
        this.owner = owner;
    }

    public void run() {
        owner.availableListener.onResponse(true);
    }
}
