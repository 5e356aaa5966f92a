import java.util.TimerTask;

/**
 * 30 second timeout of a page load of DownloadScreen: drops its loadConnection and sets
 * status -3 (no answer).
 */
final class LoadTimeoutTask extends TimerTask {

    LoadTimeoutTask(DownloadScreen downloadscreen) {
        owner = downloadscreen;
    }

    public final void run() {
        if (DownloadScreen.getLoadConnection(owner) != null) {
            DownloadScreen.getLoadConnection(owner).close();
            // Status -3 is set only when a connection was still open as the timer fired.
            owner.setStatus(-3);
        }
    }

    private final DownloadScreen owner;
}
