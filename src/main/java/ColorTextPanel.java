/*
 * Draws a dialog panel with a background frame, a title, body text with inline colour markup, a
 * scrollbar and up to two softkey labels. paint parses the text into coloured segments and wraps
 * them with wrapLines into rows that fit the width. It caches those rows in lines and rebuilds
 * them only when the text's hashCode differs from textHash. scrollUp and scrollDown move
 * scrollLine between 0 and maxScroll, and paint and drawScrollbar both read it to offset the rows
 * and the thumb. paint saves the Graphics clip and font on entry and puts them back at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorTextPanel {
    /**
     * First visible row; the scroll methods keep it between 0 and maxScroll, and it is reset to 0
     * whenever the text is reparsed.
     */
    private int scrollLine;
    /**
     * Largest value scrollLine may take; stays 0 when all rows fit in viewHeight.
     */
    private int maxScroll;
    private int lineHeight;
    private int lineCount;
    /**
     * Height in pixels of the text area, set from Resources.dialogLayout[11] on each parse and
     * used both for the scroll limit and for the scrollbar track.
     */
    private int viewHeight;
    /**
     * Horizontal distance from the x given to drawScrollbar to the bar itself; set to width - 6 on
     * each parse.
     */
    private int barOffset;
    /**
     * Clip rectangle found on entry to paint, put back before paint returns.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Pixels the thumb moves per scrolled row; starts at 7 and drawScrollbar only ever lowers it,
     * so that maxScroll steps fit the track.
     */
    private byte thumbStep;
    /**
     * Thumb length in pixels, recomputed on each drawScrollbar call and never below 10.
     */
    private short thumbHeight;
    private int fontHeight;
    /**
     * Hash of the text the current lines were built from; compared with text.hashCode() so an
     * unchanged text is not reparsed on every paint.
     */
    private int textHash;
    private boolean scrollable;
    private boolean reserved;
    /**
     * Wrapped rows of the body text; each row is drawn left to right as its segments, each segment
     * in its own colour.
     */
    private TextSegment[][] lines;
    private Font font;
    private Font savedFont;
    String title;
    private String text;
    String leftLabel;
    private String rightLabel;
    private IntBuffer background;
    private Image[] softkeyImages;
    public boolean active;
    public String link;
    /**
     * Vertical shift applied through g.translate in paint to the frame and to everything drawn
     * after it.
     */
    public int offsetY;
    public int slideState;
    /** The number of the predefined dialog shown in this panel (AlertHandler.showDialog), else -1. */
    public int dialogNumber = -1;

    /**
     * fontIndex picks both the font and its height from Resources, and the row height is taken to
     * equal that font height.
     */
    public ColorTextPanel(final String title, final String text, final String leftLabel, final String rightLabel, final int fontIndex) {
        this.scrollLine = 0;
        this.maxScroll = 0;
        this.lineCount = 0;
        this.viewHeight = 100;
        this.barOffset = 100;
        this.savedClipX = 0;
        this.savedClipY = 0;
        this.savedClipWidth = 0;
        this.savedClipHeight = 0;
        this.thumbStep = 7;
        this.thumbHeight = 0;
        this.fontHeight = 0;
        this.textHash = -1;
        this.scrollable = false;
        this.reserved = false;
        this.slideState = 0;
        this.title = title;
        this.text = text;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.font = Resources.fonts[fontIndex];
        this.fontHeight = Resources.fontHeights[fontIndex];
        this.lineHeight = this.fontHeight;
        this.active = false;
        this.background = Resources.dialogFrame;
        this.softkeyImages = Resources.softKeyImages;
    }

    public final void paint(final Graphics g, final int x, final int y, final int width, final int height) {
        // Clip and font are saved first because paint changes both and must hand g back as it
        // found it.
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth();
        this.savedClipHeight = g.getClipHeight();
        this.savedFont = g.getFont();
        g.setFont(this.font);
        // Nothing may draw over the bottom bar, so the clip ends at its top edge.
        g.setClip(0, 0, width, Config.screenHeight - Resources.bottomBar.height);
        if (this.background != null) {
            TextUtil.drawFrame(this.background, x, y + this.offsetY, g);
        }
        // From here on, y coordinates taken from dialogLayout are shifted down by offsetY.
        g.translate(0, this.offsetY);
        // The title colour comes from dialogLayout[1] when Config.isNetworkOn is set, else
        // 16777215 (0xFFFFFF).
        g.setColor(Config.isNetworkOn ? Resources.dialogLayout[1] : 16777215);
        if (this.title != null) {
            g.drawString(this.title, Resources.dialogLayout[5], Resources.dialogLayout[6], Resources.dialogLayout[7]);
        }
        g.setColor(Config.isNetworkOn ? Resources.dialogLayout[2] : 16777215);
        if (this.text != null && this.text.hashCode() != this.textHash) {
            // A new text resets the scrolling state, so an old scroll position cannot point past
            // the new rows.
            this.lineCount = 0;
            this.maxScroll = 0;
            this.scrollLine = 0;
            this.scrollable = false;
            this.barOffset = width - 6;
            this.viewHeight = Resources.dialogLayout[11];
            final String str = this.text;
            final Vector segments = new Vector();
            final int length = str.length();
            // end starts at -1 so the loop runs at least once, even for an empty text, which then
            // yields one empty segment.
            int end = -1;
            int pos = 0;
            // split "[color=...]...[/color]" markup into coloured segments
            while (end < length) {
                // pos is where the unparsed text starts, and end is just past the last closing
                // tag. For "ab[color=ff0000]cd[/color]" this yields "ab" in 16777215 and "cd" in
                // 0xFF0000. end then becomes 26, the text length, so the loop stops without a
                // trailing segment.
                final int start = str.indexOf("[color=", pos);
                // With no further markup, the remaining text becomes one segment in 16777215, so a
                // text with no markup at all is a single segment.
                if (start == -1) {
                    final TextSegment rest = new TextSegment(this);
                    rest.text = str.substring(pos);
                    rest.color = 16777215;
                    segments.addElement(rest);
                    break;
                }
                if (start > pos) {
                    final TextSegment plain = new TextSegment(this);
                    plain.text = str.substring(pos, start);
                    plain.color = 16777215;
                    segments.addElement(plain);
                }
                int tagEnd = str.indexOf("]", start);
                // tag runs from just after '[' to just before ']', for example "color=ff0000".
                final String tag = str.substring(start + 1, tagEnd);
                // Steps past ']' to the first character of the coloured text.
                tagEnd++;
                end = str.indexOf("[/color]", tagEnd);
                final String coloredText = str.substring(tagEnd, end);
                final TextSegment colored = new TextSegment(this);
                colored.text = coloredText;
                // tag is "color=RRGGBB" here; the value starts after the 6 characters of "color=".
                colored.color = Integer.parseInt(tag.substring(6), 16);
                segments.addElement(colored);
                // 8 is the length of "[/color]", so pos lands on the character after the closing
                // tag.
                end += 8;
                pos = end;
            }
            // Rows are wrapped to 40 pixels less than the panel width.
            this.lines = wrapLines(segments, this.font, width - 40);
            this.lineCount = this.lines.length;
            // Scrolling is needed only when all rows together are taller than the text area.
            this.scrollable = (this.lineCount * this.lineHeight > this.viewHeight);
            if (this.scrollable) {
                // Rounds the overflow up to whole rows. Example: 10 rows of 16 pixels in a
                // 100-pixel area give (160 + 15 - 100) / 16 = 4, so the last view shows rows 4 to
                // 9.
                this.maxScroll = (this.lineCount * this.lineHeight + this.lineHeight - 1 - this.viewHeight) / this.lineHeight;
            }
            this.textHash = this.text.hashCode();
        }
        g.setFont(this.font);
        // Clips to the text area given by dialogLayout[8..11], so rows scrolled above or below it
        // are cut off.
        g.clipRect(Resources.dialogLayout[8] - 1, Resources.dialogLayout[9], Resources.dialogLayout[10], Resources.dialogLayout[11]);
        // A text that is one row of one segment is centred horizontally on the panel; anything
        // else is drawn left-aligned, row by row.
        if (this.lines.length == 1 && this.lines[0].length == 1) {
            g.setColor(this.lines[0][0].color);
            g.drawString(this.lines[0][0].text, x + width / 2, Resources.dialogLayout[9] - this.scrollLine * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            for (int j = 0; j < this.lines.length; ++j) {
                // Row j sits at the area top plus (j - scrollLine) row heights; rows before
                // scrollLine get negative offsets and fall outside the clip.
                drawSegments(this.lines[j], g, x + Resources.dialogLayout[8], Resources.dialogLayout[9] + j * this.lineHeight - this.scrollLine * this.lineHeight);
            }
        }
        g.setClip(x, y, width, height);
        drawScrollbar(g, x - 14, Resources.dialogLayout[9]);
        // Cancels all vertical translation, offsetY included, so the softkeys are placed in screen
        // coordinates.
        g.translate(0, -g.getTranslateY());
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (this.leftLabel != null) {
            drawSoftkey(this.leftLabel, g, 0);
        }
        if (this.rightLabel != null) {
            drawSoftkey(this.rightLabel, g, 1);
        }
        g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
        if (this.savedFont != null) {
            g.setFont(this.savedFont);
        }
    }

    /**
     * Draws one row, starting each segment where the previous one ended. Widths are measured with
     * the font currently set on graphics, which paint sets to this.font before calling. A null row
     * draws nothing.
     */
    private static void drawSegments(final TextSegment[] segments, final Graphics graphics, int x, final int y) {
        if (segments == null) {
            return;
        }
        final Font font = graphics.getFont();
        for (final TextSegment segment : segments) {
            graphics.setColor(segment.color);
            graphics.drawString(segment.text, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(segment.text);
        }
    }

    /**
     * side 0 draws at the left softkey position and any other value at the right. A label from the
     * fixed set is drawn as its image from softkeyImages. An unknown label, or one whose image is
     * absent, is drawn as text in 16777215 with Resources.fonts[26], 10 pixels in from the screen
     * edge.
     */
    private void drawSoftkey(final String label, final Graphics g, final int side) {
        int imageIndex = -1;
        if (label.equals("选择")) {
            imageIndex = 1;
        }
        else if (label.equals("确定")) {
            imageIndex = 4;
        }
        else if (label.equals("返回")) {
            imageIndex = 3;
        }
        else if (label.equals("取消")) {
            imageIndex = 2;
        }
        else if (label.equals("刷新")) {
            imageIndex = 5;
        }
        else if (label.equals("退出")) {
            imageIndex = 6;
        }
        else if (label.equals("订购")) {
            imageIndex = 8;
        }
        else if (label.equals("本曲彩铃")) {
            imageIndex = 11;
        }
        if (this.softkeyImages != null && imageIndex >= 0 && imageIndex < this.softkeyImages.length && this.softkeyImages[imageIndex] != null) {
            if (side == 0) {
                g.setClip(Resources.softKeyPos[0], Resources.softKeyPos[1], this.softkeyImages[imageIndex].getWidth(), this.softkeyImages[imageIndex].getHeight());
                g.drawImage(this.softkeyImages[imageIndex], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
            }
            else {
                // The right image mirrors the left one: it ends softKeyPos[0] pixels before the
                // right edge of the screen.
                final int left = Config.screenWidth - this.softkeyImages[imageIndex].getWidth() - Resources.softKeyPos[0];
                g.setClip(left, Resources.softKeyPos[1], this.softkeyImages[imageIndex].getWidth(), this.softkeyImages[imageIndex].getHeight());
                g.drawImage(this.softkeyImages[imageIndex], left, Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        g.setFont(Resources.fonts[26]);
        g.setClip(0, Resources.softKeyPos[1], Config.screenWidth, Config.screenHeight - Resources.softKeyPos[1]);
        g.setColor(16777215);
        if (side == 0) {
            g.drawString(label, 10, Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawString(label, Config.screenWidth - Resources.fonts[26].stringWidth(label) - 10, Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Example: with viewHeight 100, maxScroll 4 and thumbStep 7, the steps fit because 28 <= 76.
     * The thumb is 100 - 14 - 28 = 58 pixels long, and its top moves from y + 7 to y + 35 as
     * scrollLine goes from 0 to 4. Nothing is drawn unless maxScroll is above 0.
     */
    private void drawScrollbar(final Graphics graphics, final int x, final int y) {
        // Shrinks the step until maxScroll steps fit within viewHeight - 24; the smaller step is
        // kept, so later texts start from it too.
        while (this.thumbStep * this.maxScroll > this.viewHeight - 24) {
            --this.thumbStep;
        }
        if ((this.thumbHeight = (short)(this.viewHeight - 14 - this.maxScroll * this.thumbStep)) < 10) {
            this.thumbHeight = 10;
        }
        if (this.thumbHeight < this.viewHeight && this.maxScroll > 0) {
            graphics.setColor(16777215);
            // These three lines form a small up arrow at the top of the track, and the next three
            // form a down arrow at its bottom.
            graphics.drawLine(x + this.barOffset + 3, y + 1, x + this.barOffset + 3, y + 1);
            graphics.drawLine(x + this.barOffset + 2, y + 2, x + this.barOffset + 4, y + 2);
            graphics.drawLine(x + this.barOffset + 1, y + 3, x + this.barOffset + 5, y + 3);
            graphics.drawLine(x + this.barOffset + 1, y + this.viewHeight - 3, x + this.barOffset + 5, y + this.viewHeight - 3);
            graphics.drawLine(x + this.barOffset + 2, y + this.viewHeight - 2, x + this.barOffset + 4, y + this.viewHeight - 2);
            graphics.drawLine(x + this.barOffset + 3, y + this.viewHeight - 1, x + this.barOffset + 3, y + this.viewHeight - 1);
            graphics.setColor(16777215);
            graphics.fillRect(x + this.barOffset + 2, y + 7 + this.scrollLine * this.thumbStep, 3, this.thumbHeight);
        }
    }

    /**
     * Has no effect unless the text overflowed the area; stops at row 0.
     */
    public final void scrollUp() {
        if (this.scrollable) {
            this.scrollLine = --this.scrollLine < 0 ? 0 : this.scrollLine;
        }
    }

    /**
     * Stops at maxScroll, so the last row stays at the bottom of the area.
     */
    public final void scrollDown() {
        if (this.scrollable) {
            this.scrollLine = ++this.scrollLine > this.maxScroll ? this.maxScroll : this.scrollLine;
        }
    }

    public final String toString() {
        return this.text;
    }

    public final boolean hasRightLabel() {
        return this.rightLabel != null;
    }

    /**
     * Walks the characters of each segment and adds their widths to lineWidth. When the next
     * character would pass maxWidth, or is '\n', the text so far closes the row as a piece in the
     * current segment's colour and a new row starts. lineWidth is not reset between segments, so
     * one row can hold pieces of several colours.
     */
    private TextSegment[][] wrapLines(final Vector segments, final Font font, final int maxWidth) {
        // Holds up to 50 rows before they are copied into an array of exact size.
        final TextSegment[][] rowBuffer = new TextSegment[50][];
        final Vector rowSegments = new Vector();
        int lineWidth = 0;
        int rows = 0;
        String text = "";
        for (int i = 0; i < segments.size(); ++i) {
            final TextSegment source = (TextSegment)segments.elementAt(i);
            final String segmentText = source.text;
            for (int j = 0; j < segmentText.length(); ++j) {
                final char ch = segmentText.charAt(j);
                final int charWidth = font.charWidth(ch);
                if (lineWidth + charWidth > maxWidth || ch == '\n') {
                    final TextSegment segment = new TextSegment(this);
                    segment.text = text;
                    segment.color = source.color;
                    rowSegments.addElement(segment);
                    lineWidth = 0;
                    text = "";
                    // An overflowing character is read again so that it starts the new row; a '\n'
                    // is consumed and never drawn.
                    if (ch != '\n') {
                        --j;
                    }
                    rowBuffer[rows] = new TextSegment[rowSegments.size()];
                    for (int k = 0; k < rowBuffer[rows].length; ++k) {
                        rowBuffer[rows][k] = (TextSegment)rowSegments.elementAt(k);
                    }
                    ++rows;
                    rowSegments.removeAllElements();
                }
                else {
                    text = String.valueOf(text) + ch;
                    lineWidth += charWidth;
                }
            }
            // Whatever is left of the segment joins the current row as its own piece, possibly an
            // empty string, and the row stays open for the next segment.
            final TextSegment tail = new TextSegment(this);
            tail.text = text;
            tail.color = source.color;
            rowSegments.addElement(tail);
            text = "";
        }
        // The last open row is kept even when all its pieces are empty strings.
        if (rowSegments.size() != 0) {
            rowBuffer[rows] = new TextSegment[rowSegments.size()];
            for (int l = 0; l < rowBuffer[rows].length; ++l) {
                rowBuffer[rows][l] = (TextSegment)rowSegments.elementAt(l);
            }
            ++rows;
        }
        // Copies the rows into an array of exactly rows entries and clears the buffer as it goes.
        final TextSegment[][] result = new TextSegment[rows][];
        for (int row = 0; row < rows; ++row) {
            result[row] = new TextSegment[rowBuffer[row].length];
            for (int index = rowBuffer[row].length - 1; index >= 0; --index) {
                result[row][index] = rowBuffer[row][index];
                rowBuffer[row][index] = null;
            }
            rowBuffer[row] = null;
        }
        return result;
    }
}
