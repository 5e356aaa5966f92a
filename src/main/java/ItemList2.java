import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A UiComponent whose key, background and paint handlers do nothing, leaving only public data
 * fields.
 */
public final class ItemList2
    extends UiComponent
{
    public int[] indices;
    public int[] offsets;
    public Vector items = new Vector();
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
