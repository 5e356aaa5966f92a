/*
 * Pulls tag texts and stream details out of an ASF header into the AudioInfo fields. parse checks
 * the leading header GUID, reads up to MAX_HEADER bytes of child objects and walks them in turn.
 * It decodes file, stream and content description objects inline and hands extended content to
 * readExtended. littleEndian, utf16 and same read the buffer's little-endian numbers, UTF-16 texts
 * and 16-byte GUIDs. Any exception while reading makes parse return false.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the header of a WMA (ASF) file: the content description (title, author, description),
 * the extended content description (WM/AlbumTitle, WM/Year, WM/Genre, WM/TrackNumber), the file
 * properties (length) and the audio stream properties (channels, sample rate, bit rate, WMA
 * version).
 */
public final class AsfInfoReader extends AudioInfo {

    private static final byte[] HEADER = guid("3026B2758E66CF11A6D900AA0062CE6C");
    private static final byte[] FILE_PROPERTIES = guid("A1DCAB8C47A9CF118EE400C00C205365");
    private static final byte[] STREAM_PROPERTIES = guid("9107DCB7B7A9CF118EE600C00C205365");
    private static final byte[] CONTENT_DESCRIPTION = guid("3326B2758E66CF11A6D900AA0062CE6C");
    private static final byte[] EXTENDED_CONTENT = guid("40A4D0D207E3D21197F000A0C95EA850");
    private static final byte[] AUDIO_MEDIA = guid("409E69F84D5BCF11A8FD00805F5C442B");

    /** Largest header read; the header objects come first and are small. */
    private static final int MAX_HEADER = 262144;

    public AsfInfoReader() {
        reset();
    }

    /**
     * False when the file can't be read or is not an ASF file.
     */
    public final boolean parse(String path) {
        // Cleared first, so a failed or partial parse leaves no tag or stream values from an
        // earlier file.
        reset();
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(TextUtil.toFileUrl(path), Connector.READ);
            if (!fc.exists()) {
                return false;
            }
            fileSize = fc.fileSize();
            in = fc.openInputStream();
            // The header object's own 30 bytes: the GUID, an 8-byte total size, a 4-byte object
            // count and two reserved bytes.
            byte[] top = new byte[30];
            readFully(in, top, 30);
            if (!same(top, 0, HEADER)) {
                return false;
            }
            long headerSize = littleEndian(top, 16, 8);
            int count = (int) littleEndian(top, 24, 4);
            // The total size includes those 30 bytes, so the child objects take headerSize - 30,
            // capped at MAX_HEADER; a size below 30 gives a negative length, which throws and
            // makes parse return false.
            byte[] header = new byte[(int) Math.min(MAX_HEADER, headerSize - 30L)];
            readFully(in, header, header.length);
            int at = 0;
            // Each child object starts with its GUID and an 8-byte size that includes those 24
            // bytes; the walk stops after count objects or when no full object header fits.
            for (int n = 0; n < count && at + 24 <= header.length; n++) {
                long size = littleEndian(header, at + 16, 8);
                // A bad size, or one running past the buffer as in a header cut at MAX_HEADER,
                // ends the walk; what was decoded so far is kept and parse still returns true.
                if (size < 24L || at + size > header.length) {
                    break;
                }
                int data = at + 24;
                if (same(header, at, FILE_PROPERTIES)) {
                    // play duration in 100 ns units, less the preroll in ms
                    long play = littleEndian(header, data + 40, 8);
                    long preroll = littleEndian(header, data + 56, 8);
                    // For example 2,000,000,000 units (200 s) give 200,000,000 µs; less a 3000 ms
                    // preroll of 3,000,000 µs this leaves 197,000,000. The max keeps the result
                    // from going negative.
                    duration = Math.max(0L, play / 10L - preroll * 1000L);
                } else if (same(header, at, STREAM_PROPERTIES) && same(header, data, AUDIO_MEDIA)) {
                    int format = data + 54;
                    int formatTag = (int) littleEndian(header, format, 2);
                    int channels = (int) littleEndian(header, format + 2, 2);
                    sampleRate = (int) littleEndian(header, format + 4, 4);
                    // Bytes per second to kbit/s: 16,000 B/s × 8 / 1000 = 128.
                    bitRate = (int) (littleEndian(header, format + 8, 4) * 8L / 1000L);
                    channel = channels == 1 ? "Mono" : channels == 2 ? "Stereo" : channels + "ch";
                    // Tags 0x160 to 0x163 become 1, 2, Pro or Lossless; any other tag is shown in
                    // hex, so 0x1ff gives "1ff".
                    formatVersion = formatTag == 0x160 ? "1" : formatTag == 0x161 ? "2"
                            : formatTag == 0x162 ? "Pro" : formatTag == 0x163 ? "Lossless" : Integer.toString(formatTag, 16);
                } else if (same(header, at, CONTENT_DESCRIPTION)) {
                    int titleLength = (int) littleEndian(header, data, 2);
                    int authorLength = (int) littleEndian(header, data + 2, 2);
                    int copyrightLength = (int) littleEndian(header, data + 4, 2);
                    int descriptionLength = (int) littleEndian(header, data + 6, 2);
                    int textAt = data + 10;
                    title = utf16(header, textAt, titleLength);
                    textAt += titleLength;
                    artist = utf16(header, textAt, authorLength);
                    textAt += authorLength + copyrightLength;
                    comment = utf16(header, textAt, descriptionLength);
                } else if (same(header, at, EXTENDED_CONTENT)) {
                    readExtended(header, data);
                }
                at += (int) size;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            close(fc);
        }
    }

