import java.io.IOException;
import java.io.InputStream;

/** Send report */
final class SendReportTask implements Runnable {
	private final DownloadScreen screen;

	SendReportTask(final DownloadScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		String errMsg;
		final HttpConnector connection = new HttpConnector();
		try {
			// The request goes to the second field of the current result. Only whether a stream
			// opens matters, and the body is never read.
			final InputStream in = connection.open(screen.getResult().second, 0, null, Config.apnIndex);
			if (in != null) {
				in.close();
				errMsg = "Сообщение успешно отправилось";
			} else {
				errMsg = "Отправить сообщение об ошибке?!";
			}
		} catch (final IOException e) {
			e.printStackTrace();
			errMsg = "Отправить сообщение об ошибке?!";
		}
		screen.setPanel(new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
		screen.setState(2);
		screen.setStatus(-2);
		Config.repaintNeeded = true;
	}
}
