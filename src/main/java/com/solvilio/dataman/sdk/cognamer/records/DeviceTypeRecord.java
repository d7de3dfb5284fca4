package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The device type record holds a two byte integer, identifying the type of the device.
 */
public class DeviceTypeRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the DeviceTypeRecord class.
     */
    public DeviceTypeRecord() {
        mType = RecordType.DEVICE_TYPE;
    }

    /**
     * Creates a new instance of the DeviceTypeRecord class and initializes it with the integer to represent the device
     * type.
     * @param deviceType The numeric value to identify the device type.
     */
    public DeviceTypeRecord(int deviceType) {
        this();
        setDeviceType(deviceType);
    }

    /**
     * Fetches the numeric ID to identify the device type.
     * @return An integer, containing the device type ID, read from the two record data bytes in big endian order.
     */
    public int getDeviceType() {
        // Requires at least two data bytes. The masks keep each byte unsigned before combining.
        return (mData[0] & 0xff) << 8 | (mData[1] & 0xff);
    }

    /**
     * Sets the numeric ID to identify the device type.
     * @param deviceType An integer value to be stored as device type number in the CogNamer record.
     */
    public void setDeviceType(int deviceType) {
        mData = new byte[2];
        // Big endian: 300 is stored as {1, 44} and read back as 1 << 8 | 44 = 300. Values 0 to
        // 65535 round-trip.
        mData[0] = (byte)(deviceType / 256);
        mData[1] = (byte)(deviceType % 256);
    }
}
