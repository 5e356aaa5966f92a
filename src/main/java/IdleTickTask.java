import java.util.TimerTask;

/**
 * Periodic tick that refreshes the update task while one exists; the constructor argument is not
 * kept.
 */
final class IdleTickTask extends TimerTask {
    IdleTickTask(UpdateCheckTask task) {
    }

    public final void run() {
        if (AppNetwork.updateTask != null)
            AppNetwork.updateTask.close();
    }
}
