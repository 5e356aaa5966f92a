/*
 * Builds translucent one-color images and tiles the area below a 25-pixel header with one of them.
 * createSolidImage fills an ARGB pixel array and wraps it in an image with alpha.
 * drawTiledBackground saves the caller's clip, draws the 16x16 grid and puts the clip back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundPainter {

    public BackgroundPainter() {
    }

    public static Image createSolidImage(int width, int height, int color, int alpha) {
        Image image = Image.createImage(width, height);
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Keeps the low 24 color bits and puts alpha in the top byte, so alpha 180 on black gives
        // 0xB4000000.
        color = color & 0xffffff | alpha << 24;
        for (alpha = 0; alpha < pixels.length; alpha++) {
            pixels[alpha] = color;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void drawTiledBackground(int x, int y, int width, int height, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 25, width, height);
        // One extra row covers the remainder: height 320 gives 295 / 16 + 1 = 19 rows, reaching y
        // 329.
        int rows = (height - 25) / 16 + 1;
        // tiles 16x16 squares from the left edge, below the 25 pixel header
        for (int columns = width / 16 + 1; rows-- > 0;) {
            for (int column = columns; column-- > 0; g.drawImage(gridTile, 0 + (column << 4), 25 + (rows << 4), Graphics.TOP | Graphics.LEFT)) {
                ;
            }
        }

        // Restoring the clip keeps later drawing from being limited to the tiled area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static Image backdrop = createSolidImage(240, 25, 0x12742, 240);
    private static Image gridTile = createSolidImage(16, 16, 0, 180);

}
