import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * J2: the library scan (menu 11 on page 4) finds the songs of two folders and an .m3u playlist,
 * saves them, page 4 lists all songs, artists, playlists and folders, and the next start loads
 * the saved library instead of scanning.
 */
public class LibraryTest {

    /** A silent 8 kHz mono WAV of the given length, with an ID3v1 tag at its end when title is given. */
    static void wav(File file, int seconds, String title, String artist) throws Exception {
        file.getParentFile().mkdirs();
        // The audio is 8000 one-byte samples per second, so 61 s gives 488000 data bytes.
        int n = 8000 * seconds;
        byte[] b = new byte[44 + n];
        // The four dots are placeholders that le() fills with the RIFF size.
        String h = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++)
            b[i] = (byte) h.charAt(i);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus n.
        le(b, 4, 36 + n);
        le(b, 16, 16);
        b[20] = 1; // PCM
        b[22] = 1; // mono
        // Sample rate is 8000 and byte rate is also 8000, since there is one channel of one byte.
        le(b, 24, 8000);
        le(b, 28, 8000);
        // Block align is 1 and bits per sample is 8.
        b[32] = 1;
        b[34] = 8;
        System.arraycopy("data".getBytes("US-ASCII"), 0, b, 36, 4);
        le(b, 40, n);
        // 0x80 is the zero level of unsigned 8-bit PCM, so the file is silent.
        for (int i = 44; i < b.length; i++)
            b[i] = (byte) 0x80;
        FileOutputStream out = new FileOutputStream(file);
        out.write(b);
        if (title != null) {
            // The ID3v1 tag is the last 128 bytes: "TAG", title from byte 3, artist from byte 33.
            byte[] tag = new byte[128];
            System.arraycopy("TAG".getBytes("US-ASCII"), 0, tag, 0, 3);
            // This copies title.length() bytes, so the title must be ASCII and fit its 30-byte
            // field.
            System.arraycopy(title.getBytes("US-ASCII"), 0, tag, 3, title.length());
            System.arraycopy(artist.getBytes("US-ASCII"), 0, tag, 33, artist.length());
            tag[127] = 13; // Pop
            out.write(tag);
        }
        out.close();
    }

    /**
     * Writes v as four little-endian bytes, as RIFF headers need.
     */
    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }

    /** The running MIDlet on page 4 with two folders of songs and a playlist, after a rescan (menu 11). */
    static MainCanvas scannedPhone() throws Exception {
        Phone.startServer();
        Config.autoNetwork = false; // the "automatic network" setting off: no start-up notices over the lists
        final MainCanvas canvas = Phone.launch();
        // the first start scans the (still empty) storage; its progress box waits for select
        Phone.waitFor("the start-up scan", new Phone.Condition() {
            public boolean holds() {
                return Config.scanFinished;
            }
        }, 30000);
        // Select closes the scan's progress box.
        Phone.press(canvas, -5);
        File c = Phone.storage();
        // An untagged file, so it is listed under its file name.
        wav(new File(c, "Music/Alice - Evening.wav"), 61, null, null);
        wav(new File(c, "Tagged/track01.wav"), 62, "Sunrise", "Carol");
        FileOutputStream m3u = new FileOutputStream(new File(c, "Music/mix.m3u"));
        // The playlist names its song by the "c/" path the library uses.
        m3u.write("#EXTM3U\nc/Tagged/track01.wav\n".getBytes("UTF-8"));
        m3u.close();

        Phone.press(canvas, -4); // page 3 -> page 4
        Phone.waitFor("page 4", new Phone.Condition() {
            public boolean holds() {
                return canvas.screenState == 4 && canvas.songListScreen.mode == 1;
            }
        }, 5000);
        // The menu result is sent directly, as choosing entry 11 would do.
        canvas.songListScreen.onResult("into", new MenuEntry(11, null, false, null));
        Phone.waitFor("the rescan", new Phone.Condition() {
            public boolean holds() {
                return Config.scanFinished;
            }
        }, 30000);
        // Select closes the rescan's progress box.
        Phone.press(canvas, -5);
        return canvas;
    }

    /** A key press on page 4, once the list has handled it (and finished sliding). */
    static void key(final MainCanvas canvas, int key) throws Exception {
        Phone.press(canvas, key);
        Phone.waitFor("the list", new Phone.Condition() {
            public boolean holds() {
                // A handled key has cleared pendingKey, and the slide is over once scrolling is
                // false.
                return canvas.songListScreen.pendingKey == 0 && !canvas.songListScreen.scrolling;
            }
        }, 5000);
    }

    static Vector titles(ItemList list) {
        Vector v = new Vector();
        // Index 0 is the back row, so it is skipped.
        for (int i = 1; i < list.items.size(); i++)
            v.addElement(((ListItem) list.items.elementAt(i)).title);
        return v;
    }

    /** Opens main-menu row `row` of page 4 with the keys and returns the titles listed (back row left out). */
    static Vector open(MainCanvas canvas, int row) throws Exception {
        SongListController songs = canvas.songListScreen;
        songs.itemList.setSelectedIndex(row);
        key(canvas, -5);
        Vector shown = titles(songs.itemList);
        key(canvas, -7);
        assertEquals(1, songs.mode);
        return shown;
    }

    @Test
    public void scanFindsSongsAndPlaylistsListsThemAndIsLoadedAtTheNextStart() throws Exception {
        MainCanvas canvas = scannedPhone();
        PlaylistPlayer model = canvas.playlist;
        assertEquals(2, model.trackList.size());
        String list = "c/Music/mix.m3u";
        assertEquals(1, model.getPlaylist(list).size());
        assertTrue(new File(Phone.storage(), "Melodia/data/melodia.db").isFile());

        assertEquals("[Alice - Evening, track01]", open(canvas, 0).toString());
        SongListController songs = canvas.songListScreen;
        songs.itemList.setSelectedIndex(0);
        key(canvas, -5);
        assertEquals(1, songs.itemList.getSelectedIndex()); // the first song, under the back row
        key(canvas, -2); // down
        assertEquals(2, songs.itemList.getSelectedIndex());
        key(canvas, -1); // up
        assertEquals(1, songs.itemList.getSelectedIndex());
        key(canvas, -7);
        // in an artist: the untagged songs are under the blank unknown-artist row
        songs.itemList.setSelectedIndex(2);
        key(canvas, -5);
        songs.itemList.setSelectedIndex(2);
        key(canvas, -5);
        assertEquals("[Alice - Evening]", titles(songs.itemList).toString());
        key(canvas, -7);
        key(canvas, -7);
        assertEquals("[Carol, ]", open(canvas, 2).toString()); // the tag's artist, then the untagged songs
        assertEquals("[mix, ]", open(canvas, 3).toString()); // the playlist, then the "new playlist" row
        assertEquals("[c/Music/, c/Tagged/]", open(canvas, 4).toString());

        // the next start: the saved library is there and is loaded instead of a scan
        PlaylistPlayer next = new PlaylistPlayer();
        next.init();
        assertTrue(next.hasLibrary());
        next.loadLibrary();
        next.loadPlaylists();
        // The loaded library must hold the same tracks as the scanned one.
        assertEquals(model.trackList, next.trackList);
        // The tag is found by a new Id3Tag made from the path alone. If it were not found,
        // elementAt(-1) would throw.
        Id3Tag tagged = (Id3Tag) next.trackList.elementAt(next.trackList.indexOf(new Id3Tag("c/Tagged/track01.wav")));
        assertEquals("Carol", tagged.artist);
        // The file size must also survive the save and load.
        assertEquals(new File(Phone.storage(), "Tagged/track01.wav").length(), tagged.fileSize);
        assertEquals(model.getPlaylist(list), next.getPlaylist(list));

        // a file that can't be decoded: the player made to read its length is closed again
        FileOutputStream broken = new FileOutputStream(new File(Phone.storage(), "Music/broken.mp3"));
        broken.write(new byte[4096]);
        broken.close();
        // The emulator's list of open players is counted before and after adding the broken file.
        java.lang.reflect.Field players = org.microemu.MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        int open = ((java.util.List) players.get(null)).size();
        model.addSong(new Id3Tag("c/Music/broken.mp3"));
        // An unchanged count means the player opened to read the length was closed after the
        // failure.
        assertEquals(open, ((java.util.List) players.get(null)).size());
    }
}
