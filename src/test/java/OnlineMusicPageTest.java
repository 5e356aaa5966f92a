import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9 and J8 against the stand-in music service, in the started MIDlet: a ring tone searched on
 * page 6 shows the order the server answers and, ordered, lands in the download list; `#` on a
 * song asks the server for its ring-tone order and shows it in the order dialog, and its error
 * reply offers no order.
 */
public class OnlineMusicPageTest {

    /**
     * Shared by every test of the class. The MIDlet and the service start once, so their state
     * carries from one test to the next.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // the service's songs and a 60-second one, big enough to be auditioned while it downloads
        File data = new File("target/audition-data");
        // The data is copied first, so the long song and the appended property go into the copy
        // and stubs/data stays as it is. The copy replaces existing files, so a rerun overwrites
        // the last copy.
        copy(new File("stubs/data"), data);
        // 60 s at 8000 bytes a second gives a 480000-byte data chunk, 480044 bytes with the
        // header. It is written after the copy, which creates songs/.
        writeWav(new File(data, "songs/Aaron - Long Song.wav"), 60);
        // APPEND keeps the copied properties and adds this line after them.
        Files.write(new File(data, "version.properties").toPath(), "songs.rate=40000\n".getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.APPEND);
        // The service starts before launch. Since the port is then set, launch's own startServer
        // returns at once, and the host uses this folder instead of stubs/data.
        Phone.startServer(data.getPath());
        canvas = Phone.launch();
        Phone.waitFor("the player page", new Phone.Condition() {
            public boolean holds() {
                return canvas.screenState == 3;
            }
        }, 30000);
    }

    /** The text a dialog panel shows. */
    private static String text(Object panel) throws Exception {
        // The panel keeps its text in a private field, so reflection reads it.
        Field f = ColorTextPanel.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(panel);
    }

    private static void press(DownloadScreen page, int key) {
        // Press and release follow each other with no pause, unlike Phone.press. The page is
        // driven directly, not through the canvas.
        page.keyPressed(key);
        page.keyReleased();
    }

    @Test
    public void searchedRingToneIsOrderedIntoTheDownloadList() throws Exception {
        final DownloadScreen page = Config.onlineMusic;
        canvas.setScreen(6);
        Phone.waitFor("the home page", new Phone.Condition() {
            public boolean holds() {
                return page.selectedTask() < 0;
            }
        }, 10000);
        // the text the search form's OK hands over, then the search button
        DownloadScreen.setName(page, "Tones");
        press(page, -2);
        press(page, -5);
        Phone.waitFor("the order", new Phone.Condition() {
            public boolean holds() {
                return page.isConfirming();
            }
        }, 10000);
        Field panel = DownloadScreen.class.getDeclaredField("panel");
        panel.setAccessible(true);
        String order = text(panel.get(page));
        // All four parts must appear; the assertion message shows the whole dialog text.
        assertTrue(order, order.indexOf("Tones") != -1 && order.indexOf("Bob") != -1 && order.indexOf("15K") != -1
                && order.indexOf("1.00") != -1);

        // Order: the service first answers a token, the order with it gives the file
        press(page, -5);
        Phone.waitFor("the download list", new Phone.Condition() {
            public boolean holds() {
                return Config.downloadList.pending.size() == 1;
            }
        }, 10000);
        DownloadEntry entry = (DownloadEntry) Config.downloadList.pending.elementAt(0);
        assertEquals("http://m.musicservice.example/songs/Bob%20-%20Tones.wav", entry.url);
        assertEquals(Config.rootPath + "KuGou/ring/Tones.wav", entry.name);
        // This is the size known when the entry is queued. The finished file is checked against
        // the same figure below.
        assertEquals(16044L, entry.total);

        // fire on the entry in the download manager: the finished file joins the library (a
        // song under a minute is filed with the ring tones)
        Config.downloadList.selectItem(0, false);
        Phone.waitFor("the finished download", new Phone.Condition() {
            public boolean holds() {
                return Config.downloadList.completed.size() == 1;
            }
        }, 10000);
        // Files of the roots live under .microemulator/filesystem in the phone folder, so the
        // result is read from the host disk.
        assertEquals(16044L, new java.io.File(Phone.home, ".microemulator/filesystem/" + entry.name).length());
        assertTrue(canvas.playlist.ringtones.contains(new Id3Tag(entry.name)));
    }

    @Test
    public void hashKeyShowsTheRingToneOrderOfTheSong() throws Exception {
        final DownloadForm form = Config.downloadForm;
        Id3Tag song = new Id3Tag(Config.rootPath + "Music/track01.wav");
        song.songName = "Tones";
        song.singerName = "Bob";
        // `#` takes the song, fire on the form sends the search
        form.setSong(song, canvas.playlist);
        form.startDownload();
        Phone.waitFor("the order dialog", new Phone.Condition() {
            public boolean holds() {
                return form.dialogShown;
            }
        }, 10000);
        ColorTextPanel dialog = DownloadForm.getDialog(form);
        String order = text(dialog);
        assertTrue(order, order.indexOf("Tones") != -1 && order.indexOf("Bob") != -1 && order.indexOf("1.00") != -1);
        // An order is offered only when a ring tone was found. The error dialog below checks the
        // opposite case.
        assertEquals("Заказ", dialog.leftLabel);

        // a title the server has no ring tone for: fire on its error dialog orders nothing
        song.songName = "Zzq";
        form.setSong(song, canvas.playlist);
        form.startDownload();
        // A lambda fits because Condition has a single method.
        Phone.waitFor("the error dialog", () -> form.dialogShown, 10000);
        assertTrue(text(DownloadForm.getDialog(form)).indexOf("No ringtone found") != -1);
        // Fire on the error dialog leaves it shown and the form ready, so no order was sent.
        form.handleCommand(-5);
        assertTrue(form.dialogShown && form.isReady());
        // Ends on the right soft key, the key closeDialogs uses to close a dialog.
        form.handleCommand(-7);
    }

