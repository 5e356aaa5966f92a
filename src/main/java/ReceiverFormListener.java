/*
 * Handles the HelpScreen receiver form. Send reads the phone number and starts a FeedbackSender on
 * its own thread, and Back returns to the message box.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ReceiverFormListener implements CommandListener {

    ReceiverFormListener(HelpScreen screen) {
        this.screen = screen;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == HelpScreen.getSendCommand(screen)) {
            screen.phoneNumber = HelpScreen.getPhoneField(screen).getString();
            // The sender runs off the command callback's thread, so the callback returns without
            // waiting.
            new Thread(new FeedbackSender(this)).start();
            return;
        }
        if (command == HelpScreen.getBackCommand(screen)) {
            KuGouPlayer.display.setCurrent(HelpScreen.getContentBox(screen));
            return;
        }
    }

    final HelpScreen screen;
}
