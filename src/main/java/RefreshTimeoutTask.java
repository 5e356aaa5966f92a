import java.util.TimerTask;

/**
 * 30 second timeout of DownloadScreen.refresh: drops the poller's connection.
 */
final class RefreshTimeoutTask extends TimerTask {

    RefreshTimeoutTask(DownloadScreen downloadscreen) {
        owner = downloadscreen;
    }

    public final void run() {
        if (DownloadScreen.getPoller(owner) != null) {
            DownloadScreen.getPoller(owner).close();
        }
    }

    private final DownloadScreen owner;
}
