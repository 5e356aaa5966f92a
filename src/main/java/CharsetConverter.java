import java.io.UnsupportedEncodingException;

/**
 * Turns GB2312 text (ASCII included) into a String, for lyric files and server lists that are not
 * UTF-8.
 */
public final class CharsetConverter {

    public final String decode(byte[] data) throws UnsupportedEncodingException {
        // This throws UnsupportedEncodingException when the platform has no GB2312 decoder.
        return new String(data, "GB2312");
    }
}
