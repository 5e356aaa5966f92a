/*
 * Runs the player's settings screen: a main menu that leads to up to six option pages, each a list
 * of on/off rows, choice rows and one font row. open() copies the current Config values into this
 * object's fields, loads and tints the skin images and shows the main menu; leaveScreen() applies
 * the photo setting, drops the images and hands control back to the screen id given to open(). Key
 * events only record state through pressKey and releaseKey; tick() later turns them into actions
 * through handleKey, which writes each change straight back to Config, the player, the equalizer
 * or a record store. Rows are identified by page number and row index, so buildItems, paint and
 * handleKey must agree on the order of rows on every page. paint() draws the list and at most one
 * overlay, and it relies on the images that open() loads, so open() must run before painting or
 * ticking.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings screen with a main menu (screen type 1) and sub-pages 2..7. Page 5 is left out when
 * Config.isLoaded is false. The open pickers and dialogs are tracked by separate boolean flags,
 * and handleKey and tick check them in a fixed order: reset confirmation, time picker, alarm
 * picker, popup, font dialog, equalizer, context menu, then the list.
 */
public final class SettingsScreen implements ResultListener {
	/**
	 * Index 0 is drawn for a row whose flag is off and index 1 for a row whose flag is on.
	 */
	private Image[] switchImages;
	/**
	 * Index 0 is drawn above the popup list once it has scrolled, and index 1 below it while more
	 * rows remain under the visible ones.
	 */
	private Image[] pointerImages;
	/**
	 * Screen id passed to open(); it is handed back to the controller when the user leaves from
	 * the main menu or through option 56.
	 */
	private int lastScreen;
	/**
	 * Shared background for the choice popup, the font dialog and both time pickers, tinted
	 * together with the other backgrounds.
	 */
	private IntBuffer dialogBg;
	/**
	 * Confirmation panel created by option 72 and painted on top of everything while resetConfirm
	 * is set.
	 */
	private ColorTextPanel dialog;
	/**
	 * While set, handleKey accepts only -6, which restores the default settings, and -7, which
	 * closes the question; every other key is ignored.
	 */
	public boolean resetConfirm;
	public boolean timePickerOpen;
	/**
	 * Four digits of an HH:MM time: tens of hours, units of hours, tens of minutes, units of
	 * minutes. The time picker and the alarm picker share this array, so only one of them can be
	 * edited at a time.
	 */
	private int[] timeDigits;
	/**
	 * One box per digit as x, y, width, height; the open methods fill it for Config.layout 1 or 2
	 * and leave it unchanged for any other layout.
	 */
	private int[][] digitBoxes = new int[4][4];
	/**
	 * Digit under edit, kept in 0..3 by the -3 and -4 keys.
	 */
	private int digitCursor;
	public boolean alarmPickerOpen;
	private PlaylistPlayer player;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Current page 1..7; it is 0 before the first setScreen and -1 after leaveScreen, so the next
	 * setScreen(1) always rebuilds.
	 */
	private int screenType;
	/**
	 * Static and replaced by every constructor call, so the last constructed screen decides
	 * whether the five-entry or six-entry menu is shown.
	 */
	private static String[] menuItems = null;
	/**
	 * Main menu row that is selected again when the user returns from a page to page 1.
	 */
	private int savedMenuIndex;
	private static String[] shuffleNames = new String[] {
			"\u0421\u043b\u0443\u0447\u0430\u0439\u043d\u044b\u0439 \u043f\u043e\u0440\u044f\u0434\u043e\u043a",
			"\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435" };
	private static String[] repeatNames = new String[] {
			"\u0412\u0441\u0435 \u0442\u0440\u0435\u043a\u0438",
			"\u041e\u0434\u0438\u043d \u0446\u0438\u043a\u043b",
			"\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e" };
	private boolean shuffleOn = false;
	/**
	 * Index into repeatNames; together with shuffleOn it encodes Config.playMode through open()
	 * and applyShuffle().
	 */
	private int repeatMode;
	private boolean autoShowText;
	private static String[] connectionNames = new String[] {
			"\u0422\u043e\u0447\u043a\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430",
			"\u0410\u0432\u0442\u043e\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043f\u0435\u0441\u043d\u0438",
			"Store Directory" };
	private static String[] apnNames = new String[] { "CMWAP", "CMNET" };
	/**
	 * Rebuilt from TextUtil.getRootPaths() on every open(), then suffixed in place. It is a static
	 * shared by all instances.
	 */
	private static String[] storeDirs;
	/**
	 * Index into apnNames; the popup on page 4 row 0 stores it in Config.apnIndex as well.
	 */
	private int apnIndex;
	private boolean autoDownload;
	/**
	 * Index into storeDirs and into Config.rootPaths; selectStoreDir changes it only when all
	 * folders could be created.
	 */
	private int storeDirIndex;
	private static String[] soundModeNames = new String[] {
			"\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e",
			"\u041a\u043b\u0430\u0441\u0441\u0438\u043a\u0430",
			"\u0414\u0436\u0430\u0437",
			"\u041c\u0435\u0442\u0430\u043b\u043b",
			"\u041f\u043e\u043f",
			"\u0420\u043e\u043a",
			"\u0411\u0430\u0441",
			"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430" };
	/**
	 * Index into soundModeNames; 0 turns the equalizer off, 1..6 choose presets, and 7 opens the
	 * custom equalizer.
	 */
	private int soundMode;
	private boolean equalizerOpen;
	/**
	 * Custom equalizer levels; read from the equalizer when it is closed with -7, loaded from
	 * AppInfo on first use of mode 7, and saved when the screen is left.
	 */
	private int[] bandLevels;
	private static String[] displayNames = new String[] {
			"\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0446\u0432\u0435\u0442",
			"\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430 Changliang",
			"\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438",
			"\u0421\u043c\u0435\u043d\u0430 \u0444\u043e\u0442\u043e",
			"\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430 \u043f\u0435\u0441\u0435\u043d",
			"\u0412\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f",
			"\u0412\u043d\u0435\u0448\u043d\u0438\u0439 \u0432\u0438\u0434 \u043f\u0435\u0441\u043d\u0438",
			"\u0421\u043a\u0440\u044b\u0442\u0430\u044f \u043f\u0430\u043d\u0435\u043b\u044c" };
	private static String[] colorSchemeNames = new String[] { "Daisy Blue",
			"Ice Silver ", "Purple", "Mint Green", "Orange", "Red", "Pink",
			"Magic Light Blue" };
	private static String[] backlightTimeNames = new String[] { "5\u0441\u0435\u043a",
			"10\u0441\u0435\u043a", "20\u0441\u0435\u043a", "30\u0441\u0435\u043a",
			"\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e" };
	private static String[] backlightModeNames = new String[] {
			"\u0422\u0435\u043a\u0441\u0442\u044b \u043f\u0435\u0441\u0435\u043d",
			"\u0412\u0435\u0441\u044c \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441",
			"\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e" };
	private static String[] lyricTypeNames = new String[] {
			"\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440",
			"\u0427\u0438\u0442\u0430\u0442\u044cKRC",
			"\u0427\u0438\u0442\u0430\u0442\u044cLRC" };
	private static String[] sizeNames = new String[] {
			"\u041c\u0430\u043b\u044b\u0439",
			"\u0421\u0440\u0435\u0434\u043d\u0438\u0439",
			"\u0411\u043e\u043b\u044c\u0448\u043e\u0439" };
	private static String[] boldNames = new String[] { "\u0416\u0438\u0440\u043d\u044b\u0439" };
	/**
	 * Index into colorSchemeNames, written to Config.colorScheme; scheme 7 is never tinted.
	 */
	private int colorIndex;
	private int backlightMode;
	private int backlightTimeIndex;
	private boolean photoOn;
	/**
	 * Index into lyricTypeNames; it uses a different numbering from Config.lyricType, see the
	 * mapping in open().
	 */
	private int lyricType;
	/**
	 * Mirrors Config.panelShown; the matching row on page 6 shows its inverse.
	 */
	private boolean panelShown;
	private boolean sleepOn;
	private ItemSpec itemFactory;
	/**
	 * Rows of the current page as ItemSpec objects, rebuilt by buildItems whenever the page
	 * changes.
	 */
	private Vector items;
	/**
	 * Row under the cursor; on page 6 it skips row 2 while backlightMode is 1.
	 */
	private int selectedItem;
	/**
	 * First row painted; the scroll code moves it so the selected row stays above the bottom
	 * margin.
	 */
	private int topItem;
	/**
	 * Choice list for kind 2 rows; loadImages creates a new one and releaseImages sets it to null.
	 */
	private ListMenu popup;
	public boolean popupOpen;
	public boolean fontDialogOpen;
	/**
	 * Cursor of the font dialog: 0 is the bold check box, 1..3 are the three sizes.
	 */
	private int popupCursor;
	/**
	 * Height in pixels of each font dialog row, also the height of its cursor frame.
	 */
	private int rowHeight;
	/**
	 * Key currently pressed and not yet promoted to a repeating key; cleared on release or
	 * promotion.
	 */
	private int pendingKey;
	/**
	 * Key pressed but not yet acted on; tick() handles it once and clears it.
	 */
	private int pendingKeyPress;
	/**
	 * Set on a release that came before Config.holdFrames ticks; the next tick only clears it.
	 */
	private int releasedKey;
	/**
	 * Key that repeats its action on every tick until it is released.
	 */
	private int heldKey;
	private int lastHeldKey;
	/**
	 * Ticks the current key has been held, counted in tick() and reset by every press and release.
	 */
	private int holdTicks;
	/**
	 * Title image of the current page, loaded by setScreen from the skin folder.
	 */
	private Image titleImage;
	/**
	 * Backgrounds kept as pixel buffers so tintImages can recolour them for the chosen scheme.
	 */
	private IntBuffer titleBg;
	private IntBuffer listBg;
	private IntBuffer topBg;
	private IntBuffer selectBg;
	private IntBuffer selectBgBlack;
	/**
	 * Index 0 is the unselected and index 1 the selected radio button, used in the font dialog and
	 * by every ListMenu.
	 */
	private Image[] radioImages;
	private Image[] checkImages;
	private Image selectBgWhite;
	/**
	 * Page indicator marks drawn under the page title; index 1 marks the current page.
	 */
	private Image[] markImages;
	/**
	 * Arrows beside the page title; the left one is hidden on page 2 and the right one on page 7,
	 * matching the page limits of -3 and -4.
	 */
	private Image[] helpImages;

	/**
	 * Keeps the player for play mode, track and duration calls, copies the screen size from Config
	 * and picks the main menu entries. Images and field values are not loaded here; open() does
	 * that.
	 */
	public SettingsScreen(PlaylistPlayer playlist) {
		this.itemFactory = ItemSpec.instance == null ? (ItemSpec.instance = new ItemSpec())
				: ItemSpec.instance;
		this.items = new Vector();
		this.popup = new ListMenu("", 1);
		this.popupCursor = 0;
		this.rowHeight = 25;
		this.player = playlist;
		this.screenWidth = Config.screenWidth;
		this.screenHeight = Config.screenHeight;
		// The six-entry menu has a row that leads to page 5; the five-entry menu lacks it, and the
		// row-to-page mapping in handleKey skips page 5 to match.
		if (Config.isLoaded) {
			SettingsScreen.menuItems = new String[] {
					"\u041c\u0443\u0437\u044b\u043a\u0430",
					"\u041a\u0430\u0440\u0430\u043e\u043a\u0435",
					"\u0421\u0435\u0442\u044c \u0438 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0444\u0430\u0439\u043b\u0430",
					"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430",
					"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u044d\u043a\u0440\u0430\u043d\u0430",
					"\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e" };
		} else {
			SettingsScreen.menuItems = new String[] {
					"\u041c\u0443\u0437\u044b\u043a\u0430",
					"\u041a\u0430\u0440\u0430\u043e\u043a\u0435",
					"\u0421\u0435\u0442\u044c \u0438 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0444\u0430\u0439\u043b\u0430",
					"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u044d\u043a\u0440\u0430\u043d\u0430",
					"\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e" };
		}
	}

