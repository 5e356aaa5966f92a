final class StartTask implements Runnable
{
  private final SongListController owner;

  StartTask(SongListController owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    owner.model.updateTrackList();
    // historyTop is set back to 1 before the list is rebuilt, and refreshList then uses that
    // value.
    owner.historyTop = 1;
    owner.refreshList();
    Config.scanFinished = true;
  }
}
