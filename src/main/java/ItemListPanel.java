import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical list of LabelItem entries; boxHeight holds the total height, and alignX centres the
 * list on the background image.
 */
public final class ItemListPanel extends ScreenElement {
    Vector items;
    Image background;
    int selectedIndex;
    int normalColor;
    int highlightColor;
    Font normalFont;
    Font highlightFont;
    private int areaWidth;
    int itemGap = 2;

    public ItemListPanel(int w, int h) {
        areaWidth = w;
        items = new Vector(5);
        setBackground(null);
        selectedIndex = 0; // default
        normalColor = 0xFFFFFF;
        highlightColor = 0xFFFF00;
        normalFont = Resources.fonts[26]; // default
        // The returned height is not used.
        normalFont.getHeight();
        highlightFont = Resources.fonts[26];
        highlightFont.getHeight();
        setVisible(false);
    }

    /**
     * The width comes from the image when one is set, otherwise the full width with no horizontal
     * offset.
     */
    public final void setBackground(Image img) {
        background = img;
        if (background != null) {
            boxWidth = background.getWidth();
            alignX = (areaWidth - boxWidth) / 2;
        } else {
            boxWidth = areaWidth;
            alignX = 0;
        }
    }

    public final void addItem(LabelItem item) {
        items.addElement(item);
        // Height = leading gap + sum of each item's boxHeight + gap; example: two items of 20 with
        // gap 2 give 2+22+22 = 46.
        int h = itemGap; // top margin

        for (int i = items.size() - 1; i >= 0; i--)
            h += ((LabelItem) items.elementAt(i)).boxHeight + itemGap;

        boxHeight = h;
    }

    /**
     * Out-of-range indexes are ignored and keep the current selection.
     */
    public final void setSelected(int index) {
        if (index < 0 || index >= items.size())
            return;

        selectedIndex = index;
    }

    public final LabelItem getItem(int index) {
        if (index < 0 || index >= items.size())
            return null;

        return (LabelItem) items.elementAt(index);
    }

    /**
     * Draws the items top-down from alignY, each followed by itemGap; the selected item is drawn
     * in the highlight font and colour while the list has focus.
     */
    public final void paintItems(Graphics g) {
        if (background != null) {
            g.setClip(x, y, width, height);
            g.drawImage(background, alignX, alignY, Graphics.TOP | Graphics.LEFT);
        }
        int itemY = alignY + itemGap;
        for (int i = 0; i < items.size(); i++) {
            LabelItem item = (LabelItem) items.elementAt(i);
            item.alignX = alignX;
            item.alignY = itemY;
            if (visible && i == selectedIndex) {
                item.setFont(highlightFont);
                item.setTextColor(highlightColor);
                item.setVisible(true);
            } else {
                item.setFont(normalFont);
                item.setTextColor(normalColor);
                item.setVisible(false);
            }
            item.paintLabel(g);
            itemY += item.boxHeight + itemGap;
        }
    }

    /**
     * Up and down move the selection; past either end the listener is told "none_prev" or
     * "none_next" so the focus can move on. Fire reports "enter".
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -1:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    ensureVisible();
                } else {
                    notifyListener("none_prev", null);
                }
                break;
            case -2:
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    ensureVisible();
                } else {
                    notifyListener("none_next", null);
                }
                break;
            case -5:
                notifyListener("enter", getItem(selectedIndex));
                break;
        }
    }

    /**
     * Asks the listener to scroll ("over_screen") when the selected item lies outside the screen
     * area; a negative amount scrolls up.
     */
    private void ensureVisible() {
        LabelItem item = getItem(selectedIndex);
        if (item.alignY + item.boxHeight > y + height) {
            notifyListener("over_screen", new Integer(y + height - (item.alignY + item.boxHeight + itemGap)));
        } else if (item.alignY < y) {
            notifyListener("over_screen", new Integer(y - item.alignY - itemGap));
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);

        // 全項目に同じ範囲を設定
        for (int i = 0; i < items.size(); i++)
            ((LabelItem) items.elementAt(i)).setBounds(x, y, w, h);
    }
}
