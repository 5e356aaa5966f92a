/*
 * Closes a List picker opened for a ChoiceField. On the OK command the chosen SelectOption's value
 * and text are copied into the field and its shown text is refreshed. On any command the display
 * goes back to the saved screen in full-screen mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class ListSelectListener implements CommandListener {

    ListSelectListener(ChoiceField field, Command command, List list, Displayable displayable) {
        owner = field;
        okCommand = command;
        this.list = list;
        returnScreen = displayable;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Needs a selected row: getSelectedIndex is -1 on an empty list, and elementAt rejects
            // that index.
            owner.value = ((SelectOption) owner.items.elementAt(list.getSelectedIndex())).value;
            owner.selectedText = ((SelectOption) owner.items.elementAt(list.getSelectedIndex())).text;
            owner.updateShownText();
        }
        ((Canvas) returnScreen).setFullScreenMode(true);
        BrowserView.display.setCurrent(returnScreen);
    }

    private final ChoiceField owner;
    private final Command okCommand;
    private final List list;
    private final Displayable returnScreen;
}
