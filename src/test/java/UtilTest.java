/*
 * Pins TextUtil's path, name, type, byte, time and URL helpers to fixed answers. It also checks
 * that ResourceReader, using the GB2312 table, gives the same bytes as the JDK's GB2312 charset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shared helpers (TextUtil) and the GB2312 table the tag writer uses. */
public class UtilTest {

    @Test
    public void pathsAndNames() {
        assertEquals("a b", TextUtil.getFileTitle("c/Music/a b.mp3"));
        assertEquals("mp3", TextUtil.getExtension("c/Music/A.MP3"));
        // A dot in a directory name is not taken as an extension.
        assertEquals("", TextUtil.getExtension("c/Mu.sic/a"));
        assertEquals("c/Music/", TextUtil.getParentPath("c/Music/a.mp3"));
        // Trailing slashes are kept: "c/Music/Sub/" goes to "c/Music/", then to "c/".
        assertEquals("c/", TextUtil.getParentPath(TextUtil.getParentPath("c/Music/Sub/")));
        assertNull(TextUtil.getParentPath("c"));
        assertEquals("e/lyrics/x.lrc", TextUtil.joinPath("c/a/x.lrc", "e/lyrics/"));
        assertEquals("c/a/x.krc", TextUtil.changeExtension("c/a/x.mp3", "krc"));
        assertEquals("c/", TextUtil.getRoot("c/kugou"));
        assertFalse(TextUtil.isValidFileName("a?b"));
        assertTrue(TextUtil.isValidFileName("a b"));
        // Only the last path segment is kept, and the query is dropped.
        assertEquals("song.mp3", TextUtil.makeKey("http://h/x/song.mp3?id=1"));
        String name = "c/\u6b4c\u624b 100%/a.m3u";
        // The stored form must be all below 127 and must convert back exactly, the literal '%'
        // included.
        String stored = TextUtil.convertPath(name, true);
        for (int i = 0; i < stored.length(); i++) {
            assertTrue(stored.charAt(i) < 127);
        }
        assertEquals(name, TextUtil.convertPath(stored, false));
    }

    @Test
    public void typesBytesAndTimes() {
        assertEquals("audio/x-wav", TextUtil.getContentType("wav"));
        assertEquals("audio/mpeg", TextUtil.getContentType("mp3"));
        assertEquals("audio/midi", TextUtil.getContentType("mid"));
        assertTrue(java.util.Arrays.asList(TextUtil.getExtensions("audio")).contains(".mp3"));
        assertEquals(300000L, TextUtil.bytesToLong(TextUtil.intToBytes(300000)));
        // Times are in microseconds: 185000000 is 185 s, or 3 min 5 s. With mode 1, 3605 s shows
        // the hours as 01:00:05.
        assertEquals("03:05", TextUtil.formatTime(185000000L, 0));
        assertEquals("01:00:05", TextUtil.formatTime(3605000000L, 1));
        assertTrue(TextUtil.isUtf8("\u6b4c".getBytes()));
        // 0xB8 is a continuation byte, so it can't start a UTF-8 sequence.
        assertFalse(TextUtil.isUtf8(new byte[] {(byte) 0xB8, (byte) 0xE8}));
        assertTrue(TextUtil.isRestrictedPlatform("MicroEmulator-2.0"));
        assertFalse(TextUtil.isRestrictedPlatform(null));
        java.util.Hashtable t = new java.util.Hashtable();
        t.put("b", "");
        t.put("a", "");
        t.put("c", "");
        assertEquals("[a, b, c]", TextUtil.sortedKeys(t).toString());
    }

    @Test
    public void urls() {
        // A relative path replaces the base's last segment and drops its query; a path with a
        // leading slash resolves from the host.
        assertEquals("http://h/a/b.wml", TextUtil.resolveUrl("http://h/a/c.wml?x=1", "b.wml"));
        assertEquals("http://h/b.wml", TextUtil.resolveUrl("http://h/a/c.wml", "/b.wml"));
        assertEquals("http://o/x", TextUtil.resolveUrl("http://h/a/c.wml", "http://o/x"));
        // "./" and "y/.." collapse, and the space becomes %20, not the '+' of form encoding.
        assertEquals("http://h/x/b.wml?q=a%20b", TextUtil.normalizeUrl("http://h/x/./y/../b.wml?q=a b"));
    }

    @Test
    public void gb2312TableEncodesAsTheCharset() throws Exception {
        ResourceReader reader = new ResourceReader("/gb2312.dat");
        String text = "TAG \u6b4c\u624b\u4e2d\u6587";
        // ASCII stays one byte each, and each Chinese character must map to the charset's two
        // bytes.
        assertArrayEquals(text.getBytes("GB2312"), reader.encode(text));
        reader.close();
    }
}
