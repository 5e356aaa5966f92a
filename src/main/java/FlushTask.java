import java.util.TimerTask;

final class FlushTask extends TimerTask
{
  private final LyricDownloader owner;

  FlushTask(LyricDownloader owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // getConnector is called twice, so this relies on it returning the same target for the second
    // call.
    if (FontHolder.getConnector(owner.controller) != null)
    {
      FontHolder.getConnector(owner.controller).close();
    }
  }
}
