/*
 * Keeps a stored version number and a daily online-list check in step. The version is read from
 * the file at versionUrl. If that file cannot be read, the version is fetched from AppNetwork,
 * online music is refreshed, and the number is written out. On the first run of a new calendar
 * day, the version is checked again, unless it was just fetched, and online music is refreshed if
 * the number changed. The online list is then started and marked as started. Today's date is saved
 * on every run, whether a check happened or not.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

final class VersionChecker implements Runnable
{
    private final String versionUrl;
    
    VersionChecker(final PlayerEventHandler playerEventHandler, final String versionUrl) {
        this.versionUrl = versionUrl;
    }
    
    public final void run() {
        boolean firstRun = false;
        int version = 0;
        final int[] length = new int[1];
        final InputStream file = FileControl.readFile(this.versionUrl, length);
        if (file == null) {
            version = AppNetwork.checkUpdateVersion(0, 143);
            System.out.println("new Version:" + version);
            Config.onlineMusic.refresh();
            try {
                FileControl.writeFile(this.versionUrl, (version + "").getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            firstRun = true;
        }
        else {
            // length[0] holds the length reported by readFile.
            final byte[] bytes = new byte[length[0]];
            try {
                file.read(bytes);
                version = Integer.parseInt(new String(bytes, "UTF-8"));
                System.out.println("curVersion:" + version);
                file.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        final int[] lastCheck = AppInfo.getListCheckDate();
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0. The saved date comes from this same code, so the
        // comparison stays consistent.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DATE);
        // Today must be a later day than the saved date (year, month, day compared in order).
        if (year > lastCheck[0] || (year == lastCheck[0] && (month > lastCheck[1] || (month == lastCheck[1] && day > lastCheck[2])))) {
            // On a first run the version was already fetched above, so it is not requested again.
            if (!firstRun) {
                final int newVersion = AppNetwork.checkUpdateVersion(version, 143);
                System.out.println("new Version:" + newVersion);
                if (newVersion != version) {
                    Config.onlineMusic.refresh();
                }
                try {
                    FileControl.writeFile(this.versionUrl, (newVersion + "").getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException ex3) {
                    ex3.printStackTrace();
                }
            }
            Config.onlineList.start(false);
            Config.onlineListStarted = true;
        }
        // Saved even when no check ran, so the next check waits for a later day.
        AppInfo.setListCheckDate(year, month, day);
    }
}
