package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device API com.nokia.mid.ui.DeviceControl, which no registry serves: there
 * are no lights to set here, so it keeps the last level it is given.
 */
public class DeviceControl {

    private static int lights = -1;

    public static void setLights(int num, int level) {
        // Ignores num and checks no range, unlike Nokia's class, which selects the light by num.
        lights = level;
    }

    /** The last level given to setLights, or -1 before the first call. */
    public static int getLights() {
        return lights;
    }
}
