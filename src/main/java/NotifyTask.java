/*
 * Sends a notice request built from stored user data, then acts on the parsed reply from a
 * background thread. The query and an MD5 hex digest cover the same values in the same order. A
 * 30-second timer task is started before the connection opens.
 */
import java.io.InputStream;
import java.util.Timer;

final class NotifyTask implements Runnable {
    private final int version;
    private final String noteId;

    NotifyTask(int version, String noteId) {
        this.version = version;
        this.noteId = noteId;
    }

    public final void run() {
        HexDigester md5 = new HexDigester();
        String userInfo = AppNetwork.loadUserInfo(0);
        // The user id is the text from index 4 up to the first "&D=", so the loaded string must
        // contain that marker.
        String userId = userInfo.substring(4, userInfo.indexOf("&D="));
        // The digest input is a fixed prefix followed by the query's values, without separators.
        String hash = md5.digestHex(
                "YOUR_SECRET_SALT"
                        + userId
                        + AppNetwork.getOemId()
                        + this.version
                        + 18
                        + (AppNetwork.getUserId() != null ? AppNetwork.getUserId() : "")
        );
        String baseUrl = "http://notify.example/api/notify.aspx?";
        String query = "netver=22&model=" + AppNetwork.getPhoneModel()
                + "&userid=" + userId
                + "&oemid=" + AppNetwork.getOemId()
                + "&ver=" + this.version
                + "&os=" + 18
                + (AppNetwork.getUserId() != null ? "&IdUser=" + AppNetwork.getUserId() : "")
                + "&md5=" + hash
                + "&noteid=" + this.noteId;
        // The whole URL is lowercased, parameter values included.
        String url = (baseUrl + query).toLowerCase();
        AppNetwork.printLog("Примечание:" + url);
        ResponseParser parser = new ResponseParser();

        try {
            Timer timer = new Timer();
            timer.schedule(new AdTimeoutTask(this), 30000L);
            InputStream in = AppNetwork.adConnection.open(url, 0, null, Config.apnIndex);
            // With no stream, the timer is cancelled and a stored message is shown.
            if (in == null) {
                timer.cancel();
                Notifier.show(Config.songTitles[15]);
                return;
            }
            parser.parse(in);
            NoticeInfo result = parser.result;
            if (result == null) {
                return;
            }
            AppNetwork.setUserId(result.userId);
            // Code 0 installs and activates a notice panel and records its id, code 1 does
            // nothing, and any other code shows the server's message.
            switch (result.getCode()) {
                case 0:
                    Config.notice = new ColorTextPanel(result.title, result.text, result.button, "Возврат", 26);
                    Config.notice.link = result.url;
                    Config.notice.active = true;
                    Resources.reload();
                    Config.noticePending = true;
                    Config.lastNoticeId = result.id;
                    return;
                case 1:
                    return;
                default:
                    Notifier.show(result.message);
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
