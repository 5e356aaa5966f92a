/*
 * Handles OK and BACK on the rename field of an existing playlist. An unchanged name just closes
 * the form, and a valid new name is checked against existing playlist titles. A unique name is
 * passed with its new path to a RenamePlaylistTask on a new thread. All branches return the
 * display to KuGouPlayer.controller in full-screen mode.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class RenamePlaylistListener implements ItemCommandListener {

	private final TextField nameField;
	/**
	 * Compared with the typed name; an equal name skips all work.
	 */
	private final String originalName;
	final String folder;
	final MainCanvas canvas;

	RenamePlaylistListener(MainCanvas canvas, TextField nameField,
			String originalName, String folder) {
		this.canvas = canvas;
		this.nameField = nameField;
		this.originalName = originalName;
		this.folder = folder;
	}

	public final void commandAction(Command c, Item item) {

		// 确定
		if (c.getCommandType() == Command.OK) {
			System.out.println("Переименовать список!");
			String playlistName = nameField.getString();
			System.out.println(playlistName);
			if (!originalName.equals(playlistName)) {
				if (TextUtil.isValidFileName(playlistName)
						&& playlistName.length() > 0) {

					boolean isExist = false;// 是否已存在同名播放列表
					// Titles are compared after reducing each key to its file title, and the first
					// match stops the scan.
					for (Enumeration e = canvas.playlist.playlists
							.keys(); e.hasMoreElements();) {
						String title = TextUtil
								.getFileTitle((String) e.nextElement());
						if (title.equals(playlistName)) {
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
						// 保存在原列表所在目录
						final String playlistPath = TextUtil
								.getParentPath(folder)
								+ playlistName + ".m3u";
						Config.progressBox = 3;
						// Repaint is forced before the task starts so the progress box set in
						// Config.progressBox shows at once.
						canvas.repaint();
						canvas.serviceRepaints();
						new Thread(new RenamePlaylistTask(
								this, playlistName, playlistPath))
								.start();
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
			} else {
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
