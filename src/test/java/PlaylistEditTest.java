import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J4 on page 4: create a playlist, add a song to it and remove it, rename the playlist, rename
 * and delete a song file; and edit a song's tags, written back to the file as ID3v1. Each step is
 * checked in the lists and on the phone storage.
 */
public class PlaylistEditTest {
    /**
     * One phone, scanned by LibraryTest, is shared by these tests, so edits carry from one test to
     * the next.
     */
    private static MainCanvas canvas;

    private static synchronized MainCanvas phone() throws Exception {
        if (canvas == null)
            canvas = LibraryTest.scannedPhone();
        return canvas;
    }

    private static Object member(Class<?> c, String name, Object target) throws Exception {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (NoSuchFieldException e) {
            // Item keeps its commands in fields, while Displayable gives them through methods. A
            // missing field falls back to a no-argument method of the same name.
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        }
    }

    /** The user picks the command of this type (OK, BACK) on the form shown or on its first item. */
    private static void pick(int type, boolean onItem) throws Exception {
        Displayable form = KuGouPlayer.display.getCurrent();
        assertTrue(form instanceof Form);
        // With onItem the command belongs to the form's first item, not to the form.
        Object on = onItem ? ((Form) form).get(0) : form;
        Vector cmds = (Vector) member(onItem ? Item.class : Displayable.class, onItem ? "commands" : "getCommands", on);
        Object listener = member(onItem ? Item.class : Displayable.class, onItem ? "commandListener" : "getCommandListener", on);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c.getCommandType() == type) {
                if (onItem)
                    ((ItemCommandListener) listener).commandAction(c, (Item) on);
                else
                    ((CommandListener) listener).commandAction(c, form);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Types a name into the form's first field and picks OK, then waits for the background task. */
    private static void name(String text, boolean onItem) throws Exception {
        ((TextField) ((Form) KuGouPlayer.display.getCurrent()).get(0)).setString(text);
        pick(Command.OK, onItem);
        // progressBox back at 0 means the background task has ended.
        Phone.waitFor("the saving task", new Phone.Condition() {
            public boolean holds() {
                return Config.progressBox == 0;
            }
        }, 10000);
    }

    /** Main-menu row `row` of page 4, then row `sub` in it, with the keys. */
    private static SongListController open(int row, int sub) throws Exception {
        SongListController songs = canvas.songListScreen;
        // Up to five keys to get back to the main menu (mode 1); if it is not reached, the
        // assertion below fails.
        for (int i = 0; i < 5 && (songs.mode != 1 || Config.dialogs.isShowing()); i++)
            LibraryTest.key(canvas, Config.dialogs.isShowing() ? -5 : -7); // OK on a message, back in a list
        assertEquals(1, songs.mode);
        songs.itemList.setSelectedIndex(row);
        LibraryTest.key(canvas, -5);
        if (sub >= 0)
            songs.itemList.setSelectedIndex(sub);
        return songs;
    }

    private static int row(SongListController songs, String title) {
        Vector t = LibraryTest.titles(songs.itemList);
        assertTrue(title + " in " + t, t.contains(title));
        // The titles leave out the list's first row, so the row index is one past the title's
        // index. Below, the only song of fav is selected at row 1.
        return t.indexOf(title) + 1;
    }

    private static String read(File f) throws Exception {
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(b);
        in.close();
        return new String(b, "UTF-8");
    }

    /** The entry of this type chosen in the page's option menu. */
    private static void menu(SongListController songs, int type) throws Exception {
        // Delivered as the option menu's result directly, without opening the menu.
        songs.onResult("into", new MenuEntry(type, null, false, null));
        Thread.sleep(300);
    }

    private static void le(ByteArrayOutputStream out, long v, int bytes) {
        // Writes the low `bytes` bytes of v, least significant first.
        for (int i = 0; i < bytes; i++)
            out.write((int) (v >> (8 * i)));
    }

    /** An ASF object: its GUID (hex, in file order), its size, then its body. */
    private static void object(ByteArrayOutputStream out, String guid, byte[] body) {
        for (int i = 0; i < 32; i += 2)
            out.write(Integer.parseInt(guid.substring(i, i + 2), 16));
        // The size also counts the 16-byte GUID and the 8-byte size itself: a 10-byte body gives
        // 34.
        le(out, 24 + body.length, 8);
        out.write(body, 0, body.length);
    }

    /** A WMA file's ASF header with a title and a WM/TrackNumber text, as AsfInfoReader reads them. */
    private static byte[] wma(String title, String track) throws Exception {
        // UTF-16LE with a trailing NUL. The 53-character title of the last test takes 108 bytes.
        byte[] t = (title + "\0").getBytes("UTF-16LE"), n = "WM/TrackNumber\0".getBytes("UTF-16LE"),
                v = (track + "\0").getBytes("UTF-16LE");
        ByteArrayOutputStream objects = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        // The title length first, then four zero lengths.
        le(body, t.length, 2);
        le(body, 0, 8); // no author, copyright, description or rating
        body.write(t);
        object(objects, "3326B2758E66CF11A6D900AA0062CE6C", body.toByteArray()); // content description
        body.reset();
        // One descriptor: name length, name, value type, value length, value.
        le(body, 1, 2);
        le(body, n.length, 2);
        body.write(n);
        le(body, 0, 2); // a text value
        le(body, v.length, 2);
        body.write(v);
        object(objects, "40A4D0D207E3D21197F000A0C95EA850", body.toByteArray()); // extended content description
        body.reset();
        // The header body: the number of objects in it, two reserved bytes, then the objects.
        le(body, 2, 4);
        body.write(1);
        body.write(2);
        body.write(objects.toByteArray());
        // objects is replaced, so the returned bytes hold only the header, with the two objects
        // inside it.
        object(objects = new ByteArrayOutputStream(), "3026B2758E66CF11A6D900AA0062CE6C", body.toByteArray());
        return objects.toByteArray();
    }

    @Test
    public void playlistsAndFilesAreEditedInTheListsAndOnTheStorage() throws Exception {
        phone();
        File c = Phone.storage();
        // create: the last row of the playlists list, named in the form
        SongListController songs = open(3, -1);
        // The last row creates a playlist; it shows as the empty title.
        songs.itemList.setSelectedIndex(songs.itemList.items.size() - 1);
        LibraryTest.key(canvas, -5);
        pick(Command.BACK, true); // back leaves the form and creates nothing
        // Only the existing mix playlist is there.
        assertEquals(1, canvas.playlist.playlists.size());
        // Fire on the create row again opens the form.
        LibraryTest.key(canvas, -5);
        name("fav", true);
        File fav = new File(c, "Player/playerplaylist/fav.m3u");
        // A new playlist file holds only the M3U header.
        assertEquals("#EXTM3U\n", read(fav));
        songs = open(3, -1);
        assertEquals("[mix, fav, ]", LibraryTest.titles(songs.itemList).toString());

        // add a song from all songs through the playlist popup
        songs = open(0, -1);
        songs.itemList.setSelectedIndex(row(songs, "Alice - Evening"));
        menu(songs, 33);
        for (int i = 0; i < songs.popupMenu.count; i++)
            if ("c/Player/playerplaylist/fav.m3u".equals(songs.popupMenu.getItemText(i)))
                songs.popupMenu.selected = i;
        LibraryTest.key(canvas, -5);
        Phone.waitFor("the playlist saved", new Phone.Condition() {
            public boolean holds() {
                return Config.progressBox == 0;
            }
        }, 10000);
        // The song is written as a path starting with its c/ root.
        assertEquals("#EXTM3U\nc/Music/Alice - Evening.wav\n", read(fav));

        // remove it again inside the playlist
        songs = open(3, -1);
        songs.itemList.setSelectedIndex(row(songs, "fav"));
        LibraryTest.key(canvas, -5);
        assertEquals("[Alice - Evening]", LibraryTest.titles(songs.itemList).toString());
        songs.itemList.setSelectedIndex(1);
        menu(songs, 47);
        assertEquals("[]", LibraryTest.titles(songs.itemList).toString());
        assertEquals("#EXTM3U\n", read(fav));

        // rename the playlist
        songs = open(3, -1);
        songs.itemList.setSelectedIndex(row(songs, "fav"));
        menu(songs, 15);
        name("best", true);
        // The file is moved to the new name, not copied.
        assertFalse(fav.exists());
        assertTrue(new File(c, "Player/playerplaylist/best.m3u").isFile());
        songs = open(3, -1);
        assertEquals("[mix, best, ]", LibraryTest.titles(songs.itemList).toString());

        // rename a song file, then delete it
        songs = open(0, -1);
        songs.itemList.setSelectedIndex(row(songs, "Alice - Evening"));
        menu(songs, 40);
        name("Alice - Night", false);
        assertFalse(new File(c, "Music/Alice - Evening.wav").exists());
        assertTrue(new File(c, "Music/Alice - Night.wav").isFile());
        songs = open(0, -1);
        songs.itemList.setSelectedIndex(row(songs, "Alice - Night"));
        menu(songs, 16);
        Phone.waitFor("the delete", new Phone.Condition() {
            public boolean holds() {
                return Config.progressBox == 0;
            }
        }, 10000);
        assertFalse(new File(c, "Music/Alice - Night.wav").exists());
        assertEquals("[track01]", LibraryTest.titles(open(0, -1).itemList).toString());
        // The deleted song is gone from the track list too.
        assertEquals(1, canvas.playlist.trackList.size());
    }

    @Test
    public void listSelectionStaysOnARowAfterARemoval() throws Exception {
        phone();
        ItemList list = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        ListItem b = new ListItem("b", null), c = new ListItem("c", null);
        list.addItem(new ListItem("a", null));
        list.addItem(b);
        list.addItem(c);
        list.setSelectedIndex(1);
        list.removeItem(2); // the last row, another one selected
        assertSame(b, list.getSelectedItem());
        list.addItem(c);
        list.setSelectedIndex(2);
        list.removeItem(0); // an earlier row, the last one selected
        assertSame(c, list.getSelectedItem());
    }

    /** Pixels of this box that differ from the image's 0x123456 ground. */
    private static int drawn(Image img, int x, int y, int w, int h) {
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < p.length; i++)
            if ((p[i] & 0xffffff) != 0x123456)
                n++;
        return n;
    }

