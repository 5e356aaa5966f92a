import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Page 6 against a small local server used as the HTTP proxy: the home page is fetched and
 * cached, a ring-tone row is looked up (R9), its order dialog is confirmed, and the order reply's
 * file lands in the download list.
 */
public class OnlineMusicPageTest {

    private static void waitIdle(DownloadScreen page) throws InterruptedException {
        for (int i = 0; i < 200 && page.selectedTask() >= 0; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void ringToneRowIsOrderedIntoTheDownloadList() throws Exception {
        Phone.start();
        File c = new File(Phone.home, ".microemulator/filesystem/c");
        c.mkdirs();
        Config.pendingMessage = "c/";
        Config.savedPath = "";
        Config.lastKey = "";
        Config.searchQuery = "";
        Config.lineHeight = 1;
        Config.screenWidth = 240;
        Config.screenHeight = 320;
        Config.lastMessage = "max";
        Resources.loadLayout("max");
        Resources.loadSkin("max");
        Config.menuScreen = new DownloadScreen2(1, 5, null);
        if (Notifier.messages == null) {
            // set up by MainCanvas in the application
            Notifier.messages = new Vector();
        }

        final Vector paths = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String uri = ex.getRequestURI().toString();
                paths.addElement(uri);
                String body;
                if (uri.indexOf("MusicList.aspx") != -1) {
                    body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><errcode val=\"0\"/>"
                            + "<item id=\"new\" name=\"New\" dir=\"1\"/>"
                            + "<item id=\"2001\" name=\"Ring\" artist=\"Singer\" msg=\"2\"/></result>";
                } else if (uri.indexOf("RingSearchOrder.aspx") != -1) {
                    body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><errcode val=\"0\"/>"
                            + "<orderinfo serviceid=\"S1\" url=\"http://media.example/r.mp3\" songsize=\"2048\""
                            + " price=\"100\" songname=\"Ring\" singername=\"Singer\""
                            + " downloadaddress=\"http://m.musicservice.example/order?id=2001\"/><msg val=\"2\"/></result>";
                } else {
                    body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><returncode>000000</returncode>"
                            + "<returnaddress>http://m.musicservice.example/report</returnaddress>"
                            + "<downloadaddress>http://media.example/ring.mp3</downloadaddress></result>";
                }
                byte[] bytes = body.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/xml");
                ex.sendResponseHeaders(200, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Graphics g = Image.createImage(240, 320).getGraphics();
            DownloadScreen page = new DownloadScreen(null);
            page.enter();
            waitIdle(page);
            page.drawContent(g, false);
            assertTrue(new File(c, "index.xml").exists());
            assertTrue(page.isListMode());

            // search text, search button, page header, first row, second row
            int[] keys = {-2, -2, -2, -2};
            for (int i = 0; i < keys.length; i++) {
                page.keyPressed(keys[i]);
                page.keyReleased();
                page.drawContent(g, false);
            }
            page.keyPressed(-5);
            page.keyReleased();
            waitIdle(page);
            page.drawContent(g, false);
            assertTrue(page.isConfirming());

            page.keyPressed(-6);
            page.keyReleased();
            waitIdle(page);
            page.drawContent(g, false);
            assertTrue(page.isConfirming());
            assertEquals(1, Config.menuScreen.pending.size());
            DownloadEntry entry = (DownloadEntry) Config.menuScreen.pending.elementAt(0);
            assertEquals("http://media.example/ring.mp3", entry.url);
            assertEquals("c/Ring.mp3", entry.name);

            page.keyPressed(-6);
            page.keyReleased();
            assertFalse(page.isBusy());
            assertTrue(((String) paths.elementAt(1)).indexOf("RingSearchOrder.aspx?k=Ring") != -1);
            assertEquals("http://m.musicservice.example/order?id=2001", paths.elementAt(2));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
