/*
 * Stand-in for the handset's Nokia UI API, which no registry serves. There is no lamp or motor
 * here, so each call prints one line saying what the handset would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
        System.out.println("lights: the handset would set light " + light + " to level " + level);
    }

    public static void startVibra(int strength, long duration) {
        System.out.println("vibra: the handset would vibrate at strength " + strength + " for "
                + duration + " ms");
    }
}
