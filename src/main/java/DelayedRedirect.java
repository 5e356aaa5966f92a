/**
 * Opens a card's ontimer URL once its timer (delay, in tenths of a second) has run out, unless
 * another page has been opened meanwhile.
 */
final class DelayedRedirect
	implements Runnable
{

	DelayedRedirect(PageLoader pl, String delay, String currentUrl, String targetUrl)
	{
		owner = pl;
		this.delay = delay;
		expectedUrl = currentUrl;
		this.targetUrl = targetUrl;
	}

	public final void run()
	{
		// The delay is in tenths of a second, so a delay of "15" gives a deadline 1500 ms from
		// now. A non-numeric delay throws before any waiting.
		long deadline = System.currentTimeMillis() + (long)(Integer.parseInt(delay) * 100);
		do
			try
			{
				// Polls every 100 ms until the deadline. An interrupt is only logged, and the wait
				// then goes on.
				if(System.currentTimeMillis() < deadline)
				{
					Thread.sleep(100L);
				} else
				{
					// Jumps only if no other page was opened since the timer began.
					if(owner.owner.currentUrl.equals(expectedUrl))
					{
						String jumpUrl = TextUtil.resolveUrl(expectedUrl, targetUrl);
						System.out.println((new StringBuffer()).append("ontimer url = ").append(jumpUrl).toString());
						owner.owner.openUrl(jumpUrl);
					}
					return;
				}
			}
			catch(InterruptedException ignored)
			{
				ignored.printStackTrace();
			}
		while(true);
	}

	private final String delay;
	private final String expectedUrl;
	private final String targetUrl;
	private final PageLoader owner;
}
