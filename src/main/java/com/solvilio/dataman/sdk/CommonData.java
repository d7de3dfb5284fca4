package com.solvilio.dataman.sdk;

/* CommonData holds the DMCC command table of the phone camera: entry i is commandStrings[i] (the DMCC name),
dmccCommandsArray[i] (the command, its ordinal is i) and commandData[i] (code mask, subcode, flag or default value) */
class CommonData {

    enum Operation {
        GET,
        SET,
        OTHER
    }

    enum SymbologyGroup {
        DATA_MATRIX,
        QR_MAXI_AZTEC_CODE,
        DOT_CODE,
        ONED_STACKED_POSTAL
    }

    //Default of the names that CameraConnector answers itself
    static final int HANDLED_BY_CONNECTOR = -501;

    /**
     * Ordinals are the indices of the parallel arrays and of commandGroups. Inserting or moving an
     * entry shifts every later index, so commandGroups must be updated to match.
     */
    enum DmccCommands {
        //0..13 symbology ENABLED/DISABLED by code mask (10 by subcode 1 of PDF417)
        SYMBOL_DATAMATRIX("SYMBOL.DATAMATRIX", 2),
        SYMBOL_QR("SYMBOL.QR", 1),
        SYMBOL_C128("SYMBOL.C128", 32),
        SYMBOL_C11("SYMBOL.C11", 4096),
        SYMBOL_C39("SYMBOL.C39", 8),
        SYMBOL_C93("SYMBOL.C93", 512),
        SYMBOL_CODABAR("SYMBOL.CODABAR", 1024),
        SYMBOL_MAXICODE("SYMBOL.MAXICODE", 16384),
        SYMBOL_MSI("SYMBOL.MSI", 8192),
        SYMBOL_AZTECCODE("SYMBOL.AZTECCODE", 128),
        SYMBOL_PDF417("SYMBOL.PDF417", 64),
        SYMBOL_DOTCODE("SYMBOL.DOTCODE", 2048),
        SYMBOL_DATABAR("SYMBOL.DATABAR", 4),
        SYMBOL_UPC_EAN("SYMBOL.UPC-EAN", 16),

        //14..33 subcodes of Databar (4), Code 25 (256), UPC/EAN (16) and postal (32768)
        DATABAR_OMNI("DATABAR.OMNI", 1),
        DATABAR_LIMITED("DATABAR.LIMITED", 2),
        DATABAR_STACKED("DATABAR.STACKED", 4),
        DATABAR_EXPANDED("DATABAR.EXPANDED", 8),
        SYMBOL_I2O5("SYMBOL.I2O5", 1),
        SYMBOL_C25("SYMBOL.C25", 2),
        C25_ITF14("C25.ITF14", 4),
        C25_IATA("C25.IATA", 8),
        C25_MATRIX("C25.MATRIX", 16),
        C25_COOP("C25.COOP", 32),
        C25_INVERTED("C25.INVERTED", 64),
        UPC_EAN_EAN13("UPC-EAN.EAN13", 1),
        UPC_EAN_EAN8("UPC-EAN.EAN8", 2),
        UPC_EAN_UPC_A("UPC-EAN.UPC-A", 4),
        UPC_EAN_UPC_E("UPC-EAN.UPC-E", 8),
        UPC_EAN_UPC_E1("UPC-EAN.UPC-E1", 16),
        SYMBOL_POSTNET("SYMBOL.POSTNET", 1),
        SYMBOL_PLANET("SYMBOL.PLANET", 2),
        SYMBOL_4STATE_IMB("SYMBOL.4STATE-IMB", 4),
        SYMBOL_4STATE_RMC("SYMBOL.4STATE-RMC", 8),

        //34..40 options (index of the flag in use) and flags
        C11_CHKCHAR_OPTION("C11.CHKCHAR-OPTION", 0),
        I2O5_CHKCHAR("I2O5.CHKCHAR", 1),
        C39_CHKCHAR("C39.CHKCHAR", 2),
        C39_ASCII("C39.ASCII", 8),
        C93_ASCII("C93.ASCII", 8),
        UPC_EAN_SUPPLEMENT("UPC-EAN.SUPPLEMENT", 0),
        MSI_CHKCHAR_OPTION("MSI.CHKCHAR-OPTION", 0),

        //41..47 lengths by code mask
        C11_LENGTH("C11.LENGTH", 4096),
        C128_LENGTH("C128.LENGTH", 32),
        C39_LENGTH("C39.LENGTH", 8),
        C93_LENGTH("C93.LENGTH", 512),
        CODABAR_LENGTH("CODABAR.LENGTH", 1024),
        I2O5_LENGTH("I2O5.LENGTH", 256),
        MSI_LENGTH("MSI.LENGTH", 8192),

        //48.. settings, by default value
        DEVICE_FIRMWARE_VER("DEVICE.FIRMWARE-VER", 0),
        DECODER_EFFORT("DECODER.EFFORT", 2),
        DECODER_1D_SYMBOLORIENTATION("DECODER.1D-SYMBOLORIENTATION", 3),

