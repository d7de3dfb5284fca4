package com.solvilio.dataman.sdk.cognamer;

/**
 * Class that represents CogNamer device type.
 */
public class CogNamerDeviceType {
    /**
     * ANY (0) means no filter: CogNamer.sendIdentifier then adds no DeviceTypeRecord. The other
     * IDs keep the family in bits 8 and up and the subtype in the low byte, which SUBTYPE_MASK
     * selects. For example, DATAMAN_503_SERIES is 0x500 | 13 = 0x50D, and 0x50D & 0xFF = 13.
     * Families are 0x100 In-Sight, 0x200 emulator, 0x300 VisionView, 0x400 IO module and 0x500
     * DataMan. Within 0x500, the subtypes 1 to 29 and 32 are each used once. The 8100 and 8500 IDs
     * count on from DATAMAN_200_SERIES (0x501) to 0x502..0x505, so a new ID must not reuse those.
     * IOB_53 also sits in the 0x500 family, at 0x510.
     */
    public static final int ANY = 0;

    /**
     * Mask for devices subtype
     */
    public static final int SUBTYPE_MASK = 0x0000000FF;

    /**
     * Generic DataMan device family ID.
     */
    public static final int DATAMAN_ANY = 0x00000500;

    /**
     * DataMan 200 series device premium start ID.
     */
    public static final int DATAMAN_200_SERIES = DATAMAN_ANY | 1;

    /**
     * DataMan 8100 ethernet ID.
     */
    public static final int DATAMAN_8100_ETHERNET = DATAMAN_200_SERIES + 1;
    /**
     * DataMan 8100 wifi ID.
     */
    public static final int DATAMAN_8100_WIFI = DATAMAN_200_SERIES + 2;

    /**
     * DataMan 8500 ethernet ID.
     */
    public static final int DATAMAN_8500_ETHERNET = DATAMAN_200_SERIES + 3;
    /**
     * DataMan 8500 wifi ID.
     */
    public static final int DATAMAN_8500_WIFI = DATAMAN_200_SERIES + 4;

    /**
     * DataMan 500 series device start ID.
     */
    public static final int DATAMAN_500_SERIES = DATAMAN_ANY | 6;

    /**
     * DataMan 503 series device start ID.
     */
    public static final int DATAMAN_503_SERIES = DATAMAN_ANY | 13;

    /**
     * DataMan 8000 series device start ID.
     */
    public static final int DATAMAN_8000_SERIES = DATAMAN_ANY | 7;

    /**
     * DataMan Advantage series device start ID.
     */
    public static final int DATAMAN_ADVANTAGE_SERIES = DATAMAN_ANY | 8;

    /**
     * DataMan AT-70 series device start ID.
     */
    public static final int DATAMAN_AT_70_SERIES = DATAMAN_ANY | 9;

    /**
     * DataMan 300 series device start ID.
     */
    public static final int DATAMAN_300_SERIES = DATAMAN_ANY | 10;

    /**
     * DataMan 9500 series device start ID.
     */
    public static final int DATAMAN_9500_SERIES = DATAMAN_ANY | 12;

    /**
     * DataMan 8000 series device start ID.
     */
    public static final int DATAMAN_8000_BASE_SERIES = DATAMAN_ANY | 11;

    /**
     * DataMan 8000 Series Base 2 device start ID.
     */
    public static final int DATAMAN_8050_BASE_SERIES_G2 = DATAMAN_ANY | 20;

    /**
     * DataMan 8050 ethernet ID.
     */
    public static final int DATAMAN_8050_ETHERNET = DATAMAN_ANY | 17;
    /**
     * DataMan 8050 Bluetooth ID.
     */
    public static final int DATAMAN_8050_BLUETOOTH = DATAMAN_ANY | 18;
    /**
     * DataMan 8050 wifi ID.
     */
    public static final int DATAMAN_8050_WIFI = DATAMAN_ANY | 19;


    /**
     * DataMan 50 ID.
     */
    public static final int DATAMAN_50 = DATAMAN_ANY | 14;

    /**
     * DataMan 60 ID.
     */
    public static final int DATAMAN_60 = DATAMAN_ANY | 15;


    /**
     * DataMan 260 ID.
     */
    public static final int DATAMAN_260 = DATAMAN_ANY | 21;

