/*
 * Handles the commands of a HelpScreen message box. Continue saves the typed text into
 * screen.message and moves to the receiver form. Exit returns to the player controller in
 * full-screen mode.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageBoxListener implements CommandListener {

    MessageBoxListener(HelpScreen screen) {
        this.screen = screen;
    }

    /**
     * Commands other than these two are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == HelpScreen.getContinueCommand(screen)) {
            screen.message = HelpScreen.getContentBox(screen).getString();
            KuGouPlayer.display.setCurrent(HelpScreen.getReceiverForm(screen));
        } else if (command == HelpScreen.getExitCommand(screen)) {
            KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
            KuGouPlayer.controller.setFullScreenMode(true);
        }
    }

    private final HelpScreen screen;
}
