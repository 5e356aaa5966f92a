/*
 * Runs on its own thread as a Runnable and reports back only through DownloadForm's static
 * accessors and the shared Config flags. The first reply, read as UTF-8, is appended to the same
 * order URL for the second fetch. The second reply is parsed, and its first field decides success.
 * Every path ends by putting an information dialog on the form and asking for a repaint.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Order type 0 of DownloadForm, in two requests: the order address answers with a text that is
 * appended to it, and that address answers the order. On "000000" the ordered ring tone is added
 * to the download list.
 */
final class TwoStepOrderTask implements Runnable {
    private final DownloadForm form;

    TwoStepOrderTask(DownloadForm form) {
        this.form = form;
    }

    public final void run() {
        String errMsg;
        HttpConnector connection = new HttpConnector();
        try {
            String url = DownloadForm.getUrl(form);
            connection.fetch(url, Config.apnIndex);
            if (connection.success) {
                String path = new String(connection.data, "UTF-8");
                connection.reset();
                connection.fetch(url + path, Config.apnIndex);
                if (connection.success) {
                    // The parser is made once and kept on the form, so later orders reuse it.
                    if (DownloadForm.getReplyParser(form) == null) {
                        DownloadForm.setReplyParser(form, new Parser());
                    }
                    InputStream in = new ByteArrayInputStream(connection.data);
                    DownloadForm.setReply(form, DownloadForm.getReplyParser(form).parse(in));
                    in.close();
                    connection.reset();
                    // A null reply counts as failure.
                    if (DownloadForm.getReply(form) != null && DownloadForm.getReply(form).first.equals("000000")) {
                        Config.onlineMusic.showList(DownloadForm.getSelectedSong(form));
                        errMsg = "Заказ успешно был добавлен в список загрузки";
                    } else {
                        errMsg = "Ошибка!";
                    }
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
        // Every branch, including a thrown IOException, sets errMsg, so this dialog is always
        // shown. The form then moves to sub-state 2 and the repaint flag is raised.
        DownloadForm.setDialog(form, new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
        DownloadForm.setSubState(form, 2);
        DownloadForm.resetStatus(form, -2);
        form.dialogShown = true;
        Config.repaintNeeded = true;
    }
}
