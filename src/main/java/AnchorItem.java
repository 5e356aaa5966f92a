import javax.microedition.lcdui.Graphics;

/**
 * A WML anchor: link text whose task (go, prev or refresh) runs when a key is pressed on it.
 */
public final class AnchorItem extends UiComponent
{
    public AnchorItem(BrowserView owner)
    {
        this.owner = owner;
    }

    public final void keyPressed(int key)
    {
        TaskEvent.perform(owner, action, submit, key);
    }

    public final void paint(Graphics g)
    {
        // paint always uses the link colour; the focus bar is drawn only by paintBackground.
        g.setColor(21414);
        if(text != null)
            g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drawn like a link: focused anchors get the highlight bar with white text.
     */
    public final void paintBackground(Graphics g)
    {
        if(focused)
        {
            g.setColor(21414);
            // The bar is one font line high, so the anchor text is drawn as a single line.
            g.fillRect(left, top, width, g.getFont().getHeight());
            g.setColor(0xffffff);
        } else
        {
            g.setColor(21414);
        }
        if(text != null)
            g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public String text;
    public String action;
    public FormSubmitItem submit;
    private BrowserView owner;
}
