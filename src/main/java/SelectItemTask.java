final class SelectItemTask implements Runnable
{
  private final String path;
  private final SongListController owner;

  SelectItemTask(SongListController owner, String path)
  {
    this.owner = owner;
    this.path = path;
  }

  public final void run()
  {
    // The string built here is discarded. Only path is saved and the scroll position reset.
    new StringBuffer().append(path).append(Config.artistNames[2]).toString();
    owner.model.savePlaylist(path);
    Config.progressBox = 0;
  }
}
