/*
 * TimerTask that, when it fires on the timer thread, closes the connector reached through the
 * LoadTask's owner, if one is set.
 */
import java.util.TimerTask;

final class DelayedStopTask extends TimerTask {
    private final LoadTask owner; //enclosing class

    DelayedStopTask(LoadTask outer) {
        owner = outer;
    }

    public final void run() {
        if (owner.owner.connector != null)
            owner.owner.connector.close();
    }
}
