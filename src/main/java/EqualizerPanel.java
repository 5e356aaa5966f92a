/*
 * Drives the device's global audio equalizer and draws one slider per band. The constructor looks
 * up the control and reads its band count and level range. setScreenSize and then initBands lay
 * out the sliders. Key presses, presets and setBandLevels keep each slider's percent in step with
 * the real band level. paint draws the current state. When no control is found, bandCount stays 0,
 * so paint and band selection do nothing.
 */
import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EqualizerPanel {

	// presets, each with 5 band levels
	private int[][] bandPresets = {
		{ 50, 50, 50, 50, 50 },
		{ 25, 20, 60, 45, 20 },
		{ 20, 50, 50, 50, 80 },
		{ 20, 70, 60, 80, 30 },
		{ 70, 60, 50, 60, 70 },
		{ 70, 80, 60, 20, 80 },
		{ 100, 50, 50, 50, 80 }, };

	private Image background = null;
	private int bandCount = 0;
	private int selectedBand = -1;
	private EqualizerControl equalizer;
	private int maxLevel = 0;
	private int minLevel = 0;
	private ImageSlot[] bands = null;
	/**
	 * These defaults of 240x320 apply until setScreenSize is called, which must happen before
	 * initBands to affect the layout.
	 */
	private int screenHeight =320;
	private int screenWidth=240;
	/**
	 * Static, so each image is loaded once and shared by every panel. loadImage returns null on
	 * IOException, and paint skips null images.
	 */
	private static Image imageNormal = null;
	private static Image imageHighlight = null;
	private static Image imageCap = null;

	private static Image imageShadow = null;
	public EqualizerPanel() {
		if (equalizer == null) {
			equalizer = (EqualizerControl) GlobalManager
					.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		}

		if (equalizer != null) {
			equalizer.setEnabled(true);
			bandCount = equalizer.getNumberOfBands();
			maxLevel = equalizer.getMaxBandLevel();
			minLevel = equalizer.getMinBandLevel();

			bands = new ImageSlot[bandCount];
		}

	}

	public final void setScreenSize(int width, int height) {
		this.screenWidth=width;
		this.screenHeight=height;
		
	}
	public final void initBands() {

		if (imageNormal == null) {
			imageNormal = loadImage("/240_320/1.png");
		}
		if (imageHighlight == null) {
			imageHighlight = loadImage("/240_320/2.png");
		}
		if (imageCap == null) {
			if(screenHeight==320)
			imageCap = loadImage("/240_320/3.png");
			else
			imageCap = loadImage("/176_220/3.png");	
		}

		if (imageShadow == null) {
			imageShadow = loadImage("/240_320/4.png");
		}

		// Bands are spread evenly across the width, with one gap at each edge. For example, width
		// 240 with 5 bands gives a spacing of 40, so the x values are 40, 80, 120, 160 and 200.
		int spacing = screenWidth  / (bandCount + 1);
		for (int i = 0; i < bandCount; i++) {
			ImageSlot band = new ImageSlot();
			// A height of exactly 320 selects the tall 220-pixel bars. Any other height uses the
			// compact 168-pixel layout.
			if(this.screenHeight==320)
			{
				band.x = (i + 1) * spacing;
				band.y = 35;
				band.barHeight = 220;
				band.normalImage = imageNormal;
				band.pressedImage = imageHighlight;
				band.focusImage = imageCap;
				band.shadowImage = imageShadow;
				band.setPercent(band.maxPercent / 2);

			}
			else {
				band.x = (i + 1) * spacing;
				band.y = 25;
				band.barHeight = 168;
				band.normalImage = imageNormal;
				band.pressedImage = imageHighlight;
				band.focusImage = imageCap;
				band.shadowImage = imageShadow;
				band.setPercent(band.maxPercent / 2);
			}
			bands[i] = band;
		}
	}

	private static Image loadImage(String url) {
		Image image = null;
		try {
			image = Image.createImage(url);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}

	public final void paint(Graphics g) {

		ImageSlot band;
		for (int i = 0; i < bandCount; i++) {

			// Only the band chosen by onKeyAction is marked pressed, and it starts at -1, so
			// nothing is highlighted at first.
			if (i == selectedBand) {
				bands[i].pressed = true;
			} else {
				bands[i].pressed = false;
			}
			/**
			 * paint band
			 */
			band =  bands[i];
			
			if ( band.focusImage != null) {
				g.drawImage( band.focusImage,  band.x,  band.y,  Graphics.TOP | Graphics.HCENTER);
			}

			/**
			 * SHADOW
			 */
			if ( band.scaledImage != null && band.visible) {
				g.drawImage( band.scaledImage,
					 band.x,  band.y + band.barHeight -  band.percent
							*  band.barHeight /  band.maxPercent
							- 1,
					 Graphics.TOP | Graphics.HCENTER);
			}
			/**
			 * KNOT
			 */
			if ( band.pressed) {
				if ( band.normalImage != null) {

					// The knob's y is measured up from the bar bottom in proportion to percent.
					// For example, with y 35, barHeight 220, percent 50 and a maxPercent of 100,
					// it is 35 + 220 - 110 = 145.
					g.drawImage( band.normalImage,
						 band.x,  band.y + band.barHeight -  band.percent
								*  band.barHeight /  band.maxPercent,
						Graphics.HCENTER | Graphics.VCENTER);

				}
			} else {
				if ( band.pressedImage != null) {

					g.drawImage( band.pressedImage,
						 band.x,  band.y + band.barHeight -  band.percent
								*  band.barHeight /  band.maxPercent,
						Graphics.HCENTER | Graphics.VCENTER);
				}
			}

		}
	}
	public final void setEnabled(boolean enabled) {
		if (equalizer != null) {
			equalizer.setEnabled(enabled);
		}

	}

	protected final void onKeyAction(int keyCode) {
		switch (keyCode) {

		// Selection wraps at both ends. From the starting value of -1, "next" goes to 0 and
		// "previous" goes to the last band.
		case -4: // select next band
			if (selectedBand < bandCount - 1) {
				selectedBand++;
			} else {
				selectedBand = 0;
			}
			break;
		case -3: // select previous band
			if (selectedBand > 0) {
				selectedBand--;
			} else {
				selectedBand = bandCount - 1;
			}
			break;
		case -1: // raise selected band

			if (selectedBand >= 0 && selectedBand < bandCount) {
				if ( bands[selectedBand].percent < bands[selectedBand].maxPercent) {

					bands[selectedBand].setPercent(bands[selectedBand].percent + 1);
					if (equalizer != null) {
						// The slider percent is mapped linearly onto the control's range. For
						// example, percent 75 with maxPercent 100 and levels from -1200 to 1200
						// gives 75*2400/100 - 1200 = 600.
						equalizer.setBandLevel( bands[selectedBand].percent
								* (maxLevel - minLevel)
								/ bands[selectedBand].maxPercent + minLevel, selectedBand);
					}
				}
			}

			break;
		case -2: // lower selected band

			if (selectedBand >= 0 && selectedBand < bandCount) {
				if ( bands[selectedBand].percent > 0) {

					 bands[selectedBand].setPercent( bands[selectedBand].percent - 1);

					if (equalizer != null) {
						equalizer.setBandLevel( bands[selectedBand].percent
								* (maxLevel - minLevel)
								/ bands[selectedBand].maxPercent + minLevel, selectedBand);
					}
				}
			}

			break;
		}

	}

	/**
	 * Needs initBands to have run, so that five bands exist, and needs a control to be present. It
	 * updates both the slider and the hardware level for bands 0 to 4.
	 */
	public final void applyPreset(int index) {
		for (int i = 0; i<5; i++) {
			bands[i].setPercent(bandPresets[index][i]);
			equalizer.setBandLevel(bandPresets[index][i] * (maxLevel - minLevel)
									/ bands[i].maxPercent + minLevel, i);
		}
	}

	public final void setBandLevels(int levels[])
	{
		for (int i = 0; i<5; i++) {
			bands[i].setPercent(levels[i]);
			equalizer.setBandLevel(levels[i] * (maxLevel - minLevel)
									/ bands[i].maxPercent + minLevel, i);
		}
	}
	/**
	 * Returns slider percents rather than hardware levels, in the form that setBandLevels accepts
	 * back.
	 */
	public final int[] getBandLevels()
	{
		int[] levels = new int[5];
		for (int i = 0; i < 5; i++) {
			levels[i] = bands[i].percent;
		}
		return levels;
	}
}
