import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * J1 and J17: the MIDlet starts through the logo and the loading steps to the player page and
 * slides through the pages; exit through the exit dialog saves, and the next start (a new JVM on
 * the same phone storage and file RMS) restores the list, the song and the position.
 */
public class StartExitTest {

    @Test
    public void startShowsTheLogoThenThePlayerPageAndSlides() throws Exception {
        Phone.startServer();
        final MainCanvas canvas = Phone.launch();
        Phone.waitFor("the logo", new Phone.Condition() {
            public boolean holds() {
                return canvas.screenState == 1;
            }
        }, 5000);
        Phone.waitForPage(canvas, 3);
        // The logo has run every loading step, up to the last label index.
        assertEquals(PlayerEventHandler.labels.length - 1, ((PlayerEventHandler) field(canvas, "logoScreen")).loadStep);
        // the first start scans the empty storage behind a progress box; select closes it
        Phone.waitFor("the scan", new Phone.Condition() {
            public boolean holds() {
                return Config.scanFinished;
            }
        }, 20000);
        pressUntil(canvas, -5, boxClosed());
        // Right from page 3 visits 4, 6, 2 and back to 3: page 6 wraps to 2.
        int[] right = { 4, 6, 2, 3 };
        for (int i = 0; i < right.length; i++) {
            pressUntil(canvas, -4, page(canvas, right[i]));
        }
        pressUntil(canvas, -3, page(canvas, 2));
    }