    /** Descriptors: name length, name, value type, value length, value. */
    private void readExtended(byte[] b, int at) {
        int count = (int) littleEndian(b, at, 2);
        at += 2;
        for (int n = 0; n < count; n++) {
            int nameLength = (int) littleEndian(b, at, 2);
            String name = utf16(b, at + 2, nameLength);
            at += 2 + nameLength;
            int type = (int) littleEndian(b, at, 2);
            int valueLength = (int) littleEndian(b, at + 2, 2);
            int value = at + 4;
            // The position moves past the value before its type is checked, so the continue
            // statements below skip a descriptor without losing their place.
            at = value + valueLength;
            String text;
            if (type == 0) {
                text = utf16(b, value, valueLength);
            } else if (type == 3 || type == 4 || type == 5) {
                // Numeric types are read as little-endian integers of at most 8 bytes; a value of
                // 05 00 00 00 gives "5".
                text = Long.toString(littleEndian(b, value, Math.min(valueLength, 8)));
            } else {
                continue;
            }
            if (name == null || text == null) {
                continue;
            }
            if (name.equals("WM/AlbumTitle")) {
                album = text;
            } else if (name.equals("WM/Year")) {
                year = text;
            } else if (name.equals("WM/Genre")) {
                genre = text;
            } else if (name.equals("WM/TrackNumber") || name.equals("WM/Track") && trackNumber == null) {
                trackNumber = text;
            } else if (name.equals("WM/AlbumArtist") && artist == null) {
                artist = text;
            }
        }
    }

    private static String utf16(byte[] b, int at, int length) {
        StringBuffer s = new StringBuffer();
        // Takes byte pairs low byte first and stops at a 0 character or at the end of length; the
        // bytes 41 00 42 00 00 00 give "AB".
        for (int i = at; i + 1 < at + length; i += 2) {
            char c = (char) ((b[i + 1] & 0xFF) << 8 | (b[i] & 0xFF));
            if (c == 0) {
                break;
            }
            s.append(c);
        }
        String text = s.toString().trim();
        return text.length() == 0 ? null : text;
    }

    private static long littleEndian(byte[] b, int at, int count) {
        long n = 0L;
        for (int i = count - 1; i >= 0; i--) {
            n = n << 8 | (b[at + i] & 0xFF);
        }
        return n;
    }

    private static boolean same(byte[] b, int at, byte[] guid) {
        for (int i = 0; i < 16; i++) {
            if (b[at + i] != guid[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] guid(String hex) {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
