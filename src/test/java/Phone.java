import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: the MicroEmulator host in this JVM (RMS, FileConnection roots c/ and e/ under a
 * fresh phone folder in target/), optionally with the MIDlet running as the emulator starts it,
 * and the stand-in music service (stubs/) as the HTTP proxy on a free loopback port.
 */
final class Phone {
    /**
     * Set by the first start in the JVM and never reset.
     */
    static File home;
    static int port;

    /** The host without the MIDlet. */
    static synchronized void start() {
        start(new String[0]);
    }

    /** The host running the MIDlet, as the README's start command runs it: its HTTP through the stand-in service. */
    static synchronized MainCanvas launch() throws Exception {
        startServer();
        start(new String[] { "--appclassloader", "system", "KuGouPlayer" });
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return KuGouPlayer.controller != null;
            }
        }, 20000);
        return KuGouPlayer.controller;
    }

    private static void start(String[] midlet) {
        // Only the first call counts. A launch after start() keeps the host without the MIDlet,
        // and then times out waiting for the controller.
        if (home != null)
            return;
        // nanoTime gives each run its own folder, so nothing stored by an earlier run is seen.
        home = new File("target/phone-" + System.nanoTime()).getAbsoluteFile();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        // Set before Headless.main, so the emulator's storage lands under this folder, as the
        // class comment describes.
        System.setProperty("user.home", home.getPath());
        System.setProperty("sms.outbox", new File(home, "sms-outbox.txt").getPath());
        // --impl and its class come first, followed by the MIDlet arguments, if any.
        String[] args = new String[midlet.length + 2];
        args[0] = "--impl";
        args[1] = "org.microemu.cldc.file.FileSystem";
        System.arraycopy(midlet, 0, args, 2, midlet.length);
        Headless.main(args);
    }

    /** The phone storage folder of root c/. */
    static File storage() {
        return new File(home, ".microemulator/filesystem/c");
    }

    /** Starts the stand-in music service and points the host's HTTP at it, as start.sh does. */
    static synchronized void startServer() throws IOException {
        startServer("stubs/data");
    }

    /** The same with another data folder (one a test changes while it runs). */
    static synchronized void startServer(String data) throws IOException {
        // One service per JVM. A later call, even with another folder, keeps the first service.
        if (port != 0)
            return;
        String java = System.getProperty("java.home") + "/bin/java";
        // The port argument is 0; the port in use is read from the first output line below.
        final Process server = new ProcessBuilder(java, "-cp", "target/classes", "musicservice.MusicService", "0",
                data).redirectErrorStream(true).start();
        // The service is destroyed on JVM exit, so it never outlives the test run.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        port = Integer.parseInt(first.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
        // The rest of the output, with stderr merged in by redirectErrorStream, is read
        // continuously so the service never blocks on a full pipe.
        Thread drain = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;)
                        System.out.println("[server] " + line);
                } catch (IOException e) {
                }
            }
        };
        // A daemon thread, so the reader never keeps the JVM alive.
        drain.setDaemon(true);
        drain.start();
        // These are the standard Java proxy properties, so HTTP requests go to the service
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and tests the condition before the deadline, so a condition that holds
     * late still passes. A timeout throws AssertionError, which JUnit reports as a failed test.
     */
    static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A key press and release on the canvas, as the phone's keypad sends them. */
    static void press(MainCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        // Each press costs 0.3 s. Held keys are sent with keyPressed and keyReleased directly
        // instead.
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static Displayable shown(final Class<?> type) throws Exception {
        Phone.waitFor(type.getName(), new Phone.Condition() {
            public boolean holds() {
                return type.isInstance(KuGouPlayer.display.getCurrent());
            }
        }, 5000);
        return KuGouPlayer.display.getCurrent();
    }

    /** The soft key of the current screen's command of this type. */
    static void command(int type) throws Exception {
        Displayable d = KuGouPlayer.display.getCurrent();
        // These methods are not public in the emulator's Displayable, so they are called by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Only the first command of the type is fired; no match fails the test.
        for (Object c : (Vector) commands.invoke(d))
            if (((Command) c).getCommandType() == type) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        throw new AssertionError("no command of type " + type);
    }

    /** Waits until the canvas shows this page and its slide has ended. */
    static void waitForPage(final MainCanvas canvas, final int page) throws Exception {
        waitFor("page " + page, new Condition() {
            public boolean holds() throws Exception {
                java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("transitioning");
                f.setAccessible(true);
                // Also waits for the slide to end, so a page still moving in does not count as
                // shown.
                return canvas.screenState == page && !f.getBoolean(canvas);
            }
        }, 20000);
    }

    /** Closes the start-up notice the service has for a new user (and any dialog before it), once it is shown. */
    static void closeNotice(MainCanvas canvas) throws Exception {
        waitFor("the notice", new Condition() {
            public boolean holds() {
                return Config.dialogs.isShowing();
            }
        }, 30000);
        closeDialogs(canvas);
    }

    /** Closes the dialogs shown, each with its right soft key (its left one when it has no right one). */
    static void closeDialogs(MainCanvas canvas) throws Exception {
        // At most 10 presses, 300 ms apart. A dialog still showing after that fails the test.
        for (int i = 0; i < 10 && Config.dialogs.isShowing(); i++) {
            press(canvas, Config.dialogs.current().hasRightLabel() ? -7 : -6);
            Thread.sleep(300);
        }
        if (Config.dialogs.isShowing())
            throw new AssertionError("a dialog stays open");
    }

    /** The MIDlet launched as a new user starts it: on the player page, with the first scan's box closed. */
    static MainCanvas launchToPlayer() throws Exception {
        MainCanvas canvas = launch();
        waitForPage(canvas, 3);
        waitFor("the scan box", new Condition() {
            public boolean holds() {
                return Config.scanFinished;
            }
        }, 20000);
        // Fire closes the scan box.
        press(canvas, -5);
        return canvas;
    }
}
