package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The serial number record stores the device's serial number as a human readable string.
 */
public class SerialNumberRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the SerialNumberRecord class.
     */
    public SerialNumberRecord() {
        // The payload is the UTF-8 serial number with no length prefix. The record length delimits
        // it.
        mType = RecordType.SERIAL_NUMBER;
    }

    /**
     * Creates a new instance of the SerialNumberRecord class and initializes it with a serial number.
     * @param serialNumber A string containing the human serial number.
     */
    public SerialNumberRecord(String serialNumber) {
        this();
        setSerialNumber(serialNumber);
    }

    /**
     * Fetches the serial number stored in this record.
     * @return A string containing the human readable serial number. The string may be empty if no serial number has
     * been set. null is returned if this method is called without having the record data set.
     */
    public String getSerialNumber() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Sets the serial number in the record.
     * When setting a new serial number via this method, the previously set serial number is deleted.
     * @param serialNumber A string containing the human readable serial number.
     */
    public void setSerialNumber(String serialNumber) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload, not null.
            mData = serialNumber.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
