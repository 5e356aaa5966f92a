import java.util.Vector;

/**
 * Renames a playlist in the background: its songs move to the new key, the new .m3u file is
 * written, the old one deleted and the library saved.
 */
final class RenamePlaylistTask implements Runnable {
	private final RenamePlaylistListener owner;
	private final String name;
	private final String newPath;

	RenamePlaylistTask(RenamePlaylistListener owner, String name, String newPath) {
		this.owner = owner;
		this.name = name;
		this.newPath = newPath;
	}

	public final void run() {
		PlaylistPlayer playlist = owner.canvas.playlist;
		String oldPath = owner.folder;
		Vector songs = (Vector) playlist.playlists.remove(oldPath);
		// The song vector moves as is, with the same songs under the new key.
		playlist.playlists.put(newPath, songs);
		// The new file is written before the old one is deleted, so a stop between them leaves
		// both files rather than neither.
		playlist.savePlaylist(newPath);
		FileControl.deleteFile(Config.isConnected ? oldPath : TextUtil.convertPath(oldPath, true));
		// 当前播放源为此列表时沿用新名称
		if (oldPath.equals(Config.sourceName)) {
			Config.sourceName = newPath;
		}
		playlist.saveLibrary();
		System.out.println("列表已改名为" + name);
		Config.progressBox = 0;
		KuGouPlayer.controller.refreshList();
	}
}
