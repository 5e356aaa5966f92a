/*
 * Draws the playback panel: previous, play and next buttons with highlights, a progress bar with a
 * buffered line and a knob, elapsed and remaining time, a buffering text or the lyric line, an
 * optional spectrum and a volume icon. Before each element is drawn, the clip is reset to the
 * panel minus bottomInset and then narrowed, so one element's clip never limits the next. The
 * class also takes menu results as a ResultListener: it clears its key-tracking fields and then
 * acts on the action string.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayProgressView implements ResultListener {
	
	/**
	 * Set by setPanelHidden when visibility actually changes.
	 */
	boolean dirty = false;
	
	boolean panelHidden = false;

	PlaylistPlayer player;

	int viewWidth;

	int viewHeight;
	
	int selectedIndex;

	int pressedKey;

	int repeatKey;

	int releasedKey;
	
	/**
	 * Pixels cut from the bottom of the panel clip in every drawing step.
	 */
	int bottomInset = 0;
	
	int lastReleasedKey;
	
	int heldKey;
	
	int holdTicks;
	
	/**
	 * How far the panel slides down when it hides.
	 */
	int panelHeight;

	public PlayProgressView(PlaylistPlayer player) {
		this.player = player;
		this.viewWidth = Config.screenWidth;
		this.viewHeight = Config.screenHeight;
	}

	public final void close() {
		this.resetState();
		Config.optionMenu.setActive(false);
	}
	
	/**
	 * dirty is raised only on a real change, so repeating the same value has no effect.
	 */
	public final void setPanelHidden(boolean hidden) {
		if(this.panelHidden != hidden) {
			this.dirty = true;
			this.panelHidden = hidden;
		}
	}

	void drawProgress(Graphics graphics) {
		
		// The highlight image is drawn first so the button image lands on top of it.
		if(Config.playHighlighted) {
			graphics.drawImage(Resources.buttonImages[4], Resources.buttonPositions[2], Resources.buttonPositions[3], Graphics.TOP | Graphics.LEFT);
		}
		
		// The play button shows image 2 while playing and image 3 otherwise.
		if(this.player.isPlaying()) {
			graphics.drawImage(Resources.buttonImages[2], Resources.buttonPositions[2], Resources.buttonPositions[3], Graphics.TOP | Graphics.LEFT);
		}else {
			graphics.drawImage(Resources.buttonImages[3], Resources.buttonPositions[2], Resources.buttonPositions[3], Graphics.TOP | Graphics.LEFT);
		}
		
		if(Config.prevHighlighted) {
			graphics.drawImage(Resources.buttonImages[4], Resources.buttonPositions[0], Resources.buttonPositions[1], Graphics.TOP | Graphics.LEFT);
		}
		
		graphics.drawImage(Resources.buttonImages[0], Resources.buttonPositions[0], Resources.buttonPositions[1], Graphics.TOP | Graphics.LEFT);
		
		if(Config.nextHighlighted) {
			graphics.drawImage(Resources.buttonImages[4], Resources.buttonPositions[4], Resources.buttonPositions[5], Graphics.TOP | Graphics.LEFT);
		}
		
		graphics.drawImage(Resources.buttonImages[1], Resources.buttonPositions[4], Resources.buttonPositions[5], Graphics.TOP | Graphics.LEFT);
		
		Config.frameDrawn = true;
		
		// While a seek is held, the last seek time is used instead of asking the player; a
		// negative media time is shown as 0.
		long position = Config.seekHeld ? Config.lastSeekTime : Math.max(0L, this.player.getMediaTime());
		
		int knobWidth = Resources.progressImages[2].getWidth();
		int knobHeight = Resources.progressImages[2].getHeight();
		int knobX = Resources.progressBarPos[0] - (knobWidth >> 1);
		int barHeight = Resources.progressImages[0].getHeight();
		// Subtraction binds tighter than the shift, so the knob is centred vertically on the bar:
		// a 6px bar and a 10px knob give -2, which puts the knob 2px above the bar's top.
		int knobY = Resources.progressBarPos[1] + (barHeight - knobHeight >> 1);
		
		long duration = this.player.getDuration();
		
		// The fill and knob offset are drawn only for a positive duration with the position inside
		// it; otherwise the knob stays at the bar's start.
		if(position <= duration && duration > 0L) {
			int barWidth = Resources.progressImages[0].getWidth();
			// The product is computed in long before the cast: 30000 ms of 120000 ms on a 100px
			// bar gives 25px.
			int played = (int)(position * barWidth / this.player.getDuration());
			
			graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);
			
			// buffered part of a streamed track
			int buffered = (int)((this.player.needsBuffering && this.player.currentDownload != null ? (float)this.player.currentDownload.downloaded / this.player.currentDownload.total : 0.0F) * barWidth);
			graphics.setColor(6191522);
			graphics.drawLine(Resources.progressBarPos[0], Resources.progressBarPos[1], Resources.progressBarPos[0] + buffered, Resources.progressBarPos[1]);
			
			// The clip is narrowed to the played width so only that part of the full fill image
			// shows.
			graphics.clipRect(Resources.progressBarPos[0], Resources.progressBarPos[1], played, barHeight);
			graphics.drawImage(Resources.progressImages[1], Resources.progressBarPos[0], Resources.progressBarPos[1], Graphics.TOP | Graphics.LEFT);
			knobWidth = Resources.progressImages[2].getWidth();
			knobHeight = Resources.progressImages[2].getHeight();
			// Moving the knob by the played width keeps it centred on the played edge.
			knobX += played;
		}
		
		graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);
		graphics.clipRect(knobX, knobY, knobWidth, knobHeight);
		graphics.drawImage(Resources.progressImages[2], knobX, knobY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);
		graphics.clipRect(0, Resources.elapsedTextPos[1], this.viewWidth, 20);
		Config.digitFont.drawString(TextUtil.formatTime(position, 0), Resources.elapsedTextPos[0], Resources.elapsedTextPos[1], Resources.elapsedTextPos[2], graphics);
		// Remaining time is the duration minus the position, floored at 0 and prefixed with '-'.
		Config.digitFont.drawString(new StringBuffer().append('-').append(TextUtil.formatTime(Math.max(0L, this.player.getDuration() - position), 0)).toString(), Resources.remainingTextPos[0], Resources.remainingTextPos[1], Resources.remainingTextPos[2], graphics);
		
		// The buffering text takes the lyric line's place while buffering is needed and a text is
		// set.
		if(this.player.needsBuffering && Config.bufferingText != null) {
			graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);
			graphics.clipRect(Resources.titleArea[2], Resources.titleArea[3], Resources.titleBox[2], Resources.fontHeights[Resources.titleBox[0]]);
			graphics.drawString(Config.bufferingText, this.viewWidth / 2, Resources.titleArea[3], Graphics.TOP | Graphics.HCENTER);
		} else {
			
			// Lyric style 3 is selected before the single-line lyric draw.
			LyricsController.setStyle(3);
			graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);
			graphics.clipRect(Resources.titleArea[2], Resources.titleArea[3], Resources.titleBox[2], Resources.fontHeights[Resources.titleBox[0]]);
			
			Config.lyrics.draw(Resources.titleArea[2], Resources.titleArea[3], Resources.titleBox[2], LyricsController.font.getHeight(), 1, graphics, Resources.titleArea[1], Resources.titleArea[0]);
		}

		if(Config.spectrumOn) {
			// The spectrum draws with a full-screen clip, so it can extend outside the panel.
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			Config.spectrum.paintBars(graphics, 6, Resources.panelPos[1]);
		}

		int level;
		// Maps the volume to icon 0 to 4: 0 or less gives 0, 1 to 29 gives 1, 30 gives 2, 60 gives 3,
		// 90 and above gives 4.
		if(Config.volume >= 90) {
			level = 4;
		} else if(Config.volume >= 60) {
			level = 3;
		} else if(Config.volume >= 30) {
			level = 2;
		} else {
			level = 0;
			if(Config.volume > 0) {
				level = 1;
			}
		}

		graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width, Resources.panelFrame.height - this.bottomInset);

		graphics.clipRect(Resources.levelIconPos[0], Resources.levelIconPos[1], Resources.levelImages[level].getWidth(), Resources.levelImages[level].getHeight());
		
		graphics.drawImage(Resources.levelImages[level], Resources.levelIconPos[0], Resources.levelIconPos[1], Graphics.TOP | Graphics.LEFT);
		
	}

	/**
	 * State is cleared before every action, so unknown actions only reset. "into" passes
	 * item.typeIndex to both handlers, action first and then command.
	 */
	public final void onResult(String action, MenuEntry item) {
		this.resetState();
		if(action.equals("backto root")) {
			// nothing to do at the root
		} else if(action.equals("toggle mark")) {
			ImageLabel.toggleSelection(item);
		} else if(action.equals("into")) {
			ImageLabel.handleAction(item.typeIndex, this.player);
			ImageLabel.handleCommand(item.typeIndex, this.player);
		}
	}

	/**
	 * heldKey and lastReleasedKey are left as they are.
	 */
	private void resetState() {
		this.holdTicks = 0;
		this.releasedKey = 0;
		this.repeatKey = 0;
		this.selectedIndex = 0;
		this.pressedKey = 0;
	}
	  
}
