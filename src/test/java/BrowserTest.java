/*
 * Drives the WML browser inside one launched MIDlet by injecting key codes into its canvas and
 * polling the page view until a load has finished. The first call of open starts the server and
 * the MIDlet. Every open then goes through AppNetwork.openBrowser and stores the shown canvas and
 * its page in the static fields that all helpers read. The state carries from test to test, so
 * later tests rely on the name order the class annotation fixes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11: the WML browser on the stand-in service's pages, opened as the player's links open it
 * (AppNetwork.openBrowser) and driven by the keys of its canvas. One MIDlet run, tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    /**
     * The canvas the last open found on screen. It is null only before the first open, which is
     * how open knows to start the server and launch the MIDlet.
     */
    static BrowserCanvas browser;
    /**
     * The page view of that canvas, read by the waits and by the link and text helpers. It is
     * replaced on every open, so after a reopen only the new page is seen.
     */
    static BrowserView page;

    @Test
    public void a_pageIsLaidOutWithLinksFollowedAndTheMenuNavigatesAndCloses() throws Exception {
        open("http://portal.example/");
        // Links are the LinkItem entries of the focus list in page order, each url kept as the
        // page wrote it, relative ones not resolved.
        assertEquals("[CommonInterface/Musiconline.aspx, image.wml, form.wml, timer.wml]", links().toString());
        assertTrue(text(), text().contains("Songs, singers and news for your player."));
        // Focus starts on the first link.
        assertEquals("CommonInterface/Musiconline.aspx", page.selected.url);
        key(-2);
        assertEquals("image.wml", page.selected.url);
        // Fire follows the selected relative link, and the load finishes at that link resolved
        // against the page's address.
        key(-5);
        loaded("http://portal.example/image.wml");
        // The image field is private, so reflection is used to check that the image page's first
        // item holds an image object.
        Field image = ImageLink.class.getDeclaredField("image");
        image.setAccessible(true);
        assertNotNull(image.get(page.getItem(0)));
        // menu: Навигация > Назад, Вперед, Обновить
        navigate(0);
        loaded("http://portal.example/");
        assertEquals("image.wml", page.selected.url);
        navigate(2);
        loaded("http://portal.example/image.wml");
        // downloadedBytes is a static total over all loads, so its growth after entry 1 shows that
        // entry fetched the same URL again.
        long bytes = BrowserView.downloadedBytes;
        navigate(1);
        loaded("http://portal.example/image.wml");
        assertTrue(BrowserView.downloadedBytes > bytes);
        // Закрыть: back to the player, its screen rebuilt
        key(-6);
        key(-1);
        key(-5);
        Phone.waitFor("the player", new Phone.Condition() {
            public boolean holds() {
                return KuGouPlayer.display.getCurrent() == KuGouPlayer.controller;
            }
        }, 5000);
        assertNotNull(KuGouPlayer.controller.offscreen);
        assertFalse(KuGouPlayer.controller.suspended);
        // opened again, the right soft key is the home page shortcut
        open("http://portal.example/form.wml");
        // The home address has no trailing slash, and loaded compares it exactly with currentUrl.
        key(-7);
        loaded("http://portal.example");
    }

    @Test
    public void b_formSendsItsFieldsByPostAndGet() throws Exception {
        open("http://portal.example/form.wml");
        // Option 1 is picked, then one step down and fire submit by the first action, which posts,
        // so the result URL carries no query.
        fill("Blue sky", 1);
        key(-2);
        key(-5);
        loaded("http://portal.example/result.wml");
        assertTrue(text(), text().contains("You searched for \"Blue sky\" in rock."));
        open("http://portal.example/form.wml");
        // Two steps down reach the second action, which sends by GET: the fields appear in the URL
        // with the space encoded as a plus.
        fill("Blue sky", 2);
        key(-2);
        key(-2);
        key(-5);
        loaded("http://portal.example/result.wml?q=Blue+sky&genre=tones");
        assertTrue(text(), text().contains("You searched for \"Blue sky\" in tones."));
    }

    @Test
    public void c_cardTimerAndOntimerEventOpenTheirLinks() throws Exception {
        open("http://portal.example/timer.wml");
        // The timer page loads index.wml by itself once its card timer runs out, so this wait is
        // longer than the default.
        loaded("http://portal.example/index.wml", 8000);
        open("http://portal.example/ticker.wml");
        // the go has no postfields: the program asks for index.wml with no query
        Phone.waitFor("the ontimer page", new Phone.Condition() {
            public boolean holds() {
                // The wait checks for a URL prefix and a finished load together.
                return page.currentUrl.startsWith("http://portal.example/index.wml") && !page.loading;
            }
        }, 6000);
    }

    @Test
    public void d_songLinkGoesToTheDownloadList() throws Exception {
        open("http://portal.example/image.wml");
        // The song link is first and so focused; fire hands it to the download list instead of
        // loading it as a page.
        assertEquals("http://music.example/songs/Alice%20-%20Morning.mp3", page.selected.url);
        key(-5);
        Phone.waitFor("the download entry", new Phone.Condition() {
            public boolean holds() {
                Vector pending = Config.downloadList.pending;
                // New entries are appended to pending, so only the last element is checked.
                return pending.size() > 0 && "http://music.example/songs/Alice%20-%20Morning.mp3"
                        .equals(((DownloadEntry) pending.lastElement()).url);
            }
        }, 5000);
        assertTrue(((DownloadEntry) Config.downloadList.pending.lastElement()).name.endsWith(".mp3"));
    }

    @Test
    public void e_pageWithUppercaseTagsLoneAmpersandPercentSizeLongValueAndClosedPostfield() throws Exception {
        // a deck with an empty line, as parseTags reads a null element
        Vector deck = new Vector();
        deck.addElement("<p>");
        deck.addElement(null);
        deck.addElement("</p>");
        // Three lines give three tags, so the null line still yields an element instead of being
        // dropped or throwing.
        assertEquals(3, Tag.parseTags(deck).size());

        open("http://portal.example/bob.wml");
        assertEquals("[image.wml]", links().toString());
        assertTrue(text(), text().contains("Rock & roll tones by Bob."));
        // The page has uppercase tags and a lone ampersand, yet the ampersand stays in the text
        // and the first item gets its 96-pixel width.
        assertEquals(96, page.getItem(0).width);
        // the value is longer than the field's default 20 characters
        assertTrue(focused() instanceof EditItem);
        key(-5);
        // Fire on the field shows its whole value in a text box, and Back closes the box without
        // changing the value.
        assertEquals("Bob plays rock and roll tones", ((TextBox) Phone.shown(TextBox.class)).getString());
        Phone.command(Command.BACK);
        // ontimer: go with a postfield closed by its own tag
        loaded("http://portal.example/result.wml?q=Tones", 10000);
        assertTrue(text(), text().contains("You searched for \"Tones\""));
    }

    @Test
    public void f_replyCutOffByAReadErrorOrAnEarlyEndKeepsThePageShown() throws Exception {
        open("http://portal.example/");
        // a proxy whose reply declares 1000 bytes and sends a few: reset, then closed
        final ServerSocket cut = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        // Serves two connections, each promising 1000 bytes and sending fewer. On the first, a
        // linger of 0 makes close send a reset, so the client sees a read error. On the second, a
        // normal close gives an early end of stream.
        new Thread() {
            public void run() {
                try {
                    for (int reset = 1; reset >= 0; reset--) {
                        Socket s = cut.accept();
                        s.getInputStream().read(new byte[4096]);
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/vnd.wap.wml\r\n"
                                + "Content-Length: 1000\r\n\r\n<wml><card><p>Cut off").getBytes("UTF-8"));
                        // The pause lets the partial body reach the client before the socket
                        // closes.
                        Thread.sleep(300);
                        s.setSoLinger(reset == 1, 0);
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // Points the HTTP proxy port at this socket, and the finally block restores the usual port
        // even when an assertion fails.
        System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
        try {
            for (int i = 0; i < 2; i++) {
                // Each cut load must end with currentUrl set to the cut address and loading
                // cleared, while the earlier portal text is still shown.
                page.openUrl("http://portal.example/cut.wml");
                loaded("http://portal.example/cut.wml");
                assertTrue(text(), text().contains("Songs, singers and news for your player."));
            }
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(Phone.port));
            cut.close();
        }
    }

    /** Types q into the title field and picks the genre option, through their text box and list. */
    static void fill(String q, int genre) throws Exception {
        assertTrue(focused() instanceof EditItem);
        key(-5);
        ((TextBox) Phone.shown(TextBox.class)).setString(q);
        Phone.command(Command.OK);
        // OK on the text box copies the typed string into the EditItem; down and fire then open
        // the choice list, where index 1 gives rock and 2 gives tones.
        assertEquals(q, ((EditItem) focused()).text);
        key(-2);
        key(-5);
        ((List) Phone.shown(List.class)).setSelectedIndex(genre, true);
        Phone.command(Command.OK);
        assertEquals(genre == 1 ? "rock" : "tones", ((ChoiceField) focused()).value);
    }

    /** Opens the Навигация submenu and picks entry n (0 Назад, 1 Обновить, 2 Вперед). */
    static void navigate(int n) throws Exception {
        // Menu key, two steps up and then right open the Навигация submenu; n steps down and fire
        // choose entry n.
        key(-6);
        key(-1);
        key(-1);
        key(-4);
        for (int i = 0; i < n; i++)
            key(-2);
        key(-5);
    }

    static void open(String url) throws Exception {
        if (browser == null) {
            Phone.startServer();
            Phone.launch();
            Phone.waitFor("the player", new Phone.Condition() {
                public boolean holds() {
                    return KuGouPlayer.display.getCurrent() == KuGouPlayer.controller;
                }
            }, 20000);
        }
        // Each call then opens url as a player link would, waits for a browser canvas, and waits
        // for the load to finish at exactly that URL.
        AppNetwork.openBrowser(url, KuGouPlayer.instance);
        Phone.waitFor("the browser", new Phone.Condition() {
            public boolean holds() {
                return KuGouPlayer.display.getCurrent() instanceof BrowserCanvas;
            }
        }, 5000);
        browser = (BrowserCanvas) KuGouPlayer.display.getCurrent();
        page = browser.pageView;
        loaded(url);
    }

    static void loaded(String url) throws Exception {
        loaded(url, 15000);
    }

    static void loaded(final String url, long millis) throws Exception {
        Phone.waitFor("page " + url, new Phone.Condition() {
            public boolean holds() {
                // Both conditions are needed because a matching URL alone could still belong to a
                // load in progress.
                return url.equals(page.currentUrl) && !page.loading;
            }
        }, millis);
    }

    /** A key pressed and released on the browser canvas, each picked up by its loop. */
    static void key(int code) throws Exception {
        Phone.waitFor("the browser shown", new Phone.Condition() {
            public boolean holds() {
                // Keys are held back while a text box, a list or the player is current, so they
                // cannot reach the canvas at the wrong time.
                return KuGouPlayer.display.getCurrent() == browser;
            }
        }, 5000);
        browser.keyPressed(code);
        // The pauses let the canvas loop see the press and the release as separate events.
        Thread.sleep(150);
        browser.keyReleased(code);
        Thread.sleep(150);
    }

    static UiComponent focused() {
        // The entry at the focus list's focus index, the one fire acts on.
        return (UiComponent) page.focusView.list.entries.elementAt(page.focusView.list.focusIndex);
    }

    static java.util.List<String> links() {
        java.util.List<String> links = new java.util.ArrayList<String>();
        for (Object o : page.focusView.list.entries)
            if (o instanceof LinkItem)
                links.add(((LinkItem) o).url);
        return links;
    }

    /** The page's text pieces, in page order. */
    static String text() throws Exception {
        // Plain text pieces are LinkItems in state 0; their private labels are joined with no
        // separator, so a contains check can span pieces.
        Field label = LinkItem.class.getDeclaredField("label");
        label.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        for (Object o : page.pageItems)
            if (o instanceof LinkItem && ((LinkItem) o).state == 0)
                sb.append(label.get(o));
        return sb.toString();
    }
}
