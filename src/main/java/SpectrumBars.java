/*
 * Animates a 21-bar spectrum display. Each bar has a cap height in barHeights[i][0], drawn as a
 * 2-pixel line, and a bar height in barHeights[i][1], drawn only while beating; barLevels holds
 * each cap's current fall speed. update changes them on every second call: while beating, bars
 * jump or drift at random and caps fall faster each step, and otherwise caps fall to 0 with a
 * steeper acceleration. reset sets caps and bars to their base heights.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SpectrumBars {

    private int width;
    private int[] baseHeights;
    private int[] decayRates;
    private int barWidth;
    public final int[] barLevels;
    private int[][] barHeights;
    private boolean[] barFrozen;
    private Random random;
    boolean beating;
    private int frameCount;
    private int tick;
    private int scale;
    private boolean muted;
    private int speed;

    public SpectrumBars(int width, int seed) {
        // Per-bar base and decay values, one for each of the 21 bars, divided by scale before use.
        this.baseHeights = new int[]{ 70, 60, 55, 50, 45, 40, 30, 25, 20, 20, 23, 25, 27, 30, 35, 35, 30, 25, 23, 20, 20};
        this.decayRates = new int[]{ 15, 13, 13, 11, 11, 10, 8, 6, 4, 4, 5, 7, 9, 10, 12, 12, 10, 9, 7, 5, 5};
        this.barWidth = 2;
        this.barLevels = new int[21];
        this.barHeights = new int[21][2];
        this.barFrozen = new boolean[21];
        this.beating = false;
        this.frameCount = 0;
        this.muted = false;
        this.speed = 1;
        this.width = width;
        // Screens narrower than 200 pixels halve every height derived from the tables.
        if (this.width < 200) {
            this.scale = 2;
        } else {
            this.scale = 1;
        }
        // Example: width 240 gives (230 / 21) - 1 = 9-pixel bars with an 11-pixel stride, so bar
        // 20 starts at x 226.
        this.barWidth = (this.width - 10) / 21 - 1;
        this.random = new Random(seed);
    }

    public final void reset() {
        for (int i = 0; i < 21; ++i) {
            this.barHeights[i][0] = this.barHeights[i][1] = this.baseHeights[i] / this.scale;
        }
    }

    protected final void paintBars(Graphics g, int left, int bottom) {
        for (int i = 0; i < 21; ++i) {
            if (this.beating) {
                g.setColor(16777215);
                g.fillRect(6 + i * (this.barWidth + 2), bottom - this.barHeights[i][1], this.barWidth, this.barHeights[i][1]);
            }
            g.setColor(13421772);
            // The cap line sits 2 pixels above its height and is drawn after the bar.
            g.fillRect(6 + i * (this.barWidth + 2), bottom - this.barHeights[i][0] - 2, this.barWidth, 2);
        }
    }

    public final void update() {
        // Only odd tick values get past this check, so the animation advances on every second
        // call.
        if (this.tick++ % 2 != 1) {
            return;
        }
        if (this.beating) {
            for (int i = 0; i < 21; ++i) {
                // randomInRange(random, 2, 0) returns 0 or 1, so a moving bar either jumps here or
                // drifts below. A jump picks a height from the cap up to the base height and
                // freezes the bar for one step; if the cap is already at or above the base, the
                // height equals the cap.
                if (!this.barFrozen[i] && randomInRange(this.random, 2, 0) == 1) {
                    this.barHeights[i][1] = randomInRange(this.random, this.baseHeights[i] / this.scale, this.barHeights[i][0]);
                    this.barHeights[i][0] = this.barHeights[i][1];
                    this.barLevels[i] = 0;
                    this.barFrozen[i] = true;
                } else {
                    // Frozen bars also land here and unfreeze. The bar takes a random height from
                    // the decay value up to the cap, the cap falls by its speed but not below the
                    // bar, and the speed grows by 3.
                    this.barHeights[i][1] = randomInRange(this.random, this.barHeights[i][0], this.decayRates[i] / this.scale);
                    this.barHeights[i][0] = Math.max(this.barHeights[i][1], this.barHeights[i][0] - this.barLevels[i]);
                    this.barLevels[i] += 3;
                    this.barFrozen[i] = false;
                }
            }
            int moving = 0;
            for (int i = 0; i < 21; ++i) {
                if (!this.barFrozen[i]) {
                    ++moving;
                }
            }
            // With more than 10 of the 21 bars moving, a roll of 8 from 1..19 resets every cap to
            // its base height lowered by 0 or 10, and freezes all bars.
            if (moving > 10 && randomInRange(this.random, 20, 1) == 8) {
                final int lower = randomInRange(this.random, 2, 0);
                for (int i = 0; i < 21; ++i) {
                    this.barHeights[i][0] = this.baseHeights[i] / this.scale - lower * 10;
                    this.barLevels[i] = 0;
                    this.barHeights[i][1] = randomInRange(this.random, this.barHeights[i][0], this.decayRates[i] / this.scale);
                    this.barFrozen[i] = true;
                }
            }
        } else {
            for (int i = 0; i < 21; ++i) {
                // Without beating, caps fall by a speed that grows by 6 per step and stop at 0.
                this.barHeights[i][0] = Math.max(0, this.barHeights[i][0] - this.barLevels[i]);
                this.barLevels[i] += 6;
            }
        }
    }

    /**
     * Returns a value from min up to max-1; the unsigned shift keeps the operand non-negative, and
     * Math.max prevents a zero modulus when max is not greater than min.
     */
    private static int randomInRange(final Random random, final int max, final int min) {
        // Example: max 3 and min 5 make the modulus 1, so the result is 5.
        return min + (random.nextInt() >>> 1) % Math.max(1, max - min);
    }
}
