/**
 * Callback that receives a finished DownloadEntry.
 */
public interface ResultListener2 {
    void onResult(DownloadEntry entry);
}
