final class LyricSearchTask implements Runnable {
	private final LyricSearchListener owner;

	LyricSearchTask(LyricSearchListener owner) {
		this.owner = owner;
	}

	/**
	 * Builds a tag for the entry's file from both text fields and passes it, with the entry's
	 * length, to the lyrics controller, which searches the server with these names.
	 */
	public final void run() {
		// Any running download is stopped first, so its result cannot replace the lyrics found
		// with the edited names.
		Config.lyrics.close();

		Id3Tag tag;
		(tag = new Id3Tag(this.owner.entry.filePath)).cachedTitle = this.owner.titleField.getString();
		tag.cachedArtist = this.owner.artistField.getString();
		Config.lyrics.load(tag, this.owner.entry.length, Config.lyricType, 3);
	}
}
