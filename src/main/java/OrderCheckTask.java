/*
 * Sends the permission check for a song order on a background thread and shows the result in
 * DownloadForm. The reply stream is parsed with the form's shared parser into the form's reply
 * field. A "301001" code raises a two-button dialog in sub-state 1 and returns early. Every other
 * outcome shares the one-button dialog in sub-state 2.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Order type 1 of DownloadForm: asks the order address whether the phone may order. Code "301001"
 * opens the OK/Cancel confirmation (stage 1, then ConfirmOrderTask); any other code asks the user
 * to send an SMS.
 */
final class OrderCheckTask implements Runnable {
    private final DownloadForm form;

    OrderCheckTask(DownloadForm form) {
        this.form = form;
    }

    public final void run() {
        String errMsg;
        HttpConnector connection = new HttpConnector();
        try {
            // A null stream means the request failed and gives the generic error message.
            InputStream stream = connection.open(DownloadForm.getUrl(form), 0, null, Config.apnIndex);
            if (stream == null) {
                errMsg = "Ошибка!";
            } else {
                // The parser is made on first use and kept on the form for later tasks.
                if (DownloadForm.getReplyParser(form) == null) {
                    DownloadForm.setReplyParser(form, new Parser());
                }
                DownloadForm.setReply(form, DownloadForm.getReplyParser(form).parse(stream));
                stream.close();
                // Only "301001" opens the confirmation. Any other code, or a reply that parsed to
                // null, gets the SMS prompt rather than the error message.
                if (DownloadForm.getReply(form) != null && DownloadForm.getReply(form).first.equals("301001")) {
                    DownloadForm.setDialog(form, new ColorTextPanel("- Информация -", "Здравствуйте, ваш мобильный телефон  еще не загружен?Теперь доступ открыт,и можете закачивать мелодии!", "ОК", "Отмена", 26));
                    DownloadForm.setSubState(form, 1);
                    DownloadForm.resetStatus(form, -2);
                    form.dialogShown = true;
                    Config.repaintNeeded = true;
                    // The early return skips the one-button dialog below, so sub-state 1 and its
                    // two-button dialog stay in place.
                    return;
                }
                errMsg = "Отправте пожалуйста SMS";
            }
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "Ошибка!";
        }
        // The IOException path and the SMS path both end here, with the flags set after the dialog
        // is in place.
        DownloadForm.setDialog(form, new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
        DownloadForm.setSubState(form, 2);
        DownloadForm.resetStatus(form, -2);
        form.dialogShown = true;
        Config.repaintNeeded = true;
    }
}
