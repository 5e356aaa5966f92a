import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Config {
    public static boolean lyricFontBold = false;

    public static int lyricFontSize = 1;

    public static long alarmTime;

    public static int alarmHour;

    public static int alarmMinute;

    public static boolean alarmOn = false;

    public static Player alarmPlayer = null;

    public static int bufferLevel;

    public static int browserState;

    public static boolean autoNetwork = true;

    public static boolean versionInfoPending = false;

    public static int screenWidth;

    public static int screenHeight;

    public static byte frameRate;

    public static byte holdFrames;

    public static byte slideSteps;

    public static boolean running;

    public static boolean isSearching;

    public static boolean isLoaded;

    public static boolean playFromUrl = true;

    public static boolean gb2312Supported;

    public static boolean isConnected;

    public static int layout;

    public static String scanFolder;

    public static int progressBox;

    public static boolean browserShown;

    public static boolean popupShown;

    public static PopupTip ticker;

    public static boolean hasError;

    public static boolean isFirstRun;

    public static boolean volumeShown;

    public static int itemCount;

    public static int volumeTicks;

    public static TreeView optionMenu;

    public static LyricsController lyrics;

    public static SingerPhotoLoader photoLoader;

    public static BgImageLoader configLoader;

    public static AlertHandler dialogs;

    public static DownloadList downloadList;

    public static DownloadForm downloadForm;

    public static DownloadScreen onlineMusic;

    public static OnlineListScreen onlineList;

    /** Predefined dialogs (AlertHandler.showDialog): title, text, left and right key label. */
    public static String[][] dialogTexts = blankRows(30, 4);

    public static final String[] creditLines = new String[] {
            "Сайт: ivan.example",
            "",
            "Перевод на русский: Иван",
            "Версия: 2.30"
    };

    public static String[] rootPaths = new String[] {"", ""};

    public static String rootPath = "";

    public static String storeDir;

    public static String imageFolder = "KuGou/bgimages/";

    public static String dataFolder = "";

    public static String ringFolder = "";

    public static String downloadFolder = "";

    public static String cachedName = "";

    public static final String[] menuItems = new String[] {"", "", "", "", "", "", "", "", "", "", ""};

    public static final String[] mimeTypes = new String[] {
            "audio/mpeg", "audio/mpeg3", "audio/aac", "",
            "", "audio/wav", "audio/x-wav", "audio/amr",
            "audio/mp4", "audio/midi", "audio/midi"
    };

    public static int playMode;

    public static int bitrate;

    public static int startPage;

    public static int sourceMode;

    public static String sourceName;

    public static int lastTrack;

    public static long lastPosition;

    public static boolean autoDownload;

    public static int lyricType;

    public static int photoMode;

    public static int apnIndex;

    public static int volume;

    public static boolean autoPlay;

    public static int backlightMode;

    public static int backlightTimeout;

    public static boolean sleepOn;

    public static boolean sleepPassed;

    public static long sleepTime;

    public static boolean autoConnect;

    public static int pendingLink;

    public static String adPage;

    public static String sessionToken;

    public static int soundMode;

    public static boolean spectrumOn;

    public static boolean panelShown = true;

    public static boolean controlTouched = false;

    public static long touchTime = 0;

    public static int seekPlayState;

    public static boolean isSaved;

    public static boolean prevHighlighted;

    public static boolean nextHighlighted;

    public static boolean frameDrawn;

    public static int playHighlightTicks;

    public static boolean photoSettled;

    public static boolean photoDone;

    public static boolean lyricsDone;

    public static boolean infoPending;

    public static boolean titleChanged;

    public static long cacheExpiry;

    public static boolean onlineListStarted = false;

    public static String[] songTitles = blank(27);

    public static String[] artistNames = blank(66);

    /** Label of each menu entry type (MenuEntry.typeIndex). */
    public static String[] fileNames = blank(94);

    /**
     * Menu entry types that carry a mark; Config.flags[i] holds the mark of type markTypes[i].
     * 8/35 (singer photo off/on) and 54/37/49 (lyric type auto/LRC/KRC) are single-choice groups.
     */
    public static final byte[] markTypes = new byte[] {8, 35, 54, 37, 49};

    /**
     * The menu tree read by TreeView.setItems. A menu is a byte[] of node numbers; node n is the
     * entry of type menuNodeTypes[n] with the entries menuSubTypes[n] below it, and below entry j of
     * those the entries menuLeafTypes[n][j]. A negative type makes the bag below it multi-select.
     * Group types (12 library, 13 scan, 14 sort, 26 lyrics, 27 singer photo, 31 keys, 32 online,
     * 36 lyric type, 41 song, 42 playlist, 43 audition, 44 downloads) are not acted on. Types 83..86
     * are the download manager's: pause/resume, retry, remove, clear.
     */
    public static final int[] menuNodeTypes = new int[] {
            43, 12, 27, 26, 26, 32, 33, 55, 41, 56,
            31, 0, 44, 58, 82, 71, 0, 72, 0, 73,
            74, 75, 76, 77, 78, 79, 0, 0, 0, 0,
            0, 42, 42, 0, 0};

    public static final int[][] menuSubTypes = new int[][] {
            {93, 7, 48},
            {13, 34, 14},
            {5, 8, 35},
            {6, 29, 36},
            {6, 29, 36, 89, 90, 91},
            {50, 81, 3, 9, 23},
            new int[0],
            new int[0],
            {7, 22, 40, 48, 16},
            new int[0],
            {30, 2, 4, 24, 25, 62, 63, 92},
            new int[0],
            {83, 84, 85, 86},
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            {15, 16, 34},
            {33, 47},
            new int[0],
            new int[0]};

    public static final int[][][] menuLeafTypes = new int[][][] {
            {new int[0], new int[0], new int[0]},
            {new int[]{11, 28, 45}, new int[0], new int[]{38, 39}},
            {new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[]{54, 37, 49}},
            {new int[0], new int[0], new int[]{54, 37, 49}, new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0], new int[0], new int[0]},
            new int[0][],
            new int[0][],
            {new int[0], new int[0], new int[0], new int[0], new int[0]},
            new int[0][],
            {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]},
            new int[0][],
            {new int[0], new int[0], new int[0], new int[0]},
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            new int[0][],
            {new int[0], new int[0], new int[0]},
            {new int[0], new int[0]},
            new int[0][],
            new int[0][]};

    /** Menu of the lyrics page (2). */
    public static final byte[] lyricsMenu = new byte[] {10, 4, 5, 2, 14, 13, 9};

    /** Menu of the player page (3). */
    public static final byte[] playerMenu = new byte[] {10, 3, 5, 2, 14, 13, 9};

    /** Menus of the song lists (4): the category lists and back rows, and the back row of all songs. */
    public static final byte[] listMenu = new byte[] {1, 10, 5, 13, 9};

    public static final byte[] allSongsBackMenu = new byte[] {1, 10, 5, 13, 9};

    public static final byte[] separatorBytes = new byte[] {34, 35};

    /** Songs of an artist or folder, all songs, a playlist row, songs of a playlist. */
    public static final byte[] groupSongsMenu = new byte[] {8, 6, 7, 10, 5, 13, 9};

    public static final byte[] allSongsMenu = new byte[] {8, 6, 7, 1, 10, 5, 13, 9};

    public static final byte[] playlistMenu = new byte[] {31, 10, 5, 13, 9};

    public static final byte[] playlistSongsMenu = new byte[] {8, 32, 7, 10, 5, 13, 9};

    /** Ringtones, auditions. */
    public static final byte[] ringtoneMenu = new byte[] {8, 6, 7, 10, 5, 13, 9};

    public static final byte[] auditionMenu = new byte[] {0, 10, 5, 13, 9};

    /** Menu of the download manager (10). */
    public static final byte[] downloadMenu = new byte[] {12, 10, 5, 13, 9};

    /** Settings menus: the main menu page, the other pages, the custom equalizer presets. */
    public static final byte[] settingsMainMenu = new byte[] {15, 17, 9};

    public static final byte[] settingsPageMenu = new byte[] {17, 9};

    public static final byte[] equalizerMenu = new byte[] {19, 20, 21, 22, 23, 24, 25};

    /** Marks of the markTypes menu types; flags[16] is set while the sleep timer is on. */
    public static boolean[] flags = new boolean[17];

    public static TrackInfoLoader digitFont;

    public static boolean redrawBackground;

    public static int tracksBeforeScan;

    public static int ringtonesBeforeScan;

    public static int scannedCount;

    public static int trackCount;

    public static int ringtoneCount;

    public static int playlistCount;

    public static boolean scanFinished;

    public static boolean scanCancelled;

    public static Image logoImage;

    public static int logoX;

    public static int logoY;

    public static boolean seekHeld;

    public static byte deviceType;

    public static boolean isPlayingAudio;

    public static boolean accepted = true;

    public static String skinFolder;

    public static boolean isNetworkOn = true;

    public static final byte[] seedBytes = new byte[] {};

    public static byte[] sessionBuffer = new byte[8];

    public static int bufferOffset;

    public static boolean isPendingSave = false;

    public static boolean isPendingLoad = false;

    /** Artist key of the tracks without an artist; listed last. */
    public static String unknownArtist = "";

    public static boolean repaintNeeded;

    public static boolean contentFrozen;

    public static int colorScheme;

    public static int appliedScheme = -1;

    public static boolean playHighlighted;

    public static boolean isFocused;

    public static int focusStep = 1;

    public static int tickCount;

    public static boolean holdNotices;

    public static String lyricNotice = "";

    public static String photoNotice = "";

    public static Vector pendingItems;

    public static int noticeIndex;

    public static int queueLimit;

    public static long lastSeekTime = -1;

    public static long infoDelay;

    public static boolean photoFound;

    public static boolean skipPending;

    public static int skipDirection;

    public static int skipTicks;

    public static final String[] imageSuffixes = new String[] {".jpg", "", ".png", ".JPG", "", ".PNG"};

    public static EqualizerPanel equalizer;

    public static SpectrumBars spectrum;

    public static String imei = "";

    /** Ticker box (x, y, width, height) in place of the clock, per layout (Config.layout - 1). */
    public static final int[][] tickerBoxes = new int[][] {{60, 300, 120, 18}, {40, 202, 96, 16}};

    public static String pathPrefix;

    public static boolean isCacheReady;

    public static int starTicks;

    public static int starPresses;

    public static ColorTextPanel notice;

    public static String lastNoticeId;

    public static boolean noticePending;

    public static boolean isTimedOut;

    public static String pendingUrl;

    public static int proxyPort;

    public static boolean networkBusy;

    public static boolean isLocked = false;

    public static String bufferingText = null;

    /** media time to go back to when playback resumes (µs) */
    public static long resumePosition;

    /** slide-in offset of the folder browser and error panels */
    public static int dialogOffset;

    public static int displayMode;

    public static int volumeArrow;

    public static int hintTicks;

    /** Dialog shown when the hint is confirmed. */
    public static int hintDialog;

    /** LyricsController style of the lyrics. */
    public static int lyricsStyle;

    /** Network indicator icon set: 0 connecting, 1 sending, 2 receiving. */
    public static int networkState;

    public static boolean keysLocked;

    public static boolean showHint;

    public static boolean hintAccepted;

    /** The ticker shows instead of the clock; see TextUtil.showMessage. */
    public static boolean showTicker;

    public static boolean showSplash;

    /** A link (pendingUrl) waits to be opened by the frame loop. */
    public static boolean openUrlPending;

    /** Song the download form works on. */
    public static String downloadTarget;

    /** Integrity check of dialog 11. */
    public static int[] expectedChecksum;

    public static int[] actualChecksum;

    /** Cover drawn over the page backgrounds (ImageUtil.drawCover) and its box size. */
    public static Image coverImage;

    public static int coverWidth;

    public static int coverHeight;

    private static String[] blank(int n) {
        String[] table = new String[n];
        for (int i = 0; i < n; i++) {
            table[i] = "";
        }
        return table;
    }

    private static String[][] blankRows(int rows, int n) {
        String[][] table = new String[rows][];
        for (int i = 0; i < rows; i++) {
            table[i] = blank(n);
        }
        return table;
    }
}
