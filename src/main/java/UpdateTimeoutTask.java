import java.util.TimerTask;

/**
 * 30 second timeout of the update check: drops the connection of AppNetwork.updateConnection. The
 * constructor argument is not kept.
 */
final class UpdateTimeoutTask extends TimerTask {
    UpdateTimeoutTask(UpdateCheckTask task) {
    }

    public final void run() {
        // Nothing happens when no update connection exists as the timer fires.
        if (AppNetwork.updateConnection != null)
            AppNetwork.updateConnection.close();
    }
}
