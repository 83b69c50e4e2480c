/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no
 * registry serves. The backlight is a device: this plain stand-in only keeps
 * the last level it was given, so the program's light control runs.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lights;

    public static void setLights(int num, int level) {
        // Only stores level and ignores num; Nokia's class sets the device's light.
        lights = level;
    }
}
