package com.solvilio.dataman.sdk.cognamer.packets;

public class FlagType {
    /** No extra information */
    public static final int NONE = 0;

    /** Broadcast is requested when responding */
    public static final int BROADCAST = 64;

    /** Indicates a response to a received packet */
    public static final int RESPONSE = 128;

    /**
     * -225 is ~224, so UNSUPPORTED_MASK covers every bit except 32, 64 and 128.
     */
    public static final int SUPPORTED_PROBE = 32;

    /** Mask of all flag bits not defined above */
    public static final int UNSUPPORTED_MASK = -225;
}