	/**
	 * Copies every setting from Config into this screen's fields, loads and tints the skin images
	 * and shows the main menu with row 0 selected. screenId is kept so the screen can return
	 * there.
	 */
	public final void open(int screenId) {
		// Config.playMode packs two settings. Values 0..2 mean shuffle off with repeat 1, 2, 0.
		// Values 3..5 mean shuffle on with repeat 0, 2, 1. Any other value leaves both fields
		// unchanged. applyShuffle() holds the matching reverse mapping.
		switch (Config.playMode) {
		case 0: {
			this.repeatMode = 1;
			this.shuffleOn = false;
			break;
		}
		case 1: {
			this.repeatMode = 2;
			this.shuffleOn = false;
			break;
		}
		case 2: {
			this.repeatMode = 0;
			this.shuffleOn = false;
			break;
		}
		case 3: {
			this.repeatMode = 0;
			this.shuffleOn = true;
			break;
		}
		case 4: {
			this.repeatMode = 2;
			this.shuffleOn = true;
			break;
		}
		case 5: {
			this.repeatMode = 1;
			this.shuffleOn = true;
			break;
		}
		}
		// Page 3's only row stores its flag in Config.autoPlay, so both names refer to the same
		// setting.
		this.autoShowText = Config.autoPlay;
		this.apnIndex = Config.apnIndex;
		this.autoDownload = Config.autoDownload;
		// storeDirIndex keeps its old value when no root is a prefix of Config.storeDir.
		SettingsScreen.storeDirs = TextUtil.getRootPaths();
		// This match must run before the suffix loop below, because the roots no longer match
		// storeDir once "kugou" is appended.
		for (int dirIndex = 0; dirIndex < SettingsScreen.storeDirs.length; dirIndex++) {
			if (Config.storeDir.startsWith(SettingsScreen.storeDirs[dirIndex])) {
				this.storeDirIndex = dirIndex;
				break;
			}
		}
		// Appending in place changes the shared static array. It holds only because getRootPaths() is
		// called again on each open().
		for (int dirIndex = 0; dirIndex < SettingsScreen.storeDirs.length; dirIndex++) {
			SettingsScreen.storeDirs[dirIndex] = SettingsScreen.storeDirs[dirIndex] + "kugou";
		}
		this.soundMode = Config.soundMode;
		this.colorIndex = Config.colorScheme;
		this.backlightMode = Config.backlightMode;
		// Config.backlightTimeout holds milliseconds. 5000/10000/20000/30000 map to backlightTimeNames 0..3, and
		// 0 maps to entry 4. applyBacklight() performs the reverse mapping. Any other value leaves
		// backlightTimeIndex unchanged.
		switch (Config.backlightTimeout) {
		case 5000: {
			this.backlightTimeIndex = 0;
			break;
		}
		case 10000: {
			this.backlightTimeIndex = 1;
			break;
		}
		case 20000: {
			this.backlightTimeIndex = 2;
			break;
		}
		case 30000: {
			this.backlightTimeIndex = 3;
			break;
		}
		case 0: {
			this.backlightTimeIndex = 4;
			break;
		}
		}
		// photoOn is read from photoMode before photoMode is forced to 2 a few lines below. This order
		// must be kept.
		this.photoOn = (Config.photoMode == 0);
		// Config.lyricType 0/1/2 map to lyricType 1/2/0. applyLyricType() performs the reverse
		// mapping.
		switch (Config.lyricType) {
		case 0: {
			this.lyricType = 1;
			break;
		}
		case 1: {
			this.lyricType = 2;
			break;
		}
		case 2: {
			this.lyricType = 0;
			break;
		}
		}
		// Sleep and panel flags are copied so the rows on pages 6 and 7 start from the stored
		// values.
		this.sleepOn = Config.sleepOn;
		this.panelShown = Config.panelShown;
		this.lastScreen = screenId;
		// Clears the shared Resources image arrays before this screen loads its own skin images.
		Resources.menuImages = null;
		Resources.iconImages = null;
		// The singer photo is hidden while settings are shown; leaveScreen sets photoMode again
		// from photoOn.
		Config.photoMode = 2;
		Config.photoLoader.clearPhoto(false);
		this.loadImages();
		// Tints the backgrounds loaded just above, so it must follow loadImages(). The applied
		// scheme is recorded so that a scheme change reloads before tinting again.
		this.tintImages(Config.colorScheme);
		Config.appliedScheme = Config.colorScheme;
		// savedMenuIndex is cleared before setScreen(1) because buildItems restores the main menu
		// selection from it.
		this.selectedItem = 0;
		this.savedMenuIndex = 0;
		this.setScreen(1);
		// Drops any key state left from the previous screen so no stale press acts on this one.
		this.resetTimers();
	}

