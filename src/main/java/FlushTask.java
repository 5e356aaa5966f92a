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
    // getTarget is called twice, so this relies on it returning the same target for the second
    // call.
    if (FontHolder.getTarget(owner.controller) != null)
    {
      FontHolder.getTarget(owner.controller).flush();
    }
  }
}
