/**
 * Receives the results of a TreeView menu: "into" (an entry was chosen), "backto" (a level was
 * left), "toggle mark" (a toggleable entry changed) and "remove all" (the menu is rebuilt, item
 * is null).
 */
public interface ResultListener {
    /**
     * Implementations must accept a null item, which comes with "remove all".
     */
    void onResult(String action, MenuEntry item);
}
