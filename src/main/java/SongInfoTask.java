import java.io.ByteArrayInputStream;

/**
 * Download task
 */
final class SongInfoTask implements Runnable {
	private final DownloadScreen screen;
	private final String url;

	SongInfoTask(final DownloadScreen screen, final String url) {
		this.screen = screen;
		this.url = url;
	}

	public final void run() {

		// Same stale-thread guard as DecodeTask: once the screen has a newer thread, this task
		// quits.
		final Thread aThread = screen.getThread();
		try {
			if (screen.getThread() != aThread) {
				return;
			} else {
				screen.getConnector().fetch(url, Config.apnIndex);
				// Cancelled right after fetch, so a late timeout cannot set retry -3 on a finished
				// request.
				screen.getTimer().cancel();
				if (screen.getThread() != aThread) {
					return;
				}

				if (screen.getConnector().success) {
					final ByteArrayInputStream bais = new ByteArrayInputStream(screen.getConnector().data);
					screen.getConnector().reset();
					screen.setSongInfo(screen.getDecoder().parse(bais));
					bais.close();
					// A null parse result counts as failure, just like a failed fetch.
					if (screen.getSongInfo() == null) {
						screen.setRetry(-3);
						return;
					}
					screen.showResult(screen.getSongInfo());
					screen.setRetry(-2);
				} else {
					screen.setRetry(-3);
				}
				Config.repaintNeeded = true;
			}

		} catch (final Exception e) {
			e.printStackTrace();
			if (screen.getTimer() != null) {
				screen.getTimer().cancel();
			}
			// The timeout no longer fires, so the failure is set here.
			screen.setRetry(-3);
		}
	}
}
