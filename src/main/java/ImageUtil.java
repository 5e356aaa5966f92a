import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image helpers: loading images and pixel frames from the resources, scaling, tiling,
 * nine-slice frames, cover drawing and the colour schemes of the skin.
 */
public final class ImageUtil {

    /**
     * Tint of colour schemes 0..6 (scheme 7 is the skin as drawn): hue in degrees, brightness
     * factor, saturation factor times 3 (SettingsScreen divides it by 3).
     */
    public static final float[][] tintTable = new float[][] {
            {220f, 1.0f, 3.0f},
            {210f, 1.05f, 0.9f},
            {280f, 1.0f, 3.0f},
            {150f, 1.0f, 3.0f},
            {30f, 1.0f, 3.0f},
            {0f, 1.0f, 3.0f},
            {330f, 1.0f, 3.0f}
    };

    /**
     * Highlight colour of each colour scheme 0..7.
     */
    public static final int[] palette = new int[] {
            0x3366CC, 0x8890A0, 0x8040C0, 0x30A070,
            0xE07020, 0xD02020, 0xE05090, 0x3399FF
    };

    /** Untinted pixels of each skin frame, and the pixels last given to it. */
    private static Hashtable originals = new Hashtable();
    private static Hashtable tinted = new Hashtable();

    private ImageUtil() {
    }

    /**
     * Loads an image from the resources. A path without a leading '/' is taken from the root as
     * well. Null when the resource can't be read.
     */
    public static Image loadImage(String path) {
        try {
            // "a.png" and "/a.png" both load "/a.png". A null path throws NullPointerException
            // here.
            return Image.createImage(path.startsWith("/") ? path : "/" + path);
        } catch (IOException e) {
            // Failure is logged and turned into null; every caller must check for it.
            System.out.println("image not found: " + path);
            return null;
        }
    }

    /**
     * Loads an image from the resources as a pixel frame (ARGB data, width and
     * height). Null when the resource can't be read.
     */
    public static IntBuffer loadBuffer(String path) {
        Image image = loadImage(path);
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // One int per pixel; a 240 x 320 image takes 76,800 ints.
        int[] data = new int[w * h];
        image.getRGB(data, 0, w, 0, 0, w, h);
        IntBuffer frame = new IntBuffer();
        frame.setBuffer(data, w, h);
        return frame;
    }

