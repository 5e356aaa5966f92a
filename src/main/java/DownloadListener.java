/**
 * Callback with a single method, onResult, that receives a DownloadEntry.
 */
public interface DownloadListener {
    void onResult(DownloadEntry entry);
}
