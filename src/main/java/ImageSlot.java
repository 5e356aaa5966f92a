/*
 * Holds the images, position and state of one bar whose drawn height is a share of barHeight set
 * by percent over maxPercent.
 */
import javax.microedition.lcdui.Image;

public final class ImageSlot
{

	public ImageSlot()
	{
		barHeight = 220;
		normalImage = null;
		percent = 50;
		maxPercent = 100;
		offset = 0;
		pressedImage = null;
		pressed = false;
		focusImage = null;
		scaledImage = null;
		visible = true;
	}

	public final void setPercent(int percent)
	{
		this.percent = percent;
		if(this.percent <= 0)
		{
			visible = false;
		} else
		{
			// Example: barHeight 220, percent 50 and maxPercent 100 give a height of 110, with the
			// width kept from shadowImage. A percent of 0 or less only hides the slot.
			scaledImage = ImageUtil.scaleImage(shadowImage, shadowImage.getWidth(), (percent * barHeight) / maxPercent, 0);
			visible = true;
		}
	}

	public int x;
	public int y;
	public int barHeight;
	public int percent;
	public int maxPercent;
	public int offset;
	public boolean pressed;
	public Image normalImage;
	public Image pressedImage;
	public Image focusImage;
	/** Unscaled level bar; scaledImage is cut from it for each percent. */
	public Image shadowImage;
	public Image scaledImage;
	public boolean visible;
}
