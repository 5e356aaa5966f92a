import java.util.Vector;

/**
 * One level of a TreeView menu: the entries listed under one item, named after that item's
 * label. Entries of a multiSelect bag are marked independently; otherwise marking one entry
 * clears the marks of its siblings (ImageLabel.toggleSelection).
 */
public final class ItemBag {
    String name;
    Vector entries;
    /**
     * False unless set, so marks are exclusive by default.
     */
    boolean multiSelect;
    /** The type of the entry this bag is listed under (MenuEntry.typeIndex), -1 for a menu root. */
    int typeIndex = -1;

    public ItemBag(String name) {
        this.name = name;
        this.entries = new Vector();
    }

    public final void add(MenuEntry item) {
        this.entries.addElement(item);
    }

    public final MenuEntry get(int index) {
        // An index outside the entries throws ArrayIndexOutOfBoundsException.
        return (MenuEntry) this.entries.elementAt(index);
    }
}
