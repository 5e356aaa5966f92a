import java.io.ByteArrayInputStream;

/** Looks up the order information of a song or ring tone (SongOrderParser or OrderXmlParser) */
final class OrderInfoTask implements Runnable {
	private final DownloadScreen screen;
	private final String url;

	OrderInfoTask(final DownloadScreen screen, final String url) {
		this.screen = screen;
		this.url = url;
	}

	public final void run() {

		// Remembers the screen's thread at start. If the screen starts another thread, this task
		// quits without touching the screen.
		final Thread thread = screen.getThread();
		try {
			// Checked before fetch too, in case the screen moved on before this thread ran.
			if (screen.getThread() != thread) {
				return;
			} else {
				screen.getConnector().fetch(url, Config.apnIndex);
				// Stops the timeout once fetch returns, so it no longer fires for this request.
				screen.getTimer().cancel();
				// fetch can take long, and the screen may have started another request meanwhile.
				if (screen.getThread() != thread) {
					return;
				}

				if (screen.getConnector().success) {
					final ByteArrayInputStream is = new ByteArrayInputStream(screen.getConnector().data);
					// The stream is built from data before the connector is reset for the next
					// request.
					screen.getConnector().reset();
					// Modes 2 and 4 use the order parser and mode 3 the song parser. Any other
					// mode leaves the fallback as it was.
					switch (screen.getMode()) {
					case 2:
					case 4:
						screen.getOrderParser().parseOrder(is);
						screen.setOrder(screen.getOrderParser().orderInfo);
						break;
					case 3:
						screen.getSongParser().parse(is);
						screen.setOrder(screen.getSongParser().result);
						break;
					}
					is.close();
					// The order read back from the screen is checked, so under another mode an
					// order set earlier still counts.
					if (screen.getOrder() == null) {
						screen.setLookupState(-3);
						return;
					}
					screen.showResult(screen.getOrder());
				}

				// Also reached when fetch failed. Only a null parse result sets -3.
				screen.setLookupState(-2);
				Config.repaintNeeded = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The cancel above may itself have failed on a null timer, so it is checked here.
			if (screen.getTimer() != null)
				screen.getTimer().cancel();
			// The timeout no longer fires, so the failure is set here.
			screen.setLookupState(-3);
		}
	}
}
