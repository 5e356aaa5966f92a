import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lyrics controller (Config.lyrics). Loads the lyrics of the playing song (a .krc or .lrc
 * file next to the song or in the lyrics folder, else a download through LyricDownloader), follows
 * the media time line by line and draws the lines with the sung part in a second colour.
 * LrcParser and KrcLyrics hold the parsed file; only one set of lyrics is loaded at a time, and
 * loading, following and drawing take the controller's lock because downloads load on their own
 * thread.
 */
public final class LyricsController {

    /**
     * Font the lyrics are drawn with; set by setStyle.
     */
    static Font font = Font.getDefaultFont();
    /**
     * Lyric font chosen in the settings (size and weight); lines are wrapped with it.
     */
    static Font lyricFont = Font.getDefaultFont();
    /** the time the lines take to scroll up after a line change, in ms */
    private static final int SCROLL_TIME = 300;

    /**
     * Thread of the running download; a LyricDownloader whose thread is no longer this one stops.
     */
    Thread workerThread;
    /**
     * 30 second timeout of a lyric file download (LyricTimeoutTask).
     */
    Timer timeoutTimer;
    /**
     * One connection serves both the lyric-info request and the file downloads. close() and the
     * timeout drop whichever is open.
     */
    private final HttpConnector connector;
    /**
     * Its reader and LyricInfo are reused by every request, so fetchLyricInfo locks on it and
     * returns the same object each time.
     */
    private final XmlLoader xmlLoader;

    /** song whose lyrics are shown (or loaded) */
    private Id3Tag song;
    /** song duration in microseconds */
    private long duration;
    /** 0 no lyrics, 1 LRC (LrcParser), 2 KRC (KrcLyrics) */
    private int kind;
    /** false while the lyrics don't follow the player */
    private boolean active;
    /** lyric offset in ms, added to the media time */
    private long offset;
    /** index of the line being sung */
    private int currentLine;
    /** media time plus offset at the last update, in ms */
    private long lyricTime;
    /** frames counted for the scrolling title */
    private int scrollTick;

    public LyricsController() {
        connector = new HttpConnector();
        xmlLoader = new XmlLoader();
        active = true;
    }

    /**
     * Chooses the font for the next draw: style 3 is the one-line title area of the player page
     * (title font), the other styles are the lyrics page (lyric font).
     */
    static void setStyle(int style) {
        if (style == 3) {
            font = Resources.fonts[Resources.titleBox[0]];
        } else {
            font = lyricFont;
        }
    }

    /**
     * Loads the lyrics of a song. lyricType: 0 KRC, 1 LRC, 2 KRC else LRC. attempt: 0 on a track
     * change (downloads only with the automatic network on), 1 on request, 2 only saves a
     * download without showing it, 3 searches the server with the song's edited names.
     */
    public final synchronized void load(Id3Tag newSong, long songDuration, int lyricType, int attempt) {
        if (newSong == null)
            return;
        // Attempt 2 keeps the current song and lyrics untouched and goes straight to the download.
        if (attempt != 2) {
            song = newSong;
            duration = songDuration;
            Config.lyricNotice = "";
            release();
            active = true;
            if (attempt != 3) {
                String path = findLocal(newSong, lyricType);
                // A local file that fails to parse falls through to the download, just like a
                // missing one.
                if (path != null && loadLyrics(path, Resources.presets[2], 20)) {
                    return;
                }
            }
        }
        // With the automatic network off, a track change stops after the local lookup.
        if (attempt == 0 && !Config.autoNetwork) {
            return;
        }
        // Replacing workerThread is what makes an older LyricDownloader stop.
        workerThread = new Thread(new LyricDownloader(this, newSong, lyricType, attempt, songDuration));
        workerThread.start();
    }

    /**
     * The stored lyric file of the song for the type: next to the song, then in the lyrics folder
     * (the two places LyricDownloader saves to); null when there is none.
     */
    private static String findLocal(Id3Tag song, int lyricType) {
        String[] extensions;
        if (lyricType == 0) {
            extensions = new String[]{"krc"};
        } else if (lyricType == 1) {
            extensions = new String[]{"lrc"};
        } else {
            extensions = new String[]{"krc", "lrc"};
        }
        for (int i = 0; i < extensions.length; i++) {
            String localPath = TextUtil.changeExtension(song.filePath, extensions[i]);
            String fullPath = TextUtil.joinPath(localPath, Config.storeDir + "KuGou/lyrics/");
            if (!Config.isConnected) {
                localPath = TextUtil.convertPath(localPath, true);
                fullPath = TextUtil.convertPath(fullPath, true);
            }
            // For each type, the file next to the song wins over the lyrics folder. With type 2,
            // both KRC places are tried before any LRC.
            if (FileControl.fileExists(localPath))
                return localPath;
            if (FileControl.fileExists(fullPath))
                return fullPath;
        }
        return null;
    }

