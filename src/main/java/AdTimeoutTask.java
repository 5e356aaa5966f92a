import java.util.TimerTask;

/**
 * 30 second timeout of the notice request (NotifyTask): drops the connection of AppNetwork.adTask.
 */
final class AdTimeoutTask extends TimerTask {

    AdTimeoutTask(NotifyTask task) {
    }

    public final void run() {
        if (AppNetwork.adTask != null)
            AppNetwork.adTask.close();
    }
}
