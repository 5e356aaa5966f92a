/**
 * Reply to the lyric-info request (R7): status and message, the update offer (mode and URL), the
 * IdUser value and the URL of the lyric file.
 */
public final class LyricInfo {
    String status;
    String message;
    String sessionMode;
    String sessionToken;
    String userId;
    String url;

    /**
     * 0 download, 1 no lyrics, 100 nothing to show, other: show message. Empty counts as 0.
     */
    public final int getStatus() {
        if (status != null && !status.equals("")) {
            return Integer.parseInt(status);
        } else {
            return 0;
        }
    }

    /**
     * 1 offers the update at sessionToken, 2 forces it. Empty counts as 0.
     */
    public final int getSessionMode() {
        if (sessionMode != null && !sessionMode.equals("")) {
            return Integer.parseInt(sessionMode);
        } else {
            return 0;
        }
    }
}
