import javax.microedition.lcdui.Font;

/**
 * The font and colour a label's text is drawn with.
 */
public final class TextStyle {
	private final Font font;
	private final int color;

	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	public TextStyle(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public final Font getFont() {
		return font;
	}

	public final int getColor() {
		return color;
	}
}
