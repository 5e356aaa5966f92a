final class NewEntryTask implements Runnable {
	private final EditEntryListener owner;

	NewEntryTask(EditEntryListener owner) {
		this.owner = owner;
	}

	/**
	 * Builds a tag for the entry's file from both text fields and passes it to the list screen
	 * with the entry's length.
	 */
	public final void run() {
		Config.listScreen.close();

		Id3Tag tag;
		(tag = new Id3Tag(this.owner.entry.filePath)).cachedTitle = this.owner.nameField.getString();
		tag.cachedArtist = this.owner.valueField.getString();
		Config.listScreen.load(tag, this.owner.entry.length, Config.cursorX, 3);
	}
}
