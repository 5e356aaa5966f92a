import java.io.IOException;
import java.io.InputStream;

/** Checks whether the SMS has been sent successfully */
final class SendSmsCheckTask implements Runnable {
	private final DownloadScreen screen;

	SendSmsCheckTask(final DownloadScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		String errMsg;
		final HttpConnector connection = new HttpConnector();
		try {
			System.out.println(screen.getUrl());
			// Unlike fetch(), open() hands back the live stream, and the parser reads it directly.
			final InputStream stream = connection.open(screen.getUrl(), 0, null, Config.apnIndex);
			if (stream == null) {
				errMsg = "Ошибка!";
			} else {
				if (screen.getReplyParser() == null) {
					screen.setReplyParser(new Parser());
				}
				screen.setResult(screen.getReplyParser().parse(stream));
				stream.close();
				// Code "301001" shows an OK/Cancel panel in state 1 and returns. It skips setBusy
				// and the state 2 panel below.
				if (screen.getResult().first.equals("301001")) {
					screen.setPanel(new ColorTextPanel("- Информация -", "Здравствуйте, ваш мобильный телефон  еще не загружен?Теперь доступ открыт,и можете закачивать мелодии!", "ОК", "Отмена", 26));
					screen.setState(1);
					screen.setStatus(-2);
					Config.repaintNeeded = true;
					return;
				}
				// Any other code asks the user to send the SMS.
				errMsg = "Отправте пожалуйста SMS";
			}

		} catch (final IOException e) {
			e.printStackTrace();
			errMsg = "Ошибка!";
		}
		screen.setPanel(new ColorTextPanel("- Информация -", errMsg, "ОК", null, 26));
		screen.setBusy(true);
		screen.setState(2);
		screen.setStatus(-2);
		Config.repaintNeeded = true;
	}
}
