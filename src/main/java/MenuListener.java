/**
 * Receives the menu item chosen in a MenuModel (a leaf item after -5, -6 or -7).
 */
public interface MenuListener
{
    /**
     * Only a chosen leaf item is passed here, never an item with children.
     */
    void handleMenuItem(MenuItem item);
}