	/**
	 * Called again when the colour scheme changes. It drops the old images first, then reloads all
	 * of them from the folder in Config.skinFolder.
	 */
	private void loadImages() {
		this.releaseImages();
		// The pointer arrows come from a fixed path, so they look the same in every skin.
		this.pointerImages = new Image[] {
				ImageUtil.loadImage("/imgs/upPointer"),
				ImageUtil.loadImage("/imgs/downPointer") };
		this.switchImages = new Image[] {
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/Off_sc"),
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/On_sc") };
		this.markImages = new Image[] {
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/markOff_sc"),
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/markOn_sc") };
		this.helpImages = new Image[] {
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/helpTop_l"),
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/helpTop_r") };
		this.selectBgWhite = ImageUtil.loadImage(String
				.valueOf(Config.skinFolder) + "/selectBgWhite_sc");
		// A new ListMenu is needed because releaseImages sets popup to null; any earlier popup
		// state is lost.
		this.popup = new ListMenu("", 1);
		this.popup.rowIcon = this.selectBgWhite;
		// Backgrounds are loaded as pixel buffers, unlike the Image fields, so tintImages can
		// rewrite their pixels.
		this.titleBg = ImageUtil.loadBuffer(String.valueOf(Config.skinFolder)
				+ "/mainTitle_bg");
		this.listBg = ImageUtil.loadBuffer(String.valueOf(Config.skinFolder)
				+ "/mainListBg_sc");
		this.topBg = ImageUtil.loadBuffer(String.valueOf(Config.skinFolder)
				+ "/TopBg");
		this.selectBg = ImageUtil.loadBuffer(String.valueOf(Config.skinFolder)
				+ "/selectBg_sc");
		this.radioImages = new Image[] {
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/radioOff"),
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/radioOn") };
		this.checkImages = new Image[] {
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/checkUnselect"),
				ImageUtil.loadImage(String.valueOf(Config.skinFolder)
						+ "/checkSelect") };
		// ListMenu.radioImages is static, so it points at this screen's radio images for every
		// ListMenu.
		ListMenu.radioImages = this.radioImages;
		this.selectBgBlack = ImageUtil.loadBuffer(String
				.valueOf(Config.skinFolder) + "/selectBgBlack_sc");
		this.dialogBg = ImageUtil.loadBuffer(String.valueOf(Config.skinFolder)
				+ "/radioBg");
	}

	/**
	 * Page 1 gets the settingsMainMenu, and every other page gets settingsPageMenu.
	 */
	private static void setMenuItems(final int screen) {
		if (screen == 1) {
			Config.optionMenu.setItems(Config.settingsMainMenu, 26);
		} else {
			Config.optionMenu.setItems(Config.settingsPageMenu, 26);
		}
	}

	/**
	 * Leaves the settings screen. screenType is set to -1 so a later setScreen always rebuilds,
	 * and the photo mode is applied from photoOn.
	 */
	private void leaveScreen() {
		// A page id of -1 matches no page, so setScreen rebuilds on the next open even if page 1
		// was the last one shown.
		this.screenType = -1;
		this.resetTimers();
		Config.optionMenu.setActive(false);
		this.releaseImages();
		// Config.redrawBackground is raised only when photoMode actually changes value.
		if (this.photoOn) {
			if (Config.photoMode != 0) {
				Config.redrawBackground = true;
			}
			Config.photoMode = 0;
			// Tries the singer photo for the current track and falls back to the normal wallpaper
			// when none was loaded.
			Config.photoLoader.loadSingerPhoto(this.player.currentTrack);
			if (!Config.photoLoader.photoLoaded) {
				Resources.updateWallpaper(false);
			}
		} else {
			if (Config.photoMode != 2) {
				Config.redrawBackground = true;
			}
			Config.photoMode = 2;
			Config.photoLoader.clearPhoto(true);
			Resources.updateWallpaper(true);
		}
	}

	/**
	 * Only the skin images and the popup are dropped; pointerImages, radioImages, checkImages and
	 * titleImage stay. paint dereferences the dropped fields, so loadImages must run before the
	 * next paint.
	 */
	private void releaseImages() {
		this.switchImages = null;
		this.markImages = null;
		this.helpImages = null;
		this.selectBgWhite = null;
		this.titleBg = null;
		this.listBg = null;
		this.topBg = null;
		this.selectBg = null;
		this.selectBgBlack = null;
		this.dialogBg = null;
		this.popup = null;
		System.gc();
	}

	/**
	 * Blue while the equalizer (settings page 5) is shown, otherwise white.
	 */
	public final void paintBackground(final Graphics graphics) {
		if (this.equalizerOpen) {
			graphics.setColor(255);
		} else {
			graphics.setColor(16777215);
		}
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * The equalizer fully replaces this screen's painting.
	 */
	public final void paint(final Graphics graphics) {
		if (this.equalizerOpen) {
			Config.equalizer.paint(graphics);
			return;
		}
		// The main menu uses the tall title background; option pages use topBg with page marks and
		// side arrows.
		if (this.screenType == 1) {
			TextUtil.drawFrame(this.titleBg, 0, 0, graphics);
			graphics.drawImage(this.titleImage, this.screenWidth / 2,
					this.titleBg.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			TextUtil.drawFrame(this.topBg, 0, 0, graphics);
			graphics.drawImage(this.titleImage, this.screenWidth / 2,
					this.topBg.height / 2 - 8, Graphics.HCENTER | Graphics.VCENTER);
			// Centres the row of marks: n marks of width w with gaps of 10 take n*(w+10)-10
			// pixels. With a width of 240, w 8 and 6 marks this gives (240-108+10)>>1 = 71, and
			// 71+98+71 = 240.
			int markX = this.screenWidth - (this.markImages[0].getWidth() + 10)
					* SettingsScreen.menuItems.length + 10 >> 1;
			for (int i = 0; i < SettingsScreen.menuItems.length; ++i) {
				// Without page 5, pages 6 and 7 are menu rows 3 and 4, so 3 is subtracted instead
				// of 2; page 6 then marks row 3.
				if (this.screenType > 5 && !Config.isLoaded) {
					graphics.drawImage(
							this.markImages[(this.screenType - 3 == i) ? 1 : 0],
							markX, this.topBg.height - 10, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(
							this.markImages[(this.screenType - 2 == i) ? 1 : 0],
							markX, this.topBg.height - 10, Graphics.TOP | Graphics.LEFT);
				}
				markX += this.markImages[0].getWidth() + 10;
			}
			if (this.screenType != 2) {
				graphics.drawImage(this.helpImages[0],
						(Config.layout == 2) ? 5 : 20,
						this.topBg.height / 2 - 8, Graphics.LEFT | Graphics.VCENTER);
			}
			if (this.screenType != 7) {
				graphics.drawImage(this.helpImages[1], this.screenWidth
						- ((Config.layout == 2) ? 5 : 20),
						this.topBg.height / 2 - 8, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
		int bottomMargin = 0;
		int topMargin = 0;
		// topMargin is the list's top margin and bottomMargin the bottom area kept free of list rows. Both depend
		// on the layout in Config.layout.
		if (Config.layout == 1) {
			topMargin = 55;
			bottomMargin = 35;
		} else if (Config.layout == 2) {
			topMargin = 40;
			bottomMargin = 25;
		}
		// The clip keeps list rows out of the bottom margin chosen for the layout.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight - bottomMargin);
		final Font defaultFont = Font.getDefaultFont();
		graphics.setFont(defaultFont);
		int y = topMargin;
		// Each row kind advances y by its own height. Kind 0 uses listBg.height. Kinds 1..3 use
		// selectBg.height, split into a label half and a value half. Scrolling uses the same
		// heights.
		for (int row = this.topItem; row < this.items.size(); ++row) {
			final ItemSpec item = (ItemSpec) this.items.elementAt(row);
			switch (item.kind) {
			case 0: {
				// Menu rows are centred; their text is white on the highlight and black otherwise.
				final int rowX = (this.screenWidth - this.listBg.width) / 2;
				if (this.selectedItem == row) {
					TextUtil.drawFrame(this.listBg, rowX, y, graphics);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(item.text, this.screenWidth / 2, y
						+ (this.listBg.height - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				y += this.listBg.height;
				break;
			}
			// Flag row: the label sits in the upper half, and the lower half holds On or Off
			// right-aligned with the switch image to its left.
			case 1: {
				final int rowX = (this.screenWidth - this.selectBg.width) / 2;
				if (this.selectedItem == row) {
					TextUtil.drawFrame(this.selectBg, rowX, y, graphics);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(item.text, rowX + 5, y
						+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				final int rowY = y + this.selectBg.height / 2;
				final int valueRight = rowX + this.selectBg.width - 5;
				graphics.drawString(item.enabled ? "On" : "Off", valueRight, rowY
						+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
				// The switch offset always uses the width of On, so the image stays in the same
				// place for both states.
				final int switchRight = valueRight - defaultFont.stringWidth("On");
				final Image switchImage = this.switchImages[item.enabled ? 1 : 0];
				graphics.drawImage(switchImage, switchRight, rowY
						+ (this.selectBg.height / 2 - switchImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
				y = rowY + this.selectBg.height / 2;
				break;
			}
			// Choice row: label in the upper half, and the chosen value centred on the dark strip
			// in the lower half.
			case 2: {
				final int rowX = (this.screenWidth - this.selectBg.width) / 2;
				if (this.screenType == 6 && this.backlightMode == 1 && row == 2) {
					// the backlight time row is greyed out while the backlight stays on
					graphics.setColor(13421772);
				} else if (this.selectedItem == row) {
					TextUtil.drawFrame(this.selectBg, rowX, y, graphics);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(item.text, rowX + 5, y
						+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				final int rowY = y + this.selectBg.height / 2;
				TextUtil.drawFrame(this.selectBgBlack,
						(this.screenWidth - this.selectBgBlack.width) / 2,
						rowY + (this.selectBg.height / 2 - this.selectBgBlack.height) / 2,
						graphics);
				// An index outside values leaves the value area empty instead of throwing.
				if (item.values != null && item.index < item.values.length) {
					graphics.drawString(item.values[item.index],
							this.screenWidth / 2, rowY
									+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
				y = rowY + this.selectBg.height / 2;
				break;
			}
			case 3: {
				final int rowX = (this.screenWidth - this.selectBg.width) / 2;
				if (this.selectedItem == row) {
					TextUtil.drawFrame(this.selectBg, rowX, y, graphics);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(item.text, rowX + 5, y
						+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				final int rowY = y + this.selectBg.height / 2;
				TextUtil.drawFrame(this.selectBgBlack,
						(this.screenWidth - this.selectBgBlack.width) / 2,
						rowY + (this.selectBg.height / 2 - this.selectBgBlack.height) / 2,
						graphics);
				// Shows the size from Config.lyricFontSize rather than item.index, and the bounds
				// check above uses item.index. So lyricFontSize must stay in 1..values.length.
				if (item.values != null && item.index < item.values.length) {
					if (Config.lyricFontBold) {
						graphics.drawString(item.values[Config.lyricFontSize - 1]
								+ "(\u0448\u0440\u0438\u0444\u0442)",
								this.screenWidth / 2, rowY
										+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawString(item.values[Config.lyricFontSize - 1],
								this.screenWidth / 2, rowY
										+ (this.selectBg.height / 2 - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
					}
				}
				y = rowY + this.selectBg.height / 2;
				break;
			}
			}
		}
		// Only one overlay is painted per frame. The time picker takes priority, then the alarm
		// picker, the popup, and the font dialog.
		if (this.timePickerOpen) {
			this.paintTimePicker(graphics,
					Resources.fonts[Resources.dialogLayout[0]]);
		} else if (this.alarmPickerOpen) {
			this.paintAlarmPicker(graphics,
					Resources.fonts[Resources.dialogLayout[0]]);
		} else if (this.popupOpen) {
			// Popup layout: the title takes 32 pixels and the up arrow 10 more before the list
			// starts.
			final int dialogX = (this.screenWidth - this.dialogBg.width) / 2;
			int dialogY = (this.screenHeight - this.dialogBg.height) / 2;
			TextUtil.drawFrame(this.dialogBg, dialogX, dialogY, graphics);
			graphics.setColor(16777215);
			graphics.drawString(this.popup.title,
					this.screenWidth / 2, dialogY + 5, Graphics.TOP | Graphics.HCENTER);
			dialogY += 32;
			if (this.popup.top != 0) {
				graphics.drawImage(this.pointerImages[0], this.screenWidth / 2, dialogY, Graphics.TOP | Graphics.HCENTER);
			}
			dialogY += 10;
			// The list leaves 55 pixels of the dialog for title and arrows in layout 1 and 50 in
			// other layouts.
			final int listHeight = this.dialogBg.height
					- ((Config.layout == 1) ? 55 : 50);
			this.popup.paintHorizontal(dialogX, dialogY,
					this.dialogBg.width, listHeight, graphics);
			final int listBottom = dialogY + listHeight;
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight
					- bottomMargin);
			// The down arrow is drawn while rows remain below, that is while top < count -
			// visibleRows.
			if (this.popup.top < this.popup.count
					- this.popup.visibleRows) {
				graphics.drawImage(this.pointerImages[1], this.screenWidth / 2, listBottom, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (this.fontDialogOpen) {
			// The font dialog lists the check box labels first and then the size values;
			// popupCursor counts across both. With one label, cursor 2 frames size index 1.
			final int dialogX = (this.screenWidth - this.dialogBg.width) / 2;
			int dialogY = (this.screenHeight - this.dialogBg.height) / 2;
			TextUtil.drawFrame(this.dialogBg, dialogX, dialogY, graphics);
			graphics.setColor(16777215);
			final ItemSpec itemSpec = (ItemSpec) this.items
					.elementAt(this.selectedItem);
			graphics.drawString(itemSpec.text,
					this.screenWidth / 2, dialogY + 5, Graphics.TOP | Graphics.HCENTER);
			dialogY += 32;
			for (int index = 0; index < itemSpec.labels.length; ++index) {
				if (index == this.popupCursor) {
					graphics.drawRect(dialogX + 5, dialogY,
							this.dialogBg.width - 10, this.rowHeight);
				}
				// The check image shows the pending bold state in checked, not
				// Config.lyricFontBold, until -6 confirms.
				if (itemSpec.checked[index]) {
					graphics.drawImage(this.checkImages[1], dialogX + 30, dialogY + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					graphics.drawImage(this.checkImages[0], dialogX + 30, dialogY + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				graphics.drawString(itemSpec.labels[index],
						this.screenWidth / 2, dialogY
								+ (30 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				dialogY += this.rowHeight;
			}
			for (int i = 0; i < itemSpec.values.length; ++i) {
				if (i + itemSpec.labels.length == this.popupCursor) {
					graphics.drawRect(dialogX + 5, dialogY,
							this.dialogBg.width - 10, this.rowHeight);
				}
				// The radio image marks the pending size in itemSpec.index.
				if (itemSpec.index == i) {
					graphics.drawImage(this.radioImages[1], dialogX + 30, dialogY + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					graphics.drawImage(this.radioImages[0], dialogX + 30, dialogY + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				graphics.drawString(itemSpec.values[i],
						this.screenWidth / 2, dialogY
								+ (30 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				dialogY += this.rowHeight;
			}
		}
		// The reset question is drawn after every other overlay, so it stays on top even if a
		// picker or popup is open.
		if (this.resetConfirm) {
			this.dialog.paint(graphics, Resources.dialogLayout[3],
					Resources.dialogLayout[4], Resources.dialogFrame.width,
					Resources.dialogFrame.height);
		}
	}

	/**
	 * Runs once per frame. pressKey/releaseKey only record key state, and the action happens here.
	 * A press acts once right away. A key held longer than Config.holdFrames ticks becomes heldKey
	 * and then repeats every tick until released.
	 */
	public final void tick() {
		if (this.lastHeldKey != 0) {
			this.lastHeldKey = 0;
		}
		// A new press acts once on the first tick after it, before any hold counting.
		if (this.pendingKeyPress != 0) {
			this.handleKey(this.pendingKeyPress);
			this.pendingKeyPress = 0;
		}
		if (this.pendingKey != 0) {
			// a key held long enough starts repeating
			if (this.holdTicks++ > Config.holdFrames) {
				this.heldKey = this.pendingKey;
				this.pendingKey = 0;
				return;
			}
		} else {
			// A short release swallows one tick and clears the marker; the repeat code below does
			// not run on that tick.
			if (this.releasedKey != 0) {
				this.releasedKey = 0;
				return;
			}
			if (this.heldKey != 0) {
				final int heldKey = this.heldKey;
				// Repeats follow the same handling as handleKey for the same mode. With the alarm
				// picker or the font dialog open, or with the reset question open but no other
				// overlay, held keys do nothing.
				if (this.timePickerOpen) {
					if (heldKey == -3) {
						this.digitCursor = Math.max(0, this.digitCursor - 1);
						return;
					}
					if (heldKey == -4) {
						this.digitCursor = Math.min(this.timeDigits.length - 1,
								this.digitCursor + 1);
						return;
					}
					// The value named min is the highest allowed digit: 2 for tens of hours, 3 or
					// 9 for units of hours depending on the tens digit, 5 for tens of minutes, 9
					// for units.
					if (heldKey == -1) {
						int min = 0;
						switch (this.digitCursor) {
						case 0: {
							min = 2;
							break;
						}
						case 1: {
							min = ((this.timeDigits[0] >= 2) ? 3 : 9);
							break;
						}
						case 2: {
							min = 5;
							break;
						}
						case 3: {
							min = 9;
							break;
						}
						}
						this.timeDigits[this.digitCursor] = Math.min(min,
								this.timeDigits[this.digitCursor] + 1);
						// Keeps the hour at most 23: raising 19 gives tens 2, and units 9 is
						// clamped to 3, giving 23.
						if (this.timeDigits[0] == 2) {
							this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
						}
						return;
					}
					// Any other held key is tried as a digit key for the current position.
					if (heldKey != -2) {
						this.handleDigit(heldKey);
						return;
					}
					this.timeDigits[this.digitCursor] = Math.max(0,
							this.timeDigits[this.digitCursor] - 1);
					return;
				} else if (!this.alarmPickerOpen) {
					if (this.popupOpen) {
						if (heldKey == -1) {
							this.popup.moveUp();
							return;
						}
						if (heldKey == -2) {
							this.popup.moveDown();
							return;
						}
					} else if (!this.fontDialogOpen) {
						if (Config.optionMenu.active) {
							if (heldKey == -1) {
								Config.optionMenu.moveUp();
								return;
							}
							if (heldKey == -2) {
								Config.optionMenu.moveDown();
								return;
							}
						} else {
							if (this.equalizerOpen) {
								Config.equalizer.onKeyAction(heldKey);
								return;
							}
							// Going up from row 0 wraps to the last row, then walks back and sums
							// row heights until they reach the screen height minus 70 or 90. The
							// row after the one that overflowed becomes topItem. With a limit of
							// 230 and 50-pixel rows on rows 0..7, the sums 50..250 stop at row 3,
							// so topItem is 4.
							if (heldKey == -1) {
								--this.selectedItem;
								if (this.selectedItem < 0) {
									this.selectedItem = this.items.size() - 1;
									int rowsHeight = 0;
									for (int row = this.selectedItem; row >= 0; --row) {
										switch (((ItemSpec) this.items
												.elementAt(row)).kind) {
										case 0: {
											rowsHeight += this.listBg.height;
											break;
										}
										case 1: {
											rowsHeight += this.selectBg.height;
											break;
										}
										case 2:
										case 3: {
											rowsHeight += this.selectBg.height;
											break;
										}
										}
										if (rowsHeight >= this.screenHeight
												- ((Config.layout == 2) ? 70
														: 90)) {
											this.topItem = row + 1;
											break;
										}
									}
								}
								if (this.selectedItem < this.topItem) {
									this.topItem = Math.max(0, this.topItem - 1);
								}
								// On page 6 with backlightMode 1, row 2 is greyed out and cannot
								// be selected, so the cursor moves past it.
								if (this.screenType == 6
										&& this.backlightMode == 1
										&& this.selectedItem == 2) {
									--this.selectedItem;
									if (this.selectedItem < this.topItem) {
										this.topItem = Math.max(0,
												this.topItem - 1);
									}
								}
							} else if (heldKey == -2) {
								// Going down past the last row wraps to row 0 and scrolls back to
								// the top.
								++this.selectedItem;
								if (this.selectedItem >= this.items.size()) {
									this.topItem = 0;
									this.selectedItem = 0;
								}
								if (this.screenType == 6
										&& this.backlightMode == 1
										&& this.selectedItem == 2) {
									++this.selectedItem;
									if (this.selectedItem >= this.items.size()) {
										this.topItem = 0;
										this.selectedItem = 0;
									}
								}
								// Sums the heights from topItem through the selected row; if they
								// reach the limit, the list scrolls down by one row, and only one
								// row per step.
								int rowsHeight = 0;
								for (int row = this.topItem; row <= this.selectedItem; ++row) {
									switch (((ItemSpec) this.items
											.elementAt(row)).kind) {
									case 0: {
										rowsHeight += this.listBg.height;
										break;
									}
									case 1: {
										rowsHeight += this.selectBg.height;
										break;
									}
									case 2:
									case 3: {
										rowsHeight += this.selectBg.height;
										break;
									}
									}
								}
								if (rowsHeight >= this.screenHeight
										- ((Config.layout == 2) ? 70
												: 90)) {
									this.topItem = Math.min(
											this.items.size() - 1, this.topItem
													+ 1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sends one key to the first open mode in the fixed order and returns after one action. By
	 * their effects below, -1 and -2 move up and down, -3 and -4 move left and right, -5 selects,
	 * -6 confirms or opens the option menu, and -7 cancels or goes back.
	 */
	private void handleKey(final int keyCode) {
		if (this.resetConfirm) {
			if (keyCode == -6) {
				// Repeat 2 with shuffle off makes applyShuffle choose play mode 1.
				this.shuffleOn = false;
				this.repeatMode = 2;
				this.applyShuffle();
				this.autoShowText = false;
				Config.autoPlay = false;
				this.apnIndex = 0;
				Config.apnIndex = 0;
				// The default turns automatic download on but leaves Config.autoNetwork unchanged.
				this.autoDownload = true;
				Config.autoDownload = true;
				// Selects the store root that Config.rootPath starts with. If none matches,
				// the store directory stays as it is.
				for (int i = 0; i < SettingsScreen.storeDirs.length; ++i) {
					if (Config.rootPath
							.startsWith(TextUtil.getRoot(SettingsScreen.storeDirs[i]))) {
						this.selectStoreDir(i);
						break;
					}
				}
				// Sound mode 0 makes applySoundMode turn the equalizer off.
				this.soundMode = 0;
				Config.soundMode = 0;
				this.applySoundMode();
				this.backlightMode = 0;
				// backlightTimeIndex 4 means no timeout, and applyBacklight() writes it to
				// Config.backlightTimeout.
				this.backlightTimeIndex = 4;
				this.applyBacklight();
				// photoOn only takes effect when the screen is left, through leaveScreen.
				this.photoOn = true;
				Config.spectrumOn = true;
				// The lyrics are reloaded only when the type actually changes.
				if (this.lyricType != 0) {
					this.lyricType = 0;
					this.applyLyricType();
				}
				this.sleepOn = false;
				Config.sleepOn = false;
				Config.flags[16] = false;
				// The rows of the page on screen are not rebuilt here; they are rebuilt when the
				// page changes.
				this.resetConfirm = false;
				return;
			}
			if (keyCode == -7) {
				this.resetConfirm = false;
			}
			return;
		} else if (this.timePickerOpen) {
			if (keyCode == -3) {
				this.digitCursor = Math.max(0, this.digitCursor - 1);
				return;
			}
			if (keyCode == -4) {
				this.digitCursor = Math.min(this.timeDigits.length - 1,
						this.digitCursor + 1);
				return;
			}
			if (keyCode == -1) {
				int min = 0;
				switch (this.digitCursor) {
				case 0: {
					min = 2;
					break;
				}
				case 1: {
					min = ((this.timeDigits[0] >= 2) ? 3 : 9);
					break;
				}
				case 2: {
					min = 5;
					break;
				}
				case 3: {
					min = 9;
					break;
				}
				}
				this.timeDigits[this.digitCursor] = Math.min(min,
						this.timeDigits[this.digitCursor] + 1);
				if (this.timeDigits[0] == 2) {
					this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
				}
				return;
			}
			if (keyCode == -2) {
				this.timeDigits[this.digitCursor] = Math.max(0,
						this.timeDigits[this.digitCursor] - 1);
				return;
			}
			// Either confirm key stores the chosen time as seconds since midnight. For example,
			// 07:30 gives 7*3600 + 30*60 = 27000. sleepPassed records whether that time has already
			// passed today.
			if (keyCode == -6 || keyCode == -5) {
				Config.sleepTime = (this.timeDigits[0] * 10 + this.timeDigits[1])
						* 3600
						+ (this.timeDigits[2] * 10 + this.timeDigits[3]) * 60;
				// When the time is not later than the current second of the day, sleepPassed marks
				// it as already passed today.
				if (Config.sleepTime <= TextUtil.secondsOfDay()) {
					Config.sleepPassed = true;
				} else {
					Config.sleepPassed = false;
				}
				this.sleepOn = true;
				Config.sleepOn = true;
				// Config.flags[16] mirrors sleepOn. openTimePicker() keeps the previous
				// digits while it is set.
				Config.flags[16] = this.sleepOn;
				this.timePickerOpen = false;
				Config.repaintNeeded = true;
				return;
			}
			// Cancelling switches sleep off and unchecks the row that opened the picker, which is
			// the selected row.
			if (keyCode == -7) {
				this.sleepOn = false;
				Config.sleepOn = false;
				Config.sleepPassed = false;
				Config.flags[16] = this.sleepOn;
				((ItemSpec) this.items.elementAt(this.selectedItem)).enabled = false;
				this.timePickerOpen = false;
				Config.repaintNeeded = true;
				return;
			}
			// Any other key is tried as a digit for the current position.
			this.handleDigit(keyCode);
		} else if (this.alarmPickerOpen) {
			if (keyCode == -3) {
				this.digitCursor = Math.max(0, this.digitCursor - 1);
				return;
			}
			if (keyCode == -4) {
				this.digitCursor = Math.min(this.timeDigits.length - 1,
						this.digitCursor + 1);
				return;
			}
			if (keyCode == -1) {
				int min = 0;
				switch (this.digitCursor) {
				case 0: {
					min = 2;
					break;
				}
				case 1: {
					min = ((this.timeDigits[0] >= 2) ? 3 : 9);
					break;
				}
				case 2: {
					min = 5;
					break;
				}
				case 3: {
					min = 9;
					break;
				}
				}
				this.timeDigits[this.digitCursor] = Math.min(min,
						this.timeDigits[this.digitCursor] + 1);
				if (this.timeDigits[0] == 2) {
					this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
				}
				return;
			}
			if (keyCode == -2) {
				this.timeDigits[this.digitCursor] = Math.max(0,
						this.timeDigits[this.digitCursor] - 1);
				return;
			}
			if (keyCode == -6 || keyCode == -5) {
				final int hour = this.timeDigits[0] * 10 + this.timeDigits[1];
				final int minute = this.timeDigits[2] * 10 + this.timeDigits[3];
				// For example, 08:15 gives 8*3600 + 15*60 = 29700 seconds after midnight.
				final int alarmSeconds = hour * 60 * 60 + minute * 60;
				final Calendar now = Calendar.getInstance(TimeZone
						.getDefault());
				// For example, choosing 08:00 at 07:59:30 gives 28800 - 28770 = 30 seconds.
				final int secondsLeft = alarmSeconds
						- (now.get(Calendar.HOUR_OF_DAY) * 60 * 60 + now.get(Calendar.MINUTE) * 60 + now
								.get(Calendar.SECOND));
				// The alarm must lie later today, so no time at or before now plus one second is
				// accepted and no time wraps to tomorrow. The picker stays open after the message.
				if (secondsLeft <= 1) {
					Config.dialogs.show(new ColorTextPanel(
							"\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
							"\u0411\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0441\u043e\u0437\u0434\u0430\u043d \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 \u0434\u043d\u044f,\u0432\u0440\u0435\u043c\u044f \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435, \u0447\u0435\u043c \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f\n",
							"\u041e\u041a", null, 26));
					return;
				}
				// The absolute alarm time is now plus the remaining seconds, in milliseconds.
				Config.alarmTime = System.currentTimeMillis() + secondsLeft * 1000;
				Config.alarmHour = hour;
				Config.alarmMinute = minute;
				Config.alarmOn = true;
				new AlarmClock("alarmClock").setAlarm(
						Config.alarmOn, Config.alarmTime, Config.alarmHour,
						Config.alarmMinute);
				// registerAlarm asks the platform to start this MIDlet class at alarmTime.
				// Failures are only printed, and the row is still checked and the picker closed.
				try {
					PushRegistry.registerAlarm(KuGouPlayer.instance.getClass()
							.getName(), Config.alarmTime);
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				} catch (ClassNotFoundException ex) {
					ex.printStackTrace();
				}
				((ItemSpec) this.items.elementAt(this.selectedItem)).enabled = true;
				this.alarmPickerOpen = false;
				Config.repaintNeeded = true;
				return;
			}
			// Cancelling turns the alarm off and clears its time but keeps the last hour and
			// minute for the next open.
			if (keyCode == -7) {
				this.alarmPickerOpen = false;
				Config.repaintNeeded = true;
				Config.alarmOn = false;
				Config.alarmTime = 0L;
				new AlarmClock("alarmClock").setAlarm(
						Config.alarmOn, Config.alarmTime, Config.alarmHour,
						Config.alarmMinute);
				((ItemSpec) this.items.elementAt(this.selectedItem)).enabled = false;
				return;
			}
			this.handleDigit(keyCode);
		} else if (this.popupOpen) {
			if (keyCode == -1) {
				this.popup.moveUp();
				return;
			}
			if (keyCode == -2) {
				this.popup.moveDown();
				return;
			}
			if (keyCode == -5 || keyCode == -6) {
				this.popupOpen = false;
				final ItemSpec itemSpec = (ItemSpec) this.items
						.elementAt(this.selectedItem);
				// The chosen index is stored in the row first, so the row shows it even on pages
				// with no matching action.
				itemSpec.index = this.popup.selected;
				switch (this.screenType) {
				case 1:
				case 3: {
					break;
				}
				case 2: {
					if (this.selectedItem == 1) {
						this.repeatMode = itemSpec.index;
						this.applyShuffle();
						break;
					}
					break;
				}
				case 4: {
					if (this.selectedItem == 0) {
						this.apnIndex = itemSpec.index;
						Config.apnIndex = this.apnIndex;
						System.out
								.println("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0442\u0438:"
										+ Config.apnIndex);
						break;
					}
					// The directory popup calls selectStoreDir only for a different index;
					// selectStoreDir keeps the old directory if a folder cannot be created.
					if (this.selectedItem == 3) {
						if (this.storeDirIndex != itemSpec.index) {
							this.selectStoreDir(itemSpec.index);
							break;
						}
						this.storeDirIndex = itemSpec.index;
						break;
					}
					else {
						break;
					}
				}
				case 5: {
					if (this.selectedItem == 0) {
						this.soundMode = itemSpec.index;
						Config.soundMode = this.soundMode;
						this.applySoundMode();
						break;
					}
					break;
				}
				case 6: {
					if (this.selectedItem == 0) {
						// A scheme change repaints twice: once with the new column count, then
						// again with playHighlighted raised. After a short pause it reloads and
						// tints the images.
						if (this.colorIndex != itemSpec.index) {
							this.colorIndex = itemSpec.index;
							Config.colorScheme = this.colorIndex;
							KuGouPlayer.controller.repaint();
							KuGouPlayer.controller.serviceRepaints();

							Config.playHighlighted = true;
							KuGouPlayer.controller.repaint();
							KuGouPlayer.controller.serviceRepaints();
							try {
								Thread.sleep(5L);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							// Images are reloaded only when a scheme was previously applied and it
							// was not 7. Scheme 7 is also skipped by tintImages.
							if (Config.appliedScheme != -1
									&& Config.appliedScheme != 7) {
								this.loadImages();
							}
							this.tintImages(this.colorIndex);
							ImageUtil.applyColorScheme(this.colorIndex);
							Config.appliedScheme = Config.colorScheme;

							Config.repaintNeeded = true;
							Config.redrawBackground = true;
							Resources.refresh();
							break;
						}
						this.colorIndex = itemSpec.index;
						break;
					}
					else if (this.selectedItem == 1) {
						// Choosing backlight mode 1 also forces backlightTimeIndex to 4 in
						// applyBacklight(), so the time row shows the no-timeout entry.
						if (this.backlightMode != itemSpec.index) {
							this.backlightMode = itemSpec.index;
							this.applyBacklight();
							break;
						}
						this.backlightMode = itemSpec.index;
						break;
					}
					else if (this.selectedItem == 2) {
						if (this.backlightTimeIndex != itemSpec.index) {
							this.backlightTimeIndex = itemSpec.index;
							this.applyBacklight();
							break;
						}
						this.backlightTimeIndex = itemSpec.index;
						break;
					}
					else {
						// Row 4 on page 6 is the lyric type choice; a change is mapped back to
						// Config.lyricType by applyLyricType.
						if (this.selectedItem == 4) {
							if (this.lyricType != itemSpec.index) {
								this.lyricType = itemSpec.index;
								this.applyLyricType();
								break;
							}
							this.lyricType = itemSpec.index;
							break;
						}
						break;
					}
				}
				}
			} else {
				// Keys other than move, select and -7 leave the popup open and unchanged.
				if (keyCode == -7) {
					this.popupOpen = false;
				}
				return;
			}
		} else if (this.fontDialogOpen) {
			if (keyCode == -7) {
				this.fontDialogOpen = false;
				return;
			}
			if (keyCode == -6) {
				this.fontDialogOpen = false;
				// The bold state and size come from the row edited in the dialog; the size is
				// stored 1-based, so index 1 becomes size 2.
				Config.lyricFontBold = ((ItemSpec) this.items.elementAt(this.selectedItem)).checked[0];
				Config.lyricFontSize = ((ItemSpec) this.items.elementAt(this.selectedItem)).index + 1;
				// The font is chosen first, then the lyrics for the current track are reloaded so
				// they are laid out with it; a missing track passes a length of 0.
				chooseFontSize();
				Config.lyrics
						.load(this.player.currentTrack,
								(this.player.currentTrack == null) ? 0L
										: this.player.currentTrack.length,
								Config.lyricType, 1);
				final SettingStore styleStore = new SettingStore("font");
				final boolean bold = Config.lyricFontBold;
				final int size = Config.lyricFontSize;
				// Saves the style as one boolean byte followed by a 4-byte int, 5 bytes in all,
				// into record 1. The store is opened without creating it, so a missing store or
				// record is only printed, and Config keeps the new values for this session.
				try {
					final RecordStore store = RecordStore.openRecordStore(styleStore.storeName, false);
					final ByteArrayOutputStream stream = new ByteArrayOutputStream();
					final DataOutputStream out = new DataOutputStream(stream);
					out.writeBoolean(bold);
					out.writeInt(size);
					final byte[] data = stream.toByteArray();
					out.close();
					store.setRecord(1, data, 0, data.length);
					store.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			if (keyCode == -1) {
				if (this.popupCursor > 0) {
					--this.popupCursor;
				}
				return;
			}
			if (keyCode == -2) {
				// The cursor stops at 3: one check box row and three size rows.
				if (this.popupCursor < 3) {
					++this.popupCursor;
				}
				return;
			}
			if (keyCode == -5) {
				final ItemSpec itemSpec = (ItemSpec) this.items
						.elementAt(this.selectedItem);
				// Select toggles the bold box on row 0; rows 1..3 choose size index 0..2.
				if (this.popupCursor == 0) {
					itemSpec.checked[0] = !itemSpec.checked[0];
					return;
				}
				itemSpec.index = this.popupCursor - 1;
				return;
			}
		} else if (Config.optionMenu.active) {
			if (keyCode == -1) {
				Config.optionMenu.moveUp();
				return;
			}
			if (keyCode == -2) {
				Config.optionMenu.moveDown();
				return;
			}
			if (keyCode == -5 || keyCode == -6) {
				final MenuEntry selected = Config.optionMenu.getSelected();
				// When enter() returns false and the entry is toggleable, its mark is toggled
				// instead.
				if (!Config.optionMenu.enter() && selected.toggleable) {
					Config.optionMenu.toggleMark();
				}
				return;
			}
			if (keyCode == -7) {
				Config.optionMenu.setActive(false);
				return;
			}
			// Right only enters entries that have sub-entries; left goes back one level.
			if (keyCode == -4
					&& Config.optionMenu.getSelected().items.entries.size() > 0) {
				Config.optionMenu.enter();
				return;
			}
			if (keyCode == -3) {
				Config.optionMenu.back();
				return;
			}
		} else {
			// While the equalizer is open, -6 opens its option menu, -7 keeps its levels and
			// restores the page menu, and every other key goes to the equalizer.
			if (this.equalizerOpen) {
				if (keyCode == -6) {
					Config.optionMenu.setActive(true);
					return;
				}
				if (keyCode == -7) {
					this.bandLevels = Config.equalizer.getBandLevels();
					setMenuItems(this.screenType);
					Config.redrawBackground = true;
					this.equalizerOpen = false;
					return;
				}
				Config.equalizer.onKeyAction(keyCode);
				return;
			}
			else {
				if (this.screenType != 1) {
					if (keyCode == -3) {
						// Without page 5, left from page 6 first gives 5 and is then moved to
						// max(2, 4) = 4; right from page 4 gives min(7, 6) = 6.
						int page = Math.max(2, this.screenType - 1);
						if (page == 5 && !Config.isLoaded) {
							page = Math.max(2, this.screenType - 2);
						}
						this.setScreen(page);
						return;
					}
					if (keyCode == -4) {
						int page = Math.min(7, this.screenType + 1);
						if (page == 5 && !Config.isLoaded) {
							page = Math.min(7, this.screenType + 2);
						}
						this.setScreen(page);
						return;
					}
				}
				if (keyCode == -6) {
					Config.optionMenu.setActive(true);
					return;
				}
				// Same up and down movement as the held-key repeat in tick().
				if (keyCode == -1) {
					--this.selectedItem;
					if (this.selectedItem < 0) {
						this.selectedItem = this.items.size() - 1;
						int rowsHeight = 0;
						// Same wrap-to-end scrolling as in tick().
						for (int row = this.selectedItem; row >= 0; --row) {
							switch (((ItemSpec) this.items.elementAt(row)).kind) {
							case 0: {
								rowsHeight += this.listBg.height;
								break;
							}
							case 1: {
								rowsHeight += this.selectBg.height;
								break;
							}
							case 2: {
								rowsHeight += this.selectBg.height;
								break;
							}
							case 3: {
								rowsHeight += this.selectBg.height;
								break;
							}
							}
							if (rowsHeight >= this.screenHeight
									- ((Config.layout == 2) ? 70 : 90)) {
								this.topItem = row + 1;
								break;
							}
						}
					}
					if (this.selectedItem < this.topItem) {
						this.topItem = Math.max(0, this.topItem - 1);
					}
					if (this.screenType == 6 && this.backlightMode == 1
							&& this.selectedItem == 2) {
						--this.selectedItem;
						if (this.selectedItem < this.topItem) {
							this.topItem = Math.max(0,
									this.topItem - 1);
						}
					}
					return;
				}
				if (keyCode == -2) {
					++this.selectedItem;
					if (this.selectedItem >= this.items.size()) {
						this.topItem = 0;
						this.selectedItem = 0;
					}
					if (this.screenType == 6 && this.backlightMode == 1
							&& this.selectedItem == 2) {
						++this.selectedItem;
						if (this.selectedItem >= this.items.size()) {
							this.topItem = 0;
							this.selectedItem = 0;
						}
					}
					int rowsHeight = 0;
					for (int row = this.topItem; row <= this.selectedItem; ++row) {
						switch (((ItemSpec) this.items.elementAt(row)).kind) {
						case 0: {
							rowsHeight += this.listBg.height;
							break;
						}
						case 1: {
							rowsHeight += this.selectBg.height;
							break;
						}
						case 2: {
							rowsHeight += this.selectBg.height;
							break;
						}
						case 3: {
							rowsHeight += this.selectBg.height;
							break;
						}
						}
					}
					if (rowsHeight >= this.screenHeight
							- ((Config.layout == 2) ? 70 : 90)) {
						this.topItem = Math.min(
								this.items.size() - 1, this.topItem + 1);
					}
					return;
				}
				if (keyCode == -5) {
					final ItemSpec itemSpec = (ItemSpec) this.items
							.elementAt(this.selectedItem);
					switch (itemSpec.kind) {
					case 0: {
						if (this.screenType == 1) {
							this.savedMenuIndex = this.selectedItem;
							// Main menu row r opens page r+2, with page 5 skipped when it is
							// absent: row 3 opens page 6 in that case.
							int page = this.selectedItem + 2;
							if (page >= 5 && !Config.isLoaded) {
								++page;
							}
							this.setScreen(page);
						}
						break;
					}
					case 1: {
						// The flag is toggled before the per-page action, so each action reads the
						// new state from itemSpec.enabled.
						itemSpec.enabled = !itemSpec.enabled;
						switch (this.screenType) {
						case 1:
						case 5: {
							break;
						}
						case 2: {
							if (this.selectedItem == 0) {
								this.shuffleOn = itemSpec.enabled;
								this.applyShuffle();
								break;
							}
							break;
						}
						case 3: {
							if (this.selectedItem == 0) {
								this.autoShowText = itemSpec.enabled;
								Config.autoPlay = this.autoShowText;
								break;
							}
							break;
						}
						case 4: {
							// Page 4 rows: 1 is automatic download and 2 is Config.autoNetwork.
							if (this.selectedItem == 1) {
								this.autoDownload = itemSpec.enabled;
								Config.autoDownload = this.autoDownload;
								// Turning the flag on also turns on the Config.autoNetwork row and
								// saves it.
								if (Config.autoDownload && !Config.autoNetwork) {
									Config.autoNetwork = true;
									if (this.screenType == 4
											&& this.selectedItem == 1) {
										((ItemSpec) this.items.elementAt(2)).enabled = true;
									}
									new FlagStore("automatic")
											.updateFlag(Config.autoNetwork);
								}
							} else if (this.selectedItem == 2) {
								// Turning the network row off while download is on only shows a
								// two-button dialog here; Config.autoNetwork is not changed in
								// this branch.
								if (!itemSpec.enabled) {
									if (Config.autoDownload) {
										Config.dialogs
												.show(new ColorTextPanel(
														"\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
														"\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0432 \u0434\u0430\u043d\u043d\u0443\u044e \u0444\u0443\u043d\u043a\u0446\u0438\u044e \u0432\u044b \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0435 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u043f\u0435\u0432\u0446\u0430 \u043a \u043c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0442\u0440\u0435\u043a\u0443!\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u043b\u043e\u0436\u043a\u0438 \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044f \u0442\u0430\u043a\u0436\u0435 \u0431\u0443\u0434\u0435\u0442 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d!",
														"\u041e\u041a",
														"\u041e\u0442\u043c\u0435\u043d\u0430",
														26));
									} else {
										this.setAutoNetwork(false);
									}
								} else {
									this.setAutoNetwork(true);
								}
							}
							break;
						}
						case 6: {
							// Page 6 rows: 3 is photo, 5 is spectrum and 7 is the panel row.
							if (this.selectedItem == 3) {
								this.photoOn = itemSpec.enabled;
								break;
							}
							if (this.selectedItem == 5) {
								// The spectrum is reset so it restarts from its new on or off
								// state.
								Config.spectrumOn = itemSpec.enabled;
								Config.spectrum.reset();
								break;
							}
							if (this.selectedItem == 7) {
								// This row shows the inverse of panelShown, matching how
								// buildItems creates it.
								this.panelShown = !itemSpec.enabled;
								Config.panelShown = this.panelShown;
								break;
							}
							break;
						}
						case 7: {
							if (this.selectedItem == 0) {
								this.sleepOn = itemSpec.enabled;
								// Turning the flag on opens the time picker. Cancelling there
								// clears it again, and so does turning the flag off.
								if (this.sleepOn) {
									this.openTimePicker();
								} else {
									Config.sleepOn = false;
									Config.flags[16] = false;
								}
								break;
							}
							if (this.selectedItem == 1) {
								// The new state is saved right away with the time cleared, so an
								// old time cannot fire. Turning it on then opens the alarm picker,
								// which saves the chosen time on confirm.
								Config.alarmOn = itemSpec.enabled;
								Config.alarmTime = 0L;
								new AlarmClock("alarmClock")
										.setAlarm(Config.alarmOn,
												Config.alarmTime,
												Config.alarmHour,
												Config.alarmMinute);
								if (Config.alarmOn) {
									this.digitCursor = 0;
									this.openAlarmPicker();
								}
								break;
							}
							break;
						}
						}
						break;
					}
					case 2: {
						// The popup title depends on page and row; an empty title is used where no
						// case matches.
						this.popupOpen = true;
						String title = "";
						switch (this.screenType) {
						case 1: {
							title = "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e";
							break;
						}
						case 2: {
							if (this.selectedItem == 1) {
								title = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c";
								break;
							}
							break;
						}
						case 4: {
							if (this.selectedItem == 0) {
								title = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0441\u0435\u0442\u0438";
								break;
							}
							if (this.selectedItem == 3) {
								title = "Store Directory";
								break;
							}
							break;
						}
						case 5: {
							title = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0432\u0443\u043a\u0430";
							break;
						}
						case 6: {
							// The colour row shows an icon per scheme, so it sets its own items
							// with Resources.colorIcons and returns before the plain setup below.
							if (this.selectedItem == 0) {
								title = "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0446\u0432\u0435\u0442";
								Resources.reload();
								this.popup.title = title;
								this.popup.setItems(itemSpec.values, null,
										Resources.colorIcons);
								this.popup.selectItem(itemSpec.index, true);
								return;
							}
							if (this.selectedItem == 1) {
								title = "\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430 Changliang";
								break;
							}
							if (this.selectedItem == 2) {
								title = "\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438";
								break;
							}
							if (this.selectedItem == 4) {
								title = "\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430 \u043f\u0435\u0441\u0435\u043d";
								break;
							}
							break;
						}
						}
						this.popup.title = title;
						this.popup.setItems(itemSpec.values, null, null);
						// The popup starts on the row's current value.
						this.popup.selectItem(itemSpec.index, true);
						break;
					}
					case 3: {
						this.fontDialogOpen = true;
						final ItemSpec fontItem = (ItemSpec) this.items.elementAt(this.selectedItem);
						// The dialog state is reloaded from Config each time, so changes cancelled
						// with -7 are dropped.
						fontItem.checked = new boolean[] { Config.lyricFontBold };
						fontItem.index = Config.lyricFontSize - 1;
						this.popupCursor = 0;
						break;
					}
					}
					return;
				}
				if (keyCode == -7) {
					// On the main menu the custom equalizer levels are saved and control returns
					// to the screen given to open(); on a page, the main menu reopens with that
					// page's row selected.
					if (this.screenType == 1) {
						AppInfo.saveBandLevels(this.bandLevels);
						this.leaveScreen();
						KuGouPlayer.controller.setScreen(this.lastScreen);
					} else {
						// Same page-to-row mapping as the page marks in paint: page 6 without page
						// 5 selects row 3.
						this.savedMenuIndex = ((!Config.isLoaded && this.screenType > 5) ? (this.screenType - 3)
								: (this.screenType - 2));
						this.setScreen(1);
					}
				}
			}
		}
	}

	/**
	 * Sets the network row back on, but only while page 4 is shown with that row selected.
	 */
	public final void restoreAutoNetworkItem() {
		if (this.screenType == 4 && this.selectedItem == 2) {
			((ItemSpec) this.items.elementAt(2)).enabled = true;
		}
	}

	/**
	 * Keeps Config.autoNetwork and the seek flag in step and saves the flag. It assumes page 4 is
	 * shown, because it writes to item 1 of the current list.
	 */
	public final void setAutoNetwork(final boolean enabled) {
		Config.autoNetwork = enabled;
		if (enabled) {
			Config.autoDownload = true;
			((ItemSpec) this.items.elementAt(1)).enabled = true;
		} else {
			Config.autoDownload = false;
			((ItemSpec) this.items.elementAt(1)).enabled = false;
		}
		// The flag is saved under the name automatic, as in the download branch of handleKey.
		new FlagStore("automatic").updateFlag(Config.autoNetwork);
	}

	/**
	 * Reverse of the lyricType mapping in open(): row 0 stores Config.lyricType 2, row 1 stores 0,
	 * row 2 stores 1.
	 */
	private void applyLyricType() {
		switch (this.lyricType) {
		case 0: {
			Config.lyricType = 2;
			break;
		}
		case 1: {
			Config.lyricType = 0;
			break;
		}
		case 2: {
			Config.lyricType = 1;
			break;
		}
		}
		// The display mode is saved for the song only when lastTrack is not -1.
		if (Config.lastTrack != -1) {
			Config.lyrics.load(this.player.currentTrack,
					this.player.getDuration(), Config.lyricType, 1);
		}
	}

	/**
	 * Stores the mode, switches the lights off for mode 2, and for mode 1 forces index 4. It then
	 * converts the index to milliseconds, so index 2 stores 20000. An index outside 0..4 leaves
	 * the timeout unchanged.
	 */
	private void applyBacklight() {
		Config.backlightMode = this.backlightMode;
		if (this.backlightMode == 2) {
			// Lights are switched off for mode 2 only when deviceType is not 1.
			if (Config.deviceType != 1) {
				DeviceControl.setLights(0, 0);
			}
		} else if (this.backlightMode == 1) {
			this.backlightTimeIndex = 4;
		}
		switch (this.backlightTimeIndex) {
		case 0: {
			Config.backlightTimeout = 5000;
			break;
		}
		case 1: {
			Config.backlightTimeout = 10000;
			break;
		}
		case 2: {
			Config.backlightTimeout = 20000;
			break;
		}
		case 3: {
			Config.backlightTimeout = 30000;
			break;
		}
		case 4: {
			Config.backlightTimeout = 0;
			break;
		}
		}
		System.out.println("$$" + this.backlightTimeIndex);
	}

	/**
	 * index points into Config.rootPaths, not storeDirs. A root becomes active only if all three folders
	 * are created; otherwise nothing changes.
	 */
	private void selectStoreDir(final int index) {
		final String root = Config.rootPaths[index];
		new FileControl();
		// Every folder is attempted even after one fails; any failure clears created.
		int created = 1;
		if (!FileControl.createDirectory(String.valueOf(root) + "KuGou/")) {
			created = 0;
		}
		if (!FileControl.createDirectory(String.valueOf(root)
				+ "KuGou/lyrics/")) {
			created = 0;
		}
		if (!FileControl.createDirectory(String.valueOf(root)
				+ "KuGou/singerres/")) {
			created = 0;
		}
		if (created != 0) {
			this.storeDirIndex = index;
			// Config.storeDir gets the bare root, without the KuGou/ folder that was created.
			Config.storeDir = Config.rootPaths[this.storeDirIndex];
			System.out.println(Config.storeDir);
		}
	}

	/**
	 * Modes 1..6 select the matching preset. Mode 7 restores the saved style, or preset 0 when
	 * none is saved, and opens the equalizer.
	 */
	private void applySoundMode() {
		switch (this.soundMode) {
		case 0: {
			// Mode 0 only disables the equalizer and keeps its current levels.
			Config.equalizer.setEnabled(false);
			break;
		}
		case 1: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(1);
			break;
		}
		case 2: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(2);
			break;
		}
		case 3: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(3);
			break;
		}
		case 4: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(4);
			break;
		}
		case 5: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(5);
			break;
		}
		case 6: {
			Config.equalizer.setEnabled(true);
			Config.equalizer.applyPreset(6);
			break;
		}
		case 7: {
			Config.equalizer.setEnabled(true);
			if (this.bandLevels == null) {
				this.bandLevels = AppInfo.loadBandLevels();
			}
			if (this.bandLevels == null) {
				Config.equalizer.applyPreset(0);
			} else {
				Config.equalizer.setBandLevels(this.bandLevels);
			}
			// Mode 7 switches the option menu to the equalizer menu and sets equalizerOpen, which
			// sends painting and keys to the equalizer until -7 closes it.
			Config.optionMenu.setItems(Config.equalizerMenu, 26);
			Config.redrawBackground = true;
			this.equalizerOpen = true;
			break;
		}
		}
	}

	/**
	 * Reverse of the playMode mapping in open(). For example, shuffle on with repeat 2 selects
	 * play mode 4, which open() reads back as repeat 2 with shuffle on.
	 */
	private void applyShuffle() {
		// A repeat mode outside 0..2 sets no play mode.
		if (this.shuffleOn) {
			switch (this.repeatMode) {
			case 0: {
				this.player.setPlayMode(3);
				break;
			}
			case 1: {
				this.player.setPlayMode(5);
				break;
			}
			case 2: {
				this.player.setPlayMode(4);
				break;
			}
			}
		} else {
			switch (this.repeatMode) {
			case 0: {
				this.player.setPlayMode(2);
				break;
			}
			case 1: {
				this.player.setPlayMode(0);
				break;
			}
			case 2: {
				this.player.setPlayMode(1);
				break;
			}
			}
		}
	}

	/**
	 * Each position accepts only the digit keys that keep HH:MM valid, and other keys are ignored.
	 */
	private void handleDigit(final int keyCode) {
		switch (this.digitCursor) {
		case 0: {
			// For tens of hours only 0, 1 and 2 are accepted.
			if (keyCode == Canvas.KEY_NUM0) {
				this.timeDigits[this.digitCursor] = 0;
			} else if (keyCode == Canvas.KEY_NUM1) {
				this.timeDigits[this.digitCursor] = 1;
			} else if (keyCode == Canvas.KEY_NUM2) {
				this.timeDigits[this.digitCursor] = 2;
			}
			// Entering 2 for tens of hours clamps units above 3: with 19 on screen, pressing 2
			// gives 23.
			if (this.timeDigits[this.digitCursor] == 2
					&& this.timeDigits[this.digitCursor + 1] > 3) {
				this.timeDigits[this.digitCursor + 1] = 3;
				return;
			}
			break;
		}
		case 1: {
			if (keyCode == Canvas.KEY_NUM0) {
				this.timeDigits[this.digitCursor] = 0;
				return;
			}
			if (keyCode == Canvas.KEY_NUM1) {
				this.timeDigits[this.digitCursor] = 1;
				return;
			}
			if (keyCode == Canvas.KEY_NUM2) {
				this.timeDigits[this.digitCursor] = 2;
				return;
			}
			if (keyCode == Canvas.KEY_NUM3) {
				this.timeDigits[this.digitCursor] = 3;
				return;
			}
			// hours below 20 also accept 4..9 as the second digit
			if (this.timeDigits[0] < 2) {
				if (keyCode == Canvas.KEY_NUM4) {
					this.timeDigits[this.digitCursor] = 4;
					return;
				}
				if (keyCode == Canvas.KEY_NUM5) {
					this.timeDigits[this.digitCursor] = 5;
					return;
				}
				if (keyCode == Canvas.KEY_NUM6) {
					this.timeDigits[this.digitCursor] = 6;
					return;
				}
				if (keyCode == Canvas.KEY_NUM7) {
					this.timeDigits[this.digitCursor] = 7;
					return;
				}
				if (keyCode == Canvas.KEY_NUM8) {
					this.timeDigits[this.digitCursor] = 8;
					return;
				}
				if (keyCode == Canvas.KEY_NUM9) {
					this.timeDigits[this.digitCursor] = 9;
					return;
				}
				break;
			} else {
				break;
			}
		}
		// Tens of minutes accept only 0..5.
		case 2: {
			if (keyCode == Canvas.KEY_NUM0) {
				this.timeDigits[this.digitCursor] = 0;
				return;
			}
			if (keyCode == Canvas.KEY_NUM1) {
				this.timeDigits[this.digitCursor] = 1;
				return;
			}
			if (keyCode == Canvas.KEY_NUM2) {
				this.timeDigits[this.digitCursor] = 2;
				return;
			}
			if (keyCode == Canvas.KEY_NUM3) {
				this.timeDigits[this.digitCursor] = 3;
				return;
			}
			if (keyCode == Canvas.KEY_NUM4) {
				this.timeDigits[this.digitCursor] = 4;
				return;
			}
			if (keyCode == Canvas.KEY_NUM5) {
				this.timeDigits[this.digitCursor] = 5;
				return;
			}
			break;
		}
		// Units of minutes accept every digit. A digit key never moves the cursor; -3 and -4 do
		// that.
		case 3: {
			if (keyCode == Canvas.KEY_NUM0) {
				this.timeDigits[this.digitCursor] = 0;
				return;
			}
			if (keyCode == Canvas.KEY_NUM1) {
				this.timeDigits[this.digitCursor] = 1;
				return;
			}
			if (keyCode == Canvas.KEY_NUM2) {
				this.timeDigits[this.digitCursor] = 2;
				return;
			}
			if (keyCode == Canvas.KEY_NUM3) {
				this.timeDigits[this.digitCursor] = 3;
				return;
			}
			if (keyCode == Canvas.KEY_NUM4) {
				this.timeDigits[this.digitCursor] = 4;
				return;
			}
			if (keyCode == Canvas.KEY_NUM5) {
				this.timeDigits[this.digitCursor] = 5;
				return;
			}
			if (keyCode == Canvas.KEY_NUM6) {
				this.timeDigits[this.digitCursor] = 6;
				return;
			}
			if (keyCode == Canvas.KEY_NUM7) {
				this.timeDigits[this.digitCursor] = 7;
				return;
			}
			if (keyCode == Canvas.KEY_NUM8) {
				this.timeDigits[this.digitCursor] = 8;
				return;
			}
			if (keyCode == Canvas.KEY_NUM9) {
				this.timeDigits[this.digitCursor] = 9;
				return;
			}
			break;
		}
		}
	}

	/**
	 * Records the key both as a one-shot press and as the key being held, and stops any repeat of
	 * an earlier key.
	 */
	protected final void pressKey(final int keyCode) {
		this.pendingKeyPress = keyCode;
		this.pendingKey = keyCode;
		this.holdTicks = 0;
		this.heldKey = 0;
	}

	/**
	 * A release before holdFrames ticks counts as a short press; any release ends repeating and
	 * holding.
	 */
	protected final void releaseKey() {
		if (this.holdTicks < Config.holdFrames) {
			this.releasedKey = this.pendingKey;
		}
		this.lastHeldKey = this.heldKey;
		this.heldKey = 0;
		this.holdTicks = 0;
		this.pendingKey = 0;
	}

	/**
	 * Does nothing when screen is the current page, so the selection is not reset. leaveScreen sets -1
	 * so the next open always rebuilds.
	 */
	private void setScreen(final int screen) {
		if (screen != this.screenType) {
			this.selectedItem = 0;
			this.topItem = 0;
			switch (screen) {
			// Every page has its own title image in the skin folder; a page outside 1..7 keeps the
			// old title.
			case 1: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/mainTitle_sc");
				break;
			}
			case 2: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/playModeTitle_sc");
				break;
			}
			case 3: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/normalTitle_sc");
				break;
			}
			case 4: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/connectNsaveTtitle_sc");
				break;
			}
			case 5: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/eqTitle_sc");
				break;
			}
			case 6: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/displayTitle_sc");
				break;
			}
			case 7: {
				this.titleImage = ImageUtil
						.loadImage(String.valueOf(Config.skinFolder)
								+ "/plusSettingTitle_sc");
				break;
			}
			}
			// buildItems runs before screenType is updated, so setMenuItems and the item list refer to
			// the new page.
			this.buildItems(screen);
			this.screenType = screen;
			Config.repaintNeeded = true;
		}
	}

	/**
	 * Tints every background with row scheme of ImageUtil.tintTable. The middle value is divided by 3.
	 * Scheme 7 leaves the images untinted.
	 */
	private void tintImages(final int scheme) {
		// The tint runs on the buffers' current pixels, so each scheme change reloads them before
		// tinting again.
		if (scheme != 7) {
			final float hue = ImageUtil.tintTable[scheme][0];
			final float saturation = ImageUtil.tintTable[scheme][2] / 3.0f;
			final float brightness = ImageUtil.tintTable[scheme][1];
			this.titleBg.setBuffer(ImageUtil.tint(
					this.titleBg.data, hue, saturation, brightness), this.titleBg.width,
					this.titleBg.height);
			this.listBg.setBuffer(ImageUtil.tint(this.listBg.data,
					hue, saturation, brightness), this.listBg.width, this.listBg.height);
			this.topBg.setBuffer(ImageUtil.tint(this.topBg.data,
					hue, saturation, brightness), this.topBg.width, this.topBg.height);
			this.selectBg.setBuffer(ImageUtil.tint(
					this.selectBg.data, hue, saturation, brightness), this.selectBg.width,
					this.selectBg.height);
			this.selectBgBlack
					.setBuffer(ImageUtil.tint(this.selectBgBlack.data, hue, saturation,
							brightness), this.selectBgBlack.width,
							this.selectBgBlack.height);
			this.dialogBg.setBuffer(ImageUtil.tint(
					this.dialogBg.data, hue, saturation, brightness), this.dialogBg.width,
					this.dialogBg.height);
		}
	}

	/**
	 * Sets this screen as the option menu listener, picks the menu for the page, and creates the
	 * page's rows from the current fields. Row order defines the row indexes used by handleKey and
	 * paint.
	 */
	private void buildItems(final int screen) {
		Config.optionMenu.listener = this;
		setMenuItems(screen);
		this.items.removeAllElements();
		this.selectedItem = 0;
		switch (screen) {
		case 1: {
			for (int i = 0; i < SettingsScreen.menuItems.length; ++i) {
				this.items.addElement(new ItemSpec(SettingsScreen.menuItems[i],
						0));
			}
			// Only the main menu restores a saved selection; every other page opens on row 0.
			this.selectedItem = this.savedMenuIndex;
			break;
		}
		case 2: {
			// Page 2: row 0 is the shuffle flag and row 1 is the repeat choice.
			this.items.addElement(ItemSpec.createFlag(
					SettingsScreen.shuffleNames[0], this.shuffleOn));
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.shuffleNames[1],
					SettingsScreen.repeatNames, this.repeatMode));
			break;
		}
		case 3: {
			this.items
					.addElement(ItemSpec
							.createFlag(
									"\u0410\u0432\u0442\u043e\u043f\u043e\u043a\u0430\u0437 \u0442\u0435\u043a\u0441\u0442\u0430",
									this.autoShowText));
			break;
		}
		case 4: {
			// Page 4: row 0 APN, row 1 automatic download, row 2 Config.autoNetwork, row 3 store
			// directory.
			this.items
					.addElement(ItemSpec.createList(
							SettingsScreen.connectionNames[0],
							SettingsScreen.apnNames, this.apnIndex));
			this.items.addElement(ItemSpec.createFlag(
					SettingsScreen.connectionNames[1], this.autoDownload));
			this.items.addElement(ItemSpec.createFlag(
					"\u0410\u0432\u0442\u043e\u0421\u0435\u0442\u044c",
					Config.autoNetwork));
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.connectionNames[2], SettingsScreen.storeDirs,
					this.storeDirIndex));
			break;
		}
		case 5: {
			this.items.addElement(ItemSpec.createList(
					"\u0420\u0435\u0436\u0438\u043c \u0437\u0432\u0443\u043a\u0430",
					SettingsScreen.soundModeNames, this.soundMode));
			break;
		}
		case 6: {
			// Page 6 has eight rows in the order of displayNames; the font row at index 6 is the
			// only kind 3 row.
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.displayNames[0],
					SettingsScreen.colorSchemeNames, this.colorIndex));
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.displayNames[1],
					SettingsScreen.backlightModeNames, this.backlightMode));
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.displayNames[2], SettingsScreen.backlightTimeNames,
					this.backlightTimeIndex));
			this.items.addElement(ItemSpec.createFlag(
					SettingsScreen.displayNames[3], this.photoOn));
			this.items.addElement(ItemSpec.createList(
					SettingsScreen.displayNames[4], SettingsScreen.lyricTypeNames,
					this.lyricType));
			this.items.addElement(ItemSpec.createFlag(
					SettingsScreen.displayNames[5], Config.spectrumOn));
			// font row: a bold check box followed by the size choices
			final ItemSpec fontItem = new ItemSpec(SettingsScreen.displayNames[6], 3);
			fontItem.labels = SettingsScreen.boldNames;
			fontItem.checked = new boolean[] { Config.lyricFontBold };
			fontItem.values = SettingsScreen.sizeNames;
			fontItem.index = Config.lyricFontSize - 1;
			this.items.addElement(fontItem);
			this.items.addElement(ItemSpec.createFlag(
					SettingsScreen.displayNames[7],
					!this.panelShown));
			break;
		}
		case 7: {
			// Page 7: row 0 sleep and row 1 alarm; clearAlarmFlag relies on this order.
			this.items
					.addElement(ItemSpec
							.createFlag(
									"\u0421\u043f\u044f\u0449\u0438\u0439 \u0440\u0435\u0436\u0438\u043c",
									this.sleepOn));
			this.items.addElement(ItemSpec.createFlag(
					"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Alarm Clock",
					Config.alarmOn));
			break;
		}
		}
	}

	/**
	 * Receives option menu results. backto root is ignored, toggle mark toggles the entry, and
	 * into closes the menu and runs the entry: 56 leaves like back on the main menu, 71 acts as
	 * the select key, 72 asks before resetting, and 73..79 apply presets 0..6.
	 */
	public final void onResult(final String action, final MenuEntry entry) {
		this.resetTimers();
		if (!action.equals("backto root")) {
			if (action.equals("toggle mark")) {
				ImageLabel.toggleSelection(entry);
			} else if (action.equals("into")) {
				Config.optionMenu.setActive(false);
				switch (entry.typeIndex) {
				case 56: {
					// Leaves like back on the main menu, which saves the custom equalizer first.
					AppInfo.saveBandLevels(this.bandLevels);
					this.leaveScreen();
					KuGouPlayer.controller.setScreen(this.lastScreen);
					break;
				}
				case 71: {
					this.handleKey(-5);
					break;
				}
				case 72: {
					this.dialog = new ColorTextPanel(
							"\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
							"\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u0441\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0432\u0435\u0440\u043d\u0443\u043b\u0438\u0441\u044c \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e?",
							"\u041e\u041a", "\u041e\u0442\u043c\u0435\u043d\u0430",
							26);
					this.resetConfirm = true;
					break;
				}
				case 73: {
					Config.equalizer.applyPreset(0);
					break;
				}
				case 74: {
					Config.equalizer.applyPreset(1);
					break;
				}
				case 75: {
					Config.equalizer.applyPreset(2);
					break;
				}
				case 76: {
					Config.equalizer.applyPreset(3);
					break;
				}
				case 77: {
					Config.equalizer.applyPreset(4);
					break;
				}
				case 78: {
					Config.equalizer.applyPreset(5);
					break;
				}
				case 79: {
					Config.equalizer.applyPreset(6);
					break;
				}
				}
			}
		}
	}

	/**
	 * Forgets every recorded key state, so no press, release or repeat carries over.
	 */
	private void resetTimers() {
		this.holdTicks = 0;
		this.heldKey = 0;
		this.releasedKey = 0;
		this.pendingKeyPress = 0;
		this.pendingKey = 0;
	}

	/**
	 * Opens the sleep time picker; when Config.flags[16] is clear it starts from the current
	 * clock, so 14:05 gives digits 1, 4, 0, 5. The cursor is not reset here.
	 */
	private void openTimePicker() {
		this.timePickerOpen = true;
		Config.repaintNeeded = true;
		if (!Config.flags[16]) {
			final Calendar now = Calendar.getInstance(TimeZone
					.getDefault());
			this.timeDigits = new int[4];
			final int hour = now.get(Calendar.HOUR_OF_DAY);
			if (hour < 10) {
				this.timeDigits[0] = 0;
				this.timeDigits[1] = hour;
			} else {
				this.timeDigits[0] = hour / 10;
				this.timeDigits[1] = hour % 10;
			}
			final int minute = now.get(Calendar.MINUTE);
			if (minute < 10) {
				this.timeDigits[2] = 0;
				this.timeDigits[3] = minute;
			} else {
				this.timeDigits[2] = minute / 10;
				this.timeDigits[3] = minute % 10;
			}
		}
		// Layout 1 and layout 2 use fixed boxes of 20 by 22 pixels; the hour pair sits left and
		// the minute pair right of the colon.
		switch (Config.layout) {
		case 1: {
			this.digitBoxes[0][0] = 53;
			this.digitBoxes[0][1] = 145;
			this.digitBoxes[1][0] = 81;
			this.digitBoxes[1][1] = 145;
			this.digitBoxes[2][0] = 146;
			this.digitBoxes[2][1] = 145;
			this.digitBoxes[3][0] = 175;
			this.digitBoxes[3][1] = 145;
			for (int i = 0; i < 4; i++) {
				this.digitBoxes[i][2] = 20;
				this.digitBoxes[i][3] = 22;
			}
			break;
		}
		case 2: {
			this.digitBoxes[0][0] = 30;
			this.digitBoxes[0][1] = 105;
			this.digitBoxes[1][0] = 51;
			this.digitBoxes[1][1] = 105;
			this.digitBoxes[2][0] = 110;
			this.digitBoxes[2][1] = 105;
			this.digitBoxes[3][0] = 131;
			this.digitBoxes[3][1] = 105;
			for (int i = 0; i < 4; i++) {
				this.digitBoxes[i][2] = 20;
				this.digitBoxes[i][3] = 22;
			}
			break;
		}
		}
	}

	/**
	 * Draws the dialog, grey blocks behind the hour pair and minute pair, each digit centred in
	 * its box with the current one on a filled box, a colon, and two triangles above and below the
	 * pair being edited.
	 */
	private void paintTimePicker(final Graphics graphics, final Font font) {
		graphics.setFont(font);
		final int dialogX = 0 + (this.screenWidth - this.dialogBg.width) / 2;
		final int dialogY = 0 + (this.screenHeight - this.dialogBg.height) / 2;
		TextUtil.drawFrame(this.dialogBg, dialogX, dialogY, graphics);
		graphics.setColor(16777215);
		graphics.drawString(Config.artistNames[56], this.screenWidth >> 1,
				dialogY + font.getHeight() + 5, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(4934475);
		switch (Config.layout) {
		case 1: {
			graphics.fillRect(43, 141, 70, 30);
			graphics.fillRect(136, 141, 70, 30);
			break;
		}
		case 2: {
			graphics.fillRect(25, 101, 50, 30);
			graphics.fillRect(105, 101, 50, 30);
			break;
		}
		}
		for (int i = 0; i < 4; ++i) {
			if (i == this.digitCursor) {
				graphics.setColor(8421504);
				graphics.fillRect(this.digitBoxes[i][0], this.digitBoxes[i][1],
						this.digitBoxes[i][2], this.digitBoxes[i][3]);
				graphics.setColor(10092339);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(String.valueOf(this.timeDigits[i]),
					this.digitBoxes[i][0]
							+ (this.digitBoxes[i][2] - font
									.stringWidth(String.valueOf(this.timeDigits[i]))) / 2,
					this.digitBoxes[i][1]
							+ (this.digitBoxes[i][3] - font
									.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setColor(16777215);
		switch (Config.layout) {
		case 1: {
			graphics.drawString(":", this.screenWidth / 2, 165, Graphics.HCENTER | Graphics.BOTTOM);
			if (this.digitCursor < 2) {
				graphics.fillTriangle(78, 132, 74, 138, 82, 138);
				graphics.fillTriangle(78, 180, 74, 174, 82, 174);
				break;
			}
			graphics.fillTriangle(170, 132, 166, 138, 174, 138);
			graphics.fillTriangle(170, 180, 166, 174, 174, 174);
			break;
		}
		case 2: {
			graphics.drawString(":", this.screenWidth / 2, 130, Graphics.HCENTER | Graphics.BOTTOM);
			if (this.digitCursor < 2) {
				graphics.fillTriangle(50, 94, 46, 99, 54, 99);
				graphics.fillTriangle(50, 138, 46, 133, 54, 133);
				break;
			}
			graphics.fillTriangle(130, 94, 126, 99, 134, 99);
			graphics.fillTriangle(130, 138, 126, 133, 134, 133);
			break;
		}
		}
	}

	/**
	 * Starts from the stored alarm time: hour in Config.alarmHour, minute in Config.alarmMinute.
	 */
	private void openAlarmPicker() {
		this.alarmPickerOpen = true;
		Config.repaintNeeded = true;
		this.timeDigits = new int[4];
		if (Config.alarmHour < 10) {
			this.timeDigits[0] = 0;
			this.timeDigits[1] = Config.alarmHour;
		} else {
			this.timeDigits[0] = Config.alarmHour / 10;
			this.timeDigits[1] = Config.alarmHour % 10;
		}
		if (Config.alarmMinute < 10) {
			this.timeDigits[2] = 0;
			this.timeDigits[3] = Config.alarmMinute;
		} else {
			this.timeDigits[2] = Config.alarmMinute / 10;
			this.timeDigits[3] = Config.alarmMinute % 10;
		}
		switch (Config.layout) {
		case 1: {
			this.digitBoxes[0][0] = 53;
			this.digitBoxes[0][1] = 145;
			this.digitBoxes[1][0] = 81;
			this.digitBoxes[1][1] = 145;
			this.digitBoxes[2][0] = 146;
			this.digitBoxes[2][1] = 145;
			this.digitBoxes[3][0] = 175;
			this.digitBoxes[3][1] = 145;
			for (int i = 0; i < 4; i++) {
				this.digitBoxes[i][2] = 20;
				this.digitBoxes[i][3] = 22;
			}
			break;
		}
		case 2: {
			this.digitBoxes[0][0] = 30;
			this.digitBoxes[0][1] = 105;
			this.digitBoxes[1][0] = 51;
			this.digitBoxes[1][1] = 105;
			this.digitBoxes[2][0] = 110;
			this.digitBoxes[2][1] = 105;
			this.digitBoxes[3][0] = 131;
			this.digitBoxes[3][1] = 105;
			for (int i = 0; i < 4; i++) {
				this.digitBoxes[i][2] = 20;
				this.digitBoxes[i][3] = 22;
			}
			break;
		}
		}
	}

	/**
	 * Same drawing as paintTimePicker, with its own fixed title.
	 */
	private void paintAlarmPicker(final Graphics graphics, final Font font) {
		graphics.setFont(font);
		final int dialogX = 0 + (this.screenWidth - this.dialogBg.width) / 2;
		final int dialogY = 0 + (this.screenHeight - this.dialogBg.height) / 2;
		TextUtil.drawFrame(this.dialogBg, dialogX, dialogY, graphics);
		graphics.setColor(16777215);
		graphics.drawString(
				"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430",
				this.screenWidth >> 1, dialogY + font.getHeight() + 5,
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(4934475);
		switch (Config.layout) {
		case 1: {
			graphics.fillRect(43, 141, 70, 30);
			graphics.fillRect(136, 141, 70, 30);
			break;
		}
		case 2: {
			graphics.fillRect(25, 101, 50, 30);
			graphics.fillRect(105, 101, 50, 30);
			break;
		}
		}
		for (int i = 0; i < 4; ++i) {
			if (i == this.digitCursor) {
				graphics.setColor(8421504);
				graphics.fillRect(this.digitBoxes[i][0], this.digitBoxes[i][1],
						this.digitBoxes[i][2], this.digitBoxes[i][3]);
				graphics.setColor(10092339);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(String.valueOf(this.timeDigits[i]),
					this.digitBoxes[i][0]
							+ (this.digitBoxes[i][2] - font
									.stringWidth(String.valueOf(this.timeDigits[i]))) / 2,
					this.digitBoxes[i][1]
							+ (this.digitBoxes[i][3] - font
									.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setColor(16777215);
		switch (Config.layout) {
		case 1: {
			graphics.drawString(":", this.screenWidth / 2, 165, Graphics.HCENTER | Graphics.BOTTOM);
			if (this.digitCursor < 2) {
				graphics.fillTriangle(78, 132, 74, 138, 82, 138);
				graphics.fillTriangle(78, 180, 74, 174, 82, 174);
				break;
			}
			graphics.fillTriangle(170, 132, 166, 138, 174, 138);
			graphics.fillTriangle(170, 180, 166, 174, 174, 174);
			break;
		}
		case 2: {
			graphics.drawString(":", this.screenWidth / 2, 130, Graphics.HCENTER | Graphics.BOTTOM);
			if (this.digitCursor < 2) {
				graphics.fillTriangle(50, 94, 46, 99, 54, 99);
				graphics.fillTriangle(50, 138, 46, 133, 54, 133);
				break;
			}
			graphics.fillTriangle(130, 94, 126, 99, 134, 99);
			graphics.fillTriangle(130, 138, 126, 133, 134, 133);
			break;
		}
		}
	}

	/**
	 * Picks the font for the stored size, where Config.lyricFontSize is 1..3. Bold uses strings 20,
	 * 19, 18 and regular uses 26, 25, 24. Any other size leaves the font unchanged.
	 */
	public static void chooseFontSize() {
		if (Config.lyricFontBold) {
			switch (Config.lyricFontSize - 1) {
			case 0: {
				LyricsController.lyricFont = Resources.fonts[20];
				break;
			}
			case 1: {
				LyricsController.lyricFont = Resources.fonts[19];
				break;
			}
			case 2: {
				LyricsController.lyricFont = Resources.fonts[18];
				break;
			}
			}
		} else {
			switch (Config.lyricFontSize - 1) {
			case 0: {
				LyricsController.lyricFont = Resources.fonts[26];
				break;
			}
			case 1: {
				LyricsController.lyricFont = Resources.fonts[25];
				break;
			}
			case 2: {
				LyricsController.lyricFont = Resources.fonts[24];
				break;
			}
			}
		}
	}

	/**
	 * Unchecks the alarm row when page 7 is shown; the size check keeps index 1 inside the list.
	 */
	public final void clearAlarmFlag() {
		if (this.screenType == 7 && this.items.size() > 1) {
			((ItemSpec) this.items.elementAt(1)).enabled = false;
		}
	}
}
