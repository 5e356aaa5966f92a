/*
 * Fetches a background-image reply over HTTP and parses it into a ResponseInfo. fetchReply builds
 * the request URL from the screen size, opens it through the shared connector and passes the
 * stream to the parser. stop and release both cancel the timer, close the connector and drop the
 * thread; release also clears shared text, notifier messages and the photo-done flag.
 */
import java.io.InputStream;
import java.util.Timer;

public final class BgImageLoader {


	String imagePath;

	private BgImageParser parser;
	HttpConnector connection;
	Timer timer;
	
	 Thread thread;

	public BgImageLoader() {
		parser = new BgImageParser();
		connection = new HttpConnector();
	}

	/**
	 * Synchronized because every call reuses the one connection field. Returns null when no stream
	 * opens, or when opening or parsing throws.
	 */
	synchronized ResponseInfo fetchReply() {

		String requestUrl = null;
		InputStream is = null;

		ResponseInfo info = null;
		requestUrl = AppNetwork.buildSubjectUrl(
				23000,
				Config.screenWidth,
				Config.screenHeight);
		
	       log(requestUrl);
		try {

			is = null;

			is = connection.open(requestUrl,
					0,null,Config.apnIndex);

			if (is == null) {
				log("Ошибка соединения");
				info = null;
				return info;
			} else {
				log("Разбор XML");
				info = parser.parse(is);
				is.close();
			}
		} catch (Exception e) {

		} finally {

			// This also runs after the early null return, so the connector is closed on every
			// path.
			if (connection != null) {
				connection.close();
			}
		}
		return info;
	}

	public final void release() {
		TextUtil.clear();
		Notifier.messages.removeAllElements();
		Config.photoDone=false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (connection != null) {
			connection.close();
		}
		if (thread != null) {
			thread = null;
		}
	}


	/**
	 * Stops a previous background-image run (timer, connection, thread) before a new one is
	 * started; unlike release() it leaves the shared text and notifier state alone.
	 */
	public final void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (connection != null) {
			connection.close();
		}
		thread = null;
	}

	static void log(String string) {
		System.out.println("@BgImage - " + string);
	}

}
