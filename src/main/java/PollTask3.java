import java.util.TimerTask;

final class PollTask3 extends TimerTask
{    
	PollTask3(ServerCheckTask serverCheckTask){super();}

	/**
	 * This runs on the Timer thread. It does nothing until AppNetwork.noticeTask has been set.
	 */
	public final void run()
    {
        if (AppNetwork.noticeTask != null)
            AppNetwork.noticeTask.close();
    }
}
