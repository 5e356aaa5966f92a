import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SettingsCommandListener2 implements CommandListener {

    SettingsCommandListener2(HelpScreen helpscreen) {
        super();
        screen = helpscreen;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == HelpScreen.getContinueCommand(screen)) {
            screen.secondText = HelpScreen.getContentBox(screen).getString();
            KuGouPlayer.display.setCurrent(HelpScreen.getReceiverForm(screen));
        } else if (command == HelpScreen.getExitCommand(screen)) {
            KuGouPlayer.display.setCurrent(KuGouPlayer.controller);
            KuGouPlayer.controller.setFullScreenMode(true);
        }
    }

    private final HelpScreen screen;
}
