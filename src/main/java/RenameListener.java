/*
 * Handles OK and BACK on a rename form for a track. OK with the name unchanged, and BACK, only
 * return to the controller in full screen. A changed name is checked for forbidden characters, for
 * being empty and for clashing with a song in the same folder; each failure shows a dialog.
 * Otherwise a progress box is painted, the player is released if the entry is the current track,
 * and FileSaveTask runs on a new thread with the saved queue index, position and playing state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class RenameListener implements CommandListener {

	private final TextField nameInput;

	final Id3Tag entry;

	final MainCanvas screen;

	RenameListener(MainCanvas screen, TextField nameInput, Id3Tag entry) {
		this.screen = screen;
		this.nameInput = nameInput;
		this.entry = entry;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.OK) {

			boolean valid = true;
			String newName;
			// An unchanged name skips every check and just closes the form.
			if(!this.entry.fileName.equals(newName = this.nameInput.getString())) {
				// characters not allowed in file names
				char[] forbidden = new char[]{'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

				for(int index = 0; index < forbidden.length; ++index) {
					if(newName.indexOf(forbidden[index]) != -1) {
						valid = false;
						break;
					}
				}

				// The empty-name test runs after the character scan; both cases show the same
				// error dialog.
				if(!valid || newName.length() <= 0) {
					Config.dialogs.show(new ColorTextPanel(Config.artistNames[54], new StringBuffer().append(newName).append("\n").append(Config.artistNames[55]).toString(), Config.artistNames[17], null, Resources.dialogLayout[0]));
					KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
					this.screen.setFullScreenMode(true);
					return;
				}

				boolean duplicate = false;
				Vector songs;
				// When getFolderSongs returns null, no duplicate check is made. Names are compared
				// with equals, so a name that differs only in letter case counts as new.
				if((songs = this.screen.playlist.getFolderSongs(TextUtil.getParentPath(this.entry.filePath))) != null) {
					int count = songs.size();

					for(int index = 0; index < count; ++index) {
						if(((Id3Tag)songs.elementAt(index)).fileName.equals(newName)) {
							duplicate = true;
							break;
						}
					}
				}
				
				// The form is closed before the duplicate dialog appears or the rename starts.
				KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
				this.screen.setFullScreenMode(true);
				if (duplicate) {
					Config.dialogs.showDialog(3);
					return;
				}

				Config.progressBox = 3;
				this.screen.repaint();
				// serviceRepaints blocks until the pending paint finishes, so the progress box is
				// on screen before the worker thread starts.
				this.screen.serviceRepaints();
				boolean isCurrent = false;
				Id3Tag current;
				if((current = this.screen.playlist.currentTrack) != null) {
					isCurrent = this.entry.equals(current);
				}

				// Queue index, position and playing state are captured before the player is
				// released, so playback can be restored after the rename.
				int queueIndex = this.screen.playlist.selectedTrackIndex;
				long position = this.screen.playlist.getMediaTime();
				boolean wasPlaying = this.screen.playlist.isPlaying();
				// The player is released only when the renamed file is the one loaded.
				if(isCurrent) {
					this.screen.playlist.releasePlayer();
				}

				(new Thread(new FileSaveTask(this, newName, isCurrent, queueIndex, position, wasPlaying))).start();
				return;
			}

			KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
			this.screen.setFullScreenMode(true);
			return;
		}

		// Command types other than OK and BACK are ignored.
		if(command.getCommandType() == Command.BACK) {
			KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
			this.screen.setFullScreenMode(true);
		}
	}
}
