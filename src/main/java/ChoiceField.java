/*
 * Renders a form field as a bordered box with a down arrow and the chosen option's text. On a key
 * press it swaps the display to a full-screen List built from its options. The list's type follows
 * multiSelect, and a ListSelectListener receives the field, the OK command, the list and the
 * screen shown before, so the choice is handled outside this class. updateShownText has to run
 * after selectedText or width changes, because both paint methods draw only the cached shownText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// Drop-down field that opens a selection list
public final class ChoiceField extends UiComponent {
    /**
     * Each element of items is a SelectOption; its text is shown in the selection list. value and
     * selectedText are those of the chosen option.
     */
    public String name;
    /**
     * Must hold only SelectOption elements, because keyPressed casts each one and would throw
     * ClassCastException on anything else; their order is the order of rows in the list.
     */
    public Vector items = new Vector();
    public boolean multiSelect;
    public String value;
    public String selectedText;
    /**
     * Cached display copy of selectedText; while it is null nothing is drawn inside the box.
     */
    private String shownText;

    /**
     * Every key code opens the list; keyCode itself is not examined.
     */
    public final void keyPressed(int keyCode) {
        // Captured before setCurrent replaces it, so the listener can be given the screen to
        // return to.
        Displayable prevScreen = BrowserView.display.getCurrent();
        int listType = multiSelect ? Choice.MULTIPLE : Choice.EXCLUSIVE;
        List list = new List("", listType);
        Command cmdOk = new Command("OK", Command.OK, 1);
        Command cmdCancel = new Command("Отмена", Command.BACK, 1);
        list.addCommand(cmdOk);
        list.addCommand(cmdCancel);
        for (int i = 0; i < items.size(); i++) {
            list.append(((SelectOption) items.elementAt(i)).text, null);
        }
        list.setCommandListener(new ListSelectListener(this, cmdOk, list, prevScreen));
        BrowserView.display.setCurrent(list);
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(left, top, width, this.height);
        g.setColor(0);
        g.drawRect(left, top, width, this.height);
        // The arrow sits in the rightmost 9 pixels: a triangle 6 pixels wide whose tip lies
        // height/3 below a base at height/4; for height 20 the base is at top+5 and the tip at
        // top+11.
        int arrowLeft = this.left + this.width - 9;
        int arrowTop = this.top + (this.height / 4);
        g.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + (this.height / 3));
        g.setColor(0);
        if (this.shownText != null) {
            g.drawString(this.shownText, this.left + 1, this.top + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    // truncate the selected text so it fits left of the arrow
    public final void updateShownText() {
        // The 10-pixel reserve covers the 9-pixel arrow area plus a 1-pixel gap.
        if (BrowserView.stringWidth(this.selectedText) > this.width - 10) {
            if (this.selectedText.length() > 0) {
                this.shownText = TextUtil.truncate(this.selectedText, this.width - 10);
            } else {
                this.shownText = this.selectedText;
            }
        } else {
            this.shownText = this.selectedText;
        }
    }

    /**
     * Same drawing as paint, except that the focused state fills the box with another colour and
     * draws the text in white.
     */
    public final void paintBackground(Graphics g) {
        if (focused) {
            g.setColor(21414);
            g.fillRect(left, top, width, this.height);
            g.setColor(0);
            g.drawRect(left, top, width, this.height);
            int arrowLeft = this.left + this.width - 9;
            int arrowTop = this.top + (this.height / 4);
            g.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + (this.height / 3));
            g.setColor(16777215);
            if (this.shownText != null) {
                g.drawString(this.shownText, this.left + 1, this.top + 1, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(16777215);
            g.fillRect(left, top, width, this.height);
            g.setColor(0);
            g.drawRect(left, top, width, this.height);
            int arrowLeft = this.left + this.width - 9;
            int arrowTop = this.top + (this.height / 4);
            g.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + (this.height / 3));
            g.setColor(0);
            if (this.shownText != null) {
                g.drawString(this.shownText, this.left + 1, this.top + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
