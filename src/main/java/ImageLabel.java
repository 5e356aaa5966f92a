/*
 * Draws an image with an optional caption, sized to the wider of the two. It also holds static
 * handlers that turn numeric action and command ids into changes to the shared Config state. These
 * handlers call into a PlaylistPlayer, the lyrics and photo loaders, the option menu and dialogs.
 * handleAction switches photo and lyric modes and reloads data for the current track.
 * handleCommand covers track skipping, play/pause, volume, seeking, links and screen changes,
 * while toggleSelection keeps Config.flags in step with checked menu entries.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabel {

	private TextStyle style;
	
	int width;
	int height;

	/**
	 * Width is the larger of the image and text widths, and height is their sum. For example, a
	 * 40x30 image with no text gives width 40 and height 30.
	 */
	private ImageLabel(String text, Image image, TextStyle style) {
		this.text = null;
		this.image = image;
		this.style = null;
		int iw = 0;
		int ih = 0;
		if (this.image != null) {
			iw = this.image.getWidth();
			ih = this.image.getHeight();
		}
		int tw = 0;
		int th = 0;
		if (this.text != null) {
			Font font = this.style.getFont();
			tw = font.stringWidth(this.text);
			th = font.getHeight();
		}
		this.width = (iw > tw) ? iw : tw;
		this.height = ih + th;
	}

	public ImageLabel(Image image) {
		this(null, image, null);
	}

	public final void paint(Graphics g, int xPos, int yPos) {
		Font f = g.getFont();
		int tx = xPos;
		int ty = yPos;
		if (this.image != null) {
			// Centres the image within the label width: a width of 60 and an image of 40 give ix =
			// xPos + 10.
			int ix = xPos + ((this.width-image.getWidth())>>1);
			g.drawImage(this.image, ix, yPos, Graphics.TOP | Graphics.LEFT);
			// The caption's top edge is set one font height above the label's bottom, so the text
			// sits under the image.
			ty += this.height - g.getFont().getHeight();
			if (this.text != null) {
				int pw = g.getFont().stringWidth(this.text);
				tx += (width-pw)>>1;
			}
		}
		if (this.text != null) {
			g.setFont(this.style.getFont());
			g.setColor(this.style.getColor());
			g.drawString(this.text, tx, ty, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setFont(f);
	}

	public static void handleAction(int key, PlaylistPlayer currentPlayer) {
		switch (key) {
		case 8:
			// redrawBackground is raised only when the photo mode actually changes, but the photo
			// is cleared either way.
			if (Config.photoMode != 2) {
				Config.redrawBackground = true;
				Config.photoMode = 2;
			}
			Config.photoLoader.clearPhoto(true);
			break;
		case 35:
			if (Config.photoMode != 0) {
				Config.redrawBackground = true;
				Config.photoMode = 0;
			}
			Config.photoLoader.loadSingerPhoto(currentPlayer.currentTrack);
			break;
		case 54:
			if (Config.lyricType != 2) {
				Config.lyricType = 2;
				// A lastTrack of -1 means no song data to load, so only the lyric type changes.
				if (Config.lastTrack != -1) {
					Config.lyrics.load(
							currentPlayer.currentTrack,
							currentPlayer.getDuration(),
							Config.lyricType, 1);
				}
			}
			break;
		case 37:
			// Unlike case 54, this case and case 49 deactivate the lyric view before reloading.
			if (Config.lyricType != 1) {
				Config.lyricType = 1;
				Config.lyrics.setActive(false);
				if (Config.lastTrack != -1) {
					Config.lyrics.load(
							currentPlayer.currentTrack,
							currentPlayer.getDuration(),
							Config.lyricType, 1);
				}
			}
			break;
		case 49:
			if (Config.lyricType != 0) {
				Config.lyricType = 0;
				Config.lyrics.setActive(false);
				if (Config.lastTrack != -1) {
					Config.lyrics.load(
							currentPlayer.currentTrack,
							currentPlayer.getDuration(),
							Config.lyricType, 1);
				}
			}
			break;
		case 5:
			// The menu is closed and the old photo cleared, then ensureInfoLoaded runs on the
			// track before startDownload receives that same track.
			Config.optionMenu.setActive(false);
			Config.photoLoader.clearPhoto(true);
			Config.redrawBackground = true;
			Id3Tag track = currentPlayer.currentTrack;
			TrackInfoLoader.ensureInfoLoaded(track);
			Config.photoMode = 0;
			Config.photoLoader.startDownload(currentPlayer, track, true);
			break;
		case 6:
			Config.optionMenu.setActive(false);
			Id3Tag song = currentPlayer.currentTrack;
			// With no current track nothing is reloaded, though the menu is still closed.
			if (song != null) {
				TrackInfoLoader.ensureInfoLoaded(song);

				Config.lyrics.load(song, currentPlayer
						.getDuration(), Config.lyricType, 1);
			}
			break;
		case 29:
			Config.optionMenu.setActive(false);
			Id3Tag current = currentPlayer.currentTrack;
			if (current != null) {
				KuGouPlayer.controller
						.showLyricSearchForm(current);
			}
			break;
		}
	}

	/**
	 * 根据命令编号执行相应的播放器操作
	 */
	public static void handleCommand(int cmdId, PlaylistPlayer currentPlayer) {
		switch (cmdId) {
		case 2: {// 上一首
			// On the first skip the queue index and skip ticks are reset; later skips keep them
			// until skipPending is cleared elsewhere.
			if (!Config.skipPending) {
				currentPlayer.resetQueueIndex();
				Config.skipTicks = 0;
			}
			// skipDirection records 0 for backward and 1 for forward (case 4).
			Config.skipDirection = 0;
			currentPlayer.playPrevious();
			Config.skipPending = true;
		}
			break;
		case 4: {// 下一首
			if (!Config.skipPending) {
				currentPlayer.resetQueueIndex();
				Config.skipTicks = 0;
			}
			Config.skipDirection = 1;
			currentPlayer.advanceQueue();
			Config.skipPending = true;
		}
			break;
		case 82:
			Config.optionMenu.setActive(false);
			// Without a queue, the menu closes and nothing else happens.
			if (currentPlayer.currentQueue == null)
				break;
			Config.downloadForm.setSong(
					currentPlayer.currentTrack, currentPlayer);
			break;
		case 30:// 播放/暂停
			currentPlayer.togglePlay();
			break;
		case 62:// 增加音量
			// Volume moves in steps of 10 and is clamped to 100; e.g. 95 becomes 100.
			Config.volume = Math.min(100, Config.volume + 10);
			currentPlayer.setVolume(Config.volume);
			Config.volumeShown = true;
			break;
		case 3:// 打开链接
			Config.optionMenu.setActive(false);
			try {
				// With autoConnect set, the target is stored in pendingLink and adPage and dialog
				// 14 is shown instead of opening the page now. The return skips the break after
				// either branch succeeds.
				if (Config.autoConnect) {
					Config.pendingLink = 0;
					Config.adPage = "yicha";
					Config.dialogs.showDialog(14);
				} else {
					AppNetwork.openAdPage("yicha");
				}
				return;
			} catch (ConnectionNotFoundException ex) {
				// A ConnectionNotFoundException from openAdPage shows dialog 9 instead.
				Config.dialogs.showDialog(9);
			}
			break;
		case 56:
			Config.optionMenu.setActive(false);
			Config.dialogs.showDialog(12);
			break;
		case 50:
			Config.optionMenu.setActive(false);
			KuGouPlayer.controller.setScreen(5);
			break;
		case 9:// 打开链接
			Config.optionMenu.setActive(false);
			try {
				if (Config.autoConnect) {
					Config.pendingLink = 0;
					Config.adPage = "top2";
					Config.dialogs.showDialog(14);
				} else {
					AppNetwork.openAdPage("top2");
				}
				return;
			} catch (ConnectionNotFoundException ex) {
				Config.dialogs.showDialog(9);
			}
			break;
		case 23:
			KuGouPlayer.controller
					.setScreen(8);
			break;
		case 92:
			Config.optionMenu.setActive(false);
			Config.isCacheReady = true;
			Config.starPresses = 0;
			Config.starTicks = 0;
			break;
		case 24: {// 快进
			// Media time is in microseconds, so the step is 4 seconds; e.g. 10,000,000 becomes
			// 14,000,000. A target at or past the duration is ignored.
			long stepMediaTime = 4 * 1000000;
			// Seeking is attempted only when the player is neither UNREALIZED nor CLOSED.
			if (currentPlayer.player != null
					&& currentPlayer.player.getState() != currentPlayer.player.UNREALIZED
					&& currentPlayer.player.getState() != currentPlayer.player.CLOSED) {
				try {
					long forwardTime = currentPlayer.player
							.getMediaTime()
							+ stepMediaTime;
					if (forwardTime < currentPlayer.player
							.getDuration()) {

						currentPlayer.player
								.setMediaTime(forwardTime);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			break;
		}
		case 25: {// 快退
			long stepMediaTime = 4 * 1000000;
			if (currentPlayer.player != null
					&& currentPlayer.player.getState() != currentPlayer.player.UNREALIZED
					&& currentPlayer.player.getState() != currentPlayer.player.CLOSED) {
				try {
					long rewindTime = currentPlayer.player
							.getMediaTime()
							- stepMediaTime;
					// A result below zero, e.g. 3 s minus 4 s, is sent as -1 rather than the
					// computed value.
					if (rewindTime < 0) {
						currentPlayer.player.setMediaTime(-1);
					} else {
						currentPlayer.player
								.setMediaTime(rewindTime);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			// resumePosition is updated even when no seek happened.
			Config.resumePosition = currentPlayer
					.getMediaTime();
			break;
		}
		case 81:// 在线音乐
			Config.optionMenu.setActive(false);
			try {
				if (Config.autoConnect) {
					// pendingLink 4 is stored without setting adPage, unlike the two link cases.
					Config.pendingLink = 4;
					Config.dialogs.showDialog(14);
				} else {
					AppNetwork
							.openBrowser(
									"http://portal.example/CommonInterface/Musiconline.aspx",
									KuGouPlayer.instance);
				}
			} catch (ConnectionNotFoundException ex) {
				Config.dialogs.showDialog(9);
			}
			break;
		case 58:
			Config.optionMenu.setActive(false);
			KuGouPlayer.controller
					.setScreen(7);
			break;
		case 63://减小音量			
			// Lowering mirrors raising, with a floor of 0; e.g. 5 becomes 0.
			Config.volume = Math.max(0, Config.volume - 10);
			currentPlayer.setVolume(Config.volume);
			Config.volumeShown = true;
			break;
		}
	}
	private String text;
	private Image image;

	/**
	 * 切换条目的勾选状态，并同步到全局标志数组
	 */
	public static void toggleSelection(MenuEntry entry) {
		// Entries without a bag are ignored.
		final ItemBag bag = entry.listBag;
		if (bag != null) {
			// flagIndex stays 0 when entry.typeIndex is absent from Config.markTypes, so flag 0 is
			// the one changed in that case.
			int flagIndex = 0;
			// 多选项目
			if (bag.multiSelect) {
				for (int i = 0; i < Config.markTypes.length; i++) {
					if (Config.markTypes[i] == entry.typeIndex) {
						flagIndex = i;
						break;
					}
				}
				Config.flags[flagIndex] = !Config.flags[flagIndex];
			}
			// 单选项目
			else {
				boolean hasToggleSiblings = false;
				Vector siblings = bag.entries;
				// Every other toggleable sibling has its mark flag cleared and is toggled off. The
				// same loop also records the entry's own flag index.
				for (int i = 0, vSize = siblings.size(); i < vSize; i++) {
					MenuEntry sibling = (MenuEntry) siblings
							.elementAt(i);
					if (sibling != entry) {
						if (sibling.toggleable) {
							hasToggleSiblings = true;
							for (int j = 0; j < Config.markTypes.length; j++) {
								if (Config.markTypes[j] == sibling.typeIndex) {
									Config.flags[j] = false;
								}
								if (Config.markTypes[j] == entry.typeIndex) {
									flagIndex = j;
								}
							}
							while (sibling.toggled)
								sibling.toggle();
						}
					}
				}
				// With toggleable siblings the choice is exclusive and the entry is forced on.
				// Without any, its flag simply copies its current toggled state.
				if (hasToggleSiblings) {
					Config.flags[flagIndex] = true;
					while (!entry.toggled)
						entry.toggle();
				} else {
					for (int i = 0; i < Config.markTypes.length; i++) {
						if (Config.markTypes[i] == entry.typeIndex) {
							flagIndex = i;
						}
					}
					Config.flags[flagIndex] = entry.toggled;
				}

			}
		}
	}

	public static void showHome() {
		// Screen 5 is the same target as handleCommand case 50.
		KuGouPlayer.controller.setScreen(5);
	}

	public ImageLabel() {
	}

}
