/*
 * Measures text width for one Font and caches per-character widths in a Hashtable that is created
 * when first needed. Characters above 0x4DFF skip the cache and all return one width, measured
 * once in the constructor from a single sample character. Other characters are measured by the
 * font on first use and then stored. stringWidth sums charWidth over the string, and clearCache
 * drops the table so the next lookup starts a new one.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * 字符宽度缓存类 1.hashtable存储已测量字符的宽度 2.汉字只测一个字的宽度
 */
public final class FontWidthCache
{

	private Hashtable glyphCache; // 字符宽度缓存（按用到的保存）
	private Font font; // 存储的字体
	private int wideCharWidth; // 加速宽字符

	public FontWidthCache(Font font) {
		this.font = font;
		this.wideCharWidth = font.charWidth('\u9177');
		font.getHeight();
	}

	/**
	 * 清空缓存
	 */
	public final void clearCache() {
		if (this.glyphCache != null) {
			this.glyphCache.clear();
			this.glyphCache = null;
		}
	}

	/**
	 * 测量一个字符串
	 */
	public final int stringWidth(String str) {
		if (str == null) // null==no width
			return 0;

		int width = 0;
		int i = 0;
		int length = str.length();

		// 测量每个字符
		for (i = length - 1; i >= 0; i--)
			width += charWidth(str.charAt(i));
		return width;
	}

	/**
	 * 测单个字符的宽度
	 */
	public final int charWidth(char ch) {
		if (ch > 0x4DFF) {
			// CJK ideographs all share one width
			return this.wideCharWidth;
		}

		// 使用缓存加速
		if (this.glyphCache == null)
			this.glyphCache = new Hashtable();

		Character key = new Character(ch);

		Integer w = (Integer) this.glyphCache.get(key);
		// A cache miss measures the character once, so later calls for it return the stored value.
		if (w == null) {
			int width = this.font.charWidth(ch);

			this.glyphCache.put(key, new Integer(width));
			return width;
		} else
			return w.intValue();
	}
}
