package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS), which the emulator host does not provide: the phone's global
 * equalizer, with the members the program calls (see javax.microedition.amms.GlobalManager).
 */
public interface EqualizerControl extends Control {
    void setEnabled(boolean enable);

    int getNumberOfBands();

    int getMinBandLevel();

    int getMaxBandLevel();

    /** level in millibels, from getMinBandLevel() to getMaxBandLevel(). */
    int setBandLevel(int level, int band);

    int getBandLevel(int band);
}
