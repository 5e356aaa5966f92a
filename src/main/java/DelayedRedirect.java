final class DelayedRedirect
	implements Runnable
{

	DelayedRedirect(PageLoader pl, String wait, String currentUrl, String targetUrl)
	{
		owner = pl;
		delaySeconds = wait;
		expectedUrl = currentUrl;
		baseUrl = targetUrl;
	}

	public final void run()
	{
		long deadline = System.currentTimeMillis() + (long)(Integer.parseInt(delaySeconds) * 100);
		do
			try
			{
				if(System.currentTimeMillis() < deadline)
				{
					Thread.sleep(100L);
				} else
				{
					if(owner.owner.currentUrl.equals(expectedUrl))
					{
						String jumpUrl = TextUtil.resolveUrl(expectedUrl, baseUrl);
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

	private final String delaySeconds;
	private final String expectedUrl;
	private final String baseUrl;
	private final PageLoader owner;
}
