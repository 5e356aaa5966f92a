import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Commands of DownloadForm's "Скачать" form: Download takes the edited title and artist and starts
 * the search; Back returns to the player without a request.
 */
final class DownloadFormListener implements CommandListener {
    private final DownloadForm form;
    private final Display display;
    private final MainCanvas canvas;

    DownloadFormListener(DownloadForm form, Display display, MainCanvas canvas) {
        this.form = form;
        this.display = display;
        this.canvas = canvas;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == DownloadForm.getDownloadCommand()) {
            // The fields are read only on Download and are stored trimmed, so startDownload sees
            // the edited values without surrounding spaces.
            form.title = DownloadForm.getTitleField(form).getString().trim();
            form.artist = DownloadForm.getArtistField(form).getString().trim();
            display.setCurrent(canvas);
            form.startDownload();
            return;
        }
        // Back leaves title and artist as they were, and edits in the fields are not copied.
        if (command == DownloadForm.getBackCommand()) {
            display.setCurrent(canvas);
        }
    }
}
