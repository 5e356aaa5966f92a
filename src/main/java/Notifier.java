import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Queue of pop-up tips at the top of the screen. show adds a tip; the frame loop of MainCanvas
 * opens the strip (state 1), lets the tip run (state 2), slides to the next waiting tip or closes
 * the strip (state 3), and paint draws it.
 */
public final class Notifier {

    static Image backgroundImage;
    static int x;
    static int y;
    static int width;
    static int height;
    /**
     * Tips waiting or showing; element 0 is the one on screen.
     */
    static Vector messages;
    static PopupTip currentTip;
    static PopupTip previousTip;
    static boolean finished;
    static boolean sliding;
    static int slideOffset;
    static int state;
    static int stepIndex;
    /**
     * How far the strip is open; it opens until travelLimit.
     */
    static int travel;
    static int travelLimit;
    /**
     * Pixels the strip opens (or closes) by on successive frames; the index stops at 4.
     */
    static final int[] steps = new int[] {2, 4, 6, 8, 10};

    private Notifier() {
    }

    /**
     * Queues a tip with the text. With no tip on screen it becomes the current one and the strip
     * starts to open.
     */
    static void show(String text) {
        // Each tip takes the strip's box as it is at the time of the call, so x, y, width and
        // height must be set before the first show.
        PopupTip tip = new PopupTip(x, y, width, height);
        tip.setText(text);
        messages.addElement(tip);
        // Size 1 means the queue was empty before this tip. Otherwise the tip waits until state 3
        // slides to it.
        if (messages.size() == 1) {
            currentTip = tip;
            setState(1);
        }
    }

    /**
     * Enters a state of the strip; opening (1) starts from a closed strip.
     */
    static void setState(int newState) {
        // Only opening resets the travel; other states go on from where the strip is.
        if (newState == 1) {
            travel = 0;
            stepIndex = 0;
            // The strip opens until it has reached its full height.
            travelLimit = height;
            finished = false;
            sliding = false;
        }
        state = newState;
    }
}
