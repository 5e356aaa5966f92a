/**
 * Runs the page's ontimer onevent once the card timer has run out (its value is in tenths of a
 * second), unless another page has been opened meanwhile.
 */
final class TimerEventTask
    implements Runnable
{
    TimerEventTask(PageLoader pl)
    {
        owner = pl;
        // The URL at creation is kept, so that opening another page while waiting cancels the
        // event.
        expectedUrl = pl.owner.currentUrl;
    }

    public final void run()
    {
        // The value is in tenths of a second, so "25" gives a deadline 2500 ms ahead.
        long deadline = System.currentTimeMillis() + (long)(Integer.parseInt(owner.owner.timer.value) * 100);
        do
            try
            {
                if(System.currentTimeMillis() < deadline)
                {
                    // Polling in 100 ms steps means the event fires up to about 100 ms after the
                    // deadline.
                    Thread.sleep(100L);
                } else
                {
                    if(owner.owner.currentUrl.equals(expectedUrl))
                        owner.owner.onEvent.dispatch(-5);
                    return;
                }
            }
            catch(InterruptedException ignored)
            {
                ignored.printStackTrace();
            }
        while(true);
    }

    private final String expectedUrl;
    private final PageLoader owner;
}
