import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.microedition.amms.GlobalManager;
import javax.microedition.lcdui.Image;
import javax.microedition.amms.control.audioeffect.EqualizerControl;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * J12 and J13 through the running MIDlet and its keys: settings (screen 7) saved and read back
 * through AppInfo and the RMS stores, an equalizer preset reaching the JSR-234 control, the alarm
 * firing, and the sleep timer quitting the application (last, as it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Shared by all tests and launched by the first page() call. NAME_ASCENDING puts
     * sleepTimerQuitsAndIsSpent last among these names, so the tests before it still have a
     * running MIDlet.
     */
    private static MainCanvas canvas;

    @Test
    public void alarmFiresOnceWithItsToneAndDialog() throws Exception {
        page(7);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, two minutes ahead; at 13:58 this is 780 + 58 + 2 = 840, which is
        // 14:00.
        int at = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2;
        // In the last two minutes of the day the sum reaches 1440 or more, which four HHMM digits
        // cannot express as today, so the test is skipped.
        Assume.assumeTrue(at < 24 * 60);
        // a stale time from an earlier alarm must not fire when the alarm is switched on again
        Config.alarmTime = System.currentTimeMillis() - 60000L;
        // Down to the alarm row, then select opens the time picker.
        press(-2);
        press(-5);
        assertTrue(settings().alarmPickerOpen);
        // Gives the alarm check a chance to run on the stale time; a dialog here would mean it
        // fired.
        Thread.sleep(300);
        assertFalse(Config.dialogs.isShowing());
        // HHMM digits of the minute count; 840 gives 840/600 = 1, 840/60%10 = 4, 840%60/10 = 0,
        // 840%10 = 0, so "1400".
        int[] digits = { at / 600, at / 60 % 10, at % 60 / 10, at % 10 };
        for (int i = 0; i < 4; i++) {
            // 48 + d is the MIDP key code of digit key d; the right key then moves to the next
            // field.
            press(48 + digits[i]);
            press(-4);
        }
        press(-5);
        assertFalse(settings().alarmPickerOpen);
        assertTrue(Config.alarmOn);
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, Config.alarmHour);
        alarm.set(Calendar.MINUTE, Config.alarmMinute);
        alarm.set(Calendar.SECOND, 0);
        // The expected time keeps the milliseconds of now, hence the 2 s tolerance.
        assertEquals(alarm.getTimeInMillis(), Config.alarmTime, 2000L);
        Config.alarmOn = false;
        // Reloading the store after clearing the field proves the switch-on was saved, not only
        // set in memory.
        new AlarmClock("alarmClock").load();
        assertTrue(Config.alarmOn);

        // the clock reaches the alarm time
        Config.alarmTime = System.currentTimeMillis();
        Phone.waitFor("the alarm", new Phone.Condition() {
            public boolean holds() {
                return Config.dialogs.isShowing() && Config.alarmPlayer != null;
            }
        }, 5000);
        assertEquals("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430",
                Config.dialogs.current().toString());
        // Firing switches the alarm off, and the reload below shows that was saved too, so it
        // fires only once.
        assertFalse(Config.alarmOn);
        new AlarmClock("alarmClock").load();
        assertFalse(Config.alarmOn);
        press(-6);
        Phone.waitFor("the dialog to close", new Phone.Condition() {
            public boolean holds() {
                return !Config.dialogs.isShowing();
            }
        }, 5000);
    }

    @Test
    public void equalizerPresetAndCustomBandsReachTheControl() throws Exception {
        page(5);
        EqualizerControl eq = (EqualizerControl) GlobalManager
                .getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        // sound mode list: Jazz (2) is preset 2, 20/50/50/50/80 % of -1200..1200 mB
        press(-5);
        press(-2);
        press(-2);
        press(-5);
        assertEquals(2, Config.soundMode);
        // Percent to millibel over -1200..1200: 20 % gives -1200 + 0.2 * 2400 = -720, 50 % gives
        // 0, 80 % gives 720.
        assertArrayEquals(new int[] { -720, 0, 0, 0, 720 }, levels(eq));
        // custom: the editor opens; its soft-key menu picks preset 5, the first band is raised
        press(-5);
        // Five rows down from Jazz (2) is the custom entry, mode 7.
        for (int i = 0; i < 5; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(7, Config.soundMode);
        press(-6);
        for (int i = 0; i < 5; i++) {
            press(-2);
        }
        press(-5);
        // Preset 5 in percent is 70/80/60/20/80; 70 % gives -1200 + 0.7 * 2400 = 480.
        assertArrayEquals(new int[] { 480, 720, 240, -720, 720 }, levels(eq));
        press(-4);
        // Right selects a band and up raises it by 1 %: 71 % gives -1200 + 0.71 * 2400 = 504.
        press(-1);
        assertEquals(504, eq.getBandLevel(0));
        press(-7);
        press(-6); // leave through the page's soft-key menu
        press(-2);
        press(-5);
        assertEquals(3, canvas.screenState);
        // Bands are stored as percentages, not millibels.
        assertArrayEquals(new int[] { 71, 80, 60, 20, 80 }, AppInfo.loadBandLevels());
    }

    /** The soft-key menu (here the player page's) with a submenu open keeps its first panel undimmed. */
    @Test
    public void menuPanelStaysWhenItsSubmenuOpens() throws Exception {
        page(7);
        TreeView tree = new TreeView("menu");
        tree.setItems(Config.playerMenu, Resources.menuLayout[0]);
        tree.setActive(true);
        // True only when the selected item has a submenu to open.
        assertTrue(tree.enter());
        Image img = Image.createImage(240, 320);
        int rowH = Resources.menuLayout[3] + tree.rowSpacing;
        tree.drawLevel(img.getGraphics(), 0, 0, rowH, tree.rootNode, 0);
        int[] p = new int[1];
        // Reads the pixel at x = 1 on the row the expression puts just inside the top of the first
        // panel. The panel's height is rows times row height, stacked on the bottom bar.
        img.getRGB(p, 0, 1, 1, Config.screenHeight - Resources.bottomBar.height - rowH * tree.rootNode.entries.size() - 8 + 1, 1, 1);
        // Masks off alpha, which getRGB returns in the top byte.
        assertEquals(0x808080, p[0] & 0xffffff); // the panel's own grey
    }

    @Test
    public void settingsHoldThroughAppInfoAndTheStores() throws Exception {
        page(2);
        press(-5); // shuffle on, with the default repeat
        assertEquals(4, Config.playMode);
        page(4);
        press(-2);
        press(-2);
        press(-5); // automatic network off asks first; OK switches it and automatic download off
        assertTrue(Config.dialogs.isShowing());
        press(-6);
        assertFalse(Config.autoNetwork);
        assertFalse(Config.autoDownload);
        press(-2);
        press(-5); // storage folder: the second root, its folders made
        press(-2);
        press(-5);
        String root = Config.rootPaths[1];
        assertEquals(root, Config.storeDir);
        assertTrue(new File(Phone.home, ".microemulator/filesystem/" + root + "KuGou/lyrics").isDirectory());
        page(6);
        for (int i = 0; i < 6; i++) {
            press(-2);
        }
        press(-5); // the lyric font dialog: bold, middle size, saved with the left soft key
        press(-5);
        press(-2);
        press(-2);
        press(-5);
        press(-6);
        assertTrue(Config.lyricFontBold);
        assertEquals(2, Config.lyricFontSize);

        // Each setting is overwritten and then reloaded from its own store: config, paths, the
        // "automatic" flag store and the "font" store.
        AppInfo.save();
        Config.playMode = 0;
        Config.autoDownload = true;
        Config.autoNetwork = true;
        Config.lyricFontBold = false;
        Config.lyricFontSize = 1;
        Config.storeDir = null;
        AppInfo.loadConfig();
        AppInfo.loadPaths();
        new FlagStore("automatic").loadFlag();
        new SettingStore("font").load();
        assertEquals(4, Config.playMode);
        assertFalse(Config.autoDownload);
        assertFalse(Config.autoNetwork);
        assertTrue(Config.lyricFontBold);
        assertEquals(2, Config.lyricFontSize);
        assertEquals(root, Config.storeDir);
    }

    @Test
    public void sleepTimerQuitsAndIsSpent() throws Exception {
        page(7);
        press(-5); // the time picker opens on the current time
        press(-5);
        assertTrue(Config.sleepOn);
        // flags[16] follows sleepOn in both directions.
        assertTrue(Config.flags[16]);
        press(-5); // switched off: no quitting
        assertFalse(Config.sleepOn);
        assertFalse(Config.flags[16]);
        press(-5);
        press(-5);
        assertTrue(Config.sleepOn);
        // the picked time has passed today, so it waits for tomorrow; here the day has gone by
        Config.sleepPassed = false;
        Phone.waitFor("the quit", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != KuGouPlayer.instance;
            }
        }, 10000);
        // Setting the field true before loading shows the false value comes from the store: the
        // timer was saved as spent.
        Config.sleepOn = true;
        AppInfo.loadConfig();
        assertFalse(Config.sleepOn);
        assertFalse(Config.flags[16]);
    }

    private static SettingsScreen settings() throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("settingsPage");
        f.setAccessible(true);
        return (SettingsScreen) f.get(canvas);
    }

    /** The settings page shown (1 the main menu). */
    private static int shown() throws Exception {
        java.lang.reflect.Field f = SettingsScreen.class.getDeclaredField("screenType");
        f.setAccessible(true);
        return f.getInt(settings());
    }

    private static int[] levels(EqualizerControl eq) {
        int[] levels = new int[5];
        for (int i = 0; i < 5; i++) {
            levels[i] = eq.getBandLevel(i);
        }
        return levels;
    }

    /** A key press; on the settings screen it waits until the frame loop has acted on it. */
    private static void press(int key) throws Exception {
        Phone.press(canvas, key);
        // pendingKeyPress is 0 once the frame loop has handled the key. Off the settings screen
        // nothing waits, and the call returns once the condition first holds.
        final java.lang.reflect.Field f = SettingsScreen.class.getDeclaredField("pendingKeyPress");
        f.setAccessible(true);
        Phone.waitFor("the key", new Phone.Condition() {
            public boolean holds() throws Exception {
                return canvas.screenState != 7 || f.getInt(settings()) == 0;
            }
        }, 5000);
    }

    /** Opens settings page n as the user does: the soft-key menu of the player page, then rows. */
    private static void page(final int n) throws Exception {
        if (canvas == null) {
            canvas = Phone.launch();
            // Closes the notice; the select press below then closes the scan box.
            Phone.closeNotice(canvas); // a dialog takes the keys before the scan box
            Phone.waitFor("the scan", new Phone.Condition() {
                public boolean holds() {
                    return Config.scanFinished && canvas.screenState == 3;
                }
            }, 30000);
            press(-5);
        }
        if (canvas.screenState != 7) {
            press(-6);
            // At most nine rows down looking for the item of type 58. If it is absent, the
            // settings wait below fails after 5 s.
            for (int i = 0; i < 9 && Config.optionMenu.getSelected().typeIndex != 58; i++) {
                press(-2);
            }
            press(-5);
        }
        Phone.waitFor("settings", new Phone.Condition() {
            public boolean holds() {
                return canvas.screenState == 7;
            }
        }, 5000);
        // Page 1 is the main menu; select enters a page before the left and right steps.
        if (shown() == 1) {
            press(-5);
        }
        // Right (-4) moves to higher page numbers and left (-3) to lower ones, at most 12 steps.
        for (int i = 0; i < 12 && shown() != n; i++) {
            press(shown() < n ? -4 : -3);
        }
        assertEquals(n, shown());
    }
}
