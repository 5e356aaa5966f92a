/*
 * Runs as a thread that loads one URL into the owning BrowserView. Paths ending in a downloadable
 * file extension are only recorded for download. Other URLs are requested through BrowserRequest
 * (with form headers for POST), read into tags by EntityDecoder, parsed by Tag, laid out by
 * WmlLayout, and swapped into the view's item list under its page lock. Progress is published
 * through loadStep and repaintAll, and the cancelled flag is checked between stages. After
 * loading, the view's size text, state flags and focus are updated. Then, at most one card-driven
 * follow-up may start: an onenterforward event, a forward URL, or a timer thread.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class PageLoader extends Thread
{
    public boolean cancelled;
    final BrowserView owner;
    private String url;
    private byte[] postBody;
    private String method;
    public BrowserRequest connection;
    
    public PageLoader(final BrowserView owner, final String url, final byte[] postBody, final String method) {
        this.cancelled = false;
        this.owner = owner;
        this.url = url;
        this.postBody = postBody;
        this.method = method;
    }
    
    @Override
    public final void run() {
        // Marks loading in progress. It becomes 3 near the end of run, unless a cancel check
        // returns first.
        this.owner.loadState = 2;
        // Path without the query string.
        final String path = this.url.substring(0, (this.url.indexOf('?') == -1) ? this.url.length() : this.url.indexOf('?'));
        // Downloadable files are handed over instead of being rendered as a page.
        if (path.endsWith(".jad") || path.endsWith(".jar") || path.endsWith(".sisx") || path.endsWith(".mp3") || path.endsWith(".zip") || path.endsWith(".sis")) {
            this.owner.downloadUrl = this.url;
            this.owner.downloadOffset = 0;
            this.owner.downloadPending = true;
        }
        else {
            this.owner.loadStep = 1;
            BrowserCanvas.repaintAll = true;
            this.owner.currentUrl = this.url;
            this.connection = new BrowserRequest(this.owner);
            this.connection.method = this.method;
            // For POST, postBody must be non-null, because its length becomes the Content-Length
            // header.
            if (this.method.equals("POST")) {
                this.connection.addHeader("Cache-Control", "no-cache");
                this.connection.addHeader("Connection", "Keep-Alive");
                this.connection.addHeader("Content-Type", "application/x-www-form-urlencoded");
                this.connection.addHeader("Content-Length", String.valueOf(this.postBody.length));
            }
            // A state of 0 is the only value that leads to reading and laying out the page. Any
            // other value skips to the end-of-load steps.
            final int state = this.connection.sendRequest(this.url, Config.apnIndex, false, this.postBody);
            System.out.println("state = " + state + " currentURL = " + this.owner.currentUrl);
            // A read error leaves this block as a failed request does, keeping the page shown.
            page: if (state == 0) {
                this.owner.loadStep = 2;
                BrowserCanvas.repaintAll = true;
                // A cancel returns at once, skipping all the code below, including the end-of-load
                // state and focus updates.
                if (this.cancelled) {
                    return;
                }
                Vector elements = null;
                this.owner.loadStep = 3;
                BrowserCanvas.repaintAll = true;
                if (this.cancelled) {
                    return;
                }
                try {
                    long contentLength = -1L;
                    // contentLength stays -1 when there is no underlying connection, which takes
                    // the streaming branch.
                    if (this.connection.connection != null) {
                        contentLength = this.connection.connection.getLength();
                    }
                    InputStreamReader inputStreamReader;
                    // With an unknown length, the response is decoded straight from the stream.
                    // With a known length, the whole body is read into memory first.
                    if (contentLength < 0L) {
                        System.out.println("...........................length < 0............................");
                        inputStreamReader = EntityDecoder.openReader(this.connection.getInputStream(), null);
                    }
                    else {
                        System.out.println("...........................length > 0............................");
                        final byte[] body = this.connection.readAll();
                        if (body == null) {
                            throw new IOException("read error");
                        }
                        inputStreamReader = EntityDecoder.openReader(new ByteArrayInputStream(body), null);
                    }
                    elements = EntityDecoder.readTags(inputStreamReader);
                    inputStreamReader.close();
                }
                catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Closed after reading, whether decoding succeeded or raised an I/O or encoding
                // error.
                this.connection.close();
                // Decoding failed, so layout is skipped and the current page stays as it was.
                if (elements == null) {
                    break page;
                }
                this.owner.loadStep = 5;
                BrowserCanvas.repaintAll = true;
                if (this.cancelled) {
                    return;
                }
                try {
                    // If parsing throws, elements keeps the unparsed tag vector, and layout still
                    // runs on it.
                    elements = Tag.parseTags(elements);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.owner.loadStep = 8;
                BrowserCanvas.repaintAll = true;
                if (this.cancelled) {
                    return;
                }
                final WmlLayout wmlLayout = new WmlLayout(this.owner);
                wmlLayout.maxWidth = this.owner.screenWidth;
                // Layout happens outside the page lock, so the old page stays in place while the
                // new one is built.
                wmlLayout.layoutElements(elements);
                if (this.cancelled) {
                    return;
                }
                synchronized (this.owner.pageLock) {
                    // Clearing and refilling share one lock. A cancel caught inside it returns
                    // with the page already cleared.
                    this.owner.clearPage();
                    this.owner.resetLayout();
                    this.owner.loadStep = 9;
                    BrowserCanvas.repaintAll = true;
                    if (this.cancelled) {
                        return;
                    }
                    for (int i = 0; i < wmlLayout.items.size(); ++i) {
                        this.owner.addItem(wmlLayout.getItem(i));
                    }
                    this.owner.loadStep = 10;
                    // The items now belong to the view, so the layout's list is emptied.
                    wmlLayout.items.removeAllElements();
                }
                BrowserCanvas.repaintAll = true;
                if (this.owner.pageItems.size() > 0) {
                    try {
                        this.owner.getItem(0);
                        // The content height is the bottom edge of the last item. Example: a last
                        // item with top 700 and height 100 gives 800.
                        this.owner.contentTop = this.owner.getItem(this.owner.pageItems.size() - 1).top;
                        this.owner.contentHeight = this.owner.contentTop + this.owner.getItem(this.owner.pageItems.size() - 1).height;
                        // Scroll thumb length in proportion to view over content. Example: view
                        // 200 and content 800 give 50. A zero content height throws, and the empty
                        // catch ignores it.
                        this.owner.thumbLength = this.owner.viewHeight * this.owner.viewHeight / this.owner.contentHeight;
                    }
                    catch (Exception ex) {}
                }
                // Only ever set to true here, never back to false.
                if (this.owner.contentHeight > this.owner.viewHeight) {
                    this.owner.hasScroll = true;
                }
                this.owner.layoutItems(0, this.owner.startIndex);
            }
            // Reset on every non-download path, including a failed request or failed decoding.
            this.owner.loadStep = 0;
        }
        // Downloaded size in kilobytes with one decimal digit. Example: 1536 bytes gives "1" and
        // 512 * 1000 / 1024 / 100 = 5, so "1.5".
        this.owner.sizeText = String.valueOf(BrowserView.downloadedBytes / 1024L) + '.' + String.valueOf(BrowserView.downloadedBytes % 1024L * 1000L / 1024L / 100L);
        this.owner.loadState = 3;
        this.owner.loading = false;
        BrowserView.lastLoadTime = System.currentTimeMillis();
        this.owner.focusView.list.ready = true;
        this.owner.focusView.list.pendingRefresh = false;
        // Focus first moves to entry 0 when the list is non-empty. It then moves to the forward
        // index when there is history, or to the default index otherwise.
        if (!this.owner.focusView.list.entries.isEmpty()) {
            this.owner.focusView.list.moveFocus(0, 1);
        }
        if (this.owner.historyDepth > 0) {
            this.owner.focusView.list.moveFocus(this.owner.focusView.forwardIndex, 1);
            this.owner.focusView.list.pendingRefresh = true;
        }
        else {
            this.owner.focusView.list.moveFocus(this.owner.focusView.defaultIndex, 1);
            this.owner.focusView.list.pendingRefresh = true;
        }
        BrowserCanvas.repaintAll = true;
        // For an onenterforward "go" event, the newest history entry is dropped before
        // dispatching. The later forward-URL and timer handling are skipped.
        if (this.owner.onEvent != null && this.owner.onEvent.type != null && this.owner.onEvent.type.equals("onenterforward") && this.owner.onEvent.action.equals("go")) {
            this.owner.history.removeElementAt(this.owner.history.size() - 1);
            this.owner.onEvent.dispatch(-5);
            return;
        }
        if (this.owner.cardInfo != null && this.owner.cardInfo.onEnterForwardUrl != null) {
            // The card's forward URL is resolved against the current URL and opened. Any timer is
            // skipped.
            this.owner.openUrl(TextUtil.resolveUrl(this.owner.currentUrl, this.owner.cardInfo.onEnterForwardUrl));
            return;
        }
        if (this.owner.timer != null && this.owner.timer.value != null) {
            System.out.println("Включение таймера");
            // A card timer URL takes priority. Its target is sent, with the delay and the current
            // URL, to DelayedRedirect on a new thread. Without one, an "ontimer" event starts
            // TimerEventTask instead.
            if (this.owner.cardInfo != null && this.owner.cardInfo.onTimerUrl != null) {
                System.out.println("1 = " + this.owner.cardInfo.onTimerUrl + " 2 = " + this.owner.timer.value);
                this.owner.timer.url = this.owner.cardInfo.onTimerUrl;
                final String targetUrl = this.owner.timer.url;
                final String delay = this.owner.timer.value;
                final String currentUrl = this.owner.currentUrl;
                if (targetUrl != null) {
                    new Thread(new DelayedRedirect(this, delay, currentUrl, targetUrl)).start();
                }
            }
            else if (this.owner.onEvent != null && this.owner.onEvent.type.equals("ontimer") && this.owner.timer.value != null) {
                new Thread(new TimerEventTask(this)).start();
            }
            System.out.println("Конец таймера");
        }
        System.gc();
    }
}
