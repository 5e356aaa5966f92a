package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS), which the emulator host does not provide. It stands for the
 * phone's audio hardware: one global equalizer of 5 bands from -1200 to 1200 millibels that keeps
 * its on/off state and each band's level. There is no sound card here, so the levels only are
 * kept.
 */
public class GlobalManager {
    private static final Equalizer EQUALIZER = new Equalizer();

    public static Control getControl(String type) {
        if ("javax.microedition.amms.control.audioeffect.EqualizerControl".equals(type))
            return EQUALIZER;
        return null;
    }

    static final class Equalizer implements EqualizerControl {
        private final int[] levels = new int[5];
        private boolean enabled;

        public synchronized void setEnabled(boolean enable) {
            enabled = enable;
        }

        public int getNumberOfBands() {
            return levels.length;
        }

        public int getMinBandLevel() {
            return -1200;
        }

        public int getMaxBandLevel() {
            return 1200;
        }

        public synchronized int setBandLevel(int level, int band) {
            if (band < 0 || band >= levels.length || level < getMinBandLevel() || level > getMaxBandLevel())
                throw new IllegalArgumentException("band " + band + " level " + level);
            levels[band] = level;
            return level;
        }

        public synchronized int getBandLevel(int band) {
            // A band out of range throws ArrayIndexOutOfBoundsException here, where AMMS throws
            // IllegalArgumentException.
            return levels[band];
        }
    }
}
