import java.io.ByteArrayInputStream;

/**
 * Looks up the information of a song (SongInfo.aspx) to offer its order
 */
final class SongInfoTask implements Runnable {
	private final DownloadScreen screen;
	private final String url;

	SongInfoTask(final DownloadScreen screen, final String url) {
		this.screen = screen;
		this.url = url;
	}

	public final void run() {

		// Same stale-thread guard as OrderInfoTask: once the screen has a newer thread, this task
		// quits.
		final Thread thread = screen.getThread();
		try {
			// Also checked before fetching, so a task replaced before it ran sends no request.
			if (screen.getThread() != thread) {
				return;
			} else {
				screen.getConnector().fetch(url, Config.apnIndex);
				// Cancelled right after fetch, so a late timeout cannot set lookupState -3 on a finished
				// request.
				screen.getTimer().cancel();
				if (screen.getThread() != thread) {
					return;
				}

				if (screen.getConnector().success) {
					final ByteArrayInputStream in = new ByteArrayInputStream(screen.getConnector().data);
					screen.getConnector().reset();
					// The result is stored before the null check, so a failed parse leaves null in
					// the screen.
					screen.setSongInfo(screen.getSongInfoParser().parse(in));
					in.close();
					// A null parse result counts as failure, just like a failed fetch.
					if (screen.getSongInfo() == null) {
						screen.setLookupState(-3);
						return;
					}
					screen.showResult(screen.getSongInfo());
					screen.setLookupState(-2);
				} else {
					screen.setLookupState(-3);
				}
				Config.repaintNeeded = true;
			}

		} catch (final Exception e) {
			e.printStackTrace();
			// A null timer makes the cancel after fetch throw and land here, hence the check.
			if (screen.getTimer() != null) {
				screen.getTimer().cancel();
			}
			// The timeout no longer fires, so the failure is set here.
			screen.setLookupState(-3);
		}
	}
}
