import java.util.TimerTask;

final class OwnerRefreshTask extends TimerTask
{
    private final RemoteListLoader owner;
    
    OwnerRefreshTask(final RemoteListLoader owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        if (this.owner.downloader != null) {
            this.owner.downloader.close();
        }
    }
}