    @Test
    public void restartRestoresWhatExitSaved() throws Exception {
        // A fresh folder per run keeps file RMS and scanned songs from earlier runs out.
        File home = new File("target/phone-restart-" + System.nanoTime()).getAbsoluteFile();
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        // 65 s: shorter songs are filed as ring tones, not in the list "allmusic*"
        byte[] silence = new byte[4000 * 65];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(4000, 8, 1, true, false),
                silence.length), AudioFileFormat.Type.WAVE, new File(c, "Long.wav"));

        Phone.startServer();
        String saved = session("exit", home);
        String restored = session("restore", home);
        // The state line is "list index path position"; both runs must agree on the first three.
        assertTrue(saved, saved.startsWith("allmusic* 0 c/Long.wav "));
        assertTrue(restored, restored.startsWith("allmusic* 0 c/Long.wav "));
        // The last field is the media time in microseconds; more than 1000000 is over 1 s played.
        long savedAt = Long.parseLong(saved.substring(saved.lastIndexOf(' ') + 1));
        long restoredAt = Long.parseLong(restored.substring(restored.lastIndexOf(' ') + 1));
        assertTrue(saved, savedAt > 1000000L);
        // Restore may differ from the saved position by up to 0.3 s.
        assertEquals(savedAt, restoredAt, 300000L);
    }

    /**
     * A start restores page 6 (the online music page) when the exit left from there, and draws it:
     * a dialog closed on it slides out.
     */
    @Test
    public void restartOnTheOnlineMusicPageDrawsIt() throws Exception {
        File home = new File("target/phone-online-" + System.nanoTime()).getAbsoluteFile();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        Phone.startServer();
        // The first start is on page 3 and leaves from page 6, so the second start prints 6.
        assertEquals("3", session("online", home));
        assertEquals("6", session("online", home));
    }

    /** Runs one start of the MIDlet in its own JVM and returns the state line it printed. */
    private static String session(String mode, File home) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        File log = new File(home, mode + ".log");
        // The proxy properties send the child's HTTP requests to the local test server. The child
        // runs this class's main with the same classpath.
        Process p = new ProcessBuilder(java, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + Phone.port, "-cp",
                System.getProperty("java.class.path"), "StartExitTest", mode, home.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // A hung child is killed after 60 s so the suite does not stall.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mode + " session did not end, see " + log);
        }
        String state = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(log), "UTF-8"));
        // Only the last STATE line counts.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("STATE ")) {
                state = line.substring(6);
            }
        }
        out.close();
        assertTrue(mode + " session printed no state, see " + log, state != null && p.exitValue() == 0);
        return state;
    }

    /**
     * One start on the phone folder args[1] with the RMS kept in files. "exit": plays the first
     * song, pauses it after 1.5 s and leaves through the exit dialog. "restore": waits for the
     * loading to end. Both print the list, the song index, its path and the play position.
     * "online": prints the page it started on, closes a dialog there if it is page 6, else goes
     * to page 6; then exits.
     */
    public static void main(String[] args) {
        try {
            run(args);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // Must be set before Headless.main so the emulator's .microemulator folder lands in the
        // given home.
        System.setProperty("user.home", args[1]);
        // File-based RMS keeps the stores between the two JVMs.
        Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "KuGouPlayer" });
        Phone.waitFor("the MIDlet", new Phone.Condition() {
            public boolean holds() {
                return KuGouPlayer.controller != null;
            }
        }, 20000);
        final MainCanvas canvas = KuGouPlayer.controller;
        if (args[0].equals("online")) {
            Phone.waitFor("a page", new Phone.Condition() {
                public boolean holds() {
                    // Past the logo, and either no progress box or the scan done, so the next
                    // select closes the box.
                    return canvas.screenState > 1 && (Config.progressBox == 0 || Config.scanFinished);
                }
            }, 20000);
            pressUntil(canvas, -5, boxClosed());
            System.out.println("STATE " + canvas.screenState);
            if (canvas.screenState == 6) {
                // On page 6, the right soft key opens a dialog and a second press closes it; the
                // test watches that dialog slide out.
                pressUntil(canvas, -7, new Phone.Condition() {
                    public boolean holds() {
                        return Config.dialogs.isShowing();
                    }
                });
                pressUntil(canvas, -7, new Phone.Condition() {
                    public boolean holds() {
                        return !Config.dialogs.isShowing();
                    }
                });
            } else {
                pressUntil(canvas, -4, page(canvas, 4));
                pressUntil(canvas, -4, page(canvas, 6));
            }
            exit(canvas);
            return;
        }
        Phone.waitForPage(canvas, 3);
        if (args[0].equals("exit")) {
            Phone.waitFor("the scan", new Phone.Condition() {
                public boolean holds() {
                    return Config.scanFinished;
                }
            }, 20000);
            pressUntil(canvas, -5, boxClosed());
            // Key 53 (MIDP KEY_NUM5) toggles play and pause.
            pressUntil(canvas, 53, new Phone.Condition() {
                public boolean holds() {
                    return canvas.playlist.playing;
                }
            });
            Phone.waitFor("the song to play", new Phone.Condition() {
                public boolean holds() {
                    // 1500000 µs is 1.5 s.
                    return canvas.playlist.getMediaTime() > 1500000L;
                }
            }, 20000);
            pressUntil(canvas, 53, new Phone.Condition() {
                public boolean holds() {
                    return !canvas.playlist.playing;
                }
            });
            print(canvas);
            exit(canvas);
        } else {
            Phone.waitFor("the last song", new Phone.Condition() {
                public boolean holds() {
                    return Config.progressBox == 0 && canvas.playlist.currentTrack != null;
                }
            }, 20000);
            Thread.sleep(500);
            print(canvas);
        }
    }

    /** Leaves through the exit dialog (back key, then OK). */
    private static void exit(MainCanvas canvas) throws Exception {
        pressUntil(canvas, -7, new Phone.Condition() {
            public boolean holds() {
                // Dialog 12 is the one exit() waits for; pressUntil leaves it open.
                return Config.dialogs.isShowing() && Config.dialogs.current().dialogNumber == 12;
            }
        });
        pressUntil(canvas, -6, new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != KuGouPlayer.instance;
            }
        });
    }

    private static void print(MainCanvas canvas) {
        PlaylistPlayer pl = canvas.playlist;
        System.out.println("STATE " + Config.sourceName + " " + pl.currentQueue.indexOf(pl.currentTrack) + " "
                + pl.currentTrack.filePath + " " + pl.getMediaTime());
    }

    private static Phone.Condition page(final MainCanvas canvas, final int page) {
        return new Phone.Condition() {
            public boolean holds() throws Exception {
                // The page must also have finished sliding, or the next key could act
                // mid-transition.
                return canvas.screenState == page && !((Boolean) field(canvas, "transitioning")).booleanValue();
            }
        };
    }

    private static Phone.Condition boxClosed() {
        return new Phone.Condition() {
            public boolean holds() {
                return Config.progressBox == 0;
            }
        };
    }

    /**
     * Presses the key until the condition holds; a server notice that came up in between (the
     * start-up tasks show it at any time) is closed with the right soft key first.
     */
    private static void pressUntil(MainCanvas canvas, int key, Phone.Condition done) throws Exception {
        // At most five rounds of 2 s each. Notices other than dialog 12 are closed first so the
        // key reaches the page.
        for (int i = 0; i < 5 && !done.holds(); i++) {
            while (Config.dialogs.isShowing() && Config.dialogs.current().dialogNumber != 12) {
                Phone.press(canvas, -7);
            }
            Phone.press(canvas, key);
            try {
                Phone.waitFor("key " + key, done, 2000);
            } catch (AssertionError e) {
                // try again
            }
        }
        // A last wait of 1 ms turns a condition still false into an assertion failure.
        Phone.waitFor("key " + key, done, 1);
    }

    private static Object field(MainCanvas canvas, String name) throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }
}
