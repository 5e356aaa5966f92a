/*
 * Runs one shared emulator session through start-up and the online list page, then checks what the
 * app stores and shows. started() launches the app once against a fresh copy of the service data
 * and blocks until the start-up results are on hand. Every test but the parser one calls it first,
 * so whichever runs first pays the start-up cost and the rest reuse the same canvas, storage and
 * data folder. Tests c and e edit version.properties in that folder. Helpers read private fields
 * by reflection and read or write files as UTF-8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7 and J15 against the stand-in music service: the start-up tasks (user id, notice R4, update
 * check R2, list version R1) and page 5, the online list (R8) fetched, cached, shown in two levels,
 * its item opening the link in the browser. One MIDlet run for all, so the tests run in name order;
 * the service reads a copy of stubs/data whose version.properties the tests change.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineListTest {

    /**
     * The per-run data folder the service was started with; setVersions edits its
     * version.properties.
     */
    static File data;
    /**
     * Set once by started(); while non-null, the app, the service and the phone folder are already
     * up, so later tests reuse them.
     */
    static MainCanvas canvas;

    /** The MIDlet started as a new user starts it, once its start-up requests are answered. */
    static MainCanvas started() throws Exception {
        if (canvas != null)
            return canvas;
        // The nanoTime suffix gives each run a new folder, which copy needs because Files.copy
        // without a replace option throws on an existing target.
        data = new File("target/data-" + System.nanoTime()).getAbsoluteFile();
        copy(new File("stubs/data"), data);
        // Must come before launchToPlayer, since startServer sets the HTTP proxy properties the
        // app's requests go through; its port guard ignores any later call with another folder.
        Phone.startServer(data.getPath());
        canvas = Phone.launchToPlayer();
        // Waits for four results together (the cached list file, the notice, the list version file
        // and a recorded check date), so no test asserts before all the start-up tasks have
        // finished.
        Phone.waitFor("the list, the notice and the list version", new Phone.Condition() {
            public boolean holds() {
                return cache().isFile() && Config.notice != null
                        && new File(Phone.storage(), "KuGou/data/version").isFile() && AppInfo.getLastCheckDate()[0] > 0;
            }
        }, 30000);
        return canvas;
    }

    @Test
    public void a_startUpSavesTheUserIdAndShowsTheNotice() throws Exception {
        started();
        // loadUserInfo(0) gives the full form. The check takes the model from the same helper, so
        // it holds on any emulated model while still pinning V=23000 and INFO=0.
        String info = AppNetwork.loadUserInfo(0);
        assertTrue(info, info.startsWith("UID=") && info.endsWith("&V=23000&M=" + AppNetwork.getPhoneModel() + "&INFO=0"));
        String uid = AppNetwork.readStoredUid();
        assertTrue(AppNetwork.loadUserInfo(1).startsWith(uid));
        // the id is kept for the next start, and sent with the requests
        String id2 = new String(Files.readAllBytes(new File(Phone.storage(), "MusicPlayer/data/id2").toPath()), "UTF-8");
        // The stored id2 file must equal the uid decoded in base 31, so both copies name the same
        // user.
        assertEquals(id2, AppNetwork.decodeBase31(uid, 31));
        // indexOf > 0 with the trailing & requires uid to be a whole parameter that is not at the
        // very start of the URL.
        assertTrue(AppNetwork.buildDemoUrl().indexOf("uid=" + uid + "&") > 0);

        // R4: the newest notice, as a panel whose OK opens its link
        Phone.waitFor("the notice panel", new Phone.Condition() {
            public boolean holds() throws Exception {
                return panels().contains(Config.notice);
            }
        }, 10000);
        ColorTextPanel notice = Config.notice;
        assertEquals("New songs", notice.title);
        assertTrue(notice.active);
        assertEquals("http://portal.example/CommonInterface/Musiconline.aspx", notice.link);
        assertEquals("Open", notice.leftLabel);
        // its id is saved, so the next start asks for newer ones only
        AppInfo.save();
        assertEquals("n2", AppInfo.getLastNoticeId());
        // Closes the notice so later tests start with no dialog over the player.
        Phone.closeDialogs(canvas);
    }

    @Test
    public void b_listVersionCheckDeletesTheNamedListsOnAVersionChange() throws Exception {
        started();
        File dir = new File(Phone.storage(), "KuGou/data");
        // The checker is given the app's own path to the version file, while dir is the host path
        // that the assertions read.
        String version = Config.rootPath + Config.dataFolder + "version";
        assertEquals("2", read(new File(dir, "version")));
        // Writing 1 makes the stored version older than the 2 the service answers. index and Alice
        // are files the check must delete; Other must survive.
        write(new File(dir, "version"), "1");
        write(new File(dir, "index.xml"), "<list/>");
        write(new File(dir, "Alice.xml"), "<list/>");
        write(new File(dir, "Other.xml"), "<list/>");
        // the next day's start
        AppInfo.setListCheckDate(2000, 0, 1);
        new VersionChecker(null, version).run();
        assertFalse(new File(dir, "index.xml").exists());
        assertFalse(new File(dir, "Alice.xml").exists());
        assertTrue(new File(dir, "Other.xml").exists());
        assertEquals("2", read(new File(dir, "version")));
    }

    @Test
    public void c_updateCheckPromptsForANewerVersion() throws Exception {
        started();
        // Raising the service's app version to 23100, above the running 23000, makes the check
        // offer an update. The finally block puts 23000 back for later tests.
        setVersions("app.version=23000", "app.version=23100");
        try {
            AppNetwork.checkUpdate(23000, true);
            // waitForDialog polls until the top dialog carries number 17.
            waitForDialog(17);
            assertEquals("http://portal.example/FreeDownload.aspx?OEM=wap1", Config.sessionToken);
            assertFalse(Config.isPendingLoad);
            // -7 is the right soft key, as in closeDialogs; the app must still be running after
            // it.
            Phone.press(canvas, -7);
            assertTrue(Config.running);
        } finally {
            setVersions("app.version=23100", "app.version=23000");
        }
    }

    @Test
    public void d_onlineListIsCachedShownInTwoLevelsAndOpensItsLink() throws Exception {
        started();
        assertTrue(read(cache()).startsWith("total 2\n<Music,2>Top songs:This week,top2|"));
        Phone.closeDialogs(canvas);
        Phone.press(canvas, -4);
        Phone.waitForPage(canvas, 4);
        SongListController songs = canvas.songListScreen;
        // Moves down until index 5 is selected. The loop stops after 10 presses, so a shorter list
        // fails at the page wait instead of looping for ever.
        for (int i = 0; i < 10 && songs.itemList.getSelectedIndex() != 5; i++)
            Phone.press(canvas, -2);
        Phone.press(canvas, -5);
        Phone.waitForPage(canvas, 5);
        final OnlineListScreen online = Config.onlineList;
        // Fire moves mode from 1 to 2, and each level shows three items.
        assertEquals(1, online.mode);
        assertEquals(3, online.view.items.size());
        assertEquals("Music", online.view.getSelectedItem().title);

        Phone.press(canvas, -5);
        assertEquals(2, online.mode);
        assertEquals(3, online.view.items.size());
        ListItem top = online.view.getSelectedItem();
        assertEquals("Top songs", top.title);
        assertEquals("top2", top.itemKey);

        // R10: the item's page opens in the browser
        Phone.press(canvas, -5);
        Phone.waitFor("the browser", new Phone.Condition() {
            public boolean holds() {
                return KuGouPlayer.display.getCurrent() instanceof BrowserCanvas;
            }
        }, 10000);
        String url = ((BrowserCanvas) KuGouPlayer.display.getCurrent()).pageView.currentUrl;
        // The link must carry the uid and end with the item key top2 as r.
        assertTrue(url, url.startsWith("http://mkg.musicservice.example/ad.aspx?uid=") && url.endsWith("&r=top2"));
    }

    @Test
    public void e_serverSaysForcedUpdateAndTheLockHolds() throws Exception {
        started();
        // Raising minversion to 23100, above the running 23000, turns the prompt into a forced one
        // that sets isPendingLoad.
        setVersions("app.minversion=20000", "app.minversion=23100");
        AppNetwork.checkUpdate(23000, true);
        waitForDialog(17);
        assertTrue(Config.isPendingLoad);
        // the server check (R3) says the same at each start: a second prompt, the lock still on
        final int shown = panels().size();
        AppNetwork.startNoticeTask(23000);
        Phone.waitFor("the server check's prompt", new Phone.Condition() {
            public boolean holds() throws Exception {
                return panels().size() == shown + 1;
            }
        }, 10000);
        assertEquals(17, ((ColorTextPanel) panels().lastElement()).dialogNumber);
        assertTrue(Config.isPendingLoad);
    }

    @Test
    public void f_anEmptyCachedListGivesTheFixedNames() throws Exception {
        started();
        String list = read(cache());
        // An empty cache file must make loadCache return false and leave the 12 built-in names.
        // The saved list is written back in finally for the rest of the run.
        write(cache(), "");
        try {
            RemoteListLoader loader = new RemoteListLoader();
            assertFalse(loader.loadCache());
            assertEquals(12, loader.names.length);
        } finally {
            write(cache(), list);
        }
    }

    @Test
    public void g_anUpdateReplyCutOffByAReadErrorGivesNoResult() throws Exception {
        // Needs no started(), since the parser reads only the stream. A valid opening is followed
        // by a stream that throws on its first read, and result must stay null instead of holding
        // the partial reply.
        UpdateParser parser = new UpdateParser();
        parser.parse(new java.io.SequenceInputStream(new java.io.ByteArrayInputStream("<root><iduser val=\"7\"/>".getBytes("UTF-8")),
                new java.io.InputStream() {
                    public int read() throws java.io.IOException {
                        throw new java.io.IOException("connection reset");
                    }
                }));
        assertNull(parser.result);
    }

    static java.util.Vector panels() throws Exception {
        // panels is private in AlertHandler, so reflection reads it from the Config.dialogs
        // instance.
        java.lang.reflect.Field f = AlertHandler.class.getDeclaredField("panels");
        f.setAccessible(true);
        return (java.util.Vector) f.get(Config.dialogs);
    }

    static File cache() {
        // The cache file is named after the phone model and sits in the root of c/.
        return new File(Phone.storage(), AppNetwork.getPhoneModel());
    }

    static void waitForDialog(final int n) throws Exception {
        Phone.waitFor("dialog " + n, new Phone.Condition() {
            public boolean holds() {
                return Config.dialogs.isShowing() && Config.dialogs.current().dialogNumber == n;
            }
        }, 10000);
    }


    /**
     * A plain text replace, so when from is absent the file is rewritten unchanged.
     */
    static void setVersions(String from, String to) throws Exception {
        File f = new File(data, "version.properties");
        write(f, read(f).replace(from, to));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static void write(File f, String s) throws Exception {
        // FileOutputStream truncates any existing content, and the parent folder must already
        // exist.
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // Recurses into subfolders, creating each one with mkdirs before copying its files.
        for (File f : from.listFiles()) {
            if (f.isDirectory())
                copy(f, new File(to, f.getName()));
            else
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }
}