    private static Image ground() {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 320);
        return img;
    }

    /** An unselected song row's right icon, and the rows under the selected one of a check list. */
    @Test
    public void listRowsDrawTheirIconsAndTheRowsBelowTheSelection() throws Exception {
        phone();
        int[] red = new int[64];
        // Opaque red in ARGB.
        java.util.Arrays.fill(red, 0xffff0000);
        ItemList list = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
        list.addItem(new ListItem("a", null));
        list.addItem(new ListItem("b", null, null, null, null, null, null, new ImageLabel(Image.createRGBImage(red, 8, 8, false))));
        Image img = ground();
        list.paint(img.getGraphics(), 0, 0, 240, 320, true, null);
        // The first row is selected and as tall as the highlight, so the second row starts below
        // it plus the gap.
        int gap = Resources.listLayout[10], rowY = Resources.highlight.height + gap;
        int[] p = new int[1];
        // One pixel near the right end of the second row, halfway down it, must be the icon's red.
        img.getRGB(p, 0, 1, Resources.highlight.width - 14, rowY + (Resources.fontHeights[Resources.styles[1]] + gap) / 2, 1, 1);
        assertEquals(0xff0000, p[0] & 0xffffff);

        ListMenu menu = new ListMenu("", 2);
        menu.setItems(new String[] {"a", "b", "c"}, null, null);
        // Row 1 is checked and selected.
        menu.selectItem(1, true);
        img = ground();
        menu.paintList(0, 0, 200, 100, img.getGraphics());
        // Each row is a font height plus 2, and the boxes end at x = 190.
        int rowH = Resources.fontHeights[Resources.styles[0]] + 2, boxW = Resources.checkBoxes[0].width, boxX = 190 - boxW;
        assertTrue(drawn(img, 0, 2 * rowH + 2, boxX, rowH - 2) > 0); // the text of the row under the selected one
        assertTrue(drawn(img, boxX, rowH, boxW, rowH) > 0); // the checked box of the selected row
        assertTrue(drawn(img, boxX, 0, boxW, rowH) > 0);
        // The unchecked boxes above and below the selection draw the same number of pixels.
        assertEquals(drawn(img, boxX, 0, boxW, rowH), drawn(img, boxX, 2 * rowH, boxW, rowH));
    }

    @Test
    public void editedTagsAreWrittenToTheFileAsId3v1() throws Exception {
        phone();
        File song = new File(Phone.storage(), "Tagged/track01.wav");
        // The file already has an ID3v1 tag, since the form shows values from it.
        long size = song.length();
        SongListController songs = open(0, -1);
        songs.itemList.setSelectedIndex(row(songs, "track01"));
        menu(songs, 22);
        Form form = (Form) KuGouPlayer.display.getCurrent();
        assertEquals("Sunrise", ((TextField) form.get(0)).getString());
        assertEquals("Carol", ((TextField) form.get(1)).getString());
        assertEquals(String.valueOf(size), ((TextField) form.get(form.size() - 2)).getString()); // the file size row
        ((TextField) form.get(0)).setString("\u6b4c Sunset"); // written in GB2312
        ((TextField) form.get(1)).setString("Dave");
        pick(Command.OK, false);

        assertEquals(size, song.length()); // the old tag is overwritten, not appended to
        RandomAccessFile f = new RandomAccessFile(song, "r");
        byte[] tag = new byte[128];
        f.seek(size - 128);
        f.readFully(tag);
        f.close();
        // The CJK character takes two GB2312 bytes and " Sunset" seven more, so the title is read
        // from the 9 bytes after "TAG".
        assertEquals("TAG\u6b4c Sunset", new String(tag, 0, 3, "ISO-8859-1") + new String(tag, 3, 9, "GB2312"));
        // The artist field starts at byte 33, after "TAG" and the 30-byte title.
        assertEquals("Dave", new String(tag, 33, 4, "ISO-8859-1"));
        // The rest of the field is padded with zero bytes.
        assertEquals(0, tag[37]);
        assertEquals(13, tag[127]); // the genre kept (Pop)
        Id3Tag read = new Id3Tag("c/Tagged/track01.wav");
        // Read back from the file, the title decodes the same.
        assertTrue(TrackInfoLoader.loadTrackInfo(read, true, false, true, false));
        assertEquals("\u6b4c Sunset", read.title);
        // The artists list shows the new name in place of the old one.
        Vector artists = LibraryTest.titles(open(2, -1).itemList);
        assertTrue(artists.contains("Dave"));
        assertFalse(artists.contains("Carol"));
    }

    @Test
    public void aTitleLongerThanItsFieldAndATrackOfATotalAreSaved() throws Exception {
        phone();
        String title = "A title longer than the fifty characters of its field";
        File song = new File(Phone.storage(), "Tagged/long.wma");
        FileOutputStream out = new FileOutputStream(song);
        // This file has no ID3v1 tag yet, so saving must append one.
        out.write(wma(title, "3/12"));
        out.close();
        long size = song.length();
        Id3Tag tag = new Id3Tag("c/Tagged/long.wma");
        assertTrue(TrackInfoLoader.loadTrackInfo(tag, true, false, true, false));
        // The track text is kept as read, total included.
        assertEquals("3/12", tag.trackNumber);
        TrackInfoForm form = new TrackInfoForm("tags", null);
        form.fillFields(tag);
        // The tag object keeps the full title; only the file's ID3v1 field is cut.
        assertTrue(form.applyFields(tag));
        assertEquals(title, tag.title);
        assertEquals(size + 128, song.length()); // an ID3v1 tag appended, its title cut to 30 bytes
        RandomAccessFile f = new RandomAccessFile(song, "r");
        byte[] written = new byte[33];
        f.seek(size);
        f.readFully(written);
        f.close();
        // 30 of the 53 characters, all ASCII, so 30 bytes.
        assertEquals("TAG" + title.substring(0, 30), new String(written, "ISO-8859-1"));
    }
}
