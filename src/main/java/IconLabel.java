/*
 * Draws a one-line label made of an optional icon followed by optional text. The constructor
 * measures both parts once and stores the vertical offsets that centre the shorter part against
 * the taller one, and paint() only applies those offsets. The class also carries a static zlib
 * inflate helper built on ZStream and Inflater. That helper feeds the stream one byte at a time,
 * grows its output buffer as needed, and exits the program on any zlib error code.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconLabel {
  String text;
  String name;
  private int textOffsetY;
  private Image icon;
  private int iconOffsetY;
  Font font;
  int color;
  private int width;
  int height;
  boolean selected;

  /**
   * width is the icon width plus the text width, with no gap between them. height is the larger of
   * the two heights. For a 16-pixel icon and a 12-pixel font, height is 16, iconOffsetY is 0 and
   * textOffsetY is 2.
   */
  public IconLabel(ListMenu menu, String text, String name, Image icon) {
    this.text = text;
    if (name == null) {
      // A null name falls back to the text, which may itself be null.
      this.name = text;
    } else {
      this.name = name;
    }
    this.icon = icon;
    this.font = Resources.fonts[Resources.fontIndices[0]];
    this.color = 0;
    this.selected = false;
    this.width = 0;
    this.height = 0;
    if (this.icon != null) {
      this.width += this.icon.getWidth();
      this.height = this.icon.getHeight();
      if (this.text != null) {
        // The icon is shifted down only when the font is at least as tall as the icon. When the
        // heights are equal, the offset is 0.
        this.iconOffsetY =
            this.height > this.font.getHeight() ? 0 : Math.abs(this.font.getHeight() - this.height) / 2;
      }
    }

    if (this.text != null) {
      this.width += this.font.stringWidth(this.text);
      this.height = Math.max(this.font.getHeight(), this.height);
      if (this.icon != null) {
        this.textOffsetY =
            this.font.getHeight() > this.height ? 0 : Math.abs(this.font.getHeight() - this.height) / 2;
      }
    }
  }

  public final void paint(int x, int y, Graphics g) {
    if (this.icon != null) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top edge of the label.
      g.drawImage(this.icon, x, y + this.iconOffsetY, 20);
      x += this.icon.getWidth();
    }

    if (this.text != null) {
      g.setFont(this.font);
      g.setColor(this.color);
      g.drawString(this.text, x, y + this.textOffsetY, 20);
    }

  }

  public IconLabel() {
  }

  // Output buffer starts at twice the input and doubles whenever it is full; inflation stops at the
  // end of the zlib stream or of the input.
  public static byte[] inflate(byte[] buf) {
    ZStream z = new ZStream();
    // The input is copied into a buffer twice its length, and the output starts at that same size.
    // A 100-byte input gives 200-byte input and output buffers.
    byte[] StrBuf = new byte[buf.length << 1];

    System.arraycopy(buf, 0, StrBuf, 0, buf.length);
    int err;
    int len = StrBuf.length;
    byte[] StrBufa = new byte[len];
    // The stream is initialised with 15 window bits. A nonzero result exits through
    // checkZlibResult.
    checkZlibResult(z, (z.state =
                            new Inflater()).init(z, 15),
                    "inflateInit");
    z.nextIn = StrBuf;
    z.nextInIndex = 0;
    z.nextOut = StrBufa;
    z.nextOutIndex = 0;
    while (z.totalIn < len) {
      // When the output is full, the buffer doubles and the old bytes are copied over.
      // nextOutIndex is kept, so output continues where it stopped.
      if (z.nextOutIndex == StrBufa.length) {
        byte[] grown = new byte[StrBufa.length << 1];
        System.arraycopy(StrBufa, 0, grown, 0, StrBufa.length);
        z.nextOut = StrBufa = grown;
      }
      // One byte of input and one byte of output room are offered per inflate call.
      int buffer_size = 1;
      z.availOut = buffer_size;
      z.availIn = buffer_size;
      err = (z.state == null) ? -2 :
            Inflater.
                inflate(z, 0);
      // Result 1 is zlib's stream-end code and ends the loop normally. Any other nonzero result
      // exits.
      if (err == 1) {
        break;
      }
      checkZlibResult(z, err,
                      "inflate");
    }
    System.out.println("Назад --" + z.totalIn +
                       "Bytes");
    System.out.println("Unzipped --" + z.totalOut +
                       "Bytes");
    // A missing state is reported as -2, zlib's stream error.
    if (z.state == null) {
      err = -2;
    } else {
      z.state.end(z);
      z.state = null;
      err = 0;
    }
    checkZlibResult(z, err, "inflateEnd");
    // The result is trimmed to totalOut, dropping the unused tail of the grown buffer.
    byte[] buff1 = new byte[(int) z.totalOut];

    System.arraycopy(StrBufa, 0, buff1, 0, buff1.length);
    return buff1;
  }

  /**
   * Result 0 passes. Any other value prints where it happened, plus the stream message if present,
   * and ends the VM with status 1.
   */
  static void checkZlibResult(ZStream z, int r, String where) {
    if (r !=
        0) {
      if (z.msg != null) {
        System.out.print(z.msg + " ");
      }
      System.out.println(where + " error: " + r);
      System.exit(1);
    }
  }
}
