/*
 * Draws a one-line label inside a box: an optional centred background icon, then the main text, a
 * secondary text in its own colour and an optional state icon, laid out left to right. Alignment
 * is computed from the combined width of those pieces. Left-aligned content wider than the box
 * scrolls one pixel per paint while the item is visible. Key presses are forwarded as named events
 * through notifyListener, and the two state icons are loaded once into a static array shared by
 * all instances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelItem extends ScreenElement {
    private Image icon;
    public String text;
    private String subText;
    String tip;
    private int subColor;
    /**
     * Horizontal offset added to the text start; it is 0 or negative and changes only during the
     * marquee.
     */
    private int scroll;
    private Image stateIcon;
    private int textColor;
    /**
     * 1 left, 2 right, 3 centre, as applied in paintLabel; setAlign keeps the previous value for
     * anything else.
     */
    private int align;

    private Font font;
    /**
     * Shared by all instances; index 0 is shown for state 1 and index 1 for state 2.
     */
    private static Image[] stateIcons = null;

    public LabelItem(String text, Image icon, int width, int height) {
        this(text, null, null, icon, 0, width, height);
    }

    /**
     * Of the parameters only text, icon, width and height are stored; tip and subText start as
     * null and scroll as 0.
     */
    private LabelItem(String text, String tip, String subText, Image icon, int scroll, int width, int height) {
        this.font = null;
        this.boxWidth = width;
        this.boxHeight = height;
        this.text = text;
        this.subText = null;
        this.tip = null;
        this.setFont(null);
        this.textColor = 0;
        this.subColor = 13421772;
        this.setAlign(1);
        this.icon = icon;
        // State 0 does not read stateIcons, so this call works even though the array is loaded
        // below.
        this.setStateIcon(0);
        this.setVisible(false);
        // If loading throws, the exception is ignored and stateIcons stays null, so the next
        // constructor call tries again.
        if (LabelItem.stateIcons == null) {
            try {
                LabelItem.stateIcons = new Image[]{ImageUtil.loadImage("icon0"), ImageUtil.loadImage("icon1")};
            } catch (Exception ex) {
            }
        }
    }

    public final void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public final void setSubColor(final int subColor) {
        this.subColor = subColor;
    }

    public final void setAlign(final int align) {
        if (align == 1 || align == 2 || align == 3) {
            this.align = align;
        }
    }

    public final void setIcon(final Image icon) {
        this.icon = icon;
    }

    /**
     * A null font selects Resources.fonts[26], so font is never null after a call.
     */
    public final void setFont(Font font) {
        if (font == null) {
            font = Resources.fonts[26];
        }
        this.font = font;
    }

    public final void setSubText(final String subText) {
        this.subText = subText;
    }

    /**
     * Values other than 0, 1 and 2 leave the current state icon unchanged.
     */
    public final void setStateIcon(final int state) {
        switch (state) {
            case 0: {
                this.stateIcon = null;
                break;
            }
            case 1: {
                this.stateIcon = LabelItem.stateIcons[0];
                break;
            }
            case 2: {
                this.stateIcon = LabelItem.stateIcons[1];
            }
        }
    }

    public final void paintLabel(final Graphics graphics) {
        // The drawing area is the intersection of the item's bounds and its alignment box, so
        // scrolled or oversized text is cut at the box edges.
        graphics.setClip(this.x, this.y, this.width, this.height);
        graphics.clipRect(this.alignX, this.alignY, this.boxWidth, this.boxHeight);
        graphics.setFont(this.font);
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.alignX + this.boxWidth / 2, this.alignY + this.boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // contentWidth is the width of the text, subtitle and state icon together, each joined by a 2-pixel
        // gap; alignment uses it to place the start of the text.
        int textX = this.alignX + this.scroll;
        // Centres the font's line height vertically in the box.
        int textY = this.alignY + (this.boxHeight - this.font.getHeight()) / 2;
        int contentWidth = 0;
        if (this.text != null) {
            contentWidth += this.font.stringWidth(this.text);
        }
        if (this.subText != null) {
            contentWidth += 2 + this.font.stringWidth(this.subText);
        }
        if (this.stateIcon != null) {
            contentWidth += 2 + this.stateIcon.getWidth();
        }
        if (this.text != null) {
            graphics.setColor(this.textColor);
            // Example: boxWidth 100 and contentWidth 60 put the text 40 pixels right of the box
            // start for align 2 and 20 pixels for align 3; align 1 leaves it at the scroll offset.
            switch (this.align) {
                case 2: {
                    textX += this.boxWidth - contentWidth;
                    break;
                }
                case 3: {
                    textX += (this.boxWidth - contentWidth) / 2;
                    break;
                }
            }
            graphics.drawString(this.text, textX, textY, Graphics.TOP | Graphics.LEFT);
            textX += this.font.stringWidth(this.text);
            if (this.subText != null) {
                textX += 2;
                graphics.setColor(this.subColor);
                graphics.drawString(this.subText, textX, textY, Graphics.TOP | Graphics.LEFT);
                textX += this.font.stringWidth(this.subText);
            }
            if (this.stateIcon != null) {
                textX += 2;
                graphics.drawImage(this.stateIcon, textX, this.alignY + this.boxHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            // marquee-scroll left-aligned text that is wider than the item
            if (super.visible && this.align == 1) {
                // Example: contentWidth 150 in a 100-pixel box moves the text one pixel left per
                // paint until scroll reaches -53, when 150 - 53 = 97 is below 98 and scroll snaps
                // back to 0.
                if (contentWidth <= this.boxWidth) {
                    this.scroll = 0;
                } else {
                    --this.scroll;
                    if (contentWidth + this.scroll < this.boxWidth - 2) {
                        this.scroll = 0;
                    }
                }
            }
        } else if (this.subText != null) {
            graphics.setColor(this.subColor);
            switch (this.align) {
                case 1: {
                    graphics.drawString(this.subText, textX, textY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    graphics.drawString(this.subText, this.alignX + this.boxWidth, textY, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 3: {
                    graphics.drawString(this.subText, this.alignX + this.boxWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            }
        }
    }

    /**
     * Only key codes -1, -2 and -5 produce events; others are ignored.
     */
    public final void handleKey(final int keyCode) {
        if (keyCode == -1) {
            this.notifyListener("none_prev", null);
        } else if (keyCode == -2) {
            this.notifyListener("none_next", null);
        } else if (keyCode == -5) {
            this.notifyListener("toogle", null);
        }
    }

    /**
     * Hiding the item resets the marquee so it starts from the left when shown again.
     */
    public final void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            this.scroll = 0;
        }
    }
}
