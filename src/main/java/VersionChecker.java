import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

final class VersionChecker implements Runnable
{
    private final String versionUrl;
    
    VersionChecker(final PlayerEventHandler playerEventHandler, final String versionUrl) {
        super();
        this.versionUrl = versionUrl;
    }
    
    /**
     * On first run (no file) fetches and saves the version. When today is past the saved date,
     * checks again, marks first launch and deactivates the player, then always saves today.
     */
    public final void run() {
        boolean b = false;
        int n = 0;
        new FileControl();
        final int[] array = new int[1];
        final InputStream file = FileControl.readFile(this.versionUrl, array);
        if (file == null) {
            n = AppNetwork.checkUpdateVersion(0, 143);
            System.out.println("new Version:" + n);
            Config.onlineMusic.refresh();
            try {
                FileControl.writeFile(this.versionUrl, (n + "").getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            b = true;
        }
        else {
            // array[0] holds the length reported by readFile.
            final byte[] array2 = new byte[array[0]];
            try {
                file.read(array2);
                // A non-numeric file content throws NumberFormatException, which is not caught
                // here.
                n = Integer.parseInt(new String(array2, "UTF-8"));
                System.out.println("curVersion:" + n);
                file.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        final int[] expiryDate = AppInfo.getExpiryDate();
        final Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        final int value = instance.get(1);
        // Calendar month is zero-based; the saved date uses the same values.
        final int value2 = instance.get(2);
        final int value3 = instance.get(5);
        // Today must be a later day than the saved date (year, month, day compared in order).
        if (value > expiryDate[0] || (value == expiryDate[0] && (value2 > expiryDate[1] || (value2 == expiryDate[1] && value3 > expiryDate[2])))) {
            if (!b) {
                final int checkUpdateVersion = AppNetwork.checkUpdateVersion(n, 143);
                System.out.println("new Version:" + checkUpdateVersion);
                if (checkUpdateVersion != n) {
                    Config.onlineMusic.refresh();
                }
                try {
                    FileControl.writeFile(this.versionUrl, (checkUpdateVersion + "").getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException ex3) {
                    ex3.printStackTrace();
                }
            }
            Config.onlineList.start(false);
            Config.isFirstLaunch = true;
        }
        AppInfo.saveDate(value, value2, value3);
    }
}
