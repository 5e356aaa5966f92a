/*
 * Handles the name editor of a DownloadScreen. OK stores the trimmed text as the owner's name and
 * shows it on the link item, and Back leaves the name as it was. Both return to the screen shown
 * before.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class NameCommandListener implements CommandListener {

    NameCommandListener(DownloadScreen downloadscreen, Display display, Displayable displayable) {
        owner = downloadscreen;
        this.display = display;
        returnScreen = displayable;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == DownloadScreen.getOkCommand(owner)) {
            DownloadScreen.setName(owner, DownloadScreen.getNameField(owner).getString().trim());
            // Shows at most 12 characters; Math.min keeps substring in range, so a 5-character
            // name gives substring(0, 5).
            owner.linkItem.text = DownloadScreen.getName(owner).substring(0, Math.min(DownloadScreen.getName(owner).length(), 12));
            display.setCurrent(returnScreen);
            return;
        }
        if (command == DownloadScreen.getBackCommand(owner)) {
            display.setCurrent(returnScreen);
            return;
        }
    }

    private final Display display;
    private final Displayable returnScreen;
    private final DownloadScreen owner;
}
