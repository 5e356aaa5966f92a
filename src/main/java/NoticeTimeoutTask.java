import java.util.TimerTask;

/**
 * 30 second timeout of the notice check (ServerCheckTask): drops the connection of
 * AppNetwork.noticeConnection.
 */
final class NoticeTimeoutTask extends TimerTask
{    
	/**
	 * The task argument is not kept; run reads only the static connection.
	 */
	NoticeTimeoutTask(ServerCheckTask serverCheckTask){}

	/**
	 * This runs on the Timer thread. It does nothing until AppNetwork.noticeConnection has been set.
	 */
	public final void run()
    {
        if (AppNetwork.noticeConnection != null)
            AppNetwork.noticeConnection.close();
    }
}
