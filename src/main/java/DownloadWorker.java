/**
 * Wraps the fetcher's fetch and close, recording a mode value after each: 1 once fetch returns,
 * whatever it returned, and 3 once close returns. The paused, finished and cancelled flags start
 * false.
 */
public final class DownloadWorker extends HttpFetcher
{
    public int mode;
    public int level;
    public boolean paused;
    public boolean finished;
    public boolean cancelled;
    
    public DownloadWorker() {
        this.paused = false;
        this.finished = false;
        this.cancelled = false;
    }
    
    public final boolean fetch(final String url, final int networkMode, final HttpHeader[] headers) {
        final boolean fetched = super.fetch(url, networkMode, headers);
        this.mode = 1;
        return fetched;
    }
    
    public final boolean close() {
        final boolean closed = super.close();
        this.mode = 3;
        return closed;
    }
}