    /**
     * A tinted copy of ARGB pixels: each pixel gets the given hue (degrees), its saturation
     * multiplied by saturation and its brightness by brightness; alpha is kept.
     */
    public static int[] tint(int[] argb, float hue, float saturation, float brightness) {
        int[] out = new int[argb.length];
        // Hue to one of six 60-degree sectors and the fraction within it. E.g. hue 220: h 3.667,
        // sector 3, f 0.667.
        float h = (hue % 360f) / 60f;
        int sector = (int) h;
        float f = h - sector;
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            // Only value and saturation are taken from the pixel; its own hue is replaced.
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            // Brightness above 1 is clamped, so a factor of 1.05 turns max 250 into full value,
            // not 257.
            float v = Math.min(1f, max / 255f * brightness);
            // Black (max 0) gets saturation 0 instead of dividing by zero.
            float s = max == 0 ? 0f : Math.min(1f, (max - min) / (float) max * saturation);
            float pv = v * (1f - s);
            float qv = v * (1f - s * f);
            float tv = v * (1f - s * (1f - f));
            float rf, gf, bf;
            // HSV-to-RGB by sector. E.g. pure red with hue 220, saturation 1: sector 3 gives r 0,
            // g 85, b 255. Greys have s 0 and stay grey.
            switch (sector) {
                case 0: rf = v; gf = tv; bf = pv; break;
                case 1: rf = qv; gf = v; bf = pv; break;
                case 2: rf = pv; gf = v; bf = tv; break;
                case 3: rf = pv; gf = qv; bf = v; break;
                case 4: rf = tv; gf = pv; bf = v; break;
                default: rf = v; gf = pv; bf = qv; break;
            }
            // +0.5 rounds to the nearest channel value; the alpha byte is copied untouched.
            out[i] = (p & 0xFF000000) | ((int) (rf * 255f + 0.5f) << 16) | ((int) (gf * 255f + 0.5f) << 8)
                    | (int) (bf * 255f + 0.5f);
        }
        return out;
    }

    /**
     * Gives the skin frames of Resources colour scheme n (0..6 tinted by tintTable, 7 as
     * drawn). Each frame is tinted from its untinted pixels, so schemes don't compound.
     */
    public static void applyColorScheme(int scheme) {
        IntBuffer[] frames = new IntBuffer[] {
                Resources.topBar, Resources.bottomBar, Resources.panelFrame, Resources.dialogFrame,
                Resources.highlight, Resources.thumb
        };
        for (int i = 0; i < frames.length; i++) {
            IntBuffer frame = frames[i];
            if (frame == null) {
                continue;
            }
            int[] original = (int[]) originals.get(frame);
            // tint always returns a new array, so frame.data differing from what was last stored
            // means the frame was reloaded and its current pixels are the new untinted ones.
            if (original == null || tinted.get(frame) != frame.data) {
                // first use, or the frame was loaded again since it was last tinted
                original = frame.data;
                originals.put(frame, original);
            }
            // Any scheme outside 0..6, including 7, restores the untinted pixels.
            if (scheme >= 0 && scheme < tintTable.length) {
                // Table order is hue, brightness, saturation times 3; tint takes hue, saturation,
                // brightness. E.g. scheme 1: saturation 0.9 / 3 = 0.3, brightness 1.05.
                frame.data = tint(original, tintTable[scheme][0], tintTable[scheme][2] / 3.0f,
                        tintTable[scheme][1]);
            } else {
                frame.data = original;
            }
            // Recorded so the next call can tell its own output from a reload.
            tinted.put(frame, frame.data);
        }
    }

    /**
     * A copy of src at w x h. Mode 0 stretches (nearest pixel), mode 1 fits src inside keeping
     * its proportions (the rest transparent), mode 2 repeats src as a tile. Alpha is kept.
     */
    public static Image scaleImage(Image src, int w, int h, int mode) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        int fw = w;
        int fh = h;
        if (mode == 1) {
            // Aspect compared by cross-multiplying in ints. E.g. 200 x 100 into 100 x 100: fh =
            // 100 * 100 / 200 = 50, drawn from y 25.
            if (sw * h > sh * w) {
                fh = sh * w / sw;
            } else {
                fw = sw * h / sh;
            }
        }
        int ox = (w - fw) / 2;
        int oy = (h - fh) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx;
                int sy;
                if (mode == 2) {
                    // Mode 2 wraps coordinates, so the tile starts at the top-left corner.
                    sx = x % sw;
                    sy = y % sh;
                } else {
                    if (x < ox || x >= ox + fw || y < oy || y >= oy + fh) {
                        // Pixels outside the fitted area stay 0, fully transparent.
                        continue;
                    }
                    // Nearest pixel; since x - ox < fw, sx stays below sw.
                    sx = (x - ox) * sw / fw;
                    sy = (y - oy) * sh / fh;
                }
                out[y * w + x] = in[sy * sw + sx];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Draws img rows x cols times in cells of tileW x tileH from x, y, inside the clip box; the
     * clip is restored afterwards.
     */
    public static void tileImage(Graphics g, Image img, int x, int y, int rows, int cols, int tileW, int tileH,
            int clipX, int clipY, int clipW, int clipH) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // setClip replaces the caller's clip rather than narrowing it, so tiles may draw outside
        // it inside the given box.
        g.setClip(clipX, clipY, clipW, clipH);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.drawImage(img, x + c * tileW, y + r * tileH, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws img as a nine-slice frame of w x h at x, y: the corners (left, top, right, bottom
     * insets) as they are, the edges and the middle repeated.
     */
    public static void drawFrame(Image img, int left, int top, int right, int bottom, int x, int y, int w, int h,
            Graphics g) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // Index 0 is the left or top inset, 1 the middle, 2 the right or bottom inset. E.g. a 30 x
        // 30 image with insets of 10 drawn 100 x 50: the 10-pixel middle column repeats 8 times
        // across 80 and the middle row 3 times down 30.
        int[] srcX = new int[] {0, left, iw - right};
        int[] srcW = new int[] {left, iw - left - right, right};
        int[] srcY = new int[] {0, top, ih - bottom};
        int[] srcH = new int[] {top, ih - top - bottom, bottom};
        int[] dstX = new int[] {x, x + left, x + w - right};
        int[] dstW = new int[] {left, w - left - right, right};
        int[] dstY = new int[] {y, y + top, y + h - bottom};
        int[] dstH = new int[] {top, h - top - bottom, bottom};
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Skips empty slices and cells, e.g. a frame narrower than left + right gets no
                // middle column; a zero slice would also never advance the tiling loop.
                if (srcW[col] <= 0 || srcH[row] <= 0 || dstW[col] <= 0 || dstH[row] <= 0) {
                    continue;
                }
                // Reset before each cell because clipRect only narrows; without it each cell would
                // be cut by the cells before it.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(dstX[col], dstY[row], dstW[col], dstH[row]);
                // the slice is drawn by shifting the whole image under a clip, as often as it
                // takes to fill the cell
                for (int ty = 0; ty < dstH[row]; ty += srcH[row]) {
                    for (int tx = 0; tx < dstW[col]; tx += srcW[col]) {
                        // The last repetition overhangs the cell and is cut by the clip.
                        g.drawImage(img, dstX[col] + tx - srcX[col], dstY[row] + ty - srcY[row],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The last cover scaled by drawCover, with its source and size. */
    private static Image coverSource;
    private static Image coverScaled;

    /**
     * Draws a cover image fitted into a w x h box (proportions kept), placed in the box by align
     * (Graphics TOP/VCENTER/BOTTOM and LEFT/HCENTER/RIGHT, centred where not given); the box is
     * put at x, y by anchor. Only the clip box is painted; the clip is restored afterwards.
     */
    public static void drawCover(Graphics g, Image img, int x, int y, int w, int h, int align, int anchor,
            int clipX, int clipY, int clipW, int clipH) {
        // One cached cover, matched by identity; drawing two covers in turn rescales each time,
        // and a new box size rescales when the cached image no longer fits it.
        if (coverSource != img || coverScaled == null || !fits(coverScaled, w, h)) {
            int iw = img.getWidth();
            int ih = img.getHeight();
            int fw = w;
            int fh = h;
            if (iw * h > ih * w) {
                // At least 1 pixel, e.g. 1000 x 10 into 100 x 100 gives 100 x 1, not 0.
                fh = Math.max(1, ih * w / iw);
            } else {
                fw = Math.max(1, iw * h / ih);
            }
            // An image already the fitted size is used without a copy.
            coverScaled = (fw == iw && fh == ih) ? img : scaleImage(img, fw, fh, 0);
            coverSource = img;
        }
        // The anchor moves x, y to the box's top-left; HCENTER wins over RIGHT and VCENTER over
        // BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // Centred by default; LEFT wins over RIGHT and TOP over BOTTOM.
        int dx = x + (w - coverScaled.getWidth()) / 2;
        if ((align & Graphics.LEFT) != 0) {
            dx = x;
        } else if ((align & Graphics.RIGHT) != 0) {
            dx = x + w - coverScaled.getWidth();
        }
        int dy = y + (h - coverScaled.getHeight()) / 2;
        if ((align & Graphics.TOP) != 0) {
            dy = y;
        } else if ((align & Graphics.BOTTOM) != 0) {
            dy = y + h - coverScaled.getHeight();
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect narrows the caller's clip, so only the overlap of both is painted.
        g.clipRect(clipX, clipY, clipW, clipH);
        g.drawImage(coverScaled, dx, dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** True when img fills w x h along one side and fits inside along the other. */
    private static boolean fits(Image img, int w, int h) {
        return img.getWidth() <= w && img.getHeight() <= h && (img.getWidth() == w || img.getHeight() == h);
    }
}
