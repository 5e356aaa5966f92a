/*
 * Reads an audio file's tag texts and, optionally, its stream details into the fields inherited
 * from AudioInfo, after reset() clears them. parse reads the first 10 bytes and, on an ID3v2
 * header, either decodes the tag's text frames or skips it, to find where the audio starts. With
 * fullScan it buffers up to SCAN_BYTES of audio before closing the stream. The ID3v1 read via
 * readId3v1 comes next, then mergeTags restores the ID3v2 texts it left null. Last, readFrames
 * looks for a run of valid MPEG frame headers and readHeader derives rate, mode, version and
 * duration from the first one.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads an MP3 file: the ID3v2 tag at its start, the ID3v1 tag at its end (which the tag editor
 * writes, so its texts win over ID3v2), and with a full scan the first MPEG frame (bit rate,
 * sample rate, channel mode, copyright and original bits, Xing/Info/VBRI header for VBR and
 * length).
 */
public final class Mp3InfoReader extends AudioInfo {

    private static final int[][] BIT_RATES = new int[][] {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
    };

    private static final int[][] SAMPLE_RATES = new int[][] {
            {11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}
    };

    private static final String[] CHANNEL_MODES = new String[] {"Stereo", "Joint Stereo", "Dual Channel", "Mono"};

    /** Bytes searched for the first frame after the ID3v2 tag. */
    private static final int SCAN_BYTES = 8192;

    public Mp3InfoReader() {
        reset();
    }

