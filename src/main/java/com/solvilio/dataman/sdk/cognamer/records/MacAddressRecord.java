package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The MacAddressRecord class holds the MAC address of the device. The MAC address must not be interpreted as a string,
 * but is represented as six bytes array. The bytes of the MAC address can be queried using getMacAddress() as they
 * are, or in a human readable string using getFormattedMacAddress().
 */
public class MacAddressRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the MacAddressRecord class.
     */
    public MacAddressRecord() {
        // Uses an empty array rather than null, so getFormattedMacAddress returns an empty string.
        this(new byte[0]);
    }

    /**
     * Creates a new instance with a MAC address.
     * @param macAddress A byte array containing the MAC address, normally six bytes in size.
     */
    public MacAddressRecord(byte[] macAddress) {
        mType = RecordType.MAC_ADDRESS;
        // The array is stored as given, with no copy or length check.
        mData = macAddress;
    }

    /**
     * Fetches the MAC address stored in the record.
     * @return A byte array containing six bytes, representing the MAC address. The returned array may have a different
     * size if an invalid number of bytes has been set via setMacAddress().
     */
    public byte[] getMacAddress() {
        return mData;
    }

    /**
     * Sets the MAC address to be stored in the record.
     * When setting a new MAC address is stored via this method, the previously set MAC address is deleted.
     * @param macAddress The byte array to be stored as MAC address.
     */
    public void setMacAddress(byte[] macAddress) {
        mData = macAddress;
    }

    /**
     * Represents the MAC address in a human readable string format, where the bytes of the
     * MAC address are represented in hexadecimal notation, separated by colons.
     * @return A string representation of the MAC address. The returned string is empty, if the
     * MAC address is not set or empty.
     */
    public String getFormattedMacAddress() {
        // Six bytes need 17 characters: twelve hex digits and five colons.
        StringBuilder macAddress = new StringBuilder(18);

        if (mData != null) {
            for (byte b : mData) {
                if (macAddress.length() > 0) {
                    macAddress.append(':');
                }
                // Negative bytes print as two unsigned hex digits, so {0x00, 0x1a, (byte)0xff}
                // gives "00:1a:ff".
                macAddress.append(String.format("%02x", b));
            }
        }

        return macAddress.toString();
    }
}
