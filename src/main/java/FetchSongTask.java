import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fetches the order path from the base url and submits the order */
final class FetchSongTask implements Runnable {
	private final DownloadScreen screen;

	FetchSongTask(final DownloadScreen screen) {
		this.screen = screen;
	}

	/**
	 * This takes two requests: the base url returns a path as UTF-8 text, and that path is
	 * appended to the base url for the order request.
	 */
	public final void run() {
		String errorMsg;
		final HttpConnector connector = new HttpConnector();
		try {
			connector.fetch(screen.getBaseUrl(), Config.apnIndex);
			if (connector.success) {
				// The array is kept before reset() nulls connector.data.
				final byte[] data = connector.data;
				connector.reset();
				final String path = new String(data, "UTF-8");
				connector.fetch(new StringBuffer().append(screen.getBaseUrl()).append(path).toString(), Config.apnIndex);
				if (connector.success) {
					if (screen.getReplyParser() == null) {
						screen.setReplyParser(new Parser());
					}
					final InputStream in = new ByteArrayInputStream(connector.data);
					screen.setResult(screen.getReplyParser().parse(in));
					in.close();
					if (screen.getResult() != null && screen.getResult().first.equals("000000")) {
						errorMsg = "Заказ успешно был добавлен в список загрузки";
						screen.showList(screen.getOrder());
					} else {
						errorMsg = "Ошибка!";
					}
					connector.reset();
					screen.setResult(null);
				} else {
					errorMsg = "Ошибка!";
				}

			} else {
				errorMsg = "Ошибка!";
			}

		} catch (final IOException e) {
			e.printStackTrace();
			errorMsg = "Ошибка!";
		}
		screen.setPanel(new ColorTextPanel("- Информация -", errorMsg, "ОК", null, 26));
		screen.setBusy(true);
		screen.setState(2);
		screen.setStatus(-2);
		Config.repaintNeeded = true;
	}
}
