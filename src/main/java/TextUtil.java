import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole program: platform checks, file names and paths, the
 * extension/MIME table, byte and time conversions, the status ticker and the download queue.
 */
public final class TextUtil {

    /**
     * File extension of each entry of Config.mimeTypes; several MIME types can share one
     * extension.
     */
    private static final String[] typeExtensions = new String[] {
            "mp3", "mp3", "aac", "wma",
            "wma", "wav", "wav", "amr",
            "m4a", "mid", "midi"
    };

    /**
     * Platform names (microedition.platform prefixes) whose players can only be made from a
     * stream: createPlayer with a file locator returns no player there.
     */
    private static final String[] streamOnlyPlatforms = new String[] {"MicroEmulator"};

    /** Frames the ticker text stays up; counted down by updateTicker. */
    private static int tickerFrames;

    /** Steps of the lyric search that showProgress reports (0 = request sent). */
    private static final int PROGRESS_STEPS = 4;

    /**
     * No instances; every member is static.
     */
    private TextUtil() {
    }

    /**
     * True when the JSR-75 FileConnection API is present (the property the optional package
     * defines).
     */
    public static boolean checkSearching() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * True when the JSR-234 (AMMS) global manager is present, i.e. the equalizer can be used.
     */
    public static boolean checkLoaded() {
        try {
            // Throwable, not just ClassNotFoundException: a missing optional package can also
            // surface as an Error such as NoClassDefFoundError.
            Class.forName("javax.microedition.amms.GlobalManager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the platform can decode and encode text in the given charset.
     */
    public static boolean supportsEncoding(String encoding) {
        try {
            // Both directions are tried: getBytes for encoding and the String constructor for
            // decoding; either throws for an unknown name.
            new String("a".getBytes(encoding), encoding);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * True when file names can be stored as they are: the platform encoding, through which file
     * names pass, is UTF-8. Otherwise names are converted with convertPath before use.
     */
    public static boolean checkConnected() {
        String encoding = System.getProperty("microedition.encoding");
        if (encoding == null) {
            return false;
        }
        // Upper-cased so "utf-8" or "Utf8" match as well.
        encoding = encoding.toUpperCase();
        return encoding.equals("UTF-8") || encoding.equals("UTF8");
    }

    /**
     * True when players on this platform must be created from a stream, judged by the platform
     * name. A null name is not restricted.
     */
    public static boolean isRestrictedPlatform(String platform) {
        if (platform == null) {
            return false;
        }
        for (int i = 0; i < streamOnlyPlatforms.length; i++) {
            // Prefix match: any platform name that starts with a listed entry counts.
            if (platform.startsWith(streamOnlyPlatforms[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the shared text state before the player is initialised: the ticker is cleared.
     */
    public static void init() {
        clear();
    }

    /**
     * Stops the ticker and drops its text.
     */
    public static void clear() {
        tickerFrames = 0;
        Config.showTicker = false;
        // Config.ticker must exist before init or clear is called.
        Config.ticker.setText("");
    }

    // ---------------------------------------------------------------- roots, paths and names

    /**
     * The file system roots, e.g. "c/" or "e/", as FileSystemRegistry lists them. A new array is
     * returned on each call.
     */
    public static String[] getRootPaths() {
        Vector roots = new Vector();
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            // Roots are brought to one form, no leading and one trailing '/': "/e" gives "e/",
            // "SDCard/" stays.
            if (root.startsWith("/")) {
                root = root.substring(1);
            }
            if (!root.endsWith("/")) {
                root = root + "/";
            }
            roots.addElement(root);
        }
        String[] result = new String[roots.size()];
        roots.copyInto(result);
        return result;
    }

    /**
     * The root part of a path: everything up to and including the first '/'. "c/kugou" gives
     * "c/".
     */
    public static String getRoot(String path) {
        int slash = path.indexOf('/');
        // A path without '/' is returned whole: "c" gives "c".
        return slash == -1 ? path : path.substring(0, slash + 1);
    }

    /**
     * "file:///" + path.
     */
    public static String toFileUrl(String path) {
        return "file:///" + path;
    }

    /**
     * The name of a file without its folder and extension. "c/Music/a b.mp3" gives "a b".
     */
    public static String getFileTitle(String path) {
        // lastIndexOf gives -1 for a bare name, so +1 keeps all of it; a dot in a folder is
        // already cut off: "c/a.b/x" gives "x".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * The extension of a file, lower-case and without the dot; "" when it has none.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder: "c/a.b/x" gives "". "x." also gives "".
        if (dot == -1 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase();
    }

    /**
     * The folder of a path, up to and including its last '/'; a trailing '/' is ignored, so
     * "c/Music/Sub/" gives "c/Music/". Null when the path has no folder.
     */
    public static String getParentPath(String path) {
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        // For "c/Music/Sub/" (length 12) end is 11 and the search from 10 finds the '/' at 7. "c/"
        // and "" give null.
        int slash = path.lastIndexOf('/', end - 1);
        return slash == -1 ? null : path.substring(0, slash + 1);
    }

    /**
     * The file name of path put into folder: joinPath("c/a/x.lrc", "e/lyrics/") gives
     * "e/lyrics/x.lrc".
     */
    public static String joinPath(String path, String folder) {
        // folder must end with '/'; only the part after the last '/' of path is kept.
        return folder + path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The path with its extension replaced by ext (added when it has none).
     */
    public static String changeExtension(String path, String ext) {
        int dot = path.lastIndexOf('.');
        // Same folder-dot rule as getExtension: ("c/a.b/x", "lrc") gives "c/a.b/x.lrc", ("x.mp3",
        // "lrc") gives "x.lrc".
        if (dot == -1 || dot < path.lastIndexOf('/')) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }

    /**
     * True when the name holds none of the characters file systems refuse.
     */
    public static boolean isValidFileName(String name) {
        // An empty name passes; control characters are not checked.
        char[] forbidden = new char[]{'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
        for (int i = 0; i < forbidden.length; i++) {
            if (name.indexOf(forbidden[i]) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a name or path for a file system that can't store every character (see
     * checkConnected). With encode, each character outside printable ASCII, and '%', is written
     * as %XX escapes of its UTF-8 bytes; '/' is kept. Without encode the escapes are read back.
     */
    public static String convertPath(String path, boolean encode) {
        StringBuffer out = new StringBuffer(path.length());
        try {
            if (encode) {
                for (int i = 0; i < path.length(); i++) {
                    char c = path.charAt(i);
                    // '%' is escaped so decoding can tell a literal '%' from an escape: "%" gives
                    // "%25".
                    if (c >= 32 && c < 127 && c != '%') {
                        out.append(c);
                    } else {
                        byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                        for (int j = 0; j < bytes.length; j++) {
                            out.append('%');
                            // The mask drops the sign bits of the byte: 'ü' is UTF-8 C3 BC and
                            // becomes "%C3%BC".
                            out.append("0123456789ABCDEF".charAt((bytes[j] >> 4) & 0xF));
                            out.append("0123456789ABCDEF".charAt(bytes[j] & 0xF));
                        }
                    }
                }
                return out.toString();
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                // A '%' with fewer than two characters after it is kept as is; any other '%' must
                // be followed by two hex digits, or parseInt throws NumberFormatException to the
                // caller.
                if (c == '%' && i + 2 < path.length()) {
                    bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    // Consecutive escapes are gathered and decoded together, so the two bytes of
                    // "%C3%BC" make one 'ü'.
                    if (bytes.size() > 0) {
                        out.append(new String(bytes.toByteArray(), "UTF-8"));
                        bytes.reset();
                    }
                    out.append(c);
                }
            }
            if (bytes.size() > 0) {
                out.append(new String(bytes.toByteArray(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support the text converted so far is returned.
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * A short title for a download: the last part of its path or URL, without a query.
     */
    public static String makeKey(String url) {
        int end = url.indexOf('?');
        if (end == -1) {
            end = url.length();
        }
        if (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }

    /**
     * The free bytes on the storage root (Config.rootPath, or the first root while it is not
     * read yet: the download list is restored before it); 0 when it can't be read.
     */
    public static long getFreeSpace() {
        FileConnection fc = null;
        try {
            // With no roots at all the index throws and the catch returns 0; only the root part of
            // the path is opened.
            String root = Config.rootPath.length() > 0 ? Config.rootPath : getRootPaths()[0];
            fc = (FileConnection) Connector.open(toFileUrl(getRoot(root)), Connector.READ);
            // The finally block still closes the connection after this return.
            return fc.availableSize();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- extensions and MIME types

    /**
     * The file suffixes (".mp3", lower-case) of every type of the given kind ("audio") in
     * Config.mimeTypes, each once.
     */
    public static String[] getExtensions(String kind) {
        Vector found = new Vector();
        for (int i = 0; i < Config.mimeTypes.length; i++) {
            // typeExtensions[i] pairs with Config.mimeTypes[i]; a mimeTypes array longer than
            // typeExtensions throws ArrayIndexOutOfBoundsException here and in getContentType.
            String suffix = "." + typeExtensions[i];
            // Only the whole top-level type matches, and each suffix is kept once: two mp3 types
            // give one ".mp3".
            if (Config.mimeTypes[i].startsWith(kind + "/") && !found.contains(suffix)) {
                found.addElement(suffix);
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * The MIME type for a file extension (without the dot). Of the types of that extension, the
     * one the platform lists as supported is taken; when it lists none, the "x-" registered form
     * (audio/x-wav), else the first. Null for an unknown extension.
     */
    public static String getContentType(String ext) {
        ext = ext.toLowerCase();
        // null asks for the types of every protocol; matching below is by exact string.
        String[] supported = javax.microedition.media.Manager.getSupportedContentTypes(null);
        String first = null;
        String registered = null;
        for (int i = 0; i < Config.mimeTypes.length; i++) {
            if (!typeExtensions[i].equals(ext)) {
                continue;
            }
            String type = Config.mimeTypes[i];
            for (int j = 0; j < supported.length; j++) {
                if (supported[j].equals(type)) {
                    return type;
                }
            }
            if (first == null) {
                first = type;
            }
            // When no type of ext is supported, the first one containing "/x-" wins over the first
            // listed.
            if (registered == null && type.indexOf("/x-") != -1) {
                registered = type;
            }
        }
        return registered != null ? registered : first;
    }

    // ---------------------------------------------------------------- numbers and bytes

    /**
     * The four bytes of n, most significant first.
     */
    public static byte[] intToBytes(int n) {
        // 258 gives {0, 0, 1, 2}; a negative n keeps its two's-complement bits.
        return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /**
     * The unsigned big-endian value of the bytes (the reverse of intToBytes).
     */
    public static long bytesToLong(byte[] bytes) {
        long n = 0L;
        for (int i = 0; i < bytes.length; i++) {
            // & 0xFF stops sign extension: {FF, FF, FF, FF} gives 4294967295, not -1. With more
            // than 8 bytes, the first ones are shifted out.
            n = (n << 8) | (bytes[i] & 0xFF);
        }
        return n;
    }

    /**
     * An id as the decimal text a request parameter carries.
     */
    public static String formatId(long id) {
        return Long.toString(id);
    }

    /**
     * True when the data is UTF-8: it starts with the UTF-8 byte order mark, or every byte
     * sequence in it is well-formed UTF-8.
     */
    public static boolean isUtf8(byte[] data) {
        // With the mark present the rest is not checked.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF) {
            return true;
        }
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            int more;
            // Lead bytes 0xC0, 0xC1 and 0xF5 and above are refused, and so are stray continuation
            // bytes 0x80..0xBF.
            if (b < 0x80) {
                more = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                more = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                more = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                more = 3;
            } else {
                return false;
            }
            // A sequence cut off by the end of data fails; empty or all-ASCII data passes.
            if (i + more >= data.length) {
                return false;
            }
            for (int j = 1; j <= more; j++) {
                if ((data[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += more + 1;
        }
        return true;
    }

    /**
     * The keys of the table (Strings), sorted, in a new Vector.
     */
    public static Vector sortedKeys(Hashtable table) {
        Vector keys = new Vector(table.size());
        Enumeration e = table.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            int at = keys.size();
            // Insertion sort by compareTo, i.e. by UTF-16 code units: "B" comes before "a". Keys
            // must be Strings or the cast throws.
            while (at > 0 && ((String) keys.elementAt(at - 1)).compareTo(key) > 0) {
                at--;
            }
            keys.insertElementAt(key, at);
        }
        return keys;
    }

    /**
     * The text without leading and trailing white space.
     */
    public static String trimText(String text) {
        return text.trim();
    }

    // ---------------------------------------------------------------- time

    /**
     * Whole seconds of a time in microseconds.
     */
    public static long toSeconds(long us) {
        // Truncates: 1999999 us gives 1.
        return us / 1000000L;
    }

    /**
     * Milliseconds of a time in microseconds.
     */
    public static long toMillis(long us) {
        return us / 1000L;
    }

    /**
     * Seconds since local midnight.
     */
    public static long secondsOfDay() {
        Calendar c = Calendar.getInstance();
        // Ranges 0..86399.
        return c.get(Calendar.HOUR_OF_DAY) * 3600L + c.get(Calendar.MINUTE) * 60L + c.get(Calendar.SECOND);
    }

    /**
     * The time of day as "HH:MM".
     */
    public static String clockText() {
        Calendar c = Calendar.getInstance();
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    /**
     * A time in microseconds as "MM:SS" (mode 0, minutes may pass 59) or "HH:MM:SS" (mode 1).
     */
    public static String formatTime(long us, int mode) {
        long seconds = toSeconds(us);
        if (mode == 1) {
            // 3725 s gives "01:02:05" here and "62:05" in mode 0; any mode but 1 acts as 0. Hours
            // above 99 print in full.
            return twoDigits(seconds / 3600L) + ":" + twoDigits(seconds / 60L % 60L) + ":" + twoDigits(seconds % 60L);
        }
        return twoDigits(seconds / 60L) + ":" + twoDigits(seconds % 60L);
    }

    private static String twoDigits(long n) {
        // Pads values below 10 only; wider values print in full.
        return n < 10L ? "0" + n : String.valueOf(n);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws a pixel frame (data = ARGB, width, height) at x, y with alpha. It goes
     * through an RGB image, which keeps to the clip and translation: the host's drawRGB ignores
     * both and throws for pixels off the screen.
     */
    public static void drawFrame(IntBuffer frame, int x, int y, Graphics g) {
        // A new image is made on every call; true keeps the alpha channel.
        g.drawImage(Image.createRGBImage(frame.data, frame.width, frame.height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- ticker and messages

    /**
     * Shows text on the ticker (Config.ticker) for the given number of frames.
     */
    public static void showMessage(String text, int frames) {
        Config.ticker.setText(text);
        // A new message restarts the countdown, dropping any frames left.
        tickerFrames = frames;
        Config.showTicker = true;
    }

    /**
     * Called once a frame while the ticker shows; takes it down when its frames are used up.
     */
    public static void updateTicker() {
        // advance scrolls a text wider than the ticker; the ticker's own time is counted here
        Config.ticker.advance();
        // Pre-decrement: 50 frames hide the ticker on the 50th call; 0 or less hides it on the
        // first.
        if (--tickerFrames <= 0) {
            Config.showTicker = false;
        }
    }

    /**
     * Shows how far the lyric search has got (step of PROGRESS_STEPS) on the ticker.
     */
    public static void showProgress(int step) {
        // Integer percent: step 3 of 4 gives "75%", step 4 "100%"; each shows for 50 frames.
        showMessage(step * 100 / PROGRESS_STEPS + "%", 50);
    }

    /**
     * Adds an entry to the download list and tells the user the outcome: added, list full, already
     * listed, or too large for the free space. True when it was added.
     */
    public static boolean enqueueDownload(DownloadList list, DownloadEntry entry) {
        int code = list.addItem(entry);
        // Codes other than the four listed show nothing and also return false.
        switch (code) {
            case 1:
                Notifier.show(Config.songTitles[17]);
                break;
            case -1:
                Notifier.show(Config.songTitles[18]);
                break;
            case DownloadList.EC_ALREADY:
                Notifier.show(Config.songTitles[19]);
                break;
            case DownloadList.EC_NOSPACE:
                Notifier.show(Config.songTitles[20]);
                break;
        }
        return code == 1;
    }

    // ---------------------------------------------------------------- URLs

    /**
     * Resolves url against base: absolute URLs stay, "/x" goes under the host of base, and "x" or
     * "?q" go under the folder or path of base.
     */
    public static String resolveUrl(String base, String url) {
        // "://" anywhere counts as absolute, even inside a query; a null base returns url as is.
        if (url.indexOf("://") != -1 || base == null) {
            return url;
        }
        int hostStart = base.indexOf("://");
        hostStart = hostStart == -1 ? 0 : hostStart + 3;
        int pathStart = base.indexOf('/', hostStart);
        if (pathStart == -1) {
            pathStart = base.length();
        }
        if (url.startsWith("/")) {
            return base.substring(0, pathStart) + url;
        }
        int queryStart = base.indexOf('?', pathStart);
        String path = queryStart == -1 ? base : base.substring(0, queryStart);
        if (url.startsWith("?")) {
            return path + url;
        }
        // The "?" case comes first; an empty url keeps the whole base, query included.
        if (url.length() == 0) {
            return base;
        }
        int slash = path.lastIndexOf('/');
        if (slash < pathStart) {
            return path + "/" + url;
        }
        return path.substring(0, slash + 1) + url;
    }

    /**
     * Removes "./" and "name/../" steps from the path of a URL and escapes spaces.
     */
    public static String normalizeUrl(String url) {
        int hostStart = url.indexOf("://");
        hostStart = hostStart == -1 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        // A URL without a path comes back unchanged, spaces included.
        if (pathStart == -1) {
            return url;
        }
        int queryStart = url.indexOf('?', pathStart);
        String query = queryStart == -1 ? "" : url.substring(queryStart);
        String path = queryStart == -1 ? url.substring(pathStart) : url.substring(pathStart, queryStart);
        Vector parts = new Vector();
        // Starts at 1 to skip the leading '/'; empty parts are kept, so "//" stays. "/a/./b/../c"
        // gives "/a/c".
        int from = 1;
        while (from <= path.length()) {
            int to = path.indexOf('/', from);
            if (to == -1) {
                to = path.length();
            }
            String part = path.substring(from, to);
            // A ".." past the root is dropped; one at the end leaves a trailing '/': "/a/b/.."
            // gives "/a/".
            if (part.equals("..")) {
                if (parts.size() > 0) {
                    parts.removeElementAt(parts.size() - 1);
                }
                if (to == path.length()) {
                    parts.addElement("");
                }
            } else if (part.equals(".")) {
                if (to == path.length()) {
                    parts.addElement("");
                }
            } else {
                parts.addElement(part);
            }
            from = to + 1;
        }
        StringBuffer out = new StringBuffer(url.substring(0, pathStart));
        for (int i = 0; i < parts.size(); i++) {
            out.append('/').append((String) parts.elementAt(i));
        }
        if (parts.size() == 0) {
            out.append('/');
        }
        out.append(query);
        String result = out.toString();
        int space;
        // Spaces are escaped everywhere, host and query included.
        while ((space = result.indexOf(' ')) != -1) {
            result = result.substring(0, space) + "%20" + result.substring(space + 1);
        }
        return result;
    }

    /**
     * The longest start of text that fits px pixels in the browser font, with ".." appended when
     * it is cut.
     */
    public static String truncate(String text, int px) {
        int end = text.length();
        // The ".." is part of every measured width and every result; when nothing fits, ".." alone
        // is returned.
        while (end > 0 && BrowserView.stringWidth(text.substring(0, end) + "..") > px) {
            end--;
        }
        return text.substring(0, end) + "..";
    }
}
