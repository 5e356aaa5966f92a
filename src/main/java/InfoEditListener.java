import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listener of the tag form. OK writes the edited fields into the file through the form, copies
 * them onto the library entry, saves the library and resumes a song paused for the edit; both
 * commands return to the player.
 */
final class InfoEditListener implements CommandListener {
	private final SongListController owner;
	private final Id3Tag copy;
	private final Id3Tag target;

	InfoEditListener(SongListController owner, Id3Tag copy, Id3Tag target) {
		this.owner = owner;
		this.copy = copy;
		this.target = target;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == TrackInfoForm.okCommand) {
			// Only OK copies anything; with the other command the library entry keeps its old
			// tags.
			owner.infoForm.applyFields(copy);
			target.title = copy.title;
			target.artist = copy.artist;
			target.album = copy.album;
			target.year = copy.year;
			target.genre = copy.genre;
			// cached title and artist (TrackInfoLoader.ensureInfoLoaded)
			target.cachedTitle = copy.title;
			target.cachedArtist = copy.artist;
			// 歌手索引需重建
			owner.model.artistsUpdated = true;
			owner.model.saveLibrary();
			// Resumed only on OK; with the other command a song paused for the edit stays paused.
			if (owner.wasPlaying) {
				owner.model.resume();
			}
		}
		// Both commands end on the player in full-screen mode.
		KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
		KuGouPlayer.controller.setFullScreenMode(true);
	}
}
