/*
 * Runs a software update check against the update endpoint. It sends the same signed fields as the
 * status check, plus ipaddr and a ddnew flag, and shows a progress message first. Codes 0 and 2
 * keep the reply URL as the session token and show dialog 17, and code 2 also marks a pending
 * load. Code 1 shows a fixed message, and any other code shows the server's message. For a check
 * that is not forced, the current date is stored, the lock flag is cleared and AppInfo is saved.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class UpdateCheckTask
	implements Runnable
{

	UpdateCheckTask(int version, boolean forced)
	{
		this.version = version;
		this.forced = forced;
	}

	public final void run()
	{
		// networkBusy is cleared again on the null-stream, exception and normal endings of the
		// request.
		Config.networkBusy = true;
		HexDigester md5 = new HexDigester();
		String userInfo = AppNetwork.loadUserInfo(0);
		// The text from index 4 up to "&D=" is used both as the userid value and in the digest.
		String userIdPart = userInfo.substring(4, userInfo.indexOf("&D="));
		String salt = "SIGNING_SALT_PLACEHOLDER";
		String md5Str = md5.digestHex((new StringBuffer()).append(salt).append(userIdPart).append(AppNetwork.getOemId()).append(version).append(18).append(AppNetwork.getUserId() != null ? AppNetwork.getUserId() : "").toString());
		String base = "http://service.example/mobile/update.aspx?";
		// ddnew is 1 while Config.isLocked is set, otherwise 0.
		String query = (new StringBuffer()).append("netver=22").append("&model=").append(AppNetwork.getPhoneModel()).append("&userid=").append(userIdPart).append("&oemid=").append(AppNetwork.getOemId()).append("&ver=").append(version).append("&os=").append(18).append(AppNetwork.getUserId() != null ? (new StringBuffer()).append("&IdUser=").append(AppNetwork.getUserId()).toString() : "").append("&MD5=").append(md5Str).append("&ipaddr=x").append("&ddnew=").append(Config.isLocked ? 1 : 0).toString();
		String url = (new StringBuffer()).append(base).append(query).toString().toLowerCase();
		AppNetwork.printLog((new StringBuffer()).append("Обновление ПО:").append(url).toString());
		UpdateParser parser = new UpdateParser();
		InputStream is = null;
		Notifier.show(Config.songTitles[14]);
		try
		{
			Timer timer = new Timer();
			timer.schedule(new UpdateTimeoutTask(this), 30000L);
			is = AppNetwork.updateConnection.open(url, 0, null, Config.apnIndex);
			if(is == null)
			{
				timer.cancel();
				Notifier.show(Config.songTitles[15]);
				Config.networkBusy = false;
				return;
			}
			parser.parse(is);
			UpdateInfo updateInfo = parser.result;
			if(updateInfo != null)
			{
				AppNetwork.setUserId(updateInfo.userId);
				AppNetwork.setImgHost(updateInfo.imgHost);
				AppNetwork.setKrcHost(updateInfo.krcHost);
				switch(updateInfo.getCode())
				{
				case 0:
					Config.sessionToken = updateInfo.url;
					Config.dialogs.showDialog(17);
					break;

				case 1:
					Notifier.show(Config.songTitles[16]);
					break;

				case 2:
					Config.isPendingLoad = true;
					Config.sessionToken = updateInfo.url;
					Config.dialogs.showDialog(17);
					break;

				default:
					Notifier.show(updateInfo.message);
					break;
				}
				// A forced check leaves the stored check date and the lock flag unchanged.
				if(!forced)
				{
					TimeZone tz = TimeZone.getDefault();
					Calendar nowTime = Calendar.getInstance(tz);
					// Calendar.MONTH is zero-based, so January is stored as 0.
					AppInfo.setLastCheckDate(nowTime.get(Calendar.YEAR), nowTime.get(Calendar.MONTH), nowTime.get(Calendar.DATE));
					Config.isLocked = false;
					AppInfo.save();
				}
			} else
			{
				Notifier.show(Config.songTitles[15]);
			}
		}
		catch(Exception ex)
		{
			// Any failure in opening or parsing shows the same message as an empty connection.
			Notifier.show(Config.songTitles[15]);
			Config.networkBusy = false;
			return;
		}
		Config.networkBusy = false;
	}

	private final int version;
	private final boolean forced;
}
