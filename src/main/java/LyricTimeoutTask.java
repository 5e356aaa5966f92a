import java.util.TimerTask;

final class LyricTimeoutTask extends TimerTask
{
  private final LyricDownloader owner;

  LyricTimeoutTask(LyricDownloader owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // getConnector is called twice, so this relies on it returning the same target for the second
    // call.
    if (LyricsController.getConnector(owner.controller) != null)
    {
      // This shared connection also carries the lyric-info request, so closing it drops that
      // request as well.
      LyricsController.getConnector(owner.controller).close();
    }
  }
}