    /**
     * DataMan 360 series device start ID.
     */
    public static final int DATAMAN_360_SERIES = DATAMAN_ANY | 27;
    /**
     * DataMan 8600 ethernet ID.
     */
    public static final int DATAMAN_8600_ETHERNET = DATAMAN_ANY | 22;
    /**
     * DataMan 8600 Bluetooth ID.
     */
    public static final int DATAMAN_8600_BLUETOOTH = DATAMAN_ANY | 23;
    /**
     * DataMan 8600 wifi ID.
     */
    public static final int DATAMAN_8600_WIFI = DATAMAN_ANY | 24;
    /**
     * DataMan RTM ID.
     */
    public static final int DATAMAN_RTM = DATAMAN_ANY | 25;
    /**
     * DataMan PC (Windows) ID.
     */
    public static final int DATAMAN_PC = DATAMAN_ANY | 26;
    /**
     * DataMan AID 360 ID.
     */
    public static final int DATAMAN_AID_360_SERIES = DATAMAN_ANY | 28;


    /**
     * MX fixed mount reader 1000 series device start ID.
     */
    public static final int MX_1000 = DATAMAN_ANY | 29;
    /**
     * MX fixed mount reader 1500 series device start ID.
     */
    public static final int MX_1500 = DATAMAN_ANY | 32;



    /**
     * Generic In-Sight device family ID.
     */
    public static final int IN_SIGHT_ANY = 0x00000100;

    /**
     * In-Sight 5000+ device start ID.
     */
    public static final int IN_SIGHT_5000_SERIES = IN_SIGHT_ANY | 1;

    /**
     * In-Sight 3400 device start ID.
     */
    public static final int IN_SIGHT_3400 = IN_SIGHT_ANY | 2;

    /**
     * In-Sight 1700 device start ID.
     */
    public static final int IN_SIGHT_1700_SERIES_WAFER_READER = IN_SIGHT_ANY | 3;

    /**
     * In-Sight Micro device start ID.
     */
    public static final int IN_SIGHT_MICRO_SERIES = IN_SIGHT_ANY | 4;

    /**
     * In-Sight EZ Series device start ID.
     */
    public static final int IN_SIGHT_EZ_SERIES = IN_SIGHT_ANY | 5;

    /**
     * In-Sight Advantage Series device start ID.
     */
    public static final int IN_SIGHT_ADVANTAGE_ENGINE_SERIES = IN_SIGHT_ANY | 6;

    /**
     * In-Sight Micro 1000 LR device start ID.
     */
    public static final int IN_SIGHT_MICRO_1000_LR = IN_SIGHT_ANY | 7;

    /**
     * In-Sight 500 series device start ID.
     */
    public static final int IN_SIGHT_500_SERIES = IN_SIGHT_ANY | 8;

    /**
     * In-Sight 7000 series device start ID.
     */
    public static final int IN_SIGHT_7000_SERIES = IN_SIGHT_ANY | 9;

    /**
     * Generic IO module device family ID.
     */
    public static final int IO_MODULE_ANY = 0x00000400;

    /**
     * CIO Micro device start ID.
     */
    public static final int IO_MODULE_CIO_MICRO = IO_MODULE_ANY | 1;

    /**
     * CIO Micro CC device start ID.
     */
    public static final int IO_MODULE_CIO_MICRO_CC = IO_MODULE_ANY | 2;

    /**
     * VisionView family ID.
     */
    public static final int VISION_VIEW_ANY = 0x00000300;

    /**
     * VisionView 700 device start ID.
     */
    public static final int VISION_VIEW_700 = VISION_VIEW_ANY | 1;

    /**
     * VisionView 900 device start ID.
     */
    public static final int VISION_VIEW_900 = VISION_VIEW_ANY | 5;

    /**
     * VisionView 1500 device start ID.
     */
    public static final int VISION_VIEW_1500 = VISION_VIEW_ANY | 6;

    /**
     * VisionView 700A device start ID.
     */
    public static final int VISION_VIEW_700A = VISION_VIEW_ANY | 4;

    /**
     * Vision View PC device start ID.
     */
    public static final int VISION_VIEW_PC = VISION_VIEW_ANY | 3;

    /**
     * VisionView VGA start ID.
     */
    public static final int VISION_VIEW_VGA = VISION_VIEW_ANY | 2;

    /**
     * VisionView Compact Edition start ID.
     */
    public static final int VISION_VIEW_CE = VISION_VIEW_ANY | 16;

    /**
     * In-Sight Emulator family ID.
     */
    public static final int IN_SIGHT_EMULATOR_ANY = 0x00000200;

    /**
     * In-Sight Emulator PC device start ID.
     */
    public static final int IN_SIGHT_EMULATOR_PCHOST = IN_SIGHT_EMULATOR_ANY | 1;

    /**
     * IOB 53 ID.
     */
    public static final int IOB_53 = DATAMAN_ANY | 16;

