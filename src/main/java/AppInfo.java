/**
 * The settings and player state kept across restarts, in the keyed RMS store "kugouappinfo"
 * (RmsStore: one record per key). What save() writes, loadConfig/loadState/loadPaths read back;
 * the dates, the acceptance flag and the custom equalizer are written when they are set.
 */
public final class AppInfo {

    /**
     * Loading goes by this store name and these key numbers. Changing either loses settings saved
     * by earlier runs.
     */
    private static final String STORE_NAME = "kugouappinfo";

    private static final int KEY_CONFIG_STORED = 0;
    private static final int KEY_PLAY_MODE = 1;
    private static final int KEY_APN = 2;
    private static final int KEY_AUTO_DOWNLOAD = 3;
    private static final int KEY_COLOR_SCHEME = 4;
    private static final int KEY_BACKLIGHT_MODE = 5;
    private static final int KEY_BACKLIGHT_TIMEOUT = 6;
    private static final int KEY_LYRIC_TYPE = 7;
    private static final int KEY_PHOTO_MODE = 8;
    private static final int KEY_SPECTRUM = 9;
    private static final int KEY_PANEL_SHOWN = 10;
    private static final int KEY_SLEEP_ON = 11;
    private static final int KEY_SLEEP_TIME = 12;
    private static final int KEY_SLEEP_PASSED = 13;
    private static final int KEY_FLAGS = 14;
    private static final int KEY_AUTO_CONNECT = 15;
    private static final int KEY_ACCEPTED = 16;
    private static final int KEY_STATE_STORED = 17;
    private static final int KEY_PAGE = 18;
    private static final int KEY_SOURCE_NAME = 19;
    private static final int KEY_SOURCE_MODE = 20;
    private static final int KEY_TRACK = 21;
    private static final int KEY_POSITION = 22;
    private static final int KEY_AUTO_PLAY = 23;
    private static final int KEY_SOUND_MODE = 24;
    private static final int KEY_VOLUME = 25;
    private static final int KEY_ROOT = 26;
    private static final int KEY_STORE_DIR = 27;
    private static final int KEY_LAST_CHECK = 28;
    private static final int KEY_LIST_CHECK = 29;
    private static final int KEY_BANDS = 30;
    private static final int KEY_NOTICE_ID = 31;
    private static final int KEY_USER_ID = 32;
    /**
     * KEY_COUNT must stay one past the highest key, because it sizes the index in store().
     */
    private static final int KEY_COUNT = 33;

    private static RmsStore store;

    private AppInfo() {
    }

    /**
     * The store is created on first use and then shared, so initIndex runs once per process.
     */
    private static RmsStore store() {
        if (store == null) {
            store = new RmsStore(STORE_NAME);
            store.initIndex(KEY_COUNT);
        }
        return store;
    }

    /**
     * Reads the settings of settings pages 2-7. Without saved settings the defaults of the
     * settings reset apply.
     */
    public static void loadConfig() {
        RmsStore s = store();
        // save() writes this flag after the settings block, so before the first full save,
        // loadConfig uses the defaults.
        if (!s.readBoolean(KEY_CONFIG_STORED)) {
            // The defaults leave colorScheme, panelShown, sleepTime, autoConnect, accepted and
            // flags as they were.
            Config.playMode = 1;
            Config.apnIndex = 0;
            Config.autoDownload = true;
            Config.backlightMode = 0;
            Config.backlightTimeout = 0;
            Config.photoMode = 0;
            Config.lyricType = 2;
            Config.spectrumOn = true;
            Config.sleepOn = false;
            Config.sleepPassed = false;
            return;
        }
        Config.playMode = s.readInt(KEY_PLAY_MODE);
        Config.apnIndex = s.readInt(KEY_APN);
        Config.autoDownload = s.readBoolean(KEY_AUTO_DOWNLOAD);
        Config.colorScheme = s.readInt(KEY_COLOR_SCHEME);
        Config.backlightMode = s.readInt(KEY_BACKLIGHT_MODE);
        Config.backlightTimeout = s.readInt(KEY_BACKLIGHT_TIMEOUT);
        Config.lyricType = s.readInt(KEY_LYRIC_TYPE);
        Config.photoMode = s.readInt(KEY_PHOTO_MODE);
        Config.spectrumOn = s.readBoolean(KEY_SPECTRUM);
        Config.panelShown = s.readBoolean(KEY_PANEL_SHOWN);
        Config.sleepOn = s.readBoolean(KEY_SLEEP_ON);
        Config.sleepTime = s.readLong(KEY_SLEEP_TIME);
        Config.sleepPassed = s.readBoolean(KEY_SLEEP_PASSED);
        Config.autoConnect = s.readBoolean(KEY_AUTO_CONNECT);
        Config.accepted = s.readBoolean(KEY_ACCEPTED);
        byte[] flags = s.readBytes(KEY_FLAGS);
        // Only the shorter of the two arrays is copied. For example, 3 saved and 5 current flags
        // change only the first 3.
        if (flags != null && Config.flags != null) {
            for (int i = 0; i < flags.length && i < Config.flags.length; i++) {
                Config.flags[i] = flags[i] != 0;
            }
        }
    }

