import java.util.TimerTask;

/**
 * The 30-second limit of the ring-tone search of DownloadForm: closes its connection and sets
 * state -3, which paints "Сервер не отвечает!".
 */
final class RingSearchTimeoutTask extends TimerTask {
    private final DownloadForm form;

    RingSearchTimeoutTask(DownloadForm form) {
        this.form = form;
    }

    public final void run() {
        // With no connection the timeout changes nothing: the state and the repaint flag stay as
        // they are.
        if (DownloadForm.getConnection(form) != null) {
            DownloadForm.getConnection(form).close();
            DownloadForm.setState(form, -3);
            Config.repaintNeeded = true;
        }
    }
}
