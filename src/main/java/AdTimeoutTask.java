import java.util.TimerTask;

/**
 * 30 second timeout of the notice request (NotifyTask): drops the connection of AppNetwork.adConnection.
 */
final class AdTimeoutTask extends TimerTask {

    /**
     * The task argument is not kept; only the shared connection is closed.
     */
    AdTimeoutTask(NotifyTask task) {
    }

    public final void run() {
        // The timer may fire before a connection is opened or after it is cleared.
        if (AppNetwork.adConnection != null)
            AppNetwork.adConnection.close();
    }
}