    /**
     * Reads the player state: the page shown after loading (2..6, else the player page 3), the
     * list and track that were playing and where, auto-play, the sound mode and the volume.
     */
    public static void loadState() {
        RmsStore s = store();
        if (!s.readBoolean(KEY_STATE_STORED)) {
            Config.startPage = 3;
            Config.sourceName = "allmusic*";
            Config.sourceMode = 0;
            Config.lastTrack = -1;
            Config.lastPosition = 0L;
            Config.autoPlay = false;
            Config.soundMode = 0;
            Config.volume = 50;
            return;
        }
        Config.startPage = s.readInt(KEY_PAGE);
        if (Config.startPage < 2 || Config.startPage > 6) {
            Config.startPage = 3;
        }
        // An absent name gives the default list name rather than null.
        Config.sourceName = readString(s, KEY_SOURCE_NAME, "allmusic*");
        Config.sourceMode = s.readInt(KEY_SOURCE_MODE);
        Config.lastTrack = s.readInt(KEY_TRACK);
        Config.lastPosition = s.readLong(KEY_POSITION);
        Config.autoPlay = s.readBoolean(KEY_AUTO_PLAY);
        Config.soundMode = s.readInt(KEY_SOUND_MODE);
        Config.volume = s.readInt(KEY_VOLUME);
    }

    /**
     * Sets the storage root (the saved one, else the first file system root), the folder for
     * lyrics and photos (storeDir, by default the root), the folders under the root, and the
     * list of roots the store directory can be chosen from (Config.rootPaths).
     */
    public static void loadPaths() {
        RmsStore s = store();
        // roots may be empty; the root path then becomes the empty string.
        String[] roots = TextUtil.getRootPaths();
        Config.rootPaths = roots;
        Config.rootPath = readString(s, KEY_ROOT, roots.length > 0 ? roots[0] : "");
        // storeDir falls back to the root chosen on the line above, so these two lines must stay
        // in this order.
        Config.storeDir = readString(s, KEY_STORE_DIR, Config.rootPath);
        // These folders are set on every load and are never stored.
        Config.dataFolder = "KuGou/data/";
        Config.ringFolder = "KuGou/ring/";
        Config.downloadFolder = "KuGou/download/";
    }

    /**
     * Restores the user id the server gave in an earlier run.
     */
    public static void initNetwork() {
        // With no saved id, AppNetwork keeps whatever user id it already has.
        String userId = readString(store(), KEY_USER_ID, null);
        if (userId != null) {
            AppNetwork.setUserId(userId);
        }
    }

    /**
     * Writes the settings, the player state (without the position, see savePosition), the paths,
     * the user id and the id of the last server notice shown (Config.lastNoticeId).
     */
    public static void save() {
        RmsStore s = store();
        s.writeInt(KEY_PLAY_MODE, Config.playMode);
        s.writeInt(KEY_APN, Config.apnIndex);
        s.writeBoolean(KEY_AUTO_DOWNLOAD, Config.autoDownload);
        s.writeInt(KEY_COLOR_SCHEME, Config.colorScheme);
        s.writeInt(KEY_BACKLIGHT_MODE, Config.backlightMode);
        s.writeInt(KEY_BACKLIGHT_TIMEOUT, Config.backlightTimeout);
        s.writeInt(KEY_LYRIC_TYPE, Config.lyricType);
        s.writeInt(KEY_PHOTO_MODE, Config.photoMode);
        s.writeBoolean(KEY_SPECTRUM, Config.spectrumOn);
        s.writeBoolean(KEY_PANEL_SHOWN, Config.panelShown);
        s.writeBoolean(KEY_SLEEP_ON, Config.sleepOn);
        s.writeLong(KEY_SLEEP_TIME, Config.sleepTime);
        s.writeBoolean(KEY_SLEEP_PASSED, Config.sleepPassed);
        s.writeBoolean(KEY_AUTO_CONNECT, Config.autoConnect);
        s.writeBoolean(KEY_ACCEPTED, Config.accepted);
        if (Config.flags != null) {
            byte[] flags = new byte[Config.flags.length];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = (byte) (Config.flags[i] ? 1 : 0);
            }
            s.writeBytes(KEY_FLAGS, flags);
        }
        // If save() stops before this line on a first run, loadConfig still uses the defaults.
        s.writeBoolean(KEY_CONFIG_STORED, true);

