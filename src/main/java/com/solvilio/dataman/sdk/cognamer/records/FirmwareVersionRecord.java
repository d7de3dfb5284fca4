package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The firmware version record stores a human readable string representation of the firmware version installed on the
 * device.
 */
public class FirmwareVersionRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the FirmwareVersionRecord class.
     */
    public FirmwareVersionRecord() {
        // The payload is the UTF-8 version text with no length prefix. The record length delimits
        // it.
        mType = RecordType.FIRMWARE_VERSION;
    }

    /**
     * Creates a new instance of the FirmwareVersionRecord class and initializes it with a firmware version.
     * @param firmwareVersion A string containing the human readable firmware version.
     */
    public FirmwareVersionRecord(String firmwareVersion) {
        this();
        setFirmwareVersion(firmwareVersion);
    }

    /**
     * Fetches the firmware version stored in the record.
     * @return A string containing the human readable firmware version. The string may be empty if no firmware version
     * has been set. null is returned if this method is called without having the record data set.
     */
    public String getFirmwareVersion() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Sets the firmware version to be stored in the record.
     * When setting a new firmware version, the previously stored firmware version is deleted.
     * @param firmwareVersion A string with the human readable firmware version to be stored.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload, not null.
            mData = firmwareVersion.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
