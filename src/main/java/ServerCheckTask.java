/*
 * Asks the server for a status over a query signed with an MD5 hex digest of its own fields. The
 * reply is parsed by UpdateParser, and the user id and both hosts are stored from it. Code 0 does
 * nothing. Code 100 marks a pending load, keeps the reply URL as the session token and shows
 * dialog 17. Any other code shows the server's message.
 */
import java.io.InputStream;
import java.util.Timer;

final class ServerCheckTask
	implements Runnable
{

	ServerCheckTask(int version)
	{
		this.version = version;
	}

	public final void run()
	{
		HexDigester md5 = new HexDigester();
		String userInfo = AppNetwork.loadUserInfo(0);
		// Takes the text from index 4 up to "&D=". For example, "ABCD1234&D=9" gives "1234".
		String userIdPart = userInfo.substring(4, userInfo.indexOf("&D="));
		String salt = "SIGNING_SALT_PLACEHOLDER";
		// The digest covers the salt followed by the same values, in the same order, that the
		// query sends as userid, oemid, ver, os and IdUser.
		String md5Str = md5.digestHex((new StringBuffer()).append(salt).append(userIdPart).append(AppNetwork.getOemId()).append(version).append(18).append(AppNetwork.getUserId() != null ? AppNetwork.getUserId() : "").toString());
		String base = "http://service.example/mobile/server.aspx?";
		String query = (new StringBuffer()).append("netver=22").append("&model=").append(AppNetwork.getPhoneModel()).append("&userid=").append(userIdPart).append("&oemid=").append(AppNetwork.getOemId()).append("&ver=").append(version).append("&os=").append(18).append(AppNetwork.getUserId() != null ? (new StringBuffer()).append("&IdUser=").append(AppNetwork.getUserId()).toString() : "").append("&MD5=").append(md5Str).toString();
		// The whole URL, digest included, is lowercased.
		String url = (new StringBuffer()).append(base).append(query).toString().toLowerCase();
		AppNetwork.printLog((new StringBuffer()).append("Обновление ПО:").append(url).toString());
		UpdateParser parser = new UpdateParser();
		InputStream is = null;
		try
		{
			Timer timer = new Timer();
			// The 30-second timeout task is scheduled before the blocking open. The timer is
			// cancelled only when open returns null.
			timer.schedule(new NoticeTimeoutTask(this), 30000L);
			is = AppNetwork.noticeConnection.open(url, 0, null, Config.apnIndex);
			if(is == null)
			{
				timer.cancel();
				Notifier.show(Config.songTitles[15]);
				return;
			}
			parser.parse(is);
			UpdateInfo serverInfo = parser.result;
			// A reply that parses to nothing ends the check silently.
			if(serverInfo == null)
				return;
			AppNetwork.setUserId(serverInfo.userId);
			AppNetwork.setImgHost(serverInfo.imgHost);
			AppNetwork.setKrcHost(serverInfo.krcHost);
			switch(serverInfo.getCode())
			{
			case 0:
				return;

			case 100:
				Config.isPendingLoad = true;
				Config.sessionToken = serverInfo.url;
				Config.dialogs.showDialog(17);
				return;

			default:
				Notifier.show(serverInfo.message);
				return;
			}
		}
		catch(SecurityException se) { }
	}

	private final int version;
}
