import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Back command listener
 */
final class BackCommandListener implements CommandListener {
	private final HelpScreen screen;

	BackCommandListener(final HelpScreen screen) {
		this.screen = screen;
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		// Only the help screen's OK command acts, returning to the main controller. Other commands
		// are ignored.
		if (command == HelpScreen.getOkCommand(screen)) {
			KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
		}
	}
}
