/*
 * Runs one order request off the UI thread and reports the outcome through DownloadForm's static
 * accessors. The reply is parsed into the form's shared reply field with the form's parser. On a
 * success code, the song the form has selected is queued in Config.downloadList. Every path,
 * whether it succeeds, fails or throws an IOException, ends in the same one-button information
 * dialog with sub-state 2. The dialog is raised from this background thread by setting dialogShown
 * and repaintNeeded.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Order type 2 of DownloadForm: orders at the order address; on "000000" the MP3 the reply names
 * (third) is added to the download list as <root><downloadFolder><unique name>.mp3.
 */
final class Mp3DownloadTask implements Runnable {
    private final DownloadForm form;

    Mp3DownloadTask(DownloadForm form) {
        this.form = form;
    }

    public final void run() {
        String errMsg;
        HttpConnector connection = new HttpConnector();
        try {
            // fetch reads the whole body into connection.data. When success is false, the generic
            // error message is shown instead.
            connection.fetch(DownloadForm.getUrl(form), Config.apnIndex);
            if (connection.success) {
                // The parser is made on first use and kept on the form, so later tasks for the
                // same form reuse it.
                if (DownloadForm.getReplyParser(form) == null) {
                    DownloadForm.setReplyParser(form, new Parser());
                }
                InputStream in = new ByteArrayInputStream(connection.data);
                DownloadForm.setReply(form, DownloadForm.getReplyParser(form).parse(in));
                in.close();
                connection.reset();
                // A null reply, or any code other than "000000", falls to the error message.
                if (DownloadForm.getReply(form) != null && DownloadForm.getReply(form).first.equals("000000")) {
                    OrderInfo song = DownloadForm.getSelectedSong(form);
                    String folder = Config.rootPath + Config.downloadFolder;
                    // The name from FileControl.uniqueFileName has no extension, so ".mp3" is
                    // added both to the name and to the path.
                    String filePath = folder + FileControl.uniqueFileName(folder, song.songName, "mp3") + ".mp3";
                    DownloadEntry entry = new DownloadEntry(DownloadForm.getReply(form).third, filePath, true);
                    entry.setInfo(song.songName, song.singerName, song.serviceId);
                    TextUtil.enqueueDownload(Config.downloadList, entry);
                    errMsg = "Заказ успешно, был добавлен в список загрузки";
                } else {
                    errMsg = "Ошибка!";
                }
            } else {
                errMsg = "Ошибка!";
            }
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "Ошибка!";
        }
        // This shared tail runs after success, failure and IOException alike. The flags are set
        // last, after the dialog and state are ready for the next paint.
        DownloadForm.setDialog(form, new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
        DownloadForm.setSubState(form, 2);
        DownloadForm.resetStatus(form, -2);
        form.dialogShown = true;
        Config.repaintNeeded = true;
    }
}
