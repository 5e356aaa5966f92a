import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class UrlCommandListener implements CommandListener {

    UrlCommandListener(HelpScreen helpscreen) {
        super();
        screen = helpscreen;
        return;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == HelpScreen.getSendCommand(screen)) {
            screen.firstText = HelpScreen.getPhoneField(screen).getString();
            Thread thread;
            (thread = new Thread(new FeedbackSender(this))).start();
            return;
        }
        if (command == HelpScreen.getBackCommand(screen)) {
            KuGouPlayer.display.setCurrent(HelpScreen.getContentBox(screen));
            return;
        }
    }

    final HelpScreen screen;
}
