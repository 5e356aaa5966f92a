/**
 * Finishes creating a playlist in the background: the playlist folder is created, the song the
 * form was opened for (if any) is added, and the .m3u file and the library are written.
 */
final class CompletionTask implements Runnable {
	private final CreatePlaylistListener owner;
	private final String name;
	private final String path;

	CompletionTask(CreatePlaylistListener owner, String name, String path) {
		this.owner = owner;
		this.name = name;
		this.path = path;
	}

	public final void run() {
		PlaylistPlayer playlist = owner.canvas.playlist;
		// 创建列表所在目录及其上级目录
		String folder = TextUtil.getParentPath(path);
		// The parent folder is created before the playlist folder, because a directory can only be
		// made inside an existing one.
		FileControl.createDirectory(TextUtil.getParentPath(folder));
		FileControl.createDirectory(folder);
		// A null value means the form was opened without a song, so the list is saved empty.
		if (owner.playlist != null) {
			playlist.addToPlaylist(owner.playlist, path);
		}
		playlist.savePlaylist(path);
		playlist.saveLibrary();
		System.out.println("列表" + name + "已保存");
		Config.progressBox = 0;
		KuGouPlayer.controller.refreshList();
	}
}