    /**
     * Parses a .krc or .lrc file and wraps its lines to width minus margin with the lyric font.
     * Returns false (and shows no lyrics) when the file can't be read.
     */
    final synchronized boolean loadLyrics(String path, int width, int margin) {
        log("Загрузка:" + path);
        release();
        // For example, width 240 and margin 20 wrap rows to 220 pixels.
        int wrapWidth = width - margin;
        boolean ok;
        try {
            if (path.toLowerCase().endsWith(".krc")) {
                // A file that parses to zero lines counts as unreadable.
                ok = KrcLyrics.load(path) && KrcLyrics.lines.length > 0 && KrcLyrics.wrap(wrapWidth, lyricFont);
                if (ok)
                    kind = 2;
            } else {
                ok = LrcParser.loadLrcFile(path) && LrcParser.lines.length > 0;
                if (ok) {
                    wrapLrc(wrapWidth);
                    kind = 1;
                }
            }
        } catch (RuntimeException ex) {
            // A malformed file ends as no lyrics instead of ending the loading thread.
            log(ex.toString());
            ok = false;
        }
        if (!ok) {
            release();
        }
        active = true;
        Config.redrawBackground = true;
        Config.repaintNeeded = true;
        return ok;
    }

    /**
     * Splits each LRC line into rows no wider than maxWidth, at the last space of a row where
     * there is one: LrcParser.lineIndexes holds the first character of each row, lineCounts the
     * number of rows.
     */
    private static void wrapLrc(int maxWidth) {
        FontWidthCache widths = new FontWidthCache(lyricFont);
        int total = LrcParser.lines.length;
        LrcParser.lineIndexes = new int[total][];
        LrcParser.lineCounts = new int[total];
        // A line gets at most 64 rows. Once they are used up, the rest of the line stays in the
        // last row.
        int[] starts = new int[64];
        for (int line = 0; line < total; line++) {
            String text = LrcParser.lines[line];
            int rows = 1;
            starts[0] = 0;
            int width = 0;
            int space = -1;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                width += widths.charWidth(c);
                // A row always keeps at least one character, even one wider than maxWidth.
                if (width > maxWidth && i > starts[rows - 1] && rows < starts.length) {
                    // For example, "hello world" overflowing at the 'r' (index 8), with the space
                    // at 5, starts the next row at 6, and the width is recounted for "wor".
                    int start = space > starts[rows - 1] ? space + 1 : i;
                    starts[rows++] = start;
                    width = widths.stringWidth(text.substring(start, i + 1));
                    space = -1;
                }
                if (c == ' ')
                    space = i;
            }
            LrcParser.lineIndexes[line] = new int[rows];
            System.arraycopy(starts, 0, LrcParser.lineIndexes[line], 0, rows);
            LrcParser.lineCounts[line] = rows;
        }
        widths.clearCache();
    }

    /**
     * Drops the loaded lyrics.
     */
    private void release() {
        kind = 0;
        currentLine = 0;
        KrcLyrics.release();
        // The parsed lyrics live in static fields, so only one set exists at a time across all
        // controllers.
        LrcParser.lines = null;
        LrcParser.times = null;
        LrcParser.tags = null;
        LrcParser.lineIndexes = null;
        LrcParser.lineCounts = null;
    }

    /**
     * Starts the line search again from the first line, after a seek or a restart.
     */
    public final synchronized void reset() {
        currentLine = 0;
        scrollTick = 0;
        Config.repaintNeeded = true;
    }

    /**
     * true: the lyrics follow the player again from the start of the song; false: the lyrics stop
     * and are dropped (the song changes, the player closes or the memory is needed).
     */
    public final synchronized void setActive(boolean on) {
        active = on;
        if (on) {
            reset();
        } else {
            release();
        }
    }

    /**
     * True when no lyric download is running.
     */
    public final boolean isLoaded() {
        // A download that was never started counts as loaded.
        return workerThread == null || !workerThread.isAlive();
    }

    public final boolean hasLyrics() {
        return kind != 0;
    }

    /**
     * Moves to the line that the media time (microseconds) plus the offset has reached.
     */
    public final synchronized void update(long mediaTime) {
        if (kind == 0 || !active)
            return;
        // For example, 12,345,678 microseconds with offset 500 gives 12,845 ms.
        long time = mediaTime / 1000L + offset;
        if (time < lineStart(currentLine)) {
            currentLine = 0;
        }
        int count = lineCount();
        while (currentLine + 1 < count && lineStart(currentLine + 1) <= time) {
            currentLine++;
        }
        // A repaint is requested only when the lyric time has actually changed.
        if (time != lyricTime) {
            lyricTime = time;
            Config.repaintNeeded = true;
        }
    }

    /**
     * Draws the lyrics in rows of lineHeight from (x, y), width wide: the current line in the
     * middle row with the sung part in playedColor, the other lines in color above and below. With
     * one row only the current line is drawn, scrolled to keep the sung part in view. Without
     * lyrics the song name is drawn, scrolling when it is wider than the area.
     */
    public final synchronized void draw(int x, int y, int width, int lineHeight, int rows, Graphics g, int color,
            int playedColor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, rows * lineHeight);
        g.setFont(font);
        // For example, 5 rows of 20 starting at y 0 put the current line at 40, the third row.
        int middle = y + (rows / 2) * lineHeight;
        if (kind == 0) {
            drawScrolling(song != null ? song.toString() : "", x, middle, width, g, color);
        } else if (rows <= 1) {
            drawCurrentLine(x, middle, width, g, color, playedColor);
        } else {
            // the lines slide up by the rows of the previous line during SCROLL_TIME
            int top = middle;
            long sinceStart = lyricTime - lineStart(currentLine);
            if (currentLine > 0 && sinceStart >= 0 && sinceStart < SCROLL_TIME) {
                // For example, with a previous line of 2 rows, lineHeight 20 and 100 ms into the
                // line, the top is 2*20*200/300 = 26 px lower, and it reaches the middle at 300
                // ms.
                top += (int) (rowCount(currentLine - 1) * lineHeight * (SCROLL_TIME - sinceStart) / SCROLL_TIME);
            }
            int bottom = y + rows * lineHeight;
            int rowY = top;
            int count = lineCount();
            for (int line = currentLine; line < count && rowY < bottom; line++) {
                drawLine(line, line == currentLine, x, rowY, width, lineHeight, g, color, playedColor);
                rowY += rowCount(line) * lineHeight;
            }
            rowY = top;
            // Earlier lines stack upward until one starts above y. That last line is drawn partly
            // and clipped.
            for (int line = currentLine - 1; line >= 0 && rowY > y; line--) {
                rowY -= rowCount(line) * lineHeight;
                drawLine(line, false, x, rowY, width, lineHeight, g, color, playedColor);
            }
        }
        // clipRect only narrows the clip, so the caller's clip is put back here.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the rows of one line centred in the width; for the current line the sung part is
     * drawn again in playedColor.
     */
    private void drawLine(int line, boolean current, int x, int y, int width, int lineHeight,
            Graphics g, int color, int playedColor) {
        int rows = rowCount(line);
        // for an LRC line the sung part grows evenly over the time until the next line
        int lrcFilled = 0;
        if (current && kind == 1) {
            int total = 0;
            for (int row = 0; row < rows; row++)
                total += font.stringWidth(rowText(line, row));
            // The filled width is spread over the rows in order. For example, 300 px at 500
            // thousandths gives 150, which fills a 120 px first row and 30 px of the second.
            lrcFilled = (int) (total * lrcProgress(line) / 1000L);
        }
        for (int row = 0; row < rows; row++) {
            String text = rowText(line, row);
            int textWidth = font.stringWidth(text);
            int tx = x + (width - textWidth) / 2;
            int ty = y + row * lineHeight;
            g.setColor(color);
            g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
            if (current) {
                int filled;
                if (kind == 1) {
                    filled = Math.min(textWidth, lrcFilled);
                    lrcFilled -= filled;
                } else {
                    // segmentEnds holds the index of the last word of each row, so a row starts
                    // one word after the previous row's end.
                    int first = row == 0 ? 0 : KrcLyrics.segmentEnds[line][row - 1] + 1;
                    filled = krcFilled(line, first, KrcLyrics.segmentEnds[line][row]);
                }
                drawPlayed(text, tx, ty, filled, g, playedColor);
            }
        }
    }

    /**
     * The current line on one row, scrolled so that the sung part stays in view.
     */
    private void drawCurrentLine(int x, int y, int width, Graphics g, int color, int playedColor) {
        String text;
        int filled;
        if (kind == 1) {
            text = LrcParser.lines[currentLine];
            filled = (int) (font.stringWidth(text) * lrcProgress(currentLine) / 1000L);
        } else {
            StringBuffer buffer = new StringBuffer();
            String[] words = KrcLyrics.lines[currentLine];
            for (int i = 0; i < words.length; i++)
                buffer.append(words[i]);
            text = buffer.toString();
            filled = krcFilled(currentLine, 0, words.length - 1);
        }
        int textWidth = font.stringWidth(text);
        int tx;
        if (textWidth <= width) {
            tx = x + (width - textWidth) / 2;
        } else {
            // For example, with text 400 wide, width 200 and filled 250, the shift is min(150,
            // 200) = 150, so tx = x - 150.
            tx = x - Math.max(0, Math.min(filled - width / 2, textWidth - width));
        }
        g.setColor(color);
        g.drawString(text, tx, y, Graphics.TOP | Graphics.LEFT);
        drawPlayed(text, tx, y, filled, g, playedColor);
    }

    /**
     * Draws the first filled pixels of a text again in playedColor.
     */
    private static void drawPlayed(String text, int tx, int ty, int filled, Graphics g, int playedColor) {
        if (filled <= 0)
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the lyric area's clip, so the played copy never draws outside
        // it.
        g.clipRect(tx, ty, filled, font.getHeight());
        g.setColor(playedColor);
        g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A text wider than the width moves left two pixels a frame and comes round again; a
     * shorter one is centred.
     */
    private void drawScrolling(String text, int x, int y, int width, Graphics g, int color) {
        int textWidth = font.stringWidth(text);
        g.setColor(color);
        if (textWidth <= width) {
            g.drawString(text, x + (width - textWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int gap = width / 3;
        // The position moves per draw call, not per unit of time. For example, text 300 wide and
        // width 240 give a gap of 80, so the offset cycles from 0 to 378 and the second copy
        // follows the first after the gap.
        int offset = (scrollTick++ * 2) % (textWidth + gap);
        g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - offset + textWidth + gap, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sung part of an LRC line in thousandths: from its time to the next line's time (the end of
     * the song for the last line).
     */
    private long lrcProgress(int line) {
        long start = LrcParser.times[line];
        long end;
        if (line + 1 < LrcParser.times.length) {
            end = LrcParser.times[line + 1];
        } else {
            end = duration / 1000L;
        }
        // Equal or reversed times would divide by zero or go negative. In that case the line is
        // empty until its time and full from then on.
        if (end <= start)
            return lyricTime >= start ? 1000L : 0L;
        // For example, start 10000, end 14000 and lyric time 11000 give 250.
        long progress = (lyricTime - start) * 1000L / (end - start);
        return Math.max(0L, Math.min(1000L, progress));
    }

    /**
     * Sung width in pixels of the words first..last of a KRC line: a word fills from its start
     * time to the start of the next word.
     */
    private int krcFilled(int line, int first, int last) {
        // Word start times are relative to the line's start.
        long time = lyricTime - KrcLyrics.lineStartTimes[line];
        long[] starts = KrcLyrics.wordStartTimes[line];
        String[] words = KrcLyrics.lines[line];
        int filled = 0;
        for (int word = first; word <= last; word++) {
            int wordWidth = font.stringWidth(words[word]);
            long start = starts[word];
            // The last word has no next start, so it fills at once when its start is reached. The
            // time >= end check also keeps a zero end - start out of the division.
            long end = word + 1 < starts.length ? starts[word + 1] : start;
            if (time >= end) {
                filled += wordWidth;
            } else if (time > start) {
                filled += (int) (wordWidth * (time - start) / (end - start));
            }
        }
        return filled;
    }

    private int lineCount() {
        return kind == 2 ? KrcLyrics.lines.length : LrcParser.lines.length;
    }

    private long lineStart(int line) {
        return kind == 2 ? KrcLyrics.lineStartTimes[line] : LrcParser.times[line];
    }

    private int rowCount(int line) {
        return kind == 2 ? KrcLyrics.segmentCounts[line] : LrcParser.lineCounts[line];
    }

    private String rowText(int line, int row) {
        if (kind == 1) {
            String text = LrcParser.lines[line];
            int[] starts = LrcParser.lineIndexes[line];
            // The last row runs to the end of the text.
            int end = row + 1 < starts.length ? starts[row + 1] : text.length();
            return text.substring(starts[row], end);
        }
        int first = row == 0 ? 0 : KrcLyrics.segmentEnds[line][row - 1] + 1;
        int last = KrcLyrics.segmentEnds[line][row];
        StringBuffer buffer = new StringBuffer();
        for (int word = first; word <= last; word++)
            buffer.append(KrcLyrics.lines[line][word]);
        return buffer.toString();
    }

    /**
     * Lyric offset in ms (the menu moves it by 0.5 s); positive shows the lines earlier.
     */
    public final void setOffset(long offset) {
        this.offset = offset;
        Config.repaintNeeded = true;
    }

    public final long getOffset() {
        return offset;
    }

    /**
     * Stops a running download: the timeout, the connection and the worker thread.
     */
    public final void close() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        connector.close();
        // Clearing workerThread makes isLoaded report true at once, even while the old thread is
        // still alive.
        workerThread = null;
    }

    /**
     * The connection the lyric downloads of this controller use.
     */
    static HttpConnector getConnector(LyricsController holder) {
        return holder.connector;
    }

    /**
     * Asks the server for the lyrics of a song: the reply's status, message, update
     * offer, IdUser value and lyric file URL. Returns null when the request fails.
     */
    static LyricInfo fetchLyricInfo(LyricsController holder, Id3Tag song) {
        synchronized (holder.xmlLoader) {
            String singer = song.singerName;
            String title = song.songName;
            boolean hasIds = true;
            // Without both tags the names cached by TrackInfoLoader (or typed by the user) are
            // sent, and the request is flagged as having no ids.
            if (singer == null || title == null) {
                hasIds = false;
                singer = song.cachedArtist;
                title = song.cachedTitle;
            }
            String url = AppNetwork.buildLyricUrl(TextUtil.getFileTitle(song.filePath), singer, title,
                    23000, hasIds);
            log(url);
            LyricInfo result = null;
            try {
                InputStream is = holder.connector.open(url, 0, null, Config.apnIndex);
                if (is != null) {
                    LyricInfo info = holder.xmlLoader.info;
                    XmlReader reader = holder.xmlLoader.reader;
                    // userId is not cleared, so a reply without an iduser tag keeps the previous
                    // reply's value.
                    info.status = null;
                    info.message = null;
                    info.updateMode = null;
                    info.updateUrl = null;
                    info.url = null;
                    try {
                        reader.setInput(is, null);
                        // next() is called before the first check, so the event current right
                        // after setInput is never examined.
                        while (reader.next() != 1) {
                            if (reader.eventType != 2)
                                continue;
                            String tag = reader.tagName.toLowerCase();
                            XmlLoader.log(reader.tagName);
                            int count = reader.attributeCount;
                            for (int i = 0; i < count; i++) {
                                String attr = reader.getAttributeName(i).toLowerCase();
                                String value = reader.getAttributeValue(i);
                                if (tag.equals("errcode")) {
                                    if (attr.equals("val"))
                                        info.status = value;
                                    else if (attr.equals("desc"))
                                        info.message = value;
                                } else if (tag.equals("update")) {
                                    if (attr.equals("val"))
                                        info.updateMode = value;
                                    else if (attr.equals("url"))
                                        info.updateUrl = value;
                                } else if (tag.equals("iduser")) {
                                    if (attr.equals("val"))
                                        info.userId = value;
                                } else if (tag.equals("item")) {
                                    if (attr.equals("url"))
                                        info.url = value;
                                }
                            }
                        }
                    } catch (XmlException ex) {
                        XmlLoader.log(ex.toString());
                    } catch (IOException ex) {
                        XmlLoader.log(ex.toString());
                    }
                    // A parse error still returns info with whatever was read before it. Only a
                    // null stream or an exception outside the XML parsing gives null.
                    result = info;
                    is.close();
                } else {
                    log("Ошибка соединения!");
                }
            } catch (Exception ex) {
                log(ex.toString());
            }
            // The connection is closed on every path, whether the request succeeded or not.
            holder.connector.close();
            return result;
        }
    }

    /**
     * The bytes an LRC text is saved as: UTF-8, which LrcParser recognises.
     */
    static byte[] encodeLyricText(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // This falls back to the platform default encoding only when UTF-8 is unsupported.
            return text.getBytes();
        }
    }

    static void log(String message) {
        System.out.println("@Lyric - " + message);
    }
}
