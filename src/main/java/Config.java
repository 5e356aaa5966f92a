import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Config {
    public static boolean isReady = false;

    public static int repeatMode = 1;

    public static long startTime;

    public static int trackIndex;

    public static int playState;

    public static boolean isMuted = false;

    public static Player mediaPlayer = null;

    public static int bufferLevel;

    public static int sampleCount;

    public static boolean isEnabled = true;

    public static boolean isLooping = false;

    public static int screenWidth;

    public static int screenHeight;

    public static byte fontStyle;

    public static byte fontSize;

    public static byte alignment;

    public static boolean isDirty;

    public static boolean isSearching;

    public static boolean isLoaded;

    public static boolean isVisible = true;

    public static boolean isBusy;

    public static boolean isConnected;

    public static int selectedIndex;

    public static String currentTitle;

    public static int scrollOffset;

    public static boolean isShuffle;

    public static boolean isPaused;

    public static PopupTip menuHandler;

    public static boolean hasError;

    public static boolean isFirstRun;

    public static boolean isUpdating;

    public static int itemCount;

    public static int pageCount;

    public static TreeView settingsScreen;

    public static FontHolder listScreen;

    public static SingerPhotoLoader navigator;

    public static ConfigLoader canvasScreen;

    public static AlertHandler styleSheet;

    public static DownloadScreen2 menuScreen;

    public static DownloadForm playlistScreen;

    public static DownloadScreen mainScreen;

    public static OnlineListScreen playerState;

    public static String[][] lyricLines;

    public static final String[] creditLines = new String[] {
            "Сайт: ivan.example",
            "",
            "Перевод на русский: Иван",
            "Версия: 2.30"
    };

    public static String[] statusText = new String[] {"", ""};

    public static String pendingMessage = "";

    public static String serverUrl;

    public static String imageFolder = "KuGou/bgimages/";

    public static String savedPath = "";

    public static String lastKey = "";

    public static String searchQuery = "";

    public static String cachedName = "";

    public static final String[] menuItems = new String[] {"", "", "", "", "", "", "", "", "", "", ""};

    public static final String[] mimeTypes = new String[] {
            "audio/mpeg", "audio/mpeg3", "audio/aac", "",
            "", "audio/wav", "audio/x-wav", "audio/amr",
            "audio/mp4", "audio/midi", "audio/midi"
    };

    public static int frameDelay;

    public static int bitrate;

    public static int sampleRate;

    public static int channelCount;

    public static String audioFormat;

    public static int bufferSize;

    public static long durationMs;

    public static boolean isSeekable;

    public static int cursorX;

    public static int cursorY;

    public static int lineHeight;

    public static int spacing;

    public static boolean isAnimating;

    public static int frameIndex;

    public static int frameCount;

    public static boolean isScrolling;

    public static boolean isCentered;

    public static long lastUpdateTime;

    public static boolean isPrefetching;

    public static int retryCount;

    public static String userId;

    public static String sessionToken;

    public static int errorCode;

    public static boolean isLoggedIn;

    public static boolean isSoundOn = true;

    public static boolean isDebug = false;

    public static long connectTime = 0;

    public static int downloadProgress;

    public static boolean isSaved;

    public static boolean isRepeat;

    public static boolean hasNetwork;

    public static boolean isCancelled;

    public static int pendingRequests;

    public static boolean isFullscreen;

    public static boolean isKeyLocked;

    public static boolean isTouch;

    public static boolean isRotated;

    public static boolean isSelected;

    public static long cacheExpiry;

    public static boolean isFirstLaunch = false;

    public static String[] songTitles;

    public static String[] artistNames;

    public static String[] fileNames;

    public static final byte[] emptyBytes = new byte[0];

    public static final int[] emptyInts = new int[0];

    public static final int[][] emptyIntMatrix = new int[0][0];

    public static final int[][][] tableLayout = new int[][][] {
            {new int[0], new int[0], new int[0]},
            {new int[]{11, 28, 45}, new int[0], new int[0]},
            {new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0], new int[0], new int[0]},
            new int[0][],
            new int[0][],
            {new int[0], new int[0], new int[0], new int[0]},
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

    public static final byte[] spareBytesA = new byte[0];

    public static final byte[] spareBytesB = new byte[0];

    public static final byte[] spareBytesC = new byte[0];

    public static final byte[] spareBytesD = new byte[0];

    public static final byte[] separatorBytes = new byte[] {34, 35};

    public static final byte[] spareBytesE = new byte[0];

    public static final byte[] spareBytesF = new byte[0];

    public static final byte[] spareBytesG = new byte[0];

    public static final byte[] spareBytesH = new byte[0];

    public static final byte[] spareBytesI = new byte[0];

    public static final byte[] spareBytesJ = new byte[0];

    public static final byte[] spareBytesK = new byte[0];

    public static final byte[] keyBytesA = new byte[] {};

    public static final byte[] keyBytesB = new byte[] {17, 9};

    public static final byte[] keyBytesC = new byte[] {19, 20, 21, 22, 23, 24, 25};

    public static boolean[] flags;

    public static TrackInfoLoader resourceLoader;

    public static boolean isSplash;

    public static int bannerX;

    public static int bannerY;

    public static int bannerWidth;

    public static int bannerHeight;

    public static int bannerOffset;

    public static int bannerStep;

    public static boolean isOverlay;

    public static boolean isMarquee;

    public static Image logoImage;

    public static int logoX;

    public static int logoY;

    public static boolean isLogoVisible;

    public static byte logoAlpha;

    public static boolean isPlayingAudio;

    public static boolean isHapticOn = true;

    public static String lastMessage;

    public static boolean isNetworkOn = true;

    public static final byte[] seedBytes = new byte[] {};

    public static byte[] sessionBuffer = new byte[8];

    public static int bufferOffset;

    public static boolean isPendingSave = false;

    public static boolean isPendingLoad = false;

    public static String pendingPath;

    public static boolean isCompact;

    public static boolean isWrapping;

    public static int columnCount;

    public static int activeIndex = -1;

    public static boolean isHighlighted;

    public static boolean isFocused;

    public static int focusStep = 1;

    public static int maxSteps;

    public static boolean isBlocked;

    public static String titleText = "";

    public static String subtitleText = "";

    public static Vector pendingItems;

    public static int queueSize;

    public static int queueLimit;

    public static long lastSeekTime = -1;

    public static long lastSaveTime;

    public static boolean isSeekPending;

    public static boolean isSaveNeeded;

    public static int volumeLevel;

    public static int balanceLevel;

    public static final String[] imageSuffixes = new String[] {".jpg", "", ".png", ".JPG", "", ".PNG"};

    public static EqualizerPanel playerScreen;

    public static SpectrumBars cacheManager;

    public static String basePath = "";

    public static final int[][] gridSizes = new int[][] {};

    public static String pathPrefix;

    public static boolean isCacheReady;

    public static int hitCount;

    public static int missCount;

    public static ColorTextPanel downloadTask;

    public static String currentUrl;

    public static boolean isRetrying;

    public static boolean isTimedOut;

    public static String proxyHost;

    public static int proxyPort;

    public static boolean isProxyOn;

    public static boolean isLocked = false;

    public static String lastResponse = null;
}
