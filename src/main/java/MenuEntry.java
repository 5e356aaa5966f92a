import javax.microedition.lcdui.Image;

/**
 * One entry of a TreeView menu. typeIndex is the entry's type: its label is Config.fileNames[typeIndex]
 * and it is the number the result handlers act on. items holds the entries below it, listBag the
 * bag it is listed in (set by TreeView below the root level) and returnBag the bag that back()
 * returns to.
 */
public final class MenuEntry {
    int typeIndex;
    Image image;
    boolean toggleable;
    boolean toggled;
    ItemBag items;
    ItemBag listBag;
    ItemBag returnBag;

    public MenuEntry(int typeIndex, Image image, boolean toggleable, ItemBag returnBag) {
        this.typeIndex = typeIndex;
        this.image = image;
        this.toggleable = toggleable;
        this.returnBag = returnBag;
        // The submenu bag gets the entry's label and the same typeIndex, so a result handler can
        // tell which entry it belongs to.
        this.items = new ItemBag(Config.fileNames[typeIndex]);
        this.items.typeIndex = typeIndex;
    }

    public final void toggle() {
        this.toggled = !this.toggled;
    }

    /**
     * True when the submenu holds at least one entry.
     */
    public final boolean hasItems() {
        return this.items.entries.size() > 0;
    }
}