    /**
     * Matching ignores case. Several model strings fold into one series: DM300, DM302 and DM303
     * all give DATAMAN_300_SERIES. DM8050, DM8100, DM8500 and DM8600 map to their Wi-Fi IDs. An
     * unrecognized string gives DATAMAN_ANY rather than an error, and a null string throws
     * NullPointerException.
     */
    public static final int fromDataManDeviceType(String devType) {
        if (devType.equalsIgnoreCase("DM50"))
            return DATAMAN_50;
        else if (devType.equalsIgnoreCase("DM60"))
            return DATAMAN_60;
        else if (devType.equalsIgnoreCase("DM200"))
            return DATAMAN_200_SERIES;
        else if (devType.equalsIgnoreCase("DM260"))
            return DATAMAN_260;
        else if (devType.equalsIgnoreCase("DM300"))
            return DATAMAN_300_SERIES;
        else if (devType.equalsIgnoreCase("DM302"))
            return DATAMAN_300_SERIES;
        else if (devType.equalsIgnoreCase("DM303"))
            return DATAMAN_300_SERIES;
        else if (devType.equalsIgnoreCase("DM360"))
            return DATAMAN_360_SERIES;
        else if (devType.equalsIgnoreCase("DM362"))
            return DATAMAN_360_SERIES;
        else if (devType.equalsIgnoreCase("DM363"))
            return DATAMAN_360_SERIES;
        else if (devType.equalsIgnoreCase("DM500"))
            return DATAMAN_500_SERIES;
        else if (devType.equalsIgnoreCase("DM503"))
            return DATAMAN_503_SERIES;
        else if (devType.equalsIgnoreCase("DM8000"))
            return DATAMAN_8000_SERIES;
        else if (devType.equalsIgnoreCase("DM8050"))
            return DATAMAN_8050_WIFI;
        else if (devType.equalsIgnoreCase("DM8100"))
            return DATAMAN_8100_WIFI;
        else if (devType.equalsIgnoreCase("DM8500"))
            return DATAMAN_8500_WIFI;
        else if (devType.equalsIgnoreCase("DM8600"))
            return DATAMAN_8600_WIFI;
        else if (devType.equalsIgnoreCase("MX-1000"))
            return MX_1000;
        else if (devType.equalsIgnoreCase("MX-1500"))
            return MX_1500;
        else if (devType.equalsIgnoreCase("MX-1502"))
            return MX_1500;
        else if (devType.equalsIgnoreCase("DM9500"))
            return DATAMAN_9500_SERIES;
        else
            return DATAMAN_ANY;
    }

    /**
     * Converts a numeric representation of device type to a string.
     *
     * @param deviceType Numeric representation of the device type.
     * @return Textual representation of the device type.
     */
    public static final String toString(int deviceType) {
        // Case labels must be distinct constants, so two IDs with the same value cannot both be
        // listed. Only DataMan and MX types have names; every other ID, including the family IDs,
        // yields "Unknown". Round trips are not exact: "DM302" maps to DATAMAN_300_SERIES, which
        // prints as "DM300". DATAMAN_8050_ETHERNET prints as "DM8050", which maps back to
        // DATAMAN_8050_WIFI.
        switch (deviceType) {
            case DATAMAN_50:
                return "DM50";
            case DATAMAN_60:
                return "DM60";
            case DATAMAN_200_SERIES:
                return "DM200";
            case DATAMAN_300_SERIES:
                return "DM300";
            case DATAMAN_500_SERIES:
                return "DM500";
            case DATAMAN_503_SERIES:
                return "DM503";
            case DATAMAN_8000_SERIES:
                return "DM8000";
            case DATAMAN_8050_ETHERNET:
            case DATAMAN_8050_BLUETOOTH:
            case DATAMAN_8050_WIFI:
                return "DM8050";
            case DATAMAN_8100_ETHERNET:
            case DATAMAN_8100_WIFI:
                return "DM8100";
            case DATAMAN_8500_ETHERNET:
            case DATAMAN_8500_WIFI:
                return "DM8500";
            case DATAMAN_8600_ETHERNET:
            case DATAMAN_8600_BLUETOOTH:
            case DATAMAN_8600_WIFI:
                return "DM8600";
            case DATAMAN_9500_SERIES:
                return "DM9500";
            case DATAMAN_260:
                return "DM260";
            case DATAMAN_360_SERIES:
                return "DM360";
            case MX_1000:
                return "MX-1000";
            case MX_1500:
                return "MX-1500";
        }

        // Unknown or not recognized device type
        return "Unknown";
    }
}
