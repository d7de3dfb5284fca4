/*
 * Integer codes written as the varint type prefix of each record; CogNamerRecord.fromStream
 * switches on them to pick a subclass, and any other code yields a base record holding only raw
 * data.
 */
package com.solvilio.dataman.sdk.cognamer.records;

/**
 * Defines the value of the various types of CogNamer records.
 */
public class RecordType {
    public static final int NONE             = 0;
    public static final int KNOWN_SYSTEMS    = 1;
    public static final int CREDENTIALS      = 2;
    /**
     * Codes jump from 2 to 0x20 here; values in between have no subclass and parse as raw base
     * records.
     */
    public static final int DEVICE_TYPE      = 0x20;
    public static final int MAC_ADDRESS      = 0x21;
    public static final int HOST_NAME        = 0x22;
    public static final int IP_ADDRESS       = 0x23;
    public static final int NETWORK_SETTINGS = 0x24;
    public static final int MODEL_NUMBER     = 0x25;
    public static final int SERIAL_NUMBER    = 0x26;
    public static final int FIRMWARE_VERSION = 0x27;
    public static final int DESCRIPTION      = 0x28;
    public static final int GROUP_NAME       = 0x29;
    public static final int ORDERING_NUMBER  = 0x2a;
    public static final int SERVICES         = 0x2b;
    public static final int LANGUAGE_ID      = 0x2c;
    public static final int COMMENTS         = 0x2d;
}
