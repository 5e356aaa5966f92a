/*
 * Draws a bordered, single-line form field whose shown text is cut to fit the box. A key press
 * swaps the screen for a full-screen TextBox. Its listener receives this item, the OK command, the
 * box and the screen that was shown before, so the edit can be applied and that screen restored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditItem extends UiComponent
{
	public EditItem()
	{
	}

	public final void paintBackground(Graphics g)
	{
		// When focused, the box is filled and the text is drawn in white; otherwise the text stays
		// black.
		if(focused)
		{
			g.setColor(21414);
			g.fillRect(left, top, width, height);
		}
		g.setColor(0);
		g.drawRect(left, top, width, height);
		if(focused)
			g.setColor(0xffffff);
		if(displayText != null)
			g.drawString(displayText, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.drawRect(left, top, width, height);
		if(displayText != null)
			g.drawString(displayText, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
	}

	public final void setText(String value)
	{
		text = value;
		// The width is reduced by 4 to match the 2-pixel inset used when drawing. Text wider than
		// that is stored truncated in displayText, while text keeps the full value.
		if(BrowserView.stringWidth(value) > width - 4)
		{
			if(value.length() > 0)
			{
				displayText = TextUtil.truncate(value, width - 4);
			} else
			{
				displayText = value;
			}
		} else
		{
			displayText = value;
		}
	}

	public final void keyPressed(int keyCode)
	{
		Displayable prev = BrowserView.display.getCurrent();
		// The limit is 20 when maxLength is null or empty. A non-numeric maxLength makes parseInt
		// throw.
		int max = 20;
		if(maxLength != null && maxLength.length() > 0)
			max = Integer.parseInt(maxLength);
		// A stored text longer than that, such as a page's value, is kept whole in the box.
		if(text != null && text.length() > max)
			max = text.length();
		TextBox inputBox = new TextBox(null, text, max, TextField.ANY);
		Command ok = new Command("ОК", Command.OK, 1);
		Command cancel = new Command("Отмена", Command.BACK, 1);
		inputBox.addCommand(ok);
		inputBox.addCommand(cancel);
		inputBox.setCommandListener(new TextBoxCommandListener(this, ok, inputBox, prev));
		BrowserView.display.setCurrent(inputBox);
	}

	public String name;
	public String maxLength;
	public String text;
	private String displayText;
}
