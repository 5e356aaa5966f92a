import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Dialogs over the canvas (Config.dialogs). Panels wait in order; the first one is shown, and
 * MainCanvas.paint slides it in and out through its slideState (1 in, 2 shown, 3 out, 4
 * gone) and offsetY. Keys on a shown dialog go to the owner's onDialogResult.
 */
public final class AlertHandler {

    private ResultCallback owner;
    private Vector panels = new Vector();

    public AlertHandler(MainCanvas owner) {
        this.owner = owner;
    }

    /**
     * Queues a panel; it starts below its place and slides in.
     */
    public final void show(ColorTextPanel panel) {
        // The slide starts a full frame height down, and paint moves it up while slideState is 1.
        panel.offsetY = Resources.dialogFrame.height;
        panel.slideState = 1;
        this.panels.addElement(panel);
        Config.repaintNeeded = true;
    }

    /**
     * Shows predefined dialog number from Config.dialogTexts[number]: title, text, left and right key label.
     */
    public final void showDialog(int number) {
        String[] row = Config.dialogTexts[number];
        ColorTextPanel panel = new ColorTextPanel(row[0], row[1], row[2], row[3], Resources.dialogLayout[0]);
        panel.dialogNumber = number;
        show(panel);
    }

    public final boolean isShowing() {
        return this.panels.size() > 0;
    }

    public final ColorTextPanel current() {
        // Precondition: isShowing() is true; an empty queue throws here.
        return (ColorTextPanel) this.panels.elementAt(0);
    }

    /**
     * Up and down scroll the text; other keys are the owner's to act on. A dialog that is sliding
     * out takes no keys.
     */
    public final void keyPressed(int keyCode) {
        ColorTextPanel panel = current();
        // States 3 and 4 mean the dialog is leaving, so its keys are dropped.
        if (panel.slideState >= 3) {
            return;
        }
        // Key codes -1 and -2 are taken as up and down; every other code reaches the owner.
        if (keyCode == -1) {
            panel.scrollUp();
        } else if (keyCode == -2) {
            panel.scrollDown();
        } else {
            this.owner.onDialogResult(panel, keyCode);
        }
        Config.repaintNeeded = true;
    }

    public final void draw(Graphics g, int x, int y, int width, int height) {
        current().paint(g, x, y, width, height);
    }

    /**
     * Closes the shown dialog: the first call starts its slide out, the call at the end of the
     * slide (state 4) removes it, so the next waiting dialog comes up.
     */
    public final void close() {
        ColorTextPanel panel = current();
        if (panel.slideState < 3) {
            panel.slideState = 3;
        } else {
            // Removing element 0 moves the next waiting panel to the front, where current() finds
            // it.
            this.panels.removeElementAt(0);
        }
        Config.repaintNeeded = true;
    }
}
