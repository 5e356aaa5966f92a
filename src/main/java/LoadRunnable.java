final class LoadRunnable implements Runnable {

    LoadRunnable(DownloadScreen downloadscreen, String path, int retryState) {
        owner = downloadscreen;
        this.path = path;
        this.retryState = retryState;
    }

    public final void run() {
        Payload payload;
        if ((payload = owner.fetchPayload(path, null)) != null) {
            owner.setBusy(false);
            owner.setPayload(payload);
            owner.setState(4);
            owner.showMessage("", false, 0);
        }
        DownloadScreen.setActive(owner, false);
        DownloadScreen.setResultCode(owner, -2);
        owner.setState(retryState);
    }

    private final String path;
    private final int retryState;
    private final DownloadScreen owner;
}
