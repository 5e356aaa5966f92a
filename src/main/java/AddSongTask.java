import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Submits a song order, then queues the download or auditions the song */
final class AddSongTask implements Runnable {
	private final DownloadScreen screen;

	AddSongTask(DownloadScreen screen) {
		this.screen = screen;
	}

	/**
	 * Every path ends at the info panel below with state 2. Only a parsed result coded "000000"
	 * reaches the download or audition step.
	 */
	public final void run() {
		String errMsg;
		final HttpConnector connector = new HttpConnector();
		try {
			connector.fetch(screen.getUrl(), Config.apnIndex);
			if (connector.success) {
				if (screen.getReplyParser() == null) {
					screen.setReplyParser(new Parser());
				}
				final InputStream in = new ByteArrayInputStream(connector.data);
				screen.setResult(screen.getReplyParser().parse(in));
				in.close();
				// A null result, meaning the parse failed, falls through to the error message just
				// like a wrong code.
				if (screen.getResult() != null
						&& screen.getResult().first.equals("000000")) {
					errMsg = "Заказ успешно, был добавлен в список загрузки";
					final String folder;
					// Mode 2 names the file after Config.ringFolder. Every other mode uses the search
					// query.
					if (screen.getMode() == 2) {
						folder = Config.ringFolder;
					} else {
						folder = Config.downloadFolder;
					}
					// Parts are joined without separators, e.g. prefix "p/", name "abc", title "x"
					// give "p/abcx.mp3".
					final String filePath = new StringBuffer().append(Config.rootPath).append(folder).append(screen.getSongInfo().third).append(".mp3").toString();
					final DownloadEntry entry = new DownloadEntry(screen.getResult().third, filePath, true);
					entry.setInfo(screen.getSongInfo().third, screen.getSongInfo().second, screen.getSongInfo().first);
					if (screen.isAuditionMode()) {
						// Action 1 queues the entry as in normal mode, and 0 auditions it. Any
						// other value shows only the panel.
						switch (screen.getAuditionAction()) {
						case 1:
							TextUtil.enqueueDownload(Config.downloadList, entry);
							break;
						case 0:
							final Id3Tag tag = new Id3Tag(screen.getResult().third);
							tag.fileName = screen.getSongInfo().third;
							tag.extension = "mp3";
							tag.songName = screen.getSongInfo().third;
							tag.singerName = screen.getSongInfo().second;
							screen.getPlaylist().addAudition(tag);
							screen.getPlaylist().releasePlayer();
							screen.getPlaylist().selectSource("auditions*", 5);
							// addAudition put the new song last, so size() - 1 plays it.
							screen.getPlaylist().playSong(screen.getPlaylist().auditionList.size() - 1);
						}
					} else {
						TextUtil.enqueueDownload(Config.downloadList, entry);
					}
				} else {
					errMsg = "Ошибка!";
				}
				// Drops the downloaded bytes and result so a later task cannot pick them up.
				connector.reset();
				screen.setResult(null);
			} else {
				errMsg = "Ошибка!";
			}

		} catch (IOException e) {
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
