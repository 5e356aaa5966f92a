import java.util.Vector;

/**
 * One level of a TreeView menu: the entries listed under one item, named after that item's
 * label. Entries of a multiSelect bag are marked independently; otherwise marking one entry
 * clears the marks of its siblings (ImageLabel.toggleSelection).
 */
public final class ItemBag {
    String name;
    Vector entries;
    boolean multiSelect;
    /** The type of the entry this bag is listed under (ListItem2.typeIndex), -1 for a menu root. */
    int typeIndex = -1;

    public ItemBag(String name) {
        this.name = name;
        this.entries = new Vector();
    }

    public final void add(ListItem2 item) {
        this.entries.addElement(item);
    }

    public final ListItem2 get(int index) {
        return (ListItem2) this.entries.elementAt(index);
    }
}
