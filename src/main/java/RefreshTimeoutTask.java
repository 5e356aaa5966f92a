/*
 * Runs on a java.util.Timer thread once scheduled, and does nothing if the owner holds no refresh
 * connection at that moment.
 */
import java.util.TimerTask;

/**
 * 30 second timeout of DownloadScreen.refresh: drops its refreshConnection.
 */
final class RefreshTimeoutTask extends TimerTask {

    RefreshTimeoutTask(DownloadScreen downloadscreen) {
        owner = downloadscreen;
    }

    public final void run() {
        if (DownloadScreen.getRefreshConnection(owner) != null) {
            DownloadScreen.getRefreshConnection(owner).close();
        }
    }

    private final DownloadScreen owner;
}
