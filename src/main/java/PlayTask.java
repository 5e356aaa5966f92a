final class PlayTask implements Runnable
{
  private final SongListController owner;

  PlayTask(SongListController owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    if (Config.scanFolder != null)
    {
      Config.tracksBeforeScan = Config.trackCount;
      Config.ringtonesBeforeScan = Config.ringtoneCount;
      // When the browser was opened as the rescan browser, the navigator is shown before
      // the scan, and updateTrackList is called with mode 0 (replace) instead of 1 (add).
      if (owner.pathBrowser.titleIndex == 3)
      {
        Config.lyrics.reset();
        Config.photoLoader.reset();
        Config.lyrics.setActive(false);
        Config.photoLoader.clearPhoto(true);
        owner.model.updateTrackList(Config.scanFolder, 0);
      }
      else
      {
        owner.model.updateTrackList(Config.scanFolder, 1);
      }
      owner.historyTop = 1;
      owner.refreshList();
    }
    // scanFinished is set even when nothing is playing.
    Config.scanFinished = true;
  }
}
