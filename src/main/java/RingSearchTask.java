import java.io.ByteArrayInputStream;

/**
 * Runs the ring-tone search of DownloadForm on its worker thread and shows the order dialog.
 * A task whose form has started a newer worker in the meantime quits without touching the form.
 */
final class RingSearchTask implements Runnable {
    private final DownloadForm form;
    private final String url;

    RingSearchTask(DownloadForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public final void run() {
        final Thread thread = DownloadForm.getWorker(form);
        try {
            HttpConnector connection = DownloadForm.getConnection(form);
            connection.fetch(url, Config.apnIndex);
            // The reply is in, so the timeout must no longer fire for this request.
            DownloadForm.getTimeout(form).cancel();
            if (DownloadForm.getWorker(form) != thread) {
                return;
            }
            if (connection.success) {
                ByteArrayInputStream is = new ByteArrayInputStream(connection.data);
                connection.reset();
                DownloadForm.getOrderParser(form).parseOrder(is);
                is.close();
                DownloadForm.setSelectedSong(form, DownloadForm.getOrderParser(form).orderInfo);
                DownloadForm.applyOrderResult(form, DownloadForm.getSelectedSong(form));
                // -2 is set only after the order is applied; -3 is the same state the timeout
                // sets.
                DownloadForm.setState(form, -2);
            } else {
                DownloadForm.setState(form, -3);
            }
        } catch (Exception e) {
            // a reply that is not an order (for example a non-numeric size) counts as no answer
            e.printStackTrace();
            // A null timeout also throws at the cancel after fetch and ends up here, so it is
            // checked first.
            if (DownloadForm.getTimeout(form) != null) {
                DownloadForm.getTimeout(form).cancel();
            }
            DownloadForm.setState(form, -3);
        }
        // A stale task returns before this line and requests no repaint.
        Config.repaintNeeded = true;
    }
}
