/*
 * Builds a three-level pop-up menu from the Config type tables and lets the user walk it. The
 * cursor marks a row in the current level, and pathStack holds the row chosen at each level above.
 * Each opened level is drawn as its own panel: the top panel sits on the bottom bar and submenus
 * cascade to the right. setActive(true) must come before navigation, since most methods do nothing
 * while inactive. A listener, when set, receives "remove all", "into", "backto" and "toggle mark"
 * events.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreeView {
    ItemBag rootNode;
    /**
     * Row index within currentNode.
     */
    private int cursor;
    /**
     * Integer row indices chosen at each ancestor level; its size is the current depth, 0 at the
     * root.
     */
    private Vector pathStack;
    private ItemBag currentNode;
    boolean active;
    ResultListener listener;
    Font font;
    int fontHeight;
    /** Extra height added to each menu row when the menu is drawn. */
    int rowSpacing;
    /**
     * Widest row per depth, filled by recomputeWidths when a level is opened, so depth is limited
     * to 2.
     */
    private int[] itemWidths = new int[3];
    /**
     * Per-depth horizontal shift, negative only when the opened panels would overrun the screen
     * width.
     */
    private int[] levelOffsets;
    /**
     * Overlap in pixels between a panel and the submenu drawn beside it.
     */
    private int indent = 12;
    private int textOffset = 10;
    private Image[] panelImages = new Image[3];

    public TreeView(String name) {
        this.rootNode = new ItemBag(name);
        this.currentNode = this.rootNode;
        this.pathStack = new Vector();
        this.cursor = 0;
        this.active = false;
        // until a page sets its menu (page 6 has none), as a phone draws with no font set
        this.font = Font.getDefaultFont();
    }

    /**
     * Clears the tree and rebuilds it from the Config tables for the given top-level indices,
     * leaving the menu inactive at the root.
     */
    public final void setItems(byte[] indices, int fontIndex) {
        if (this.listener != null) {
            this.listener.onResult("remove all", null);
        }

        this.rootNode.entries.removeAllElements();
        this.active = false;
        this.font = Resources.fonts[fontIndex];
        this.fontHeight = Resources.fontHeights[fontIndex];

        // Depth 1: top-level
        for (int i = 0; i < indices.length; i++) {
            // A negative table value marks the node's children as multi-select, and its absolute
            // value is the type index.
            int typeIdx = Math.abs(Config.menuNodeTypes[indices[i]]);
            boolean toggleable = contains(typeIdx);
            boolean multiSelect = false;
            if (Config.menuNodeTypes[indices[i]] < 0) {
                multiSelect = true;
            }
            MenuEntry item = new MenuEntry(typeIdx, null, toggleable, this.rootNode);
            ItemBag childBag = item.items;
            childBag.multiSelect = multiSelect;

            // Depth 2
            for (int j = 0; j < Config.menuSubTypes[indices[i]].length; j++) {
                int subType = Math.abs(Config.menuSubTypes[indices[i]][j]);
                boolean subToggleable = contains(subType);
                boolean subMultiSelect = false;
                if (Config.menuSubTypes[indices[i]][j] < 0) {
                    subMultiSelect = true;
                }
                MenuEntry subItem = new MenuEntry(subType, null, subToggleable, this.rootNode);
                subItem.listBag = childBag;
                ItemBag subChildBag = subItem.items;
                subChildBag.multiSelect = subMultiSelect;

                // Depth 3
                for (int k = 0; k < Config.menuLeafTypes[indices[i]][j].length; k++) {
                    int leafType = Math.abs(Config.menuLeafTypes[indices[i]][j][k]);
                    boolean leafToggleable = contains(leafType);
                    MenuEntry leaf = new MenuEntry(leafType, null, leafToggleable, childBag);
                    leaf.listBag = subChildBag;
                    // Children are added before resolveFlags runs on their parent, and leaves
                    // carry no multi-select flag.
                    resolveFlags(leaf);
                    subChildBag.add(leaf);
                }

                resolveFlags(subItem);
                childBag.add(subItem);
            }

            resolveFlags(item);
            this.rootNode.add(item);
        }

        this.pathStack.removeAllElements();
        this.currentNode = this.rootNode;
        this.cursor = 0;
        System.gc();
    }

    /**
     * A type is toggleable when it appears in Config.markTypes.
     */
    private static boolean contains(int value) {
        for (int i = Config.markTypes.length - 1; i >= 0; i--) {
            if (value == Config.markTypes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls toggle until the entry's toggled state equals the Config.flags slot paired with its
     * mark type; entries of other types are left as they are.
     */
    private static void resolveFlags(MenuEntry item) {
        int typeIdx = item.typeIndex;
        for (int i = 0; i < Config.markTypes.length; i++) {
            if (typeIdx == Config.markTypes[i]) {
                while (Config.flags[i] != item.toggled) {
                    item.toggle();
                }
                return;
            }
        }
    }

    private void drawPanel(int slot, int x, int y, int width, int height, Graphics g) {
        // The screen above the bottom bar is dimmed once, under the top panel; a submenu's panel
        // must not dim its parent.
        if (slot == 0) {
            ImageUtil.tileImage(g, Resources.background,
                    0, 0, Config.screenHeight / 16 + 1, Config.screenWidth / 16 + 1, 16, 16,
                    0, 0, Config.screenWidth, Config.screenHeight - Resources.bottomBar.height);
        }
        // A scaled panel is cached per depth and rebuilt only when its size changes.
        if (this.panelImages[slot] == null || this.panelImages[slot].getWidth() != width || this.panelImages[slot].getHeight() != height) {
            this.panelImages[slot] = ImageUtil.scaleImage(Resources.tileSource, width, height, 2);
        }
        g.drawImage(this.panelImages[slot], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one panel, then recurses into the selected row's children, so the open path and the
     * current level are drawn.
     */
    void drawLevel(Graphics g, int x, int y, int rowHeight, ItemBag bag, int depth) {
        if (!this.active) {
            return;
        }
        // Levels deeper than the current one are not drawn; the current level still makes this
        // call, which returns here.
        if (depth > this.pathStack.size()) {
            return;
        }

        Vector items = bag.entries;
        int itemCount = items.size();
        int width = this.itemWidths[depth];
        int totalHeight = rowHeight * itemCount + 8;
        // The root panel ends at the bottom bar: screen 320, bar 20 and 5 rows of 18 give height
        // 98 and top 202.
        int baseY = Config.screenHeight - Resources.bottomBar.height - totalHeight;
        int startY = depth == 0 ? baseY : y;
        int currentY = depth == 0 ? baseY + 5 : y + 5;
        // The current level highlights the cursor row, and each ancestor highlights the row stored
        // for it in pathStack.
        int selected = depth == this.pathStack.size() ? this.cursor : ((Integer) this.pathStack.elementAt(depth)).intValue();
        // Every submenu adds the shift for the current depth, so shifts add up from level to
        // level.
        int offsetX = depth != 0 ? x + this.levelOffsets[this.pathStack.size()] : x;

        if (depth == 0) {
            drawPanel(depth, offsetX, baseY, width + 5, totalHeight, g);
        } else {
            drawPanel(depth, offsetX, startY, width + 5, totalHeight, g);
        }

        for (int i = 0; i < itemCount; i++) {
            MenuEntry item = (MenuEntry) items.elementAt(i);
            int textX = offsetX + this.textOffset;

            if (item.image != null) {
                g.drawImage(item.image, textX, currentY + (rowHeight - item.image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                textX += item.image.getWidth() + 2;
            }

            if (selected == i) {
                g.setColor(Resources.colors[2]);
            } else {
                g.setColor(Resources.colors[1]);
            }

            String text = Config.fileNames[item.typeIndex];
            // In this bag each label must contain '['; the part from the last '[' is right-aligned
            // in the panel.
            if (bag.typeIndex == 31) {
                int bracketPos = text.lastIndexOf('[');
                String mainText = text.substring(0, bracketPos);
                String bracket = text.substring(bracketPos);
                g.drawString(mainText, textX, currentY + (rowHeight - this.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                g.drawString(bracket, textX - this.textOffset + width - this.font.stringWidth(bracket),
                        currentY + (rowHeight - this.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(text, textX, currentY + (rowHeight - this.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }

            if (item.hasItems()) {
                g.drawImage(Resources.arrowImage,
                        offsetX + width - Resources.arrowImage.getWidth() - 2,
                        currentY + (rowHeight - Resources.arrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                // Marks the row whose submenu is open.
                if (this.pathStack.size() > depth && i == selected) {
                    TextUtil.drawFrame(Resources.thumb,
                            offsetX + width + this.levelOffsets[this.pathStack.size()] - 9 - Resources.thumb.width,
                            currentY + (rowHeight - Resources.thumb.height) / 2, g);
                }
            }

            if (item.toggleable) {
                if (item.toggled) {
                    TextUtil.drawFrame(Resources.checkBoxes[1],
                            offsetX + width - Resources.checkBoxes[1].width,
                            currentY + (rowHeight - Resources.checkBoxes[1].height) / 2, g);
                } else {
                    TextUtil.drawFrame(Resources.checkBoxes[0],
                            offsetX + width - Resources.checkBoxes[0].width,
                            currentY + (rowHeight - Resources.checkBoxes[0].height) / 2, g);
                }
            }

            currentY += rowHeight;
        }

        MenuEntry selectedItem = bag.get(selected);
        ItemBag childBag = selectedItem.items;
        int childHeight = rowHeight * childBag.entries.size() + 8;
        int childY;
        // A child panel lines up with its parent row unless it would cross the bottom bar; in that
        // case it is pushed up to end there.
        if (startY + selected * rowHeight + childHeight >= Config.screenHeight - Resources.bottomBar.height) {
            childY = Config.screenHeight - Resources.bottomBar.height - childHeight;
        } else {
            childY = startY + selected * rowHeight;
        }

        // Exceptions thrown while drawing a child level are swallowed.
        try {
            drawLevel(g, offsetX + width - this.indent, childY, rowHeight, childBag, depth + 1);
        } catch (Exception e) {
            // ignored
        }
    }

    public final void moveUp() {
        if (!this.active) {
            return;
        }
        this.cursor--;
        if (this.cursor < 0) {
            this.cursor = this.currentNode.entries.size() - 1;
        }
    }

    public final void moveDown() {
        if (!this.active) {
            return;
        }
        this.cursor++;
        if (this.cursor >= this.currentNode.entries.size()) {
            this.cursor = 0;
        }
    }

    /**
     * Sends "into" for any row, but descends only into a row with children; returns true only when
     * it descended.
     */
    public final boolean enter() {
        if (!this.active) {
            return false;
        }
        if (this.listener != null) {
            this.listener.onResult("into", this.currentNode.get(this.cursor));
        }
        if (this.currentNode.get(this.cursor).hasItems()) {
            this.currentNode = this.currentNode.get(this.cursor).items;
            this.pathStack.addElement(new Integer(this.cursor));
            // The cursor is pushed before recomputeWidths, so the widths land in the new depth's
            // slot.
            this.recomputeWidths();
            this.cursor = 0;
            return true;
        }
        return false;
    }

    /**
     * Measures the current level's widest row as text plus arrow or 5 plus checkbox or 5 plus text
     * offset, then spreads any overflow over the deeper levels.
     */
    private void recomputeWidths() {
        int checkBoxWidth = Resources.checkBoxes[0].width;
        int arrowImageWidth = Resources.arrowImage.getWidth();
        this.itemWidths[this.pathStack.size()] = 0;

        for (int i = 0; i < this.currentNode.entries.size(); i++) {
            MenuEntry item = this.currentNode.get(i);
            String text = Config.fileNames[item.typeIndex];
            boolean hasArrow = item.hasItems();
            boolean hasToggle = item.toggleable;
            int totalWidth = this.font.stringWidth(text) + (hasArrow ? arrowImageWidth : 5)
                    + (hasToggle ? checkBoxWidth : 5) + this.textOffset;
            if (totalWidth > this.itemWidths[this.pathStack.size()]) {
                this.itemWidths[this.pathStack.size()] = totalWidth;
            }
        }

        this.levelOffsets = new int[3];
        int accumulated = 0;
        // Widths 120, 110 and 100 on a 240-wide screen with indent 12 sum to 306 at level 2,
        // giving (240 - 306 - 6) / 2 = -36 per submenu, -72 in total.
        for (int level = 0; level <= this.pathStack.size(); level++) {
            accumulated += this.itemWidths[level] - (level != 0 ? this.indent : 0);
            if (accumulated > Config.screenWidth) {
                this.levelOffsets[level] = (Config.screenWidth - accumulated - level * 3) / level;
            }
        }
    }

    /**
     * Returns false when inactive or already at the root; otherwise moves up and restores the
     * parent's cursor from the top of pathStack.
     */
    public final boolean back() {
        if (!this.active) {
            return false;
        }
        if (this.currentNode == this.rootNode) {
            return false;
        }

        this.currentNode = this.currentNode.get(this.cursor).returnBag;
        this.cursor = ((Integer) this.pathStack.lastElement()).intValue();
        this.pathStack.removeElementAt(this.pathStack.size() - 1);

        if (this.listener != null) {
            this.listener.onResult("backto", this.currentNode.get(this.cursor));
        }
        return true;
    }

    /**
     * No active check: it works on whichever row the cursor points at.
     */
    public final void toggleMark() {
        MenuEntry selected = this.getSelected();
        if (selected.toggleable) {
            selected.toggle();
            if (this.listener != null) {
                this.listener.onResult("toggle mark", selected);
            }
        }
    }

    public final MenuEntry getSelected() {
        return this.currentNode.get(this.cursor);
    }

    /**
     * Opening always starts at the root with fresh level-0 widths; closing drops cached panels and
     * asks the screen to redraw.
     */
    public final void setActive(boolean active) {
        if (active) {
            this.pathStack.removeAllElements();
            this.currentNode = this.rootNode;
            this.recomputeWidths();
        } else {
            for (int i = 0; i < 3; i++) {
                this.panelImages[i] = null;
            }
            Config.contentFrozen = false;
            Config.redrawBackground = true;
            Config.repaintNeeded = true;
        }
        this.active = active;
        this.cursor = 0;
    }
}
