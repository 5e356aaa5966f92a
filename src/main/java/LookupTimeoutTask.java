import java.util.TimerTask;

/** 30 second timeout of an order lookup of DownloadScreen (OrderInfoTask, SongInfoTask) */
final class LookupTimeoutTask extends TimerTask {
	private final DownloadScreen screen;

	LookupTimeoutTask(final DownloadScreen screen) {
		this.screen = screen;
	}

	/**
	 * Closes the shared connection and sets lookupState to -3, the value the lookup tasks use for failure.
	 */
	public final void run() {
		// With no connector open, nothing is closed and the lookup state is left unchanged.
		if (screen.getConnector() != null) {
			screen.getConnector().close();
			screen.setLookupState(-3);
		}
	}
}
