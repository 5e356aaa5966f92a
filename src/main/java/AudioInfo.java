import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * What a reader finds in an audio file: the tag texts and the stream details. The readers
 * (Mp3InfoReader, Id3v1Reader, AsfInfoReader, WavFileReader) fill it from a file path.
 */
public class AudioInfo {

    String title;
    String artist;
    String album;
    String year;
    String comment;
    String trackNumber;
    String genre;
    /** Format version shown with the details (e.g. "MPEG-1 Layer 3", "WMA 2"). */
    String formatVersion;
    /** Channel mode: "Stereo", "Mono"... */
    String channel;
    long fileSize;
    /** Length in microseconds, 0 when not known. */
    long duration;
    int sampleRate;
    /** kbit/s */
    int bitRate;
    /** copyright bit */
    boolean isCopyright;
    /** original bit */
    boolean isOriginal;
    /** variable bit rate */
    boolean isVbr;
    /** the file ends with an ID3v1 tag */
    boolean hasId3v1;

    /**
     * Unknown sample and bit rates become -1, not 0, and fileSize keeps its value.
     */
    public final void reset() {
        title = null;
        artist = null;
        album = null;
        year = null;
        comment = null;
        trackNumber = null;
        genre = null;
        formatVersion = null;
        channel = null;
        duration = 0L;
        sampleRate = -1;
        bitRate = -1;
        isCopyright = false;
        isOriginal = false;
        isVbr = false;
        hasId3v1 = false;
    }

    /**
     * Reads the last 128 bytes of the file and, when they are an ID3v1 tag, takes its texts
     * (ID3v1.1 track number included) and sets hasId3v1. Sets fileSize. False when the file
     * can't be read.
     */
    final boolean readId3v1(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(TextUtil.toFileUrl(path), Connector.READ);
            if (!fc.exists()) {
                return false;
            }
            fileSize = fc.fileSize();
            // A file shorter than a tag counts as read, with no tag.
            if (fileSize < 128L) {
                return true;
            }
            InputStream in = fc.openInputStream();
            byte[] tag = new byte[128];
            try {
                // The stream starts at the beginning of the file, so all but the last 128 bytes
                // are skipped.
                skipFully(in, fileSize - 128L);
                readFully(in, tag, 128);
            } finally {
                in.close();
            }
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return true;
            }
            hasId3v1 = true;
            title = text(tag, 3, 30);
            artist = text(tag, 33, 30);
            album = text(tag, 63, 30);
            year = text(tag, 93, 4);
            // ID3v1.1: a 0 at byte 125 and a non-zero byte 126 mean a 28-byte comment, with the
            // track number in byte 126.
            if (tag[125] == 0 && tag[126] != 0) {
                comment = text(tag, 97, 28);
                // & 0xFF keeps track numbers 128-255 from turning negative.
                trackNumber = String.valueOf(tag[126] & 0xFF);
            } else {
                comment = text(tag, 97, 30);
            }
            genre = GenreList.nameOf(tag[127] & 0xFF);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(fc);
        }
    }

    /**
     * A tag text of single-byte text: cut at the first 0, trimmed, null when empty. UTF-8 is
     * taken as such; other bytes are GB2312 (the encoding the tag editor writes) when the
     * platform has it.
     */
    static String text(byte[] data, int offset, int length) {
        int end = offset;
        // The text stops at the first 0 or after length bytes, whichever comes first.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        byte[] bytes = new byte[end - offset];
        System.arraycopy(data, offset, bytes, 0, bytes.length);
        String value;
        try {
            if (TextUtil.isUtf8(bytes)) {
                value = new String(bytes, "UTF-8");
            } else if (Config.gb2312Supported) {
                value = new String(bytes, "GB2312");
            } else {
                value = new String(bytes, "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            // When the chosen encoding is not supported, the platform default decodes the bytes.
            value = new String(bytes);
        }
        value = value.trim();
        return value.length() == 0 ? null : value;
    }

    static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int done = 0;
        while (done < length) {
            // read may return fewer bytes than asked, so this loops until length bytes arrive or
            // the file ends.
            int n = in.read(buffer, done, length - done);
            if (n < 0) {
                throw new IOException("end of file");
            }
            done += n;
        }
    }

    static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0L) {
            long n = in.skip(count);
            // skip may return 0 before the end, so one byte is read to tell end of file from a
            // stalled skip.
            if (n <= 0L) {
                if (in.read() < 0) {
                    throw new IOException("end of file");
                }
                n = 1L;
            }
            count -= n;
        }
    }

    static void close(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
            }
        }
    }
}
