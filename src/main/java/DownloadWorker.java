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
    
    /**
     * The mode is set to 1 once the request returns, whether it succeeded or not.
     */
    public final boolean fetch(final String s, final int n, final HttpHeader[] array) {
        final boolean fetch = super.fetch(s, n, array);
        this.mode = 1;
        return fetch;
    }
    
    /**
     * The mode becomes 3 after closing, whatever the result.
     */
    public final boolean close() {
        final boolean close = super.close();
        this.mode = 3;
        return close;
    }
}