        /**
         * commandGroups starts a group here, at ordinal 51, and it runs to 78. SYMBOL_MICROPDF417
         * (73) and SYMBOL_TELEPEN (78) sit in it, not among the symbologies 0..13.
         */
        TRIGGER_TYPE("TRIGGER.TYPE", 2),
        TRIGGER("TRIGGER", HANDLED_BY_CONNECTOR),
        DATA_RESULT_TYPE("DATA.RESULT-TYPE", 1),
        DEVICE_ID("DEVICE.ID", 0),
        IMAGE_FORMAT("IMAGE.FORMAT", 1),
        DEVICE_TYPE("DEVICE.TYPE", HANDLED_BY_CONNECTOR),
        IMAGE_QUALITY("IMAGE.QUALITY", 50),
        IMAGE_SIZE("IMAGE.SIZE", 1),
        FOCUS_FOCUSTIME("FOCUS.FOCUSTIME", 3),
        COM_DMCC_RESPONSE("COM.DMCC-RESPONSE", 0),
        BEEP("BEEP", HANDLED_BY_CONNECTOR),
        BATTERY_CHARGE("BATTERY.CHARGE", HANDLED_BY_CONNECTOR),
        DEVICE_NAME("DEVICE.NAME", 0),
        DECODER_MAX_SCAN_TIMEOUT("DECODER.MAX-SCAN-TIMEOUT", 60),
        DEVICE_SERIAL_NUMBER("DEVICE.SERIAL-NUMBER", 0),
        DECODER_MAX_THREADS("DECODER.MAX-THREADS", HANDLED_BY_CONNECTOR),
        LIGHT_AIMER("LIGHT.AIMER", 1),
        LIGHT_AIMER_TIMEOUT("LIGHT.AIMER-TIMEOUT", 60),
        COM_DMCC_HEADER("COM.DMCC-HEADER", 1),
        LIGHT_INTERNAL_ENABLE("LIGHT.INTERNAL-ENABLE", 0),
        VIBRATION_GOOD("VIBRATION.GOOD", HANDLED_BY_CONNECTOR),
        BEEP_GOOD("BEEP.GOOD", 1),
        SYMBOL_MICROPDF417("SYMBOL.MICROPDF417", 64),
        MULTICODE_NUMBER_OF_CODES("MULTICODE.NUMBER-OF-CODES", 1),
        MULTICODE_ALLOW_PARTIAL("MULTICODE.ALLOW-PARTIAL", 0),
        MULTICODE_ALLOW_REREAD("MULTICODE.ALLOW-REREAD", 0),
        MULTICODE_MAX_NUMBER_OF_CODES("MULTICODE.MAX-NUMBER-OF-CODES", 1),
        SYMBOL_TELEPEN("SYMBOL.TELEPEN", 65536),

        //79..85 decoder and camera settings (SET only)
        DECODER_THREADS_USED("DECODER.THREADS-USED", PartialView.MAX_THREADS),
        DECODER_TARGET_DECODING("DECODER.TARGET-DECODING", 0),
        DECODER_CENTERING_WINDOW("DECODER.CENTERING-WINDOW", 50),
        DECODER_DISPLAY_TARGET("DECODER.DISPLAY-TARGET", 0),
        DECODER_ROI_PERCENT("DECODER.ROI-PERCENT", PartialView.RECT_FULL.left),
        CAMERA_ZOOM("CAMERA.ZOOM", 0),
        CAMERA_ZOOM_PERCENT("CAMERA.ZOOM-PERCENT", 0);

        final String dmcc;
        final int data;

        DmccCommands(String dmcc, int data) {
            this.dmcc = dmcc;
            this.data = data;
        }
    }

    //First ordinal after each group of the table (see CameraCommands.run)
    static final int[] commandGroups = {14, 34, 41, 48, 51, 79};

    /**
     * values() is in ordinal order, so dmccCommandsArray[i].ordinal() == i.
     */
    static final DmccCommands[] dmccCommandsArray = DmccCommands.values();
    static final String[] commandStrings = new String[dmccCommandsArray.length];
    static final int[] commandData = new int[dmccCommandsArray.length];

    static {
        // Both arrays are filled by ordinal, so index i of commandStrings, commandData and
        // dmccCommandsArray is always the same command.
        for (DmccCommands cmd : dmccCommandsArray) {
            commandStrings[cmd.ordinal()] = cmd.dmcc;
            commandData[cmd.ordinal()] = cmd.data;
        }
    }

    //Code 11 check character flags: single, double
    static final int[] C11_CHKCHAR_OPTION = {1, 2};
    //MSI check character flags: mod 10, mod 10/10, mod 11 IBM, mod 11 NCR, mod 10/11 IBM, mod 10/11 NCR
    static final int[] MSI_CHKCHAR_OPTION = {1, 2, 4, 8, 16, 32};
    /**
     * These start false. Being static, they are shared by every user of the class in the process.
     */
    static boolean C11_CHKCHAR_STATE = false;
    static boolean MSI_CHKCHAR_STATE = false;

    //Scan directions: omnidirectional (all), horizontal, vertical, horizontal and vertical
    static final int[] DECODER_1D_SYMBOLORIENTATION = {7, 1, 2, 3};

    static final String libVersion = "1.0.0";
    static final String DEFAULT_DEVICE_NAME = "MX-Mobile";
    /**
     * This starts as DEFAULT_DEVICE_NAME. Being static, a change shows for every user in the
     * process.
     */
    static String deviceName = DEFAULT_DEVICE_NAME;
}
