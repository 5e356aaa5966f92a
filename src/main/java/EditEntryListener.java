import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class EditEntryListener implements CommandListener {
	final Id3Tag entry;
	final TextField nameField;
	final TextField valueField;
	private final MainCanvas screen;

	EditEntryListener(MainCanvas screen, Id3Tag entry, TextField nameField, TextField valueField) {
		this.screen = screen;
		this.entry = entry;
		this.nameField = nameField;
		this.valueField = valueField;
	}

	/**
	 * On the OK command, it saves only when the entry is the song currently
	 * playing, otherwise it shows message 4. Every command then returns to the main controller in
	 * full screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.OK) {
			if(this.screen.playlist.currentTrack.equals(this.entry)) {
				(new Thread(new NewEntryTask(this))).start();
			} else {
				Config.dialogs.showDialog(4);
			}
		}

		KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
		this.screen.setFullScreenMode(true);
	}
}
