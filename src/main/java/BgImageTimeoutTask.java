import java.util.TimerTask;

/**
 * 30 second timeout of one background-image download: drops the loader's connection.
 */
final class BgImageTimeoutTask extends TimerTask {
    private final BgImageTask owner;

    BgImageTimeoutTask(BgImageTask owner) {
        this.owner = owner;
    }

    /**
     * Closes whatever connection the loader holds when it fires.
     */
    public final void run() {
        if (this.owner.owner.connection != null) {
            this.owner.owner.connection.close();
        }
    }
}
