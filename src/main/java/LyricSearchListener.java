import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class LyricSearchListener implements CommandListener {
	final Id3Tag entry;
	final TextField titleField;
	final TextField artistField;
	private final MainCanvas screen;

	LyricSearchListener(MainCanvas screen, Id3Tag entry, TextField titleField, TextField artistField) {
		this.screen = screen;
		this.entry = entry;
		this.titleField = titleField;
		this.artistField = artistField;
	}

	/**
	 * On the OK command, it searches only when the entry is the song currently
	 * playing, otherwise it shows message 4. Every command then returns to the main controller in
	 * full screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.OK) {
			// currentTrack must not be null here, or equals throws.
			if(this.screen.playlist.currentTrack.equals(this.entry)) {
				(new Thread(new LyricSearchTask(this))).start();
			} else {
				Config.dialogs.showDialog(4);
			}
		}

		// The search runs on its own thread, so the form is left at once without waiting for the
		// network.
		KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
		this.screen.setFullScreenMode(true);
	}
}
