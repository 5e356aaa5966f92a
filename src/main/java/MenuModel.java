/*
 * Keeps the bottom menu's open state and selected top-level index, and routes soft keys and the
 * direction keys either to the selected item or to moving the selection. addItem places each
 * top-level item one row above the last and gives all of them the widest text width, so the stack
 * stays even. Selection wraps at both ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Bottom menu bar state. Top-level items form a vertical stack above the bar, and shortcuts holds
 * the item the right soft key chooses while the menu is closed (shortcutVisible).
 */
public final class MenuModel
{

    public MenuModel()
    {
        items = new Vector();
        shortcuts = new Vector();
        enabled = true;
        shortcutVisible = true;
        selected = 0;
        maxWidth = 0;
    }

    /**
     * Item n gets posY = y - (n+1)*25, so y must be set first; y 295 puts the third item at 220.
     * maxWidth grows to the widest text plus 25, and every item gets that width and a new shared
     * background. Any type but 0 adds a shortcut.
     */
    public final void addItem(MenuItem menuItem, int menuType)
    {
        if(menuType == 0)
        {
            menuItem.posX = 0;
            menuItem.posY = y - (items.size() + 1) * 25;
            menuItem.itemWidth = 80;
            menuItem.height = 25;
            menuItem.listener = listener;
            menuItem.owner = this;
            items.addElement(menuItem);
            if(maxWidth < BrowserView.stringWidth(menuItem.text) + 25)
                maxWidth = BrowserView.stringWidth(menuItem.text) + 25;
            Image background = BackgroundPainter.createSolidImage(maxWidth, 25, 0x102742, 240);
            for(int k = 0; k < items.size(); k++)
            {
                ((MenuItem)items.elementAt(k)).itemWidth = maxWidth;
                ((MenuItem)items.elementAt(k)).background = background;
            }

        } else
        {
            menuItem.listener = listener;
            menuItem.owner = this;
            shortcuts.addElement(menuItem);
        }
    }

    /**
     * Removes only the first shortcut, whatever index and count are.
     */
    public final void removeShortcut(int index, int count)
    {
        if(0 < shortcuts.size())
            shortcuts.removeElementAt(0);
    }

    public final void handleKey(int key)
    {
        switch(key)
        {
        // When closed, -6 opens the menu with the top item (the last added) selected and hides the
        // shortcut; when open it goes to the selected item.
        case -6: 
            if(enabled)
                if(expanded)
                {
                    ((MenuItem)items.elementAt(selected)).handleKey(key);
                } else
                {
                    selected = items.size() - 1;
                    selectIndex(selected);
                    expanded = true;
                    shortcutVisible = false;
                }
            break;

        // When open, -7 collapses the selected item and closes the menu; when closed it goes to
        // the single shortcut.
        case -7: 
            if(expanded && enabled)
            {
                ((MenuItem)items.elementAt(selected)).collapse();
                expanded = false;
                shortcutVisible = true;
            } else
            if(shortcutVisible && shortcuts.size() <= 1 && !shortcuts.isEmpty())
                ((MenuItem)shortcuts.firstElement()).handleKey(key);
            break;

        case -5: // FIRE
            if(expanded)
                ((MenuItem)items.elementAt(selected)).handleKey(key);
            break;

        case -4: // RIGHT
            if(enabled && expanded)
                ((MenuItem)items.elementAt(selected)).handleKey(key);
            break;

        case -3: // LEFT
            if(enabled && expanded)
                ((MenuItem)items.elementAt(selected)).handleKey(key);
            break;

        // Down moves to the next lower item, wrapping from index 0 to the top; while the selected
        // item is expanded the key goes to that item instead.
        case -2: // DOWN
            if(enabled && expanded)
                if(((MenuItem)items.elementAt(selected)).expanded)
                    ((MenuItem)items.elementAt(selected)).handleKey(key);
                else
                {
                    if(selected > 0)
                        selected--;
                    else
                        selected = items.size() - 1;
                    selectIndex(selected);
                }
            break;

        case -1: // UP
            if(enabled && expanded)
                if(((MenuItem)items.elementAt(selected)).expanded)
                    ((MenuItem)items.elementAt(selected)).handleKey(key);
                else
                {
                    if(selected < items.size() - 1)
                        selected++;
                    else
                        selected = 0;
                    selectIndex(selected);
                }
            break;
        }
    }

    /**
     * An out-of-range index changes nothing; otherwise only that item is marked selected.
     */
    private void selectIndex(int index)
    {
        if(index < 0 || index >= items.size())
            return;
        for(int i = 0; i < items.size(); i++)
            if(index == i)
                ((MenuItem)items.elementAt(i)).selected = true;
            else
                ((MenuItem)items.elementAt(i)).selected = false;
    }

    public Vector items;
    public Vector shortcuts;
    public boolean enabled;
    public boolean shortcutVisible;
    public boolean expanded;
    public int x;
    public int y;
    public int w;
    public int h;
    public MenuListener listener;
    private int selected;
    int maxWidth;

}
