package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's backlight control, which the emulator host does not provide.
 * It stands for the phone's display light: it keeps the level last set for each light.
 */
public class DeviceControl {
    private static final int[] levels = new int[] { 100 };

    /** num: the light (0 is the display); level: 0 (off) to 100. */
    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100)
            throw new IllegalArgumentException("light " + num + " level " + level);
        levels[num] = level;
    }
}
