import java.util.TimerTask;

/**
 * 30 second timeout of the notice request: drops the connection of AppNetwork.adTask.
 */
final class StatusTimerTask extends TimerTask {

    StatusTimerTask(NotifyTask task) {
        super();
    }

    public final void run() {
        if (AppNetwork.adTask != null)
            AppNetwork.adTask.close();
    }
}
