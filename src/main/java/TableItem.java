import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A WML table while it is laid out: rows holds a Vector of cell items per row, rowEnds and
 * columnEnds the running totals of the row heights and column widths. It draws nothing itself;
 * its cells are placed on the page.
 */
public final class TableItem
    extends UiComponent
{
    /**
     * Running totals: column widths 30 and 40 give columnEnds 30, 70; rowEnds works the same way.
     */
    public int[] columnEnds;
    public int[] rowEnds;
    public Vector rows = new Vector();
    public final void keyPressed(int key)
    {
    }

    public final void paintBackground(Graphics g)
    {
    }

    public final void paint(Graphics g)
    {
    }
}
