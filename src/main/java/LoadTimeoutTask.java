import java.util.TimerTask;

/**
 * 30 second timeout of a page load of DownloadScreen: drops the worker's connection and sets
 * status -3 (no answer).
 */
final class LoadTimeoutTask extends TimerTask {

    LoadTimeoutTask(DownloadScreen downloadscreen) {
        owner = downloadscreen;
    }

    public final void run() {
        if (DownloadScreen.getWorker(owner) != null) {
            DownloadScreen.getWorker(owner).close();
            owner.setStatus(-3);
        }
    }

    private final DownloadScreen owner;
}
