final class PlayTask implements Runnable
{
  private final SongListController owner;

  PlayTask(SongListController owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    if (Config.currentTitle != null)
    {
      Config.bannerX = Config.bannerHeight;
      Config.bannerY = Config.bannerOffset;
      // When the current editor's engine title matches this entry, the navigator is shown before
      // playback, and playSong is called with mode 0 instead of 1.
      if (owner.pendingEdit.engine.title.equals(Config.artistNames[3]))
      {
        Config.listScreen.refreshList();
        Config.navigator.collapse();
        Config.listScreen.setVisible(false);
        Config.navigator.setVisible(true);
        owner.model.playSong(Config.currentTitle, 0);
      }
      else
      {
        owner.model.playSong(Config.currentTitle, 1);
      }
      owner.historyTop = 1;
      owner.refreshList();
    }
    // The overlay flag is set even when nothing is playing.
    Config.isOverlay = true;
  }
}
