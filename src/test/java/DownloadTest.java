import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J10, the download list: a download cut off by quitting resumes with a Range request from the
 * stand-in music service and gives the server's file byte for byte; the list is kept in RMS
 * "kugoudownloadlist" and read back at start-up; a fire in the manager starts an entry queued after
 * the list emptied under the cursor; entries finish in the list's order when an earlier one is removed.
 */
public class DownloadTest {

    @BeforeClass
    public static void host() throws Exception {
        Phone.start();
        Phone.startServer();
        // the message line the download progress is shown on (built by the MIDlet)
        Config.ticker = new PopupTip(0, 0, 240, 20);
    }

    @Test
    public void quitDownloadResumesToTheServersFile() throws Exception {
        byte[] song = Files.readAllBytes(new File("stubs/data/songs/Bob - Tones.wav").toPath());
        // the list was saved at 6000 bytes, the file got 3000 more before the application ended
        File file = new File(Phone.storage(), "Tones.wav");
        FileOutputStream part = new FileOutputStream(file);
        // The file holds 9000 bytes but the entry says 6000. The byte-for-byte check below only
        // passes if the resume asks from byte 6000 and writes over bytes 6000..8999, not if it
        // starts from the file's length.
        part.write(song, 0, 9000);
        part.close();
        DownloadEntry entry = new DownloadEntry("http://m.musicservice.example/songs/Bob%20-%20Tones.wav", "c/Tones.wav", true);
        // This saved count, not the file length, is the point the resume must start from.
        entry.downloaded = 6000;
        entry.total = song.length;

        final DownloadList list = new DownloadList(3, 5, null);
        assertEquals(1, list.addItem(entry));
        // down to the entry and fire in the download manager (screen 10) start it
        Config.downloadList = list;
        Config.optionMenu = new TreeView("");
        DownloadManagerScreen manager = new DownloadManagerScreen(null);
        manager.handleKeyAction(-2);
        manager.handleKeyAction(-5);
        Phone.waitFor("the download", new Phone.Condition() {
            public boolean holds() {
                // The wait is the check: if the entry does not finish within 10 s, the test fails.
                return list.completed.size() == 1;
            }
        }, 10000);
        // A finished entry leaves pending, so the list is empty under the cursor from here on.
        assertEquals(0, list.pending.size());
        assertTrue(entry.isComplete());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // the list has emptied under the cursor; down and fire start the next entry
        DownloadEntry next = new DownloadEntry(entry.url, "c/Tones2.wav", true);
        next.total = song.length;
        assertEquals(1, list.addItem(next));
        manager.handleKeyAction(-2);
        manager.handleKeyAction(-5);
        Phone.waitFor("the next download", new Phone.Condition() {
            public boolean holds() {
                return list.completed.size() == 2;
            }
        }, 10000);
    }

    @Test
    public void removingAnEarlierEntryKeepsTheListsOrder() throws Exception {
        final DownloadList list = new DownloadList(3, 5, null);
        DownloadEntry[] e = new DownloadEntry[4];
        for (int i = 0; i < 4; i++) {
            e[i] = new DownloadEntry("http://m.musicservice.example/songs/Bob%20-%20Tones.wav", "c/Order" + i + ".wav", true);
            assertEquals(1, list.addItem(e[i]));
        }
        // the second entry starts, then the first leaves the list
        list.selectItem(1, false);
        list.removeItem(0);
        Phone.waitFor("the downloads", new Phone.Condition() {
            public boolean holds() {
                return list.completed.size() == 3;
            }
        }, 20000);
        assertEquals(0, list.pending.size());
        // Completed order is e[1], e[2], e[3]. The started entry finishes first, then the rest in
        // list order, and the removed e[0] never shows up.
        for (int i = 0; i < 3; i++) {
            assertSame(e[i + 1], list.completed.elementAt(i));
        }
    }

    @Test
    public void listIsSavedAndRestoredWithBothSectionsFull() throws Exception {
        DownloadList list = new DownloadList(3, 5, "kugoudownloadlist");
        for (int i = 0; i < 5; i++) {
            DownloadEntry e = new DownloadEntry("http://h/p" + i + ".mp3", "c/p" + i + ".mp3", true);
            // Counts of 0, 100, ... 400 differ per entry, so a record read back into the wrong
            // slot shows up.
            e.downloaded = 100 * i;
            e.total = 1000;
            e.setInfo("song" + i, "singer" + i, "" + i);
            assertEquals(1, list.addItem(e));
            DownloadEntry done = new DownloadEntry("http://h/d" + i + ".mp3", "c/d" + i + ".mp3", true);
            // Equal downloaded and total is what isComplete checks below.
            done.downloaded = done.total = 2000 + i;
            // These go straight into the completed section, without addItem, so both sections hold
            // five.
            list.completed.addElement(done);
        }
        list.saveState();

        // the next start reads it while the storage root is not read yet (Config.rootPath "")
        assertEquals("", Config.rootPath);
        // A fresh list under the same store name stands for the next start.
        DownloadList again = new DownloadList(3, 5, "kugoudownloadlist");
        again.loadState();
        assertEquals(5, again.pending.size());
        assertEquals(5, again.completed.size());
        for (int i = 0; i < 5; i++) {
            DownloadEntry e = (DownloadEntry) again.pending.elementAt(i);
            assertEquals("c/p" + i + ".mp3", e.name);
            assertEquals("http://h/p" + i + ".mp3", e.url);
            assertEquals(100 * i, e.downloaded);
            assertEquals(1000, e.total);
            assertEquals("song" + i, e.songName);
            assertTrue(((DownloadEntry) again.completed.elementAt(i)).isComplete());
        }
    }
}