        s.writeInt(KEY_PAGE, Config.startPage);
        s.writeChars(KEY_SOURCE_NAME, Config.sourceName == null ? null : Config.sourceName.toCharArray());
        s.writeInt(KEY_SOURCE_MODE, Config.sourceMode);
        s.writeInt(KEY_TRACK, Config.lastTrack);
        s.writeBoolean(KEY_AUTO_PLAY, Config.autoPlay);
        s.writeInt(KEY_SOUND_MODE, Config.soundMode);
        s.writeInt(KEY_VOLUME, Config.volume);
        // This plays the same role for loadState as KEY_CONFIG_STORED does for loadConfig.
        s.writeBoolean(KEY_STATE_STORED, true);

        // Precondition: rootPath is set, as loadPaths does.
        s.writeChars(KEY_ROOT, Config.rootPath.toCharArray());
        s.writeChars(KEY_STORE_DIR, Config.storeDir == null ? null : Config.storeDir.toCharArray());
        String userId = AppNetwork.getUserId();
        // A null id writes nothing, so the id stored earlier stays.
        if (userId != null) {
            s.writeChars(KEY_USER_ID, userId.toCharArray());
        }
        if (Config.lastNoticeId != null) {
            s.writeChars(KEY_NOTICE_ID, Config.lastNoticeId.toCharArray());
        }
    }

    /**
     * Writes the play position (µs) that loadState gives back as Config.lastPosition.
     */
    public static void savePosition(long position) {
        // The position has a key of its own, so updating it rewrites only that record.
        Config.lastPosition = position;
        store().writeLong(KEY_POSITION, position);
    }

    /**
     * Records the answer of the library dialog (8): whether the library is loaded at start-up
     * (Config.accepted).
     */
    public static void setAccepted(boolean accepted) {
        Config.accepted = accepted;
        store().writeBoolean(KEY_ACCEPTED, accepted);
    }

    /**
     * The 5 custom equalizer levels, or null when none were saved.
     */
    public static int[] loadBandLevels() {
        byte[] data = store().readBytes(KEY_BANDS);
        if (data == null) {
            return null;
        }
        // Each level takes four bytes, as saveBandLevels writes them. A trailing partial group is
        // dropped, e.g. 21 bytes give 5 levels.
        int[] bands = new int[data.length / 4];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = (int) TextUtil.bytesToLong(new byte[] {data[i * 4], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]});
        }
        return bands;
    }

    /**
     * Saves the custom equalizer levels; null (the equalizer was not edited) keeps the saved ones.
     */
    public static void saveBandLevels(int[] bands) {
        if (bands == null) {
            return;
        }
        // This is the layout loadBandLevels reads: level i sits at bytes i*4 to i*4+3.
        byte[] data = new byte[bands.length * 4];
        for (int i = 0; i < bands.length; i++) {
            System.arraycopy(TextUtil.intToBytes(bands[i]), 0, data, i * 4, 4);
        }
        store().writeBytes(KEY_BANDS, data);
    }

    /**
     * Date (year, Calendar month, day) of the last daily update check; zeros before the first.
     */
    public static int[] getLastCheckDate() {
        return readDate(KEY_LAST_CHECK);
    }

    public static void setLastCheckDate(int year, int month, int day) {
        writeDate(KEY_LAST_CHECK, year, month, day);
    }

    /**
     * Date (year, Calendar month, day) of the last online-list version check; zeros before the
     * first.
     */
    public static int[] getListCheckDate() {
        return readDate(KEY_LIST_CHECK);
    }

    public static void setListCheckDate(int year, int month, int day) {
        writeDate(KEY_LIST_CHECK, year, month, day);
    }

    /**
     * The id of the last server notice received, as save() wrote it and the notice request sends
     * it ("" when none).
     */
    public static String getLastNoticeId() {
        return readString(store(), KEY_NOTICE_ID, "");
    }

    private static int[] readDate(int key) {
        byte[] data = store().readBytes(key);
        int[] date = new int[3];
        // Anything other than exactly 12 bytes (three 4-byte ints) reads as 0, 0, 0.
        if (data != null && data.length == 12) {
            for (int i = 0; i < 3; i++) {
                date[i] = (int) TextUtil.bytesToLong(new byte[] {data[i * 4], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]});
            }
        }
        return date;
    }

    private static void writeDate(int key, int year, int month, int day) {
        byte[] data = new byte[12];
        // Year goes at offset 0, month at 4 and day at 8, the order readDate reads.
        System.arraycopy(TextUtil.intToBytes(year), 0, data, 0, 4);
        System.arraycopy(TextUtil.intToBytes(month), 0, data, 4, 4);
        System.arraycopy(TextUtil.intToBytes(day), 0, data, 8, 4);
        store().writeBytes(key, data);
    }

    private static String readString(RmsStore s, int key, String absent) {
        char[] chars = s.readChars(key);
        // An absent key gives the caller's default, which may be null.
        return chars == null ? absent : new String(chars);
    }
}
