/**
 * Runs a DownloadScreen fetch of one path off the calling thread and hands a non-null payload to
 * the screen.
 */
final class LoadRunnable implements Runnable {

    LoadRunnable(DownloadScreen downloadscreen, String path, int panelState) {
        owner = downloadscreen;
        this.path = path;
        this.panelState = panelState;
    }

    public final void run() {
        Payload payload;
        if ((payload = owner.fetchPayload(path, null)) != null) {
            owner.setBusy(false);
            owner.setPayload(payload);
            owner.setState(4);
            owner.showMessage("", false, 0);
        }
        // These steps run whether or not data came back, and setting panelState last replaces the
        // 4 set on success.
        DownloadScreen.setActive(owner, false);
        DownloadScreen.setLoadState(owner, -2);
        owner.setState(panelState);
    }

    private final String path;
    private final int panelState;
    private final DownloadScreen owner;
}
