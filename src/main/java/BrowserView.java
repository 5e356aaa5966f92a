import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The page view of the WML browser: the laid-out items of the current page, the scroll position,
 * the focus among the links and fields, the history, and the PageLoader that fetches a page.
 * BrowserCanvas gives it the page area and the bottom bar, passes the keys on and draws it.
 */
public final class BrowserView
{
    public static Display display;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * When loadState last became 3; BrowserCanvas returns it to 0 two seconds later.
     */
    public static long lastLoadTime = -1L;
    /**
     * Bytes of the images loaded in this session, shown in KB as sizeText.
     */
    public static long downloadedBytes;

    public BrowserView(MIDlet midlet, BrowserCanvas canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public static int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * The page area; its width is the layout width and its height the scrolled view height.
     */
    public final void setBounds(int x, int y, int w, int h)
    {
        pageX = x;
        pageY = y;
        screenWidth = w;
        viewHeight = h;
        dirtyX = x;
        dirtyY = y;
        dirtyWidth = w;
        dirtyHeight = h;
    }

    /**
     * The part of the bottom bar where drawOverlay shows the load progress; the repaint region
     * reaches down over it.
     */
    public final void setToolbarBounds(int x, int y, int w, int h)
    {
        toolbarX = x;
        toolbarY = y;
        toolbarWidth = w;
        toolbarHeight = h;
        // Must follow setBounds, since it uses dirtyY. With the page at y=25 and the bar at y=295
        // of height 25, dirtyHeight is 295.
        dirtyHeight = y + h - dirtyY;
    }

    // ---------------------------------------------------------------- navigation

    /**
     * Opens url as a new page: it goes into the history and is fetched with GET.
     */
    public final void openUrl(String url)
    {
        rememberUrl(url);
        request(url, null, "GET");
    }

    /**
     * Puts url into the history after the current page; pages ahead of it (after goBack) are
     * dropped. The focus of the page being left is kept for coming back to it.
     */
    public final void rememberUrl(String url)
    {
        // With history [a, b, c] and depth 1 (b shown), opening d gives [a, b, d].
        while(historyDepth > 0)
        {
            history.removeElementAt(history.size() - 1);
            historyDepth--;
        }
        // Saved on the page being left, for when the user comes back to it.
        focusView.forwardIndex = focusView.list.focusIndex;
        history.addElement(url);
    }

    /**
     * Fetches url with method ("GET" or "POST" with body) on a new PageLoader, which replaces the
     * page when the reply has been laid out. A load still running is cancelled.
     */
    public final void request(String url, byte[] body, String method)
    {
        // The old loader is only flagged here; cancel also closes its connection.
        if(loader != null)
            loader.cancelled = true;
        onEvent = null;
        cardInfo = null;
        timer = null;
        loading = true;
        loadState = 2;
        loadStep = 0;
        // Keys are ignored until the new page sets ready again.
        focusView.list.ready = false;
        loader = new PageLoader(this, url, body, method);
        loader.start();
        BrowserCanvas.repaintAll = true;
    }

    public final void goBack()
    {
        // Needs a page before the one shown: with 3 entries and depth 0, back shows index 1.
        if(history.size() - historyDepth > 1)
        {
            historyDepth++;
            // History is not changed, only the position in it.
            request((String)history.elementAt(history.size() - 1 - historyDepth), null, "GET");
        }
    }

    public final void goForward()
    {
        if(historyDepth > 0)
        {
            historyDepth--;
            request((String)history.elementAt(history.size() - 1 - historyDepth), null, "GET");
        }
    }

    /**
     * Fetches the current page again; the history stays as it is.
     */
    public final void refresh()
    {
        if(currentUrl != null)
            request(currentUrl, null, "GET");
    }

    /**
     * Stops the running load: its connection is closed and the page stays as it was.
     */
    public final void cancel()
    {
        if(loader != null)
        {
            loader.cancelled = true;
            if(loader.connection != null)
                loader.connection.close();
            // Cleared so a later request or cancel does not flag this loader again.
            loader = null;
        }
        loading = false;
        loadState = 0;
        focusView.list.ready = true;
        BrowserCanvas.repaintAll = true;
    }

    /**
     * Called when the browser is closed: the load stops and the page and its images are let go.
     */
    public final void shutdown()
    {
        cancel();
        // Held so draw never sees the page half cleared.
        synchronized(pageLock)
        {
            clearPage();
            resetLayout();
        }
        System.gc();
    }

    /**
     * Called when the browser is opened again after shutdown: a new visit with an empty
     * history.
     */
    public final void restart()
    {
        // The page items were already let go by shutdown.
        history.removeAllElements();
        historyDepth = 0;
        currentUrl = null;
        loadState = 0;
        clickPending = false;
        clickTime = -1L;
    }

    /**
     * Hands a file link (a song or an application) that the loader did not show as a page to
     * the download list, under its file name in the download folder.
     */
    private void startPendingDownload()
    {
        // Cleared first so a failure below does not retry on every draw.
        downloadPending = false;
        String path = downloadUrl.substring(0, downloadUrl.indexOf('?') == -1 ? downloadUrl.length() : downloadUrl.indexOf('?'));
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        String folder = Config.rootPath + Config.downloadFolder;
        String filePath = folder + FileControl.uniqueFileName(folder, name, ext) + "." + ext;
        TextUtil.enqueueDownload(Config.downloadList, new DownloadEntry(downloadUrl, filePath, true));
    }

    // ---------------------------------------------------------------- page items

    public final void clearPage()
    {
        pageItems.removeAllElements();
        focusView.list.entries.removeAllElements();
        // -1 means nothing is focused.
        focusView.list.focusIndex = -1;
        selected = null;
    }

    /**
     * Back to the top of an empty page.
     */
    public final void resetLayout()
    {
        scrollY = 0;
        startIndex = 0;
        contentTop = 0;
        contentHeight = 0;
        thumbLength = 0;
        hasScroll = false;
    }

    public final void addItem(UiComponent item)
    {
        pageItems.addElement(item);
    }

    public final UiComponent getItem(int index)
    {
        return (UiComponent)pageItems.elementAt(index);
    }

    /**
     * Shows the page from scrollTop and collects the focusable items from item first on: links,
     * linked images, anchors, input and select fields. defaultIndex becomes the first of them
     * that can be seen without scrolling, or -1.
     */
    public final void layoutItems(int scrollTop, int first)
    {
        scrollY = scrollTop;
        startIndex = first;
        Vector entries = focusView.list.entries;
        entries.removeAllElements();
        focusView.defaultIndex = -1;
        for(int i = first; i < pageItems.size(); i++)
        {
            UiComponent item = getItem(i);
            // Links and linked images count only in state 1.
            if(item instanceof LinkItem && ((LinkItem)item).state == 1 || item instanceof ImageLink && ((ImageLink)item).state == 1
                || item instanceof AnchorItem || item instanceof EditItem || item instanceof ChoiceField)
            {
                // defaultIndex indexes entries, not pageItems.
                if(focusView.defaultIndex == -1 && isVisible(item))
                    focusView.defaultIndex = entries.size();
                entries.addElement(item);
            }
        }
        dirty = true;
    }

    private boolean isVisible(UiComponent item)
    {
        // Partly seen counts: top 90 and height 20 with scrollY 100 is visible.
        return item.top + item.height > scrollY && item.top < scrollY + viewHeight;
    }

    // ---------------------------------------------------------------- keys

    /**
     * Up and down (or 2 and 8) move the focus to the previous or next link or field in view, and
     * scroll when there is none or the focused one is not fully in view; fire (or 5) acts on the
     * focused one. Keys are ignored while a page loads.
     */
    public final void handleKey(int key)
    {
        FocusList list = focusView.list;
        if(!list.ready)
            return;
        UiComponent current = list.focusIndex >= 0 ? (UiComponent)list.entries.elementAt(list.focusIndex) : null;
        // A quarter of the view: a 270-pixel view scrolls 67 pixels.
        int step = viewHeight / 4;
        switch(key)
        {
        case -2:
        case Canvas.KEY_NUM8:
            // A focused item running past the bottom is scrolled further into view before the
            // focus moves on.
            if(current != null && current.top + current.height > scrollY + viewHeight && current.top >= scrollY)
            {
                scrollBy(step);
                break;
            }
            int next = list.focusIndex + 1;
            // Skips other pieces of the focused link and entries wholly above the view.
            while(next < list.entries.size() && (list.isSameLink(next) || !isVisible((UiComponent)list.entries.elementAt(next))
                && ((UiComponent)list.entries.elementAt(next)).top < scrollY))
                next++;
            if(next < list.entries.size() && isVisible((UiComponent)list.entries.elementAt(next)))
            {
                list.moveFocus(next, 1);
                UiComponent item = (UiComponent)list.entries.elementAt(list.focusIndex);
                if(item.top + item.height > scrollY + viewHeight)
                    scrollBy(Math.min(item.top - scrollY, item.top + item.height - scrollY - viewHeight));
            } else
            {
                scrollBy(step);
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if(current != null && current.top < scrollY && current.top + current.height <= scrollY + viewHeight)
            {
                scrollBy(-step);
                break;
            }
            int previous = list.focusIndex - 1;
            while(previous >= 0 && (list.isSameLink(previous) || !isVisible((UiComponent)list.entries.elementAt(previous))
                && ((UiComponent)list.entries.elementAt(previous)).top >= scrollY + viewHeight))
                previous--;
            if(previous >= 0 && isVisible((UiComponent)list.entries.elementAt(previous)))
            {
                list.moveFocus(previous, -1);
                UiComponent item = (UiComponent)list.entries.elementAt(list.focusIndex);
                if(item.top < scrollY)
                    scrollBy(item.top - scrollY);
            } else
            {
                scrollBy(-step);
            }
            break;

        case -5:
        case Canvas.KEY_NUM5:
            if(current != null)
            {
                // clickTime stays -1 until the release, so the highlight does not time out while
                // the key is held.
                clickPending = true;
                clickTime = -1L;
                current.keyPressed(key);
            }
            break;
        }
        dirty = true;
    }

    /**
     * The click highlight of a pressed item lasts one second from the release.
     */
    public final void handleRelease()
    {
        if(clickPending)
            clickTime = System.currentTimeMillis();
    }

    private void scrollBy(int dy)
    {
        // Kept within 0 and contentHeight - viewHeight; max is applied last, so a page shorter
        // than the view stays at 0.
        scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight - viewHeight));
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws the visible items of the page on white, the focused ones highlighted and the scroll
     * bar at the right edge.
     */
    public final void draw(Graphics g)
    {
        // The download is handed on from the painting thread.
        if(downloadPending)
            startPendingDownload();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Nothing is drawn outside the page area; the caller's clip is restored at the end.
        g.clipRect(pageX, pageY, screenWidth, viewHeight);
        g.setColor(0xffffff);
        g.fillRect(pageX, pageY, screenWidth, viewHeight);
        synchronized(pageLock)
        {
            if(focusView.list.pendingRefresh)
            {
                // A page reached by back shows its focused item.
                focusView.list.pendingRefresh = false;
                if(focusView.list.focusIndex >= 0 && !isVisible((UiComponent)focusView.list.entries.elementAt(focusView.list.focusIndex)))
                    scrollBy(((UiComponent)focusView.list.entries.elementAt(focusView.list.focusIndex)).top - scrollY);
            }
            // Items are drawn in page coordinates, shifted up by the scroll.
            g.translate(pageX, pageY - scrollY);
            for(int i = 0; i < pageItems.size(); i++)
            {
                UiComponent item = getItem(i);
                if(!isVisible(item))
                    continue;
                // Focused items draw through paintBackground instead of paint.
                if(item.focused)
                    item.paintBackground(g);
                else
                    item.paint(g);
            }
            if(clickPending && selectedItem() != null)
            {
                UiComponent item = selectedItem();
                g.setColor(0xff8000);
                // One pixel outside the item on every side.
                g.drawRect(item.left - 1, item.top - 1, item.width + 1, item.height + 1);
            }
            // Sets the translation back to 0,0, dropping any translation the caller had as well.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        if(hasScroll)
        {
            g.setColor(0xcccccc);
            g.fillRect(pageX + screenWidth - 3, pageY, 3, viewHeight);
            g.setColor(21414);
            // scrollY 300, view 270 and content 900 put the thumb 90 pixels down; contentHeight
            // must not be 0 while hasScroll.
            g.fillRect(pageX + screenWidth - 3, pageY + scrollY * viewHeight / contentHeight, 3, thumbLength);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        dirty = false;
    }

    /**
     * In the bottom bar: a bar that fills with the load steps while a page loads, and the KB
     * count for two seconds after it has loaded.
     */
    public final void drawOverlay(Graphics g)
    {
        // Half the bar width, centred: a 200-pixel area gives a 100-pixel bar at x 50.
        int barWidth = toolbarWidth / 2;
        int barX = toolbarX + (toolbarWidth - barWidth) / 2;
        if(loadState == 2)
        {
            g.setColor(0xffffff);
            g.drawRect(barX, toolbarY + toolbarHeight / 2 - 3, barWidth, 6);
            // loadStep 4 fills 40% of the bar.
            g.fillRect(barX, toolbarY + toolbarHeight / 2 - 3, barWidth * loadStep / 10, 6);
        } else
        if(loadState == 3 && sizeText != null)
        {
            g.setColor(0xffffff);
            g.drawString(sizeText, toolbarX + toolbarWidth / 2, toolbarY + (toolbarHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private UiComponent selectedItem()
    {
        return focusView.list.focusIndex >= 0 ? (UiComponent)focusView.list.entries.elementAt(focusView.list.focusIndex) : null;
    }

    /**
     * The focus state of the page: whether keys may move it yet (focusView.list) and which entry
     * to focus after a load.
     */
    public final class FocusView
    {
        public final FocusList list = new FocusList();
        /**
         * The focus of the page left by the last link, given back when returning to it.
         */
        public int forwardIndex = -1;
        /**
         * The first entry in view after layoutItems, or -1.
         */
        public int defaultIndex = -1;
    }

    /**
     * The focusable items of the page in page order and the focused one.
     */
    public final class FocusList
    {
        public boolean ready = true;
        /**
         * Set after a load: the next draw scrolls to the focused entry when it is out of view.
         */
        public boolean pendingRefresh;
        public Vector entries = new Vector();
        int focusIndex = -1;

        /**
         * Focuses entry index; when that is another piece of the link already focused, the next
         * entry in direction step is taken instead. An index out of range leaves no focus. All
         * pieces of a wrapped link are focused together, and a link becomes BrowserView.selected.
         */
        public final void moveFocus(int index, int step)
        {
            // Steps past other pieces of the link already focused.
            while(index >= 0 && index < entries.size() && isSameLink(index))
                index += step;
            for(int i = 0; i < entries.size(); i++)
                ((UiComponent)entries.elementAt(i)).focused = false;
            selected = null;
            focusIndex = index >= 0 && index < entries.size() ? index : -1;
            if(focusIndex == -1)
                return;
            UiComponent item = (UiComponent)entries.elementAt(focusIndex);
            item.focused = true;
            if(item instanceof LinkItem)
            {
                selected = (LinkItem)item;
                for(int i = 0; i < entries.size(); i++)
                    if(linkIndex(i) >= 0 && linkIndex(i) == linkIndex(focusIndex))
                        ((UiComponent)entries.elementAt(i)).focused = true;
            }
            dirty = true;
        }

        /**
         * True when entry index is a piece of the same wrapped link as the focused entry.
         */
        boolean isSameLink(int index)
        {
            return focusIndex >= 0 && index != focusIndex && linkIndex(index) >= 0 && linkIndex(index) == linkIndex(focusIndex);
        }

        private int linkIndex(int index)
        {
            Object item = entries.elementAt(index);
            // Only wrapped links have a link index; every other entry gives -1.
            return item instanceof LinkItem && ((LinkItem)item).wrapped ? ((LinkItem)item).linkIndex : -1;
        }
    }

    public MIDlet midlet;
    private BrowserCanvas canvas;
    private PageLoader loader;
    /**
     * The focused link, whose URL the title bar shows; null when the focus is on anything else.
     */
    public LinkItem selected;
    /**
     * 0 idle (the clock shows), 2 loading, 3 loaded.
     */
    public int loadState;
    public boolean clickPending;
    public long clickTime = -1L;
    public boolean dirty;
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;
    /**
     * Progress of the running load, 0 to 10.
     */
    public int loadStep;
    public boolean loading;
    public String currentUrl;
    /**
     * A file link that was not shown as a page; draw hands it to the download list.
     */
    public String downloadUrl;
    public int downloadOffset;
    public boolean downloadPending;
    private int pageX;
    private int pageY;
    public int screenWidth;
    public int viewHeight;
    private int toolbarX;
    private int toolbarY;
    private int toolbarWidth;
    private int toolbarHeight;
    /**
     * Top of the view in page coordinates; scrollBy keeps it in range.
     */
    private int scrollY;
    public int contentTop;
    public int contentHeight;
    /**
     * Length of the scroll bar thumb.
     */
    public int thumbLength;
    public boolean hasScroll;
    public int startIndex;
    /**
     * Held by draw and shutdown while they read or clear the page items and focus list.
     */
    public Object pageLock = new Object();
    public Vector pageItems = new Vector();
    /**
     * The URLs visited; historyDepth counts the steps gone back from the last one.
     */
    public Vector history = new Vector();
    public int historyDepth;
    public String sizeText;
    public TaskEvent onEvent;
    public CardInfo cardInfo;
    public TimerItem timer;
    public FocusView focusView = new FocusView();
}
