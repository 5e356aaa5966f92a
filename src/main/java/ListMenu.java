/*
 * Keeps a list of icon-and-text rows with a cursor, a first visible row and per-row marks, and
 * paints it either as a scrolling list with checkboxes and a scroll bar or as a centred column
 * with a row icon and radio images. Mode 2 lets rows be marked independently, mode 1 keeps at most
 * one row marked through selectItem, and mode 3 draws no marks. Each paint recomputes visibleRows,
 * which moveUp and moveDown then read to keep top in step with the cursor. A selected row whose
 * text is wider than its space scrolls sideways back and forth, one step per paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    String title;
    /**
     * Mark behaviour: 1 exclusive, 2 independent, 3 no marks drawn; any other value only moves the
     * cursor in selectItem.
     */
    private int mode;
    private Vector items;
    int count;
    /**
     * Index of the first row drawn; kept between 0 and count - visibleRows by the move methods.
     */
    int top;
    int selected;
    /**
     * Written by the paint methods from the area height, so it is 0 until the first paint.
     */
    int visibleRows;
    private boolean autoScroll = true;
    /**
     * Number of paints the scrolling text holds still at each end before it moves.
     */
    private int scrollDelay = 5;
    private int scrollStep = 2;
    /**
     * True while the text is moving left (offset decreasing); flipped at each end.
     */
    private boolean scrollReverse;
    private int scrollTicks;
    /**
     * Horizontal shift of the selected row's text, from 0 down to -(text width - available width).
     */
    private int scrollOffset;
    static Image[] radioImages;
    private int scrollBarWidth = 5;
    private int scrollBarHeight;
    boolean scrollable;
    /**
     * Tallest row built by setItems or addItem; paintHorizontal sizes rows from it.
     */
    private int maxItemHeight;
    /**
     * Must be set before paintHorizontal, which reads its height and draws it behind the selected
     * row.
     */
    Image rowIcon = null;

    public ListMenu(String title, int mode) {
        this.title = title;
        this.mode = mode;
        this.items = new Vector(0);
        this.reset();
    }

    /**
     * Rebuilds the rows from parallel arrays and puts the cursor back on the first row.
     */
    public final void setItems(String[] texts, String[] subTexts, Image[] images) {
        this.items.removeAllElements();
        this.count = 0;
        this.reset();
        this.maxItemHeight = 0;

        // The row count comes from texts, so images, when given, must have at least as many
        // elements.
        int len = texts.length;
        this.items = new Vector(len);
        for (int i = 0; i < len; i++) {
            IconLabel entry = new IconLabel(this,
                    texts != null ? texts[i] : null,
                    null,
                    images != null ? images[i] : null);
            this.maxItemHeight = Math.max(entry.height, this.maxItemHeight);
            this.items.addElement(entry);
        }

        this.count = this.items.size();
        this.reset();
    }

    /**
     * Appends one row, resets the cursor to the first row and returns the new row count.
     */
    public final int addItem(String text, String sub, Image icon) {
        IconLabel entry = new IconLabel(this, text, sub, null);
        this.maxItemHeight = Math.max(entry.height, this.maxItemHeight);
        this.items.addElement(entry);
        this.count = this.items.size();
        int idx = this.count;
        this.reset();
        return idx;
    }

    public final String getItemText(int idx) {
        if (idx >= 0 && idx < this.count) {
            IconLabel entry = (IconLabel) this.items.elementAt(idx);
            return entry.name;
        }
        return null;
    }

    /**
     * An index outside 0..count-1 is ignored, and the cursor stays where it was.
     */
    public final void selectItem(int idx, boolean checked) {
        if (idx < 0 || idx >= this.count) {
            return;
        }

        switch (this.mode) {
            case 2: {
                IconLabel entry = (IconLabel) this.items.elementAt(idx);
                entry.selected = checked;
                break;
            }
            // Radio behaviour: checked is ignored and the row becomes the only marked one; if it
            // is already marked, nothing changes.
            case 1: {
                IconLabel entry = (IconLabel) this.items.elementAt(idx);
                if (!entry.selected) {
                    ((IconLabel) this.items.elementAt(idx)).selected = true;
                    for (int i = 0; i < this.count; i++) {
                        if (i != idx) {
                            ((IconLabel) this.items.elementAt(i)).selected = false;
                        }
                    }
                }
                break;
            }
        }

        this.selected = idx;
    }

    public final void moveUp() {
        // Scrolling up past the first visible row: from top 0 the view jumps to the last page,
        // e.g. count 10 and 4 visible rows give top 6.
        if (this.selected - 1 < this.top) {
            this.top = this.top - 1 < 0 ? Math.max(0, this.count - this.visibleRows) : this.top - 1;
        }
        this.selected = this.selected - 1 < 0 ? this.count - 1 : this.selected - 1;
        // Restarts the marquee for the new row from its left edge.
        this.scrollTicks = 0;
        this.scrollReverse = true;
        this.scrollOffset = 0;
    }

    public final void moveDown() {
        // With count 10, 4 visible rows, top 6 and selected 9, top + 1 = 7 exceeds 6, so the view
        // and the cursor wrap to row 0.
        if (this.selected + 1 >= this.top + this.visibleRows) {
            this.top = this.top + 1 > Math.max(0, this.count - this.visibleRows) ? 0 : this.top + 1;
        }
        this.selected = this.selected + 1 > this.count - 1 ? 0 : this.selected + 1;
        this.scrollTicks = 0;
        this.scrollReverse = true;
        this.scrollOffset = 0;
    }

    public final void paintList(int x, int y, int width, int height, Graphics g) {
        // Width left for text: e.g. width 200, checkbox 16 and a scroll bar give 200 - 10 - 16 - 2
        // = 172.
        int clipEnd = width - 10;
        if (this.mode != 3 && Resources.checkBoxes != null) {
            clipEnd -= Resources.checkBoxes[0].width;
        }
        if (this.scrollable) {
            clipEnd -= this.scrollBarWidth - 3;
        }
        int textEnd = clipEnd;

        int rowY = y;
        g.setFont(Resources.fonts[Resources.styles[0]]);
        int rowH = Resources.fontHeights[Resources.styles[0]] + 2;
        // Row height is the style font height plus 2; visibleRows is recomputed here on every
        // paint.
        this.visibleRows = height / rowH;

        if (this.scrollable) {
            if (this.visibleRows < this.count) {
                // Thumb length is proportional to the visible share: height 100 with 4 of 10 rows
                // visible gives 40.
                this.scrollBarHeight = this.visibleRows * height / this.count;
            } else {
                this.scrollBarHeight = height;
            }
        }

        // One extra row past the last full one is drawn so a partial row shows at the bottom.
        int last = Math.min(this.count, this.top + this.visibleRows + 1);
        for (int i = this.top; i < last; i++) {
            IconLabel entry = (IconLabel) this.items.elementAt(i);
            entry.color = Resources.styles[2];

            if (i == this.selected) {
                int textW = entry.font.stringWidth(TextUtil.trimText(entry.text));
                // scrollTicks only advances when the text overflows; the post-increment means
                // movement starts on the seventh paint with delay 5.
                if (this.autoScroll && textW > clipEnd && this.scrollTicks++ > this.scrollDelay) {
                    if (this.scrollReverse) {
                        this.scrollOffset -= this.scrollStep;
                        // With text 120 and space 100 the offset drops by 2 per paint until it
                        // reaches -20, then clamps there and reverses after another pause.
                        if (-this.scrollOffset >= textW - clipEnd) {
                            this.scrollOffset = -(textW - clipEnd);
                            this.scrollReverse = !this.scrollReverse;
                            this.scrollTicks = 0;
                        }
                    } else {
                        this.scrollOffset += this.scrollStep;
                        if (this.scrollOffset >= 0) {
                            this.scrollOffset = 0;
                            this.scrollReverse = !this.scrollReverse;
                            this.scrollTicks = 0;
                        }
                    }
                }

                // The highlight box spans the text area; its clip is then narrowed to clipEnd so
                // scrolled text cannot draw over the checkbox column.
                g.setClip(x, y, textEnd, height);
                g.setColor(ImageUtil.palette[Config.colorScheme]);
                g.fillRect(x - 5, rowY - 1, textEnd + 10, rowH + 2);
                g.setColor(16777215);
                g.drawRect(x, rowY, textEnd - 1, rowH + 1);
                g.setClip(x, y, clipEnd, height);
                entry.paint(x + this.scrollOffset + 2, rowY + 2, g);
            } else {
                entry.paint(x + 2, rowY + 2, g);
            }

            if (this.mode != 3 && Resources.checkBoxes != null) {
                // The clip is widened to the full row so the checkbox at x + clipEnd, outside the
                // text clip, is visible, then restored for the next row.
                g.setClip(x, y, width, height);
                g.clipRect(x, rowY, width, rowH);
                g.drawRGB(
                        Resources.checkBoxes[entry.selected ? 1 : 0].data,
                        0,
                        Resources.checkBoxes[entry.selected ? 1 : 0].width,
                        x + clipEnd,
                        rowY + (rowH - Resources.checkBoxes[0].height >> 1),
                        Resources.checkBoxes[entry.selected ? 1 : 0].width,
                        Resources.checkBoxes[entry.selected ? 1 : 0].height,
                        true);
                g.setClip(x, y, clipEnd, height);
            }

            rowY += rowH;
        }

        if (this.scrollable) {
            int barX = x + width - this.scrollBarWidth - 3;
            g.setClip(barX, y, this.scrollBarWidth + 3, height + 1);
            g.setColor(Resources.styles[2]);
            g.drawRect(barX, y, this.scrollBarWidth + 2, height);
            g.setColor(Resources.styles[1]);

            // Thumb offset is scaled from top: height 100, thumb 40, count 10, 4 visible, top 3
            // gives 60 * 3 / 6 = 30.
            if (this.top > 0 && this.top <= this.count - this.visibleRows) {
                int barRange = height - this.scrollBarHeight;
                int posRange = this.count - this.visibleRows;
                g.fillRect(barX + 1, y + 1 + barRange * this.top / posRange,
                        this.scrollBarWidth, this.scrollBarHeight - 1);
            } else if (this.top < this.visibleRows) {
                g.fillRect(barX + 1, y + 1, this.scrollBarWidth, this.scrollBarHeight - 1);
            } else if (this.top > this.count - this.visibleRows) {
                g.fillRect(barX + 1, y + 1 + height - this.scrollBarHeight,
                        this.scrollBarWidth, this.scrollBarHeight - 1);
            }
        }
    }

    public final void paintHorizontal(int x, int y, int width, int height, Graphics g) {
        // Text gets the middle half of the width: width 240 gives inset 60, text from x + 60, 120
        // wide, less the radio image when marks are shown.
        int inset = width / 4;
        int textX = x + inset;
        int textW = width - (inset << 1);

        if (this.mode != 3 && ListMenu.radioImages != null) {
            textW -= ListMenu.radioImages[0].getWidth();
            textX += ListMenu.radioImages[0].getWidth() + 5;
        }

        int rowY = y;
        g.setFont(Resources.fonts[Resources.styles[0]]);
        // Each row is as tall as the row icon or the tallest entry, whichever is more.
        int rowH = Math.max(this.rowIcon.getHeight(), this.maxItemHeight);
        this.visibleRows = height / rowH;

        // Pulls top down so the cursor stays on screen: 3 visible rows with the cursor on row 5
        // and top 0 give top 3.
        if (this.selected - this.top >= this.visibleRows) {
            this.top = this.selected - this.visibleRows + 1;
        }

        int last = Math.min(this.count, this.top + this.visibleRows + 1);
        for (int i = this.top; i < last; i++) {
            IconLabel entry = (IconLabel) this.items.elementAt(i);

            if (i == this.selected) {
                int textWidth = entry.font.stringWidth(TextUtil.trimText(entry.text));
                if (this.autoScroll && textWidth > textW && this.scrollTicks++ > this.scrollDelay) {
                    if (this.scrollReverse) {
                        this.scrollOffset -= this.scrollStep;
                        if (-this.scrollOffset >= textWidth - textW) {
                            this.scrollOffset = -(textWidth - textW);
                            this.scrollReverse = !this.scrollReverse;
                            this.scrollTicks = 0;
                        }
                    } else {
                        this.scrollOffset += this.scrollStep;
                        if (this.scrollOffset >= 0) {
                            this.scrollOffset = 0;
                            this.scrollReverse = !this.scrollReverse;
                            this.scrollTicks = 0;
                        }
                    }
                }

                g.setClip(x, rowY, width, height);
                // The row icon is centred on the whole width behind the selected row, and the text
                // is then clipped to its own column.
                g.drawImage(this.rowIcon, x + width / 2, rowY + (rowH - this.rowIcon.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                g.setClip(textX, rowY, textW, height);
                entry.color = 65280;
                entry.paint(textX + this.scrollOffset, rowY + (rowH - this.maxItemHeight) / 2, g);
            } else {
                entry.color = 16777215;
                entry.paint(textX, rowY + (rowH - this.maxItemHeight) / 2, g);
            }

            if (this.mode != 3 && ListMenu.radioImages != null) {
                // The radio image sits at the left edge of the middle column, in the space the
                // text column was shifted past.
                g.setClip(x + inset, y, width, height);
                g.drawImage(ListMenu.radioImages[entry.selected ? 1 : 0],
                        x + inset,
                        rowY + (rowH - ListMenu.radioImages[0].getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            rowY += rowH;
        }
    }

    /**
     * Puts the cursor on the first row and restarts the marquee; setItems and addItem call it
     * after each change.
     */
    private void reset() {
        this.selected = 0;
        this.top = 0;
        this.scrollTicks = 0;
        this.scrollReverse = true;
        this.scrollOffset = 0;
    }
}
