/*
 * Bit flags for preview behaviour, meant to be ORed into one int, for example NO_ZOOM_BUTTON |
 * PAUSED = 9; DEFAULTS (0) sets none.
 */
package com.solvilio.dataman.sdk;

// Common class to specify the options of the Preview
public class PreviewOption {

    public static final int DEFAULTS = 0;
    public static final int NO_ZOOM_BUTTON = 1;
    public static final int NO_ILLUMINATION_BUTTON = 1 << 1;
    public static final int HARDWARE_TRIGGER = 1 << 2;
    public static final int PAUSED = 1 << 3;
    public static final int ALWAYS_SHOW = 1 << 4;
    public static final int HIGH_RESOLUTION = 1 << 6;
    public static final int HIGH_FRAME_RATE = 1 << 7;
    public static final int SHOW_CLOSE_BUTTON = 1 << 8;

}
