import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Closes the text box of an input field: OK stores the typed text in the field, any command then
 * returns to the browser canvas.
 */
final class TextBoxCommandListener implements CommandListener {

    TextBoxCommandListener(EditItem item, Command command, TextBox box, Displayable displayable) {
        owner = item;
        okCommand = command;
        this.box = box;
        returnScreen = displayable;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Compared by identity; any other command leaves the field's text unchanged.
        if (command == okCommand) {
            owner.setText(box.getString());
        }
        ((Canvas) returnScreen).setFullScreenMode(true);
        BrowserView.display.setCurrent(returnScreen);
    }

    private final EditItem owner;
    private final Command okCommand;
    private final TextBox box;
    private final Displayable returnScreen;
}
