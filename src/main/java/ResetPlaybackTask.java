final class ResetPlaybackTask implements Runnable
{
  private final SongListController owner;

  ResetPlaybackTask(SongListController owner)
  {
    this.owner = owner;
  }

  /**
   * Saves the playlist with a null argument and resets the shared list scroll position to the top.
   */
  public final void run()
  {
    owner.model.savePlaylist(null);
    Config.progressBox = 0;
  }
}
