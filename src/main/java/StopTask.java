import java.util.TimerTask;

final class StopTask extends TimerTask {

    StopTask(DownloadScreen downloadscreen) {
        super();
        owner = downloadscreen;
        return;
    }

    public final void run() {
        if ((DownloadScreen.getWorker(owner)) != null) {
            DownloadScreen.getWorker(owner).close();
            owner.setStatus(0xfffffffd);
            return;
        }
        return;
    }

    private final DownloadScreen owner;
}