    /**
     * Reads the tags and, with fullScan, the stream details. syncFrames is how many frame
     * headers in a row must follow each other for the first one to count; with v1Only the ID3v2
     * texts are not read. False when the file can't be read.
     */
    public final boolean parse(String path, boolean fullScan, int syncFrames, boolean v1Only) {
        reset();
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(TextUtil.toFileUrl(path), Connector.READ);
            if (!fc.exists()) {
                return false;
            }
            long size = fc.fileSize();
            in = fc.openInputStream();
            byte[] head = new byte[10];
            // A file shorter than 10 bytes gives a short head, so the ID3 check below is skipped.
            int headLength = (int) Math.min(10L, size);
            readFully(in, head, headLength);
            long audioStart = 0L;
            if (headLength == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                int tagSize = syncSafe(head, 6);
                // The audio starts after the 10-byte header and the tag body, plus a 10-byte
                // footer when the version is 4 or more and flag 0x10 is set. For example, size
                // bytes 00 00 02 01 give 257, so audio starts at 267, or at 277 with a footer.
                audioStart = 10L + tagSize + ((head[3] >= 4 && (head[5] & 0x10) != 0) ? 10 : 0);
                if (v1Only) {
                    skipFully(in, tagSize);
                } else {
                    readId3v2(in, head[3], head[5], tagSize);
                }
                // The head bytes belonged to the tag, so none of them are copied into the audio
                // buffer.
                headLength = 0;
                // readId3v2 and the skip both consume exactly tagSize bytes, so this skips only
                // the footer, if there is one.
                skipFully(in, audioStart - 10L - tagSize);
            }
            if (fullScan) {
                byte[] buffer = new byte[(int) Math.min(SCAN_BYTES, size - audioStart)];
                // With no ID3v2 tag, the 10 bytes already read are the start of the audio and go
                // first in the buffer.
                System.arraycopy(head, 0, buffer, 0, Math.min(headLength, buffer.length));
                int length = headLength;
                // in.read may return fewer bytes than asked, so reads repeat until the buffer is
                // full or the stream ends. length counts the bytes actually held.
                while (length < buffer.length) {
                    int n = in.read(buffer, length, buffer.length - length);
                    if (n < 0) {
                        break;
                    }
                    length += n;
                }
                in.close();
                in = null;
                // The ID3v2 texts are set aside because readId3v1 fills the same fields, and
                // mergeTags puts back only those it leaves null.
                String v2Title = title, v2Artist = artist, v2Album = album, v2Year = year, v2Comment = comment,
                        v2Track = trackNumber, v2Genre = genre;
                readId3v1(path);
                mergeTags(v2Title, v2Artist, v2Album, v2Year, v2Comment, v2Track, v2Genre);
                // syncFrames is raised to at least 1, so a lone valid header is enough.
                readFrames(buffer, length, audioStart, Math.max(1, syncFrames));
            } else {
                in.close();
                in = null;
                String v2Title = title, v2Artist = artist, v2Album = album, v2Year = year, v2Comment = comment,
                        v2Track = trackNumber, v2Genre = genre;
                readId3v1(path);
                mergeTags(v2Title, v2Artist, v2Album, v2Year, v2Comment, v2Track, v2Genre);
            }
            fileSize = size;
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

    /** Keeps the ID3v2 texts where the ID3v1 tag has none. */
    private void mergeTags(String v2Title, String v2Artist, String v2Album, String v2Year, String v2Comment,
            String v2Track, String v2Genre) {
        if (title == null) title = v2Title;
        if (artist == null) artist = v2Artist;
        if (album == null) album = v2Album;
        if (year == null) year = v2Year;
        if (comment == null) comment = v2Comment;
        if (trackNumber == null) trackNumber = v2Track;
        if (genre == null) genre = v2Genre;
    }

    private static int syncSafe(byte[] b, int at) {
        // Each byte gives its low 7 bits, for a 28-bit value; for example 00 00 02 01 is 2·128+1 =
        // 257.
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
    }

    private static int bigEndian(byte[] b, int at, int count) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            // Unsigned bytes are shifted in most significant first; for example 00 00 01 00 with
            // count 4 gives 256.
            n = n << 8 | (b[at + i] & 0xFF);
        }
        return n;
    }

    /**
     * Reads the frames of an ID3v2 tag of tagSize bytes (after its 10-byte header), taking the
     * text frames and skipping the rest.
     */
    private void readId3v2(InputStream in, int version, int flags, int tagSize) throws java.io.IOException {
        int left = tagSize;
        // Flag 0x40 marks an extended header, which is only handled for version 3 and later.
        if ((flags & 0x40) != 0 && version >= 3) {
            byte[] ext = new byte[4];
            readFully(in, ext, 4);
            // A version 3 size excludes its own 4 bytes. A version 4 syncsafe size includes them,
            // hence the minus 4, so that extSize is always the bytes left after the size field.
            int extSize = version == 3 ? bigEndian(ext, 0, 4) : syncSafe(ext, 0) - 4;
            skipFully(in, extSize);
            left -= 4 + extSize;
        }
        // Version 2.2 frame headers are a 3-byte id and a 3-byte size. Later versions use a 4-byte
        // id, a 4-byte size and 2 flag bytes.
        int headerSize = version == 2 ? 6 : 10;
        byte[] header = new byte[headerSize];
        while (left >= headerSize) {
            readFully(in, header, headerSize);
            left -= headerSize;
            // A zero byte where an id should start means padding. The remaining bytes are skipped
            // by the skipFully after the loop.
            if (header[0] == 0) {
                break; // padding
            }
            String id;
            int frameSize;
            if (version == 2) {
                id = new String(header, 0, 3);
                frameSize = bigEndian(header, 3, 3);
            } else {
                id = new String(header, 0, 4);
                frameSize = version >= 4 ? syncSafe(header, 4) : bigEndian(header, 4, 4);
            }
            // A frame larger than what is left of the tag ends the frame walk, and the rest of the
            // tag is skipped.
            if (frameSize < 0 || frameSize > left) {
                break;
            }
            left -= frameSize;
            int field = fieldOf(id);
            // Frames with no mapped field, over 4096 bytes, or under 2 bytes (no room for an
            // encoding byte plus text) are skipped unread.
            if (field < 0 || frameSize > 4096 || frameSize < 2) {
                skipFully(in, frameSize);
                continue;
            }
            byte[] data = new byte[frameSize];
            readFully(in, data, frameSize);
            String value;
            if (field == 5) {
                // COMM: encoding, language, description, text
                int encoding = data[0];
                // In COMM, byte 0 is the encoding, bytes 1 to 3 the language, then a terminated
                // description. For example, with encoding 0 and an empty description (data[4] =
                // 0), the text starts at index 5.
                int start = endOfString(data, 4, encoding);
                value = decode(data, start, frameSize - start, encoding);
            } else {
                // Other text frames are an encoding byte followed by the text.
                value = decode(data, 1, frameSize - 1, data[0]);
            }
            if (value != null) {
                setField(field, value);
            }
        }
        // Skipping what is left leaves the stream at the tag's end, whichever way the loop
        // stopped.
        skipFully(in, left);
    }

    private static final String[][] FRAME_IDS = new String[][] {
            {"TIT2", "TT2"}, {"TPE1", "TP1"}, {"TALB", "TAL"}, {"TYER", "TYE"}, {"TDRC", "TDA"},
            {"COMM", "COM"}, {"TRCK", "TRK"}, {"TCON", "TCO"}
    };

    /**
     * The row index is the field number setField switches on. The first column holds version 3/4
     * ids and the second version 2.2 ids, so TYER and TDRC both map to the year (3 and 4).
     */
    private static int fieldOf(String id) {
        for (int i = 0; i < FRAME_IDS.length; i++) {
            if (FRAME_IDS[i][0].equals(id) || FRAME_IDS[i][1].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void setField(int field, String value) {
        switch (field) {
            case 0: title = value; break;
            case 1: artist = value; break;
            case 2: album = value; break;
            case 3:
            case 4:
                // Whichever year frame comes first wins. Values longer than four characters keep
                // only their first four.
                if (year == null) {
                    year = value.length() > 4 ? value.substring(0, 4) : value;
                }
                break;
            case 5: comment = value; break;
            case 6:
                // "3/12" is track 3 of 12
                int slash = value.indexOf('/');
                trackNumber = slash == -1 ? value : value.substring(0, slash);
                break;
            default:
                genre = genreName(value);
                break;
        }
    }

    /** "(13)", "(13)Pop" or "13" name genre 13 of GenreList; other text is the name itself. */
    private static String genreName(String value) {
        String number = value;
        // "(13)Pop" returns "Pop". "(13)" and "13" look up 13. A number with no name, or text that
        // isn't a number, is returned unchanged.
        if (value.startsWith("(") && value.indexOf(')') > 0) {
            String rest = value.substring(value.indexOf(')') + 1).trim();
            if (rest.length() > 0) {
                return rest;
            }
            number = value.substring(1, value.indexOf(')'));
        }
        try {
            String name = GenreList.nameOf(Integer.parseInt(number));
            return name != null ? name : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** Index after the string that starts at from, ended by 0 (or 0 0 for UTF-16). */
    private static int endOfString(byte[] data, int from, int encoding) {
        int i = from;
        if (encoding == 1 || encoding == 2) {
            // UTF-16 strings are stepped two bytes at a time from from, ending at a 00 00 pair.
            // The index after the terminator is returned, capped at the array length.
            while (i + 1 < data.length && (data[i] != 0 || data[i + 1] != 0)) {
                i += 2;
            }
            return Math.min(data.length, i + 2);
        }
        while (i < data.length && data[i] != 0) {
            i++;
        }
        return Math.min(data.length, i + 1);
    }

    /**
     * A text field of the given ID3v2 encoding: 0 single-byte, 1 UTF-16 with byte order mark, 2
     * UTF-16BE, 3 UTF-8. Cut at the first terminator, trimmed; null when empty.
     */
    private static String decode(byte[] data, int from, int length, int encoding) {
        // A frame whose text part is empty, such as a COMM ending right after its description,
        // gives null.
        if (length <= 0) {
            return null;
        }
        if (encoding == 1 || encoding == 2) {
            boolean little = false;
            int i = from;
            // For encoding 1, a leading FF FE means little-endian and FE FF means big-endian;
            // either mark is skipped. Without a mark, and always for encoding 2, the text is read
            // big-endian.
            if (encoding == 1 && length >= 2) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xFE) {
                    little = true;
                    i += 2;
                } else if ((data[i] & 0xFF) == 0xFE && (data[i + 1] & 0xFF) == 0xFF) {
                    i += 2;
                }
            }
            StringBuffer s = new StringBuffer();
            // An odd trailing byte is ignored, and the first zero character ends the text.
            for (; i + 1 < from + length; i += 2) {
                char c = little ? (char) ((data[i + 1] & 0xFF) << 8 | (data[i] & 0xFF))
                        : (char) ((data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF));
                if (c == 0) {
                    break;
                }
                s.append(c);
            }
            String text = s.toString().trim();
            return text.length() == 0 ? null : text;
        }
        if (encoding == 3) {
            int end = from;
            // UTF-8 text is cut at the first zero byte inside the frame.
            while (end < from + length && data[end] != 0) {
                end++;
            }
            try {
                String text = new String(data, from, end - from, "UTF-8").trim();
                return text.length() == 0 ? null : text;
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
        }
        // Encoding 0 and any other value go to AudioInfo.text.
        return text(data, from, length);
    }

    /**
     * Finds the first frame header in the bytes after the ID3v2 tag and reads the stream details
     * from it and from a Xing/Info or VBRI header in that frame.
     */
    private void readFrames(byte[] buffer, int length, long audioStart, int syncFrames) {
        // Every offset is tried in turn until a header passes the chain check. If none does, the
        // stream fields stay as reset left them.
        for (int i = 0; i + 4 <= length; i++) {
            int frameLength = frameLength(buffer, i);
            if (frameLength <= 0) {
                continue;
            }
            // the following headers that fit in the buffer must be frames too
            int at = i + frameLength;
            boolean chained = true;
            // Up to syncFrames − 1 following headers are checked, each found by adding the
            // previous frame's length. A header that would run past the buffered bytes is not
            // checked, so the chain still counts.
            for (int k = 1; k < syncFrames && at + 4 <= length; k++) {
                int next = frameLength(buffer, at);
                if (next <= 0) {
                    chained = false;
                    break;
                }
                at += next;
            }
            if (!chained) {
                continue;
            }
            readHeader(buffer, i, length, audioStart + i);
            return;
        }
    }

    /** Length of the frame whose header starts at i, 0 when there is no valid header. */
    private static int frameLength(byte[] b, int i) {
        // The frame sync is eleven set bits: all of byte 0 and the top three bits of byte 1.
        if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
            return 0;
        }
        // Version bits: 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5 and 1 is reserved. Layer 0, bit
        // rate index 0 (free format) or 15, and sample rate index 3 are rejected too.
        int version = (b[i + 1] >> 3) & 3;
        int layer = (b[i + 1] >> 1) & 3;
        int rateIndex = (b[i + 2] >> 4) & 15;
        int srIndex = (b[i + 2] >> 2) & 3;
        if (version == 1 || layer == 0 || rateIndex == 0 || rateIndex == 15 || srIndex == 3) {
            return 0;
        }
        int bitRate = bitRate(version, layer, rateIndex);
        int rate = SAMPLE_RATES[version][srIndex];
        int padding = (b[i + 2] >> 1) & 1;
        if (layer == 3) {
            return (12 * bitRate * 1000 / rate + padding) * 4;
        }
        // Layer III in MPEG-2 and 2.5 has half as many samples per frame, hence 72 instead of 144.
        if (layer == 1 && version != 3) {
            return 72 * bitRate * 1000 / rate + padding;
        }
        return 144 * bitRate * 1000 / rate + padding;
    }

    /** kbit/s of a header's bit rate index; layer bits: 3 = Layer I, 2 = II, 1 = III. */
    private static int bitRate(int version, int layer, int rateIndex) {
        int table;
        if (version == 3) {
            table = 3 - layer;
        } else {
            table = layer == 3 ? 3 : 4;
        }
        return BIT_RATES[table][rateIndex - 1];
    }

    private void readHeader(byte[] b, int i, int length, long frameStart) {
        int version = (b[i + 1] >> 3) & 3;
        int layer = (b[i + 1] >> 1) & 3;
        int mode = (b[i + 3] >> 6) & 3;
        // SAMPLE_RATES rows follow the version bits: 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1.
        sampleRate = SAMPLE_RATES[version][(b[i + 2] >> 2) & 3];
        bitRate = bitRate(version, layer, (b[i + 2] >> 4) & 15);
        channel = CHANNEL_MODES[mode];
        isCopyright = ((b[i + 3] >> 3) & 1) != 0;
        isOriginal = ((b[i + 3] >> 2) & 1) != 0;
        formatVersion = (version == 3 ? "MPEG-1" : version == 2 ? "MPEG-2" : "MPEG-2.5") + " Layer " + (4 - layer);
        // Samples per frame: 384 for Layer I, 576 for Layer III in MPEG-2/2.5, and 1152 otherwise.
        int samplesPerFrame = layer == 3 ? 384 : (layer == 1 && version != 3) ? 576 : 1152;
        long audioBytes = fileSize - frameStart - (hasId3v1 ? 128L : 0L);

        int frames = 0;
        // The Xing/Info header sits after the 4-byte frame header and the side info. The side info
        // is 32 bytes for MPEG-1 stereo, 17 for MPEG-1 mono or MPEG-2/2.5 stereo, and 9 for
        // MPEG-2/2.5 mono.
        int xing = i + 4 + (version == 3 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17));
        // Both tags have the same layout. Only "Xing" sets isVbr.
        if (xing + 12 <= length && isTag(b, xing, "Xing") || xing + 12 <= length && isTag(b, xing, "Info")) {
            isVbr = isTag(b, xing, "Xing");
            // Flag bit 1 means a frame count follows, and bit 2 a byte count after it (or in its
            // place).
            int flags = bigEndian(b, xing + 4, 4);
            if ((flags & 1) != 0) {
                frames = bigEndian(b, xing + 8, 4);
            }
            if ((flags & 2) != 0 && xing + 16 <= length) {
                // The mask reads the 32-bit count as unsigned.
                audioBytes = bigEndian(b, xing + 8 + ((flags & 1) != 0 ? 4 : 0), 4) & 0xFFFFFFFFL;
            }
        } else if (i + 36 + 18 <= length && isTag(b, i + 36, "VBRI")) {
            isVbr = true;
            audioBytes = bigEndian(b, i + 36 + 10, 4) & 0xFFFFFFFFL;
            frames = bigEndian(b, i + 36 + 14, 4);
        }
        if (frames > 0) {
            // Duration is in microseconds; for example, 1000 frames of 1152 samples at 44100 Hz
            // give 26122448. The bit rate is then the average in kbit/s over that time.
            duration = (long) frames * samplesPerFrame * 1000000L / sampleRate;
            if (duration > 0L) {
                bitRate = (int) (audioBytes * 8000L / duration);
            }
        } else if (bitRate > 0) {
            // Without a frame count, a constant bit rate is assumed: 1000000 bytes at 128 kbit/s
            // give 8000000000/128 = 62500000 microseconds.
            duration = audioBytes * 8000L / bitRate;
        }
    }

    /**
     * Compares four buffer bytes with the tag's characters; the caller ensures the bytes lie
     * inside the buffer.
     */
    private static boolean isTag(byte[] b, int at, String tag) {
        for (int k = 0; k < 4; k++) {
            if (b[at + k] != tag.charAt(k)) {
                return false;
            }
        }
        return true;
    }
}
