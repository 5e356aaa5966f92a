import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text in a box: a pop-up tip of Notifier, or the ticker (Config.ticker) that
 * takes the place of the clock. Text wider than the box scrolls to its end before the tip's time
 * starts to run out.
 */
public final class PopupTip {

    /**
     * Frames a tip stays up once its text has been scrolled through.
     */
    private static final int SHOW_FRAMES = 30;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Starts empty so advance and draw work before setText.
     */
    private String text = "";
    private int framesLeft;
    private int scrollX;

    public PopupTip(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Replaces the text and starts its time and scroll from the beginning.
     */
    public final void setText(String text) {
        this.text = text;
        this.framesLeft = SHOW_FRAMES;
        this.scrollX = 0;
    }

    /**
     * One frame of the tip: scrolls an overlong text by 2 px, otherwise counts down. True once
     * the tip's time is over.
     */
    public final boolean advance() {
        // Scrolls until the text's right end meets the inner right edge (2 px margin each side).
        // E.g. text 150, box 100: scrollX stops at 54.
        if (this.scrollX < Resources.fonts[26].stringWidth(this.text) - (this.width - 4)) {
            this.scrollX += 2;
            return false;
        }
        // After scrolling, the 30th call returns true, and every later call does too.
        return --this.framesLeft <= 0;
    }

    /**
     * Draws the text into the box moved by dx, dy. The caller's clip is narrowed to the box and
     * restored afterwards.
     */
    public final void draw(Graphics g, int dx, int dy) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int boxX = this.x + dx;
        int boxY = this.y + dy;
        // clipRect intersects with the caller's clip, so the tip never draws outside either one.
        g.clipRect(boxX, boxY, this.width, this.height);
        Font font = Resources.fonts[26];
        g.setFont(font);
        g.setColor(16777215);
        // Centres vertically; "-" binds before ">>". E.g. box 20, font 14 gives 3 px above.
        int textY = boxY + (this.height - font.getHeight() >> 1);
        // A text that fits is centred; a longer one starts at the left edge and scrolls.
        if (font.stringWidth(this.text) <= this.width - 4) {
            g.drawString(this.text, boxX + (this.width >> 1), textY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(this.text, boxX + 2 - this.scrollX, textY, Graphics.TOP | Graphics.LEFT);
        }
        // Restored so later drawing of the caller is not cut to the box.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
