/**
 * Reply to the lyric-info request: status and message, the update offer (mode and URL), the
 * IdUser value and the URL of the lyric file.
 */
public final class LyricInfo {
    String status;
    String message;
    String updateMode;
    String updateUrl;
    String userId;
    String url;

    /**
     * 0 download, 1 no lyrics, 100 nothing to show, other: show message. Empty counts as 0.
     */
    public final int getStatus() {
        // Null and empty both give 0, so a reply without an errcode val means download.
        if (status != null && !status.equals("")) {
            return Integer.parseInt(status);
        } else {
            return 0;
        }
    }

    /**
     * 1 offers the update at updateUrl, 2 forces it. Empty counts as 0.
     */
    public final int getUpdateMode() {
        if (updateMode != null && !updateMode.equals("")) {
            // A non-numeric value throws NumberFormatException to the caller.
            return Integer.parseInt(updateMode);
        } else {
            return 0;
        }
    }
}
