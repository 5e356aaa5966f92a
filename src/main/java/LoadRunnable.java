final class LoadRunnable implements Runnable {

    LoadRunnable(DownloadScreen downloadscreen, String s, int i) {
        super();
        owner = downloadscreen;
        path = s;
        retryState = i;
        return;
    }

    public final void run() {
        Payload payload;
        if ((payload = owner.fetchPayload(path, null)) != null) {
            DownloadScreen.setBusy(owner, false);
            DownloadScreen.setPayload(owner, payload);
            DownloadScreen.setState(owner, 4);
            DownloadScreen.showMessage(owner, "", false, 0);
        }
        DownloadScreen.setActive(owner, false);
        DownloadScreen.setResultCode(owner, 0xfffffffe);
        DownloadScreen.setState(owner, retryState);
    }

    private final String path;
    private final int retryState;
    private final DownloadScreen owner;
}
