import java.io.IOException;
import java.io.InputStream;

/**
 * OK on DownloadForm's confirmation: reports the order to the return address of the last reply.
 * Only whether the address answers matters; the body is not read.
 */
final class ConfirmOrderTask implements Runnable {
    private final DownloadForm form;

    ConfirmOrderTask(DownloadForm form) {
        this.form = form;
    }

    public final void run() {
        String errMsg;
        HttpConnector connection = new HttpConnector();
        try {
            InputStream in = connection.open(DownloadForm.getReply(form).second, 0, null, Config.apnIndex);
            // A null stream counts as a failed send, the same as an IOException.
            if (in != null) {
                in.close();
                errMsg = "Сообщение успешно отправилось";
            } else {
                errMsg = "Отправить сообщение об ошибке?!";
            }
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "Отправить сообщение об ошибке?!";
        }
        // Both outcomes end in the same dialog and sub-state, and only the message differs. The
        // shown and repaint flags are set last, after the dialog exists.
        DownloadForm.setDialog(form, new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
        DownloadForm.setSubState(form, 2);
        DownloadForm.resetStatus(form, -2);
        form.dialogShown = true;
        Config.repaintNeeded = true;
    }
}
