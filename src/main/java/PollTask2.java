import java.util.TimerTask;

final class PollTask2 extends TimerTask {

    PollTask2(DownloadScreen downloadscreen) {
        super();
        owner = downloadscreen;
        return;
    }

    public final void run() {
        if (DownloadScreen.getPoller(owner) != null) {
            DownloadScreen.getPoller(owner).close();
            return;
        }
        return;
    }

    private final DownloadScreen owner;
}