    /** A page menu entered from below while its list is empty gives the focus to its header. */
    @Test
    public void menuEnteredFromBelowWithAnEmptyListFocusesItsHeader() throws Exception {
        LabelItem header = new LabelItem("Header", null, 200, 20);
        PopupMenu menu = new PopupMenu(header, new ItemListPanel(200, 20), 200, 20);
        // The list has no rows, so the only place left for the focus is the header.
        menu.focusLast();
        assertSame(header, menu.getSelectedItem());
    }

    /**
     * "Прослушать" on a song of the catalogue: it streams into the buffer file; the player starts
     * once 100 KB have arrived, stops at the downloaded edge (it keeps 20 s behind it) and plays on
     * as the download moves ahead.
     */
    @Test
    public void auditionedSongPlaysWhileItDownloads() throws Exception {
        final DownloadScreen page = Config.onlineMusic;
        canvas.setScreen(6);
        Phone.waitFor("the home page", () -> page.selectedTask() < 0, 10000);
        // a panel left by another test closes; down past the search box to the first artist,
        // open it, fire on its song, choose "Прослушать", OK
        if (page.isConfirming()) {
            press(page, -5);
        }
        Field focus = DownloadScreen.class.getDeclaredField("focus");
        focus.setAccessible(true);
        // Presses down until the focus leaves the first element. The single press after the loop
        // goes one element further.
        while (focus.getInt(page) == 0) {
            press(page, -2);
        }
        press(page, -2);
        press(page, -5);
        Phone.waitFor("the artist's page", () -> page.selectedTask() < 0, 10000);
        press(page, -5);
        press(page, -5);
        Phone.waitFor("the question", () -> page.isConfirming(), 10000);
        press(page, -5);

        // isPlaying: the player is STARTED
        final PlaylistPlayer player = canvas.playlist;
        // Allows up to 20 s, because play waits for 100 KB of the download: 12.8 s of this
        // 8000-byte-a-second audio.
        Phone.waitFor("the start", () -> player.isPlaying(), 20000);
        Phone.waitFor("the stop at the downloaded edge", () -> !player.isPlaying(), 5000);
        // The download is still below the total, so the stop came from the downloaded edge and not
        // from the end of the file.
        assertTrue(player.currentDownload.downloaded < player.currentDownload.total);
        // Media time is in microseconds: 1000000 is 1 s into the song.
        Phone.waitFor("playing on", () -> player.isPlaying() && player.getMediaTime() > 1000000L, 10000);
        assertTrue(player.currentDownload.downloaded < player.currentDownload.total);
        // 60 s in microseconds, the length writeWav gave the song.
        assertEquals(60000000L, player.getDuration());
        // The track keeps the URL form of the path, with each space as %20.
        assertTrue(player.currentTrack.filePath.endsWith("/songs/Aaron%20-%20Long%20Song.wav"));

        // removed from the audition list, it is gone at the next start too
        Id3Tag song = player.currentTrack;
        assertTrue(player.removeAudition(song));
        // A fresh player reads the stored audition list, so the removal must have been saved. A
        // null list counts as not holding the song.
        PlaylistPlayer next = new PlaylistPlayer();
        next.init();
        next.loadAudition();
        assertTrue(next.auditionList == null || !next.auditionList.contains(song));
    }

    /** A silent 16-bit mono 4 kHz WAV (8000 bytes a second) of the given length. */
    private static void writeWav(File f, int seconds) throws Exception {
        // 4000 samples a second, 2 bytes each: 60 s gives n = 480000.
        int n = seconds * 8000;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian and WAV fields are little-endian, so every int is
        // byte-reversed. The RIFF size counts the 36 header bytes after this field plus the data.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Two 16-bit fields in one int: format 1 (PCM) in the low half, 1 channel in the high
        // half. After the reversal they come out in file order.
        out.writeInt(Integer.reverseBytes(1 | 1 << 16));
        out.writeInt(Integer.reverseBytes(4000));
        // The byte rate is 4000 × 2.
        out.writeInt(Integer.reverseBytes(8000));
        // Block align 2 in the low half, 16 bits a sample in the high half.
        out.writeInt(Integer.reverseBytes(2 | 16 << 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        // Zero bytes are silence for 16-bit samples.
        out.write(new byte[n]);
        out.close();
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // listFiles returns null for a source that is missing or not a folder, and the loop then
        // throws NullPointerException.
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
