final class NewEntryTask implements Runnable {
	private final EditEntryListener owner;

	NewEntryTask(EditEntryListener owner) {
		this.owner = owner;
	}

	/**
	 * Builds a tag for the entry's file from both text fields and passes it to the list screen
	 * with the entry's lastModified value.
	 */
	public final void run() {
		Config.lyrics.close();

		Id3Tag tag;
		(tag = new Id3Tag(this.owner.entry.filePath)).subName = this.owner.nameField.getString();
		tag.extension = this.owner.valueField.getString();
		Config.lyrics.load(tag, this.owner.entry.lastModified, Config.lyricType, 3);
	}
}
