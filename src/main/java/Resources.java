import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static skin store: the images, pixel frames, fonts and layout tables of the skin folder
 * (Config.skinFolder, "max"). loadImages, loadLayout and loadSkin fill it during the loading
 * steps; every position is in screen pixels of a 240x320 screen.
 */
public final class Resources {

    // ---------------------------------------------------------------- pixel frames (loadSkin)

    static IntBuffer topBar;
    static IntBuffer bottomBar;
    /**
     * Background of dialogs, info panels and progress boxes.
     */
    static IntBuffer dialogFrame;
    static IntBuffer loadingFrame;
    /**
     * Control panel of the player page.
     */
    static IntBuffer panelFrame;
    static IntBuffer volumeFrame;
    /**
     * Selection bar of the lists.
     */
    static IntBuffer highlight;
    /**
     * The list area; its size is the distance a list slides by.
     */
    static IntBuffer slideBuffer;
    /**
     * Mark of the menu row whose submenu is open.
     */
    static IntBuffer thumb;
    /**
     * Check box of a list row: 0 off, 1 on.
     */
    static IntBuffer[] checkBoxes;

    // ---------------------------------------------------------------- images (loadImages)

    /**
     * Soft key labels, e.g. 0 menu, 1 select, 2 cancel, 3 back, 4 OK, 5 refresh, 6 exit, 8 order,
     * 11 ringtone.
     */
    static Image[] softKeyImages;
    /**
     * Page titles: 0 lyrics, 1 player, 2 lists, 3 online music.
     */
    static Image[] titleImages;
    static Image[] panelImages;
    /**
     * Picture of the loading box, one per colour scheme (Config.colorScheme).
     */
    static Image[] loadingImages;
    static Image[] connectingIcons;
    static Image[] sendingIcons;
    static Image[] receivingIcons;
    static Image onlineIcon;
    static Image offlineIcon;
    static Image hintImage;
    /**
     * Volume bar: 0 empty, 1 filled.
     */
    static Image[] volumeImages;
    /**
     * Volume arrows: 0 plus, 1 plus lit, 2 minus, 3 minus lit.
     */
    static Image[] volumeArrows;
    /**
     * Player buttons: 0 previous, 1 next, 2 pause, 3 play, 4 pressed.
     */
    static Image[] buttonImages;
    /**
     * Progress bar: 0 empty, 1 filled, 2 knob.
     */
    static Image[] progressImages;
    /**
     * Volume level icons 0 (mute) to 4 (loud).
     */
    static Image[] levelImages;
    /**
     * Play state icons of the list rows.
     */
    static Image[] statusIcons;
    static Image arrowImage;
    static Image headerImage;
    static Image headerFocusedImage;
    static Image frameImage;
    static Image failedIcon;
    static Image runningIcon;
    static Image idleIcon;
    static Image listIcon;
    static Image homeIcon;
    /**
     * 16x16 tile of the menu background, and the picture scaled into the menu.
     */
    static Image background;
    static Image tileSource;
    /**
     * Logo drawn at the bottom right of the pages when no photo or wallpaper is shown.
     */
    static Image backgroundLogo;
    /**
     * Picture of the background images folder (Config.imageFolder), or null.
     */
    static Image wallpaper;
    /**
     * Icons of the colour schemes, loaded by reload.
     */
    static Image[] colorIcons;
    static Image[] menuImages;
    static Image[] iconImages;
    static Image cachedImage;
    static byte[] cachedImageData;

    // ---------------------------------------------------------------- fonts and tables (loadLayout)

    /**
     * 26 is the default font; 18-20 (bold) and 24-26 (plain) are the lyric fonts, each small,
     * large, medium. They are there from the start: the loading screen writes with them.
     */
    static Font[] fonts = new Font[27];
    /**
     * Sized from fonts, so both arrays always have the same length.
     */
    static int[] fontHeights = new int[fonts.length];
    static Font highlightFont;
    static Font normalFont;

