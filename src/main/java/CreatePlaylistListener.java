/*
 * Handles the OK and BACK commands of a playlist-name text field. On OK it checks the typed name
 * and looks for an existing playlist with the same title. It then either shows a dialog or creates
 * the .m3u file and starts a CompletionTask on a new thread. Every path through OK or BACK puts
 * KuGouPlayer.controller back on the display in full-screen mode.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class CreatePlaylistListener implements ItemCommandListener {

	private final TextField nameField;
	final Id3Tag playlist;
	final MainCanvas canvas;

	CreatePlaylistListener(MainCanvas canvas, TextField nameField,
			Id3Tag playlist) {
		this.canvas = canvas;
		this.nameField = nameField;
		this.playlist = playlist;
	}

	public final void commandAction(Command c, Item item) {
		// 确定
		if (c.getCommandType() == Command.OK) {
			String playlistName = nameField.getString();
			System.out.println(playlistName);
			// An empty name fails here even if isValidFileName accepts it, and falls through to
			// the error panel below.
			if (TextUtil.isValidFileName(playlistName) && playlistName.length() > 0) {

				boolean isExist = false;// 是否已存在同名播放列表
				// Each key of canvas.playlist.playlists is reduced to its file title before the
				// comparison, and the scan stops at the first match.
				for (Enumeration e = canvas.playlist.playlists.keys(); e
						.hasMoreElements();) {
					String title = TextUtil
							.getFileTitle((String) e.nextElement());
					System.out.println("key:" + title);
					if (title != null && title.equals(playlistName)) {
						isExist = true;
						break;
					}
				}
				KuGouPlayer.display
						.setCurrent(KuGouPlayer.controller);
				canvas.setFullScreenMode(true);
				if (isExist) {
					Config.dialogs.showDialog(3);
				} else {
					// New playlists go under Config.rootPath in Player/playerplaylist/, e.g. root
					// "E:/" and name "rock" give "E:/Player/playerplaylist/rock.m3u".
					final String playlistPath = Config.rootPath
							+ "Player/playerplaylist/" + playlistName
							+ ".m3u";
					canvas.playlist.createPlaylist(playlistPath);
					// Progress box 3 is set before the thread starts, so it is already in place
					// while CompletionTask runs.
					Config.progressBox = 3;
					new Thread(new CompletionTask(this,
							playlistName, playlistPath)).start();
				}
			} else {
				Config.dialogs.show(new ColorTextPanel(
						Config.artistNames[54], playlistName
								+ "\n" + Config.artistNames[55],
						Config.artistNames[17], null,
						Resources.dialogLayout[0]));
				KuGouPlayer.display
						.setCurrent(KuGouPlayer.controller);
				canvas.setFullScreenMode(true);
			}
		} else if (c.getCommandType() == Command.BACK) {
			KuGouPlayer.display
					.setCurrent(KuGouPlayer.controller);
			canvas.setFullScreenMode(true);
		}

	}

}
