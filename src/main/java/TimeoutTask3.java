import java.util.TimerTask;

/** Download timeout task */
final class TimeoutTask3 extends TimerTask {
	private final DownloadScreen screen;

	TimeoutTask3(final DownloadScreen screen) {
		this.screen = screen;
	}

	/**
	 * Closes the shared connection and sets retry to -3, the value download tasks use for failure.
	 */
	public final void run() {
		if (screen.getConnector() != null) {
			screen.getConnector().close();
			screen.setRetry(-3);
		}
	}
}
