/**
 * Deletes the file at the stored path through the owner's model, then removes the list's selected
 * row, saves the playlist with a null argument and resets Config.progressBox to 0.
 */
final class DeleteFileTask implements Runnable
{
  private final String path;
  private final SongListController owner;

  DeleteFileTask(SongListController owner, String path)
  {
    this.owner = owner;
    this.path = path;
  }

  public final void run()
  {
    new StringBuffer().append(Config.artistNames[12]).append(path).append("...").toString();
    owner.model.deleteFile(path);
    // Removes the selected row once the file has been deleted.
    owner.itemList.removeItem(owner.itemList.getSelectedIndex());
    owner.model.savePlaylist(null);
    Config.progressBox = 0;
  }
}
