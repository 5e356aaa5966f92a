import javax.microedition.lcdui.Graphics;

/**
 * Clickable link line; state 0 draws the label as plain black text and ignores keys, state 1 draws
 * it as a link and opens url on a key press. A link wrapped over several lines is several items,
 * each wrapped, with linkIndex the page index of its first piece.
 */
public final class LinkItem extends UiComponent {
    private BrowserView owner;
    public int state;
    private String label;
    public String url;
    public boolean wrapped;
    public int linkIndex;

    public LinkItem(BrowserView owner) {
        this.state = 0;
        this.url = "";
        this.wrapped = false;
        this.linkIndex = -1;
        this.owner = owner;
    }
    
    /**
     * Any key opens the link when state is 1; the key code itself is not checked.
     */
    public final void keyPressed(int key) {
        if (this.state == 1) {
            // A link ending in "=" gets its own label appended, UTF-8 URL-encoded, as the
            // parameter value.
            if (this.url.endsWith("=")) {
                this.url = String.valueOf(this.url) + UrlEncoder.encodeWithCharset(this.label, "UTF-8");
            }
            // Only the first "=(name)" placeholder is replaced; it becomes "=" plus the UTF-8
            // encoded text of the first EditItem of that name. With no matching EditItem
            // the placeholder stays as written.
            int start = this.url.indexOf("=(");
            System.out.println("start = " + start);
            if (start >= 0) {
                final int end = this.url.indexOf(')', start);
                System.out.println("end = " + end);
                if (end >= 0) {
                    final String itemName = this.url.substring(start + 2, end);
                    System.out.println("itemName = " + itemName);
                    for (int i = 0; i < this.owner.pageItems.size(); ++i) {
                        if (this.owner.getItem(i) instanceof EditItem && ((EditItem)this.owner.getItem(i)).name.equals(itemName)) {
                            // Keeps the "=" but drops the "(".
                            final String forth = this.url.substring(0, start + 1);
                            System.out.println("forth" + forth);
                            final String back = this.url.substring(end + 1);
                            System.out.println("back = " + back);
                            this.url = String.valueOf(forth) + UrlEncoder.encodeWithCharset(((EditItem)this.owner.getItem(i)).text, "UTF-8") + back;
                            break;
                        }
                    }
                }
            }

            System.out.println("原来的链接:" + this.url);
            System.out.println("当前连接:" + this.owner.currentUrl);
            // Relative links are resolved against the current page before opening, and url is
            // overwritten with the absolute form.
            this.url = TextUtil.resolveUrl(this.owner.currentUrl, this.url);
            System.out.println("单击文本的链接地址:" + this.url);
            this.owner.openUrl(this.url);
        }
    }
    
    public final void paint(final Graphics g) {
        if (this.state == 0) {
            if (this.label != null) {
                g.setColor(0);
                g.drawString(this.label, this.left, this.top, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            g.setColor(21414);
            if (this.label != null) {
                g.drawString(this.label, this.left, this.top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void setLabel(final String label) {
        this.label = label;
        int labelWidth;
        // Width and height only ever grow, so a shorter label later keeps the larger size.
        if ((labelWidth = BrowserView.stringWidth(label)) > super.width) {
            super.width = labelWidth;
        }
        int fontHeight;
        if ((fontHeight = BrowserView.fontHeight) > super.height) {
            super.height = fontHeight;
        }
    }

    public final void paintBackground(final Graphics g) {
        if (this.state == 0) {
            if (this.label != null) {
                g.setColor(0);
                g.drawString(this.label, this.left, this.top, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            if (super.focused) {
                g.setColor(21414);
                // Focused links get a filled highlight bar the height of the current font with
                // white text on it.
                g.fillRect(this.left, this.top, super.width, g.getFont().getHeight());
                g.setColor(16777215);
            }
            else {
                g.setColor(21414);
            }
            if (this.label != null) {
                g.drawString(this.label, this.left, this.top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
