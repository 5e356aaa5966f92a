/*
 * Draws text with a bitmap font and fills Id3Tag records from audio files. An instance holds a
 * font strip image and a table from character code to glyph position, and drawString blits one
 * glyph cell per character. The static methods pick a reader by file extension (Mp3InfoReader;
 * Id3v1Reader with AsfInfoReader or WavFileReader; or Id3v1Reader alone) and copy its fields into
 * the tag. ensureInfoLoaded and splitArtistAndTitle build on loadTrackInfo, reading into a
 * temporary Id3Tag and keeping only title and artist.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackInfoLoader {

    /**
     * Glyph position in the font strip for each character code 0 to 127, or -1 when the font has
     * no glyph for it.
     */
    private int[] charIndex;
    private int charWidth;
    private int charHeight;
    private Image fontImage;

    /**
     * Every character in chars must have a code below 128, because the code itself is the array
     * index. The glyph for chars[i] is the i-th cell, width pixels wide, of the image, and a
     * repeated character keeps its last position.
     */
    public TrackInfoLoader(Image image, int width, int height, char[] chars) {

        this.charIndex = new int[128];
        this.fontImage = image;
        this.charWidth = width;
        this.charHeight = height;

        for (int i = 0; i < this.charIndex.length; i++) {
            this.charIndex[i] = -1;
        }

        for (int i = 0; i < chars.length; i++) {
            Character character = new Character(chars[i]);
            this.charIndex[character.hashCode()] = i;
        }
    }

    /**
     * Draws one glyph per character, skips spaces, advances x by spacing, and pulls the cells
     * around a colon one pixel closer: for "1:2" with spacing 6 from x 0 the glyphs land at 0, 5
     * and 10.
     */
    public final void drawString(String text, int x, int y, int spacing, Graphics g) {

        char prevChar = '\0';
        for (int i = 0; i < text.length(); i++) {
            if (prevChar == ':')
                x--;
            prevChar = text.charAt(i);

            // The clip is saved for each character and restored after drawing, so the caller's
            // clip is left as it was.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            if (prevChar != ' ') {
                Character ch = new Character(prevChar);
                int idx = ch.hashCode();
                if (idx >= 0) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    // Clipping to one cell and shifting the strip left by index times charWidth
                    // shows only that glyph. With index 3, charWidth 8 and x 20, the strip starts
                    // at -4 and the clip from 20 to 28 shows its pixels 24 to 32.
                    g.clipRect(x, y, this.charWidth, this.charHeight);
                    g.drawImage(this.fontImage, x
                            - this.charIndex[idx] * this.charWidth, y, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }

            x += spacing;
            if (i + 1 < text.length() && text.charAt(i + 1) == ':')
                x--;
        }
    }

    public TrackInfoLoader() {
    }

    /**
     * Fills the tag from the file based on track.extension. Only
     * fullScan is used; the other flags are ignored.
     */
    public static boolean loadTrackInfo(Id3Tag track, boolean fullScan, boolean flag2, boolean skipCheck, boolean flag4) {

        if (!isValidTrack(track)) {
            return false;
        }

        boolean result = false;
        // isValidTrack checks only the track and its path, so extension must not be null here.
        String ext = track.extension.toLowerCase();

        // For MP3 the return value is the reader's parse result. Tag fields, size and duration are
        // copied even when parsing fails, while stream details such as bit rate, sample rate and
        // VBR are copied only on a full scan.
        if (ext.equals("mp3")) {
            Mp3InfoReader reader = new Mp3InfoReader();
            result = reader.parse(track.filePath, fullScan, 1, false);
            track.title = reader.title;
            track.artist = reader.artist;
            track.album = reader.album;
            track.year = reader.year;
            track.comment = reader.comment;
            track.trackNumber = reader.trackNumber;
            track.genre = reader.genre;
            track.fileSize = reader.fileSize;
            track.duration = reader.duration;

            if (fullScan) {
                track.isCopyright = reader.isCopyright;
                track.isOriginal = reader.isOriginal;
                track.formatVersion = reader.formatVersion;
                track.sampleRate = reader.sampleRate;
                track.channel = reader.channel;
                track.bitRate = reader.bitRate;
                track.isVbr = reader.isVbr;
            }
            track.hasId3v1 = reader.hasId3v1;
        } else if (ext.equals("wma")) {
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            boolean id3v1Read = id3v1Reader.parse(track.filePath);

            // WMA: tag values are copied only if this reader succeeds. AsfInfoReader then
            // overwrites them unless hasId3v1 was set, and it always supplies the stream details.
            if (id3v1Read) {
                track.title = id3v1Reader.title;
                track.artist = id3v1Reader.artist;
                track.album = id3v1Reader.album;
                track.year = id3v1Reader.year;
                track.comment = id3v1Reader.comment;
                track.trackNumber = id3v1Reader.trackNumber;
                track.genre = id3v1Reader.genre;
                track.hasId3v1 = id3v1Reader.hasId3v1;
            }

            AsfInfoReader asfReader = new AsfInfoReader();
            result = asfReader.parse(track.filePath);
            if (!track.hasId3v1) {
                track.title = asfReader.title;
                track.artist = asfReader.artist;
                track.album = asfReader.album;
                track.year = asfReader.year;
                track.comment = asfReader.comment;
                track.trackNumber = asfReader.trackNumber;
                track.genre = asfReader.genre;
            }

            track.fileSize = asfReader.fileSize;
            track.formatVersion = asfReader.formatVersion;
            track.sampleRate = asfReader.sampleRate;
            track.channel = asfReader.channel;
            track.bitRate = asfReader.bitRate;
        } else if (ext.equals("wav")) {
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            boolean id3v1Read = id3v1Reader.parse(track.filePath);

            if (id3v1Read) {
                track.title = id3v1Reader.title;
                track.artist = id3v1Reader.artist;
                track.album = id3v1Reader.album;
                track.year = id3v1Reader.year;
                track.comment = id3v1Reader.comment;
                track.trackNumber = id3v1Reader.trackNumber;
                track.genre = id3v1Reader.genre;
                track.hasId3v1 = id3v1Reader.hasId3v1;
            }

            // For WAV the return value comes from WavFileReader alone, whatever the ID3v1 read
            // gave, and no formatVersion is set.
            WavFileReader wavFileReader = new WavFileReader();
            result = wavFileReader.loadWavInfo(track.filePath);
            track.fileSize = wavFileReader.fileSize;
            track.sampleRate = wavFileReader.sampleRate;
            track.channel = wavFileReader.channel;
            track.bitRate = wavFileReader.bitRate;
        } else {
            // Any other extension uses Id3v1Reader alone, with no sample rate or bit rate.
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            result = id3v1Reader.parse(track.filePath);
            track.title = id3v1Reader.title;
            track.artist = id3v1Reader.artist;
            track.album = id3v1Reader.album;
            track.year = id3v1Reader.year;
            track.comment = id3v1Reader.comment;
            track.trackNumber = id3v1Reader.trackNumber;
            track.genre = id3v1Reader.genre;
            track.fileSize = id3v1Reader.fileSize;
            track.hasId3v1 = id3v1Reader.hasId3v1;
        }

        return result;
    }

    /**
     * Reads the tags into a temporary record once and caches title and artist in cachedTitle and
     * cachedArtist; infoCached marks that cache as filled.
     */
    public static boolean ensureInfoLoaded(Id3Tag track) {

        if (track.infoCached) {
            return true;
        }

        // A separate Id3Tag is filled, so the track's own title, artist and stream fields are left
        // untouched.
        Id3Tag tmpTrack = new Id3Tag(track.filePath);
        boolean loaded = loadTrackInfo(tmpTrack, false, false, true, false);

        if (loaded) {
            track.cachedTitle = tmpTrack.title;
            // A tag singer name takes precedence over the artist read from the file.
            track.cachedArtist = track.singerName != null ? track.singerName : tmpTrack.artist;
            track.infoCached = true;
            return true;
        }
        // On failure infoCached stays false, so the next call reads the file again.
        return false;
    }

    /**
     * True when the track's file exists and may be written, so its tag can be saved.
     */
    public static boolean isWritable(Id3Tag track) {
        if (!isValidTrack(track)) {
            return false;
        }
        try {
            // The file is opened in READ mode; canWrite only checks its write permission. Any
            // exception, including a bad path, gives false.
            javax.microedition.io.file.FileConnection fc = (javax.microedition.io.file.FileConnection)
                    javax.microedition.io.Connector.open(TextUtil.toFileUrl(track.filePath), javax.microedition.io.Connector.READ);
            boolean writable = fc.exists() && !fc.isDirectory() && fc.canWrite();
            fc.close();
            return writable;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks only that the track and its path are non-null; the file itself may still be missing.
     */
    static boolean isValidTrack(Id3Tag track) {

        if (track == null) {
            return false;
        }

        if (track.filePath == null) {
            return false;
        }
        return true;
    }

    public static String[] splitArtistAndTitle(Id3Tag track, boolean useExtension) {
        /*
         * Returns a (title, artist) pair from a song record. Falls back to
         * splitting the file name if metadata is missing.
         */
        String title = track.songName;
        String artist = track.singerName;

        // An untagged track is read from disk on each call until infoCached is set; after that the
        // cached fields are used.
        if (title == null || artist == null) {
            if (!track.infoCached) {
                Id3Tag tmpTrack = new Id3Tag(track.filePath);
                loadTrackInfo(tmpTrack, false, false, true, false);
                title = tmpTrack.title;
                artist = tmpTrack.artist;
            } else {
                title = track.cachedTitle;
                artist = track.cachedArtist;
            }
        }

        // The file-title split is used only when both title and artist are null or empty; if just
        // one is present it is kept and the other becomes "". For example, "Abc - Def" gives
        // artist "Abc" and title "Def", and a title with no hyphen or space becomes the whole
        // title with an empty artist.
        if ((title == null || title.length() == 0) && (artist == null || artist.length() == 0)) {
            String songName = TextUtil.getFileTitle(track.filePath);

            int separatorIdx = songName.indexOf('-');
            if (separatorIdx == -1) {
                separatorIdx = songName.indexOf('－');
            }

            if (separatorIdx == -1) {
                separatorIdx = songName.indexOf(' ');
            }

            if (separatorIdx != -1) {
                title = songName.substring(separatorIdx + 1).trim();
                artist = songName.substring(0, separatorIdx).trim();
            } else {
                artist = "";
                title = songName;
            }
        }

        if (title == null) {
            title = "";
        }

        if (artist == null) {
            artist = "";
        }

        // The title comes first, then the artist, and neither element is ever null.
        return new String[]{title, artist};
    }
}