    static {
        for (int i = 0; i < fonts.length; i++) {
            // Every slot starts as medium plain; only 0, 18-20, 24 and 25 change below, so 26 and
            // the rest stay medium plain.
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[18] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[19] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fonts[20] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[24] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[25] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        for (int i = 0; i < fonts.length; i++) {
            // Heights are cached after all fonts are set, so they match the final fonts.
            fontHeights[i] = fonts[i].getHeight();
        }
        // highlightFont is bold medium (20), normalFont medium plain (26).
        highlightFont = fonts[20];
        normalFont = fonts[26];
    }
    /**
     * x, y of the left soft key; the right one keeps the same margin from the right edge.
     */
    static int[] softKeyPos;
    static int[] clockPos;
    static int[] bottomBarPos;
    /**
     * x, y of the player control panel (panelFrame).
     */
    static int[] panelPos;
    static int[] panelIconPos;
    /**
     * 2-5: box of the album cover.
     */
    static int[] coverLayout;
    /**
     * Lyrics on page 2: 0 colour of the sung part, 1 text colour, 2-3 x, y, 4 line height, 5
     * rows.
     */
    static int[] lyricsLayout;
    /**
     * 5-8 list box x, y, width, height; 9 space above the rows; 10 gap between rows.
     */
    static int[] listLayout;
    /**
     * 0 font, 3 row height of the option menu.
     */
    static int[] menuLayout;
    /**
     * Dialogs: 0 font, 1 title colour, 2 text colour, 3-4 x, y, 5-7 title x, y, anchor, 8-11
     * text box.
     */
    static int[] dialogLayout;
    /**
     * Info panels: 1 colour, 4-5 x, y, 6-8 title x, y, anchor, 9-12 text box.
     */
    static int[] infoLayout;
    /**
     * Progress box: 0 font, 1 caption colour, 2 text colour, 3-4 x, y, 5-7 caption x, y, anchor,
     * 8-11 text clip.
     */
    static int[] progressLayout;
    /**
     * Current / next title: 0 font, 1 colour, 2-4 x, y, width.
     */
    static int[] songTitleLayout;
    /**
     * "n/N EXT": 0 font, 1 colour, 2 right margin, 3 y.
     */
    static int[] trackInfoLayout;
    /**
     * Volume overlay: 0 bar count, 1 bar spacing, 2-3 first empty bar, 4-5 first filled bar,
     * 6 orientation (0 row, else column).
     */
    static int[] volumeLayout;
    static int[] volumeFramePos;
    /**
     * x, y of the minus and of the plus arrow.
     */
    static int[] volumeArrowPos;
    /**
     * x, y of the previous, play and next buttons.
     */
    static int[] buttonPositions;
    static int[] progressBarPos;
    /**
     * x, y and character advance of the times.
     */
    static int[] elapsedTextPos;
    static int[] remainingTextPos;
    /**
     * Title line of the player panel: 0 colour of the sung part, 1 text colour, 2-3 x, y.
     */
    static int[] titleArea;
    /**
     * 0 font, 2 width of the title line.
     */
    static int[] titleBox;
    static int[] levelIconPos;
    /**
     * Menu text colours: 1 normal, 2 selected.
     */
    static int[] colors;
    /**
     * Lists: 0 selected font, 1 normal font, 2 normal colour, 3 selected colour, 4 detail
     * colour.
     */
    static int[] styles;
    static int[] fontIndices;
    /**
     * 2: width of the lyrics, which they are wrapped to.
     */
    static int[] presets;

    /**
     * Index of the shown picture among the background images.
     */
    private static int wallpaperIndex = -1;

    private Resources() {
    }

    /**
     * Loads the images of the skin folder, and the digit font of the player times
     * (Config.digitFont).
     */
    static void loadImages() {
        // loadImageSet appends the index, e.g. softkey0 to softkey11.
        String skin = Config.skinFolder + "/";
        softKeyImages = loadImageSet(skin + "softkey", 12);
        titleImages = loadImageSet(skin + "title", 4);
        panelImages = loadImageSet(skin + "panelIcon", 1);
        // The count must cover every value of Config.colorScheme, which indexes this array.
        loadingImages = loadImageSet(skin + "loading", 8);
        connectingIcons = loadImageSet(skin + "connect", 2);
        sendingIcons = loadImageSet(skin + "send", 2);
        receivingIcons = loadImageSet(skin + "receive", 2);
        onlineIcon = ImageUtil.loadImage(skin + "online");
        offlineIcon = ImageUtil.loadImage(skin + "offline");
        hintImage = ImageUtil.loadImage(skin + "hint");
        volumeImages = loadImageSet(skin + "volume", 2);
        volumeArrows = loadImageSet(skin + "volumeArrow", 4);
        buttonImages = loadImageSet(skin + "button", 5);
        progressImages = loadImageSet(skin + "progress", 3);
        levelImages = loadImageSet(skin + "level", 5);
        statusIcons = loadImageSet(skin + "state", 2);
        arrowImage = ImageUtil.loadImage(skin + "arrow");
        headerImage = ImageUtil.loadImage(skin + "header");
        headerFocusedImage = ImageUtil.loadImage(skin + "headerFocused");
        frameImage = ImageUtil.loadImage(skin + "frame");
        failedIcon = ImageUtil.loadImage(skin + "failed");
        runningIcon = ImageUtil.loadImage(skin + "running");
        idleIcon = ImageUtil.loadImage(skin + "idle");
        listIcon = ImageUtil.loadImage(skin + "listIcon");
        homeIcon = ImageUtil.loadImage(skin + "homeIcon");
        background = ImageUtil.loadImage(skin + "tile");
        tileSource = ImageUtil.loadImage(skin + "menuBg");
        backgroundLogo = ImageUtil.loadImage(skin + "bgLogo");
        // The digits strip holds the characters of TextUtil.formatTime and the '-' of the
        // remaining time, 7 px each.
        Config.digitFont = new TrackInfoLoader(ImageUtil.loadImage(skin + "digits"), 7, 12, "0123456789:-".toCharArray());
    }

    /**
     * Reads the layout tables of the skin from its layout file: one table a line, in the order
     * below, written as "name: n n n".
     */
    static void loadLayout(String skin) {
        // A missing file gives null and a NullPointerException below; fewer lines than tables
        // throw ArrayIndexOutOfBoundsException.
        String[] lines = readLines(skin + "/layout.txt", '\n');
        // The reads below follow the file's line order; a new table needs a line at the same
        // place.
        int line = 0;
        softKeyPos = readTable(lines[line++]);
        clockPos = readTable(lines[line++]);
        bottomBarPos = readTable(lines[line++]);
        panelPos = readTable(lines[line++]);
        panelIconPos = readTable(lines[line++]);
        coverLayout = readTable(lines[line++]);
        lyricsLayout = readTable(lines[line++]);
        listLayout = readTable(lines[line++]);
        menuLayout = readTable(lines[line++]);
        dialogLayout = readTable(lines[line++]);
        infoLayout = readTable(lines[line++]);
        progressLayout = readTable(lines[line++]);
        songTitleLayout = readTable(lines[line++]);
        trackInfoLayout = readTable(lines[line++]);
        volumeLayout = readTable(lines[line++]);
        volumeFramePos = readTable(lines[line++]);
        volumeArrowPos = readTable(lines[line++]);
        buttonPositions = readTable(lines[line++]);
        progressBarPos = readTable(lines[line++]);
        elapsedTextPos = readTable(lines[line++]);
        remainingTextPos = readTable(lines[line++]);
        titleArea = readTable(lines[line++]);
        titleBox = readTable(lines[line++]);
        levelIconPos = readTable(lines[line++]);
        colors = readTable(lines[line++]);
        styles = readTable(lines[line++]);
        fontIndices = readTable(lines[line++]);
        presets = readTable(lines[line++]);
    }

    /**
     * The numbers of a layout line, after its "name:" label; a number starting with '#' is
     * hexadecimal (a colour).
     */
    private static int[] readTable(String line) {
        Vector numbers = new Vector();
        // Without a colon, indexOf gives -1, so pos is 0 and the whole line is read as numbers.
        int pos = line.indexOf(':') + 1;
        while (pos < line.length()) {
            // Only spaces separate; a tab stays inside a number and makes parseInt fail. A
            // trailing '\r' is removed by the trim.
            int end = line.indexOf(' ', pos);
            if (end == -1) {
                end = line.length();
            }
            String number = line.substring(pos, end).trim();
            // Empty pieces from repeated spaces are skipped.
            if (number.length() > 0) {
                numbers.addElement(number);
            }
            pos = end + 1;
        }
        int[] table = new int[numbers.size()];
        for (int i = 0; i < table.length; i++) {
            String number = (String) numbers.elementAt(i);
            // E.g. "#FF0000" gives 16711680. A malformed number throws NumberFormatException out
            // of loadLayout.
            table[i] = number.charAt(0) == '#' ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
        }
        return table;
    }

    /**
     * Loads the pixel frames of the skin.
     */
    static void loadSkin(String skin) {
        String path = skin + "/";
        topBar = ImageUtil.loadBuffer(path + "topBar");
        bottomBar = ImageUtil.loadBuffer(path + "bottomBar");
        dialogFrame = ImageUtil.loadBuffer(path + "dialog");
        loadingFrame = ImageUtil.loadBuffer(path + "loadingBox");
        panelFrame = ImageUtil.loadBuffer(path + "panel");
        volumeFrame = ImageUtil.loadBuffer(path + "volumeBox");
        highlight = ImageUtil.loadBuffer(path + "listSelect");
        slideBuffer = ImageUtil.loadBuffer(path + "listArea");
        thumb = ImageUtil.loadBuffer(path + "thumb");
        checkBoxes = new IntBuffer[] {ImageUtil.loadBuffer(path + "checkOff"), ImageUtil.loadBuffer(path + "checkOn")};
    }

    /**
     * Loads the images that are not kept from the start or were dropped to free memory: the
     * colour scheme icons, and the backdrop pictures the browser dropped.
     */
    static void reload() {
        // The colour icons are loaded again on every call, even when still present.
        colorIcons = loadImageSet(Config.skinFolder + "/color", 8);
        // Only dropped pictures are loaded again; kept ones are reused.
        if (backgroundLogo == null) {
            backgroundLogo = ImageUtil.loadImage(Config.skinFolder + "/bgLogo");
        }
        if (wallpaper == null) {
            // false keeps the current picture rather than moving to the next.
            updateWallpaper(false);
        }
    }

    /**
     * After a colour scheme change: tints the skin frames for the scheme now in
     * Config.colorScheme and has the screen drawn anew.
     */
    static void refresh() {
        ImageUtil.applyColorScheme(Config.colorScheme);
        Config.redrawBackground = true;
        Config.repaintNeeded = true;
    }

    /**
     * Loads the wallpaper from the background images folder: the next picture when next is set,
     * otherwise the current one again. No picture there leaves it null.
     */
    static void updateWallpaper(boolean next) {
        String[] files = new FileControl().listFiles(Config.rootPath + Config.imageFolder, Config.imageSuffixes, 1);
        // Cleared first, so a failed load leaves no picture rather than the old one.
        wallpaper = null;
        if (files.length == 0) {
            return;
        }
        // The first load (index -1) moves to 0 even without next.
        if (next || wallpaperIndex < 0) {
            wallpaperIndex++;
        }
        // Wraps, and also brings back an index left from a longer list; e.g. index 5 with 3 files
        // gives 2.
        wallpaperIndex %= files.length;
        InputStream in = FileControl.readFile(files[wallpaperIndex], null);
        if (in != null) {
            try {
                // On a decode error the wallpaper stays null, but the redraw is still requested.
                wallpaper = Image.createImage(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Config.redrawBackground = true;
    }

    /**
     * Reads a text resource (UTF-8) and splits it at the separator; a '\n' after the separator
     * is dropped. Null when the resource is missing.
     */
    static String[] readLines(String path, char separator) {
        // A leading '/' makes the path start at the jar root; e.g. "max/layout.txt" becomes
        // "/max/layout.txt".
        InputStream in = Resources.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // read gives -1 at the end; 0 also stops the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoded as a whole, so a multi-byte character split across two reads stays intact.
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
            // With separator '\r' this drops the '\n' of a CRLF pair; with '\n' it skips a blank
            // line.
            if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
        }
        // A last piece without a separator is kept; a trailing separator adds no empty line.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Loads count images named prefix0, prefix1, ...
     */
    private static Image[] loadImageSet(String prefix, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            // The array always has count slots, whatever loadImage returns for a missing name.
            images[i] = ImageUtil.loadImage(prefix + i);
        }
        return images;
    }
}
