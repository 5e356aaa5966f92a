/*
 * Abstract base for drawn components that holds position, size and a focus flag; subclasses supply
 * painting, background painting and key handling, and setBounds replaces all four geometry fields
 * together.
 */
import javax.microedition.lcdui.Graphics;

public abstract class UiComponent {
	public int left;
	public int top;
	public int width;
	public int height;
    public boolean focused = false;

	public abstract void paint(Graphics g);

	public abstract void keyPressed(int key);
	
	/**
	 * 绘制背景
	 */ 
	public abstract void paintBackground(Graphics g);

	/**
	 * 设置位置和大小
	 */
	public final void setBounds(int posX, int posY, int w, int h) {
		left = posX;
		top = posY;
		width = w;
		height = h;
	}
}
