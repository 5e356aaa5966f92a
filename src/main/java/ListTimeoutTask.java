import java.util.TimerTask;

/**
 * 30 second timeout of the online list download: drops the loader's connection.
 */
final class ListTimeoutTask extends TimerTask
{
    private final RemoteListLoader owner;
    
    ListTimeoutTask(final RemoteListLoader owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // When the timer fires with no downloader set, there is nothing to drop.
        if (this.owner.downloader != null) {
            this.owner.downloader.close();
        }
    }
}
