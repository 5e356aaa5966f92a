import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The download area: the order replies (R9 and the short order reply), the download list kept in
 * RMS "kugoudownloadlist" (both sections full), and a resumed download (Range) that must give the
 * file's exact bytes.
 */
public class DownloadTest {

    private static File root() throws Exception {
        Phone.start();
        // the FileConnection root "c/" of the phone storage
        File c = new File(Phone.home, ".microemulator/filesystem/c");
        c.mkdirs();
        Config.pendingMessage = "c/";
        if (Config.menuHandler == null) {
            Config.menuHandler = new PopupTip(0, 0, 240, 20);
        }
        return c;
    }

    @Test
    public void ringOrderReplyFillsTheOrderDialog() throws Exception {
        Phone.start();
        Resources.loadLayout("max");
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><errcode val=\"0\"/>"
                + "<orderinfo serviceid=\"S1\" message=\"\" url=\"http://h/r.mp3\" songsize=\"20480\" format=\"mp3\""
                + " price=\"150\" explain=\"e\" songname=\"Song\" singername=\"Singer\" downloadaddress=\"http://h/order?id=1\"/>"
                + "<msg val=\"2\"/></result>";
        OrderXmlParser parser = new OrderXmlParser();
        parser.parseOrder(new ByteArrayInputStream(reply.getBytes("UTF-8")));
        OrderInfo info = parser.orderInfo;
        assertEquals("0", info.returnCode);
        assertEquals("Song", info.songName);
        assertEquals("Singer", info.singerName);
        assertEquals(20480L, info.songSize);
        assertEquals("1.50", info.price);
        assertEquals("http://h/r.mp3", info.url);
        assertEquals("http://h/order?id=1", info.downloadAddress);
        assertEquals(2, info.orderType);

        DownloadForm form = new DownloadForm();
        DownloadForm.applyOrderResult(form, info);
        assertTrue(form.dialogShown);
        assertEquals("http://h/order?id=1", DownloadForm.getUrl(form));
    }

    @Test
    public void shortOrderReplyGivesCodeReportAndFile() throws Exception {
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><returncode>000000</returncode>"
                + "<returnaddress>http://h/report</returnaddress><downloadaddress>http://h/a.mp3</downloadaddress></result>";
        Triple t = new Parser().parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
        assertEquals("000000", t.first);
        assertEquals("http://h/report", t.second);
        assertEquals("http://h/a.mp3", t.third);

        String info = "<result><id>7</id><singername>Singer</singername><songname>Title</songname></result>";
        t = new Parser().parse(new ByteArrayInputStream(info.getBytes("UTF-8")));
        assertEquals("7", t.first);
        assertEquals("Singer", t.second);
        assertEquals("Title", t.third);
    }

    @Test
    public void listIsSavedAndRestoredWithBothSectionsFull() throws Exception {
        root();
        String store = "dltest" + System.nanoTime() % 100000;
        DownloadScreen2 list = new DownloadScreen2(1, 5, store);
        for (int i = 0; i < 5; i++) {
            DownloadEntry e = new DownloadEntry("http://h/p" + i + ".mp3", "c/p" + i + ".mp3", true);
            assertEquals(1, list.addItem(e));
            e.downloaded = 100 * i;
            e.total = 1000;
            e.setInfo("song" + i, "singer" + i, "" + i);
            DownloadEntry done = new DownloadEntry("http://h/d" + i + ".mp3", "c/d" + i + ".mp3", true);
            done.downloaded = done.total = 2000 + i;
            list.completed.addElement(done);
        }
        list.saveState();

        DownloadScreen2 again = new DownloadScreen2(1, 5, store);
        again.loadState();
        assertEquals(5, again.pending.size());
        assertEquals(5, again.completed.size());
        for (int i = 0; i < 5; i++) {
            DownloadEntry e = (DownloadEntry) again.pending.elementAt(i);
            assertEquals("c/p" + i + ".mp3", e.name);
            assertEquals("http://h/p" + i + ".mp3", e.url);
            assertEquals(100 * i, e.downloaded);
            assertEquals(1000, e.total);
            assertEquals("song" + i, e.info1);
            DownloadEntry done = (DownloadEntry) again.completed.elementAt(i);
            assertEquals("c/d" + i + ".mp3", done.name);
            assertTrue(done.isComplete());
        }
    }

    @Test
    public void resumedDownloadAsksForTheRestAndGivesTheWholeFile() throws Exception {
        File c = root();
        final byte[] song = new byte[10000];
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 31 + i / 256);
        }
        final Vector ranges = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.addElement(String.valueOf(range));
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                if (range != null) {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (song.length - 1) + "/" + song.length);
                }
                ex.sendResponseHeaders(range == null ? 200 : 206, song.length - from);
                OutputStream out = ex.getResponseBody();
                out.write(song, from, song.length - from);
                out.close();
            }
        });
        server.start();
        try {
            // 4000 bytes arrived before the application was closed
            FileOutputStream part = new FileOutputStream(new File(c, "song.mp3"));
            part.write(song, 0, 4000);
            part.close();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            DownloadEntry entry = new DownloadEntry(url, "c/song.mp3", true);
            entry.downloaded = 4000;
            entry.total = song.length;
            DownloadScreen2 list = new DownloadScreen2(1, 5, null);
            list.runDownload(entry, list.workers[0], 1);

            assertEquals("bytes=4000-", ranges.elementAt(0));
            assertEquals(song.length, entry.total);
            assertTrue(entry.isComplete());
            byte[] got = new byte[(int) new File(c, "song.mp3").length()];
            FileInputStream in = new FileInputStream(new File(c, "song.mp3"));
            int n = 0;
            while (n < got.length) {
                n += in.read(got, n, got.length - n);
            }
            in.close();
            assertArrayEquals(song, got);
        } finally {
            server.stop(0);
        }
    }
}
