import java.io.File;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MicroEmulator host once per test JVM (no MIDlet), so that RMS and
 * FileConnection work; the phone storage lives in a fresh folder under target/.
 */
final class Phone {
    static File home;

    static synchronized void start() {
        if (home != null)
            return;
        home = new File("target/phone-" + System.nanoTime());
        System.setProperty("user.home", home.getAbsolutePath());
        Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem" });
    }
}
