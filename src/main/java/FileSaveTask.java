/**
 * Renames a song file in the background. The library entry takes the new path and the library and
 * playlists are saved; a song that was loaded is opened again at its old position.
 */
final class FileSaveTask implements Runnable {
	/**
	 * The rename result does not stop the rest of run(); the song is reopened and the progress box
	 * cleared either way.
	 */
	private final RenameListener owner;
	private final String newName;
	private final boolean isCurrent;
	private final int queueIndex;
	private final long position;
	private final boolean wasPlaying;

	FileSaveTask(RenameListener owner, String newName, boolean isCurrent,
			int queueIndex, long position, boolean wasPlaying) {
		this.owner = owner;
		this.newName = newName;
		this.isCurrent = isCurrent;
		this.queueIndex = queueIndex;
		this.position = position;
		this.wasPlaying = wasPlaying;
	}

	public final void run() {
		Id3Tag entry = owner.entry;
		PlaylistPlayer playlist = owner.screen.playlist;
		String extension = entry.extension;
		// On a failed rename the entry keeps its old path and nothing is saved.
		if (FileControl.renameFile(entry.filePath, newName, extension)) {
			long duration = entry.length;
			// setPath clears the tags, so they are read again from the renamed file; the duration
			// is kept.
			entry.setPath(TextUtil.getParentPath(entry.filePath) + newName + "." + extension);
			entry.length = duration;
			TrackInfoLoader.loadTrackInfo(entry, false, false, true, false);
			playlist.saveAll();
		}
		// 重新打开正在播放的曲目
		if (isCurrent && playlist.playIndex(queueIndex) == 1) {
			playlist.seekTo(position);
			if (wasPlaying) {
				playlist.resume();
			}
		}
		Config.progressBox = 0;
		KuGouPlayer.controller.refreshList();
	}
}
