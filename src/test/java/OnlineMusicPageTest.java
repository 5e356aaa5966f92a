import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9 and J8 against the stand-in music service, in the started MIDlet: a ring tone searched on
 * page 6 shows the order the server answers and, ordered, lands in the download list; `#` on a
 * song asks the server for its ring-tone order and shows it in the order dialog.
 */
public class OnlineMusicPageTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        canvas = Phone.launch();
        Phone.waitFor("the player page", new Phone.Condition() {
            public boolean holds() {
                return canvas.screenState == 3;
            }
        }, 30000);
    }

    /** The text a dialog panel shows. */
    private static String text(Object panel) throws Exception {
        Field f = ColorTextPanel.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(panel);
    }

    private static void press(DownloadScreen page, int key) {
        page.keyPressed(key);
        page.keyReleased();
    }

    @Test
    public void searchedRingToneIsOrderedIntoTheDownloadList() throws Exception {
        final DownloadScreen page = Config.mainScreen;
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
        assertTrue(order, order.indexOf("Tones") != -1 && order.indexOf("Bob") != -1 && order.indexOf("15K") != -1
                && order.indexOf("1.00") != -1);

        // Order: the service first answers a token, the order with it gives the file
        press(page, -5);
        Phone.waitFor("the download list", new Phone.Condition() {
            public boolean holds() {
                return Config.menuScreen.pending.size() == 1;
            }
        }, 10000);
        DownloadEntry entry = (DownloadEntry) Config.menuScreen.pending.elementAt(0);
        assertEquals("http://m.musicservice.example/songs/Bob%20-%20Tones.wav", entry.url);
        assertEquals(Config.pendingMessage + "KuGou/ring/Tones.wav", entry.name);
        assertEquals(16044L, entry.total);

        // fire on the entry in the download manager: the finished file joins the library (a
        // song under a minute is filed with the ring tones)
        Config.menuScreen.selectItem(0, false);
        Phone.waitFor("the finished download", new Phone.Condition() {
            public boolean holds() {
                return Config.menuScreen.completed.size() == 1;
            }
        }, 10000);
        assertEquals(16044L, new java.io.File(Phone.home, ".microemulator/filesystem/" + entry.name).length());
        assertTrue(canvas.playlist.ringtones.contains(new Id3Tag(entry.name)));
    }

    @Test
    public void hashKeyShowsTheRingToneOrderOfTheSong() throws Exception {
        final DownloadForm form = Config.playlistScreen;
        Id3Tag song = new Id3Tag(Config.pendingMessage + "Music/track01.wav");
        song.subtitle = "Tones";
        song.originalTitle = "Bob";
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
        assertEquals("Заказ", dialog.leftLabel);
    }
}
