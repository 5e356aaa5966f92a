import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Screen 8: the help text (Config.creditLines), scrolled with up/down, and the way into the SMS
 * feedback. The left soft key or fire opens the message box (Continue, Exit); Continue leads to
 * the receiver form with the phone number (Send, Back); Send hands both to FeedbackSender, whose
 * result alert (OK) returns to the player. The right soft key goes back to the screen that opened
 * this one. Titles and labels come from Config.artistNames.
 */
public final class HelpScreen {
    /**
     * The receiver's phone number, taken from the phone field on Send.
     */
    String phoneNumber;
    /**
     * The message, taken from the message box on Continue.
     */
    String message;
    private PlaylistPlayer player;
    private Command okCommand;
    private Command continueCommand;
    private Command exitCommand;
    private Command sendCommand;
    private Command backCommand;
    private TextBox contentBox;
    private Form receiverForm;
    private TextField phoneField;
    private Alert resultAlert;
    /**
     * Restored by the right soft key; set on every enter.
     */
    private int previousScreen;
    private int topLine;
    /**
     * pendingKey is a press not yet handled; heldKey stays set until release and drives the
     * repeat.
     */
    private int pendingKey;
    private int heldKey;
    private int holdTicks;

    public HelpScreen(PlaylistPlayer player) {
        this.player = player;
        this.okCommand = new Command(Config.artistNames[17], Command.OK, 0);
        this.continueCommand = new Command(Config.artistNames[21], Command.OK, 0);
        this.exitCommand = new Command(Config.artistNames[23], Command.EXIT, 0);
        this.sendCommand = new Command(Config.artistNames[22], Command.OK, 0);
        this.backCommand = new Command(Config.artistNames[53], Command.BACK, 0);
        // 70 characters fit one SMS in Cyrillic.
        this.contentBox = new TextBox(Config.artistNames[24], "", 70, TextField.ANY);
        this.contentBox.addCommand(this.continueCommand);
        this.contentBox.addCommand(this.exitCommand);
        this.contentBox.setCommandListener(new MessageBoxListener(this));
        this.receiverForm = new Form(Config.artistNames[25]);
        this.phoneField = new TextField(Config.artistNames[26], "", 20, TextField.PHONENUMBER);
        this.receiverForm.append(this.phoneField);
        this.receiverForm.addCommand(this.sendCommand);
        this.receiverForm.addCommand(this.backCommand);
        this.receiverForm.setCommandListener(new ReceiverFormListener(this));
        this.resultAlert = new Alert(Config.artistNames[27], "", null, AlertType.INFO);
        // With no timeout the alert stays until OK, so its listener decides where the flow goes
        // next.
        this.resultAlert.setTimeout(Alert.FOREVER);
        this.resultAlert.addCommand(this.okCommand);
        this.resultAlert.setCommandListener(new BackCommandListener(this));
    }

    /**
     * prevScreen is where the right soft key returns to.
     */
    public final void enter(int prevScreen) {
        // Each visit starts at the first line and drops any key still held from the previous
        // screen.
        this.previousScreen = prevScreen;
        this.topLine = 0;
        this.pendingKey = 0;
        this.heldKey = 0;
    }

    /**
     * Handles the key pressed since the last frame; an up or down key held longer than
     * Config.holdFrames frames scrolls one line per frame.
     */
    public final void update() {
        // A fresh press is handled once and takes the place of the repeat step in that frame.
        if (this.pendingKey != 0) {
            handleKey(this.pendingKey);
            this.pendingKey = 0;
        } else if (this.heldKey != 0 && this.holdTicks++ > Config.holdFrames) {
            // Only the scroll keys repeat; the soft keys and fire act once per press.
            if (this.heldKey == -1 || this.heldKey == Canvas.KEY_NUM2 || this.heldKey == -2 || this.heldKey == Canvas.KEY_NUM8) {
                handleKey(this.heldKey);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are only recorded here and handled in update; a second press before the next update
        // replaces the first.
        this.pendingKey = keyCode;
        this.heldKey = keyCode;
        this.holdTicks = 0;
    }

    public final void keyReleased() {
        this.heldKey = 0;
        this.holdTicks = 0;
    }

    private void handleKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                if (this.topLine > 0) {
                    this.topLine--;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // The last top line is length minus visible lines; when all lines fit this is 0 or
                // less, so down does nothing.
                if (this.topLine < Config.creditLines.length - visibleLines()) {
                    this.topLine++;
                }
                break;
            case -6:
            case -5:
                KuGouPlayer.display.setCurrent(this.contentBox);
                break;
            case -7:
                KuGouPlayer.controller.setScreen(this.previousScreen);
                break;
            default:
                break;
        }
    }

    private int lineHeight() {
        // Two pixels of spacing between lines.
        return Resources.fonts[26].getHeight() + 2;
    }

    private int visibleLines() {
        // Lines between the 4-pixel top and bottom margins above the bottom bar, rounded down.
        // E.g. bar at y 200 and line height 16: (200 - 8) / 16 = 12 lines.
        return (Resources.bottomBarPos[1] - 8) / lineHeight();
    }

    /**
     * The plain white page.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * The lines of the help text from topLine on, a scroll bar when they do not all fit, the
     * bottom bar and the two soft keys.
     */
    public final void drawContent(Graphics graphics) {
        Font font = Resources.fonts[26];
        drawBackground(graphics);
        graphics.setFont(font);
        graphics.setColor(0);
        int visible = visibleLines();
        for (int i = 0; i < visible && this.topLine + i < Config.creditLines.length; i++) {
            graphics.drawString(Config.creditLines[this.topLine + i], 5, 4 + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // The scroll bar appears only when the text is longer than the page.
        if (Config.creditLines.length > visible) {
            int barHeight = Resources.bottomBarPos[1] - 8;
            graphics.setColor(13421772);
            graphics.fillRect(Config.screenWidth - 4, 4, 3, barHeight);
            graphics.setColor(21414);
            graphics.fillRect(Config.screenWidth - 4, 4 + barHeight * this.topLine / Config.creditLines.length, 3,
                    barHeight * visible / Config.creditLines.length);
        }
        TextUtil.drawFrame(Resources.bottomBar, Resources.bottomBarPos[0], Resources.bottomBarPos[1], graphics);
        graphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
        // The right soft key mirrors the left inset from the right edge.
        graphics.drawImage(Resources.softKeyImages[2], Config.screenWidth - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0],
                Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Static accessors to the private commands and displayables.
     */
    static Command getOkCommand(HelpScreen screen) {
        return screen.okCommand;
    }

    static Command getContinueCommand(HelpScreen screen) {
        return screen.continueCommand;
    }

    static Command getExitCommand(HelpScreen screen) {
        return screen.exitCommand;
    }

    static Command getSendCommand(HelpScreen screen) {
        return screen.sendCommand;
    }

    static Command getBackCommand(HelpScreen screen) {
        return screen.backCommand;
    }

    static TextBox getContentBox(HelpScreen screen) {
        return screen.contentBox;
    }

    static Form getReceiverForm(HelpScreen screen) {
        return screen.receiverForm;
    }

    static TextField getPhoneField(HelpScreen screen) {
        return screen.phoneField;
    }

    static Alert getResultAlert(HelpScreen screen) {
        return screen.resultAlert;
    }
}
